/*
 * Runs one match of a sprite arena game. The constructor picks a map by index and loads the HUD,
 * weapon, pickup and animation images. startLevel places the units and gives each one its list of
 * opponents. Each paint call then ticks shots, units, explosions, pickup spawning and the timer
 * before it draws. When gameType is 2 the match also runs over a Bluetooth link. There the side
 * whose connection mode is 1 acts as server: it decides hits, kills, pickups and respawns and
 * sends byte-coded messages, which the other side applies in onResult. onUnitKilled and
 * updateTimer decide when a round ends, through endRound.
 */
package unnamed;

import valvalio.Main;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMatch extends GameState implements Callback {
    private ResultScreen resultScreen = null; // ссылка на фрагмент перезапуска/возобновлении игры

    /**
     * Four animation sets of four frames each, filled in the constructor; startLevel picks a set
     * by each unit's character value.
     */
    public Image[][] frameImages = null;  // sprite frames
    private Image deathImage = null;
    /**
     * Five weapon images loaded right after the five pickup images.
     */
    public Image[] weaponImages = null;  // sprites
    public Image aimImage = null;
    public Image hudPanel = null;
    public Image ammoBarImage = null;
    public Image shotImage = null;
    public Image[] pickupImages = null;
    private Image explosionImage = null;
    private Image teleportImage = null;
    /**
     * HUD text labels; timerLabel and statsLabel are drawn by drawHud, while nameLabel is only set
     * up in the constructor.
     */
    private HudRenderer nameLabel = null;
    private HudRenderer timerLabel = null;
    private HudRenderer statsLabel = null;
    /**
     * The unit driven by this device's input; startLevel falls back to a random unit when none has
     * side 0, so it is set once startLevel returns.
     */
    public Unit localPlayer = null;
    /**
     * Every unit passed to startLevel; Display.sortByScore reorders it in place after kills and at
     * round end, so its indices are not stable.
     */
    private Unit[] players = null;
    /**
     * Split by Unit.onPlayerTeam in startLevel; the team mode sets each side's others to the
     * opposite array, and totalKills sums them.
     */
    private Unit[] teamOneUnits = null;
    private Unit[] teamTwoUnits = null;
    /**
     * In the lives mode this works as a standings list: onUnitKilled swaps each eliminated unit
     * toward the tail, and unitCount marks how many at the front are still in play.
     */
    private Vector allUnits = new Vector();
    /**
     * Stays null until endRound builds it in the lives mode, yet every resultScreen.open call
     * passes it along.
     */
    private Unit[] ranking = null;
    /**
     * Units with side 2, each reached through its own channel; the server loops over them for
     * every outgoing message.
     */
    private Unit[] remoteUnits = null;
    /**
     * Live projectiles; paint iterates over a copy because onShotEnd removes entries during the
     * loop.
     */
    private Vector shots = null;
    /**
     * Five-frame ammo bar; drawHud picks a frame per weapon action and clips it to the remaining
     * ammo.
     */
    private Sprite ammoGauge = null;
    public SpriteLayer map = null;  // ссылка на уровень
    /**
     * Counts the paint calls that ran the simulation; updateTimer turns it into the clock value.
     */
    private int frameCount = 0;
    /**
     * Starts at -1 so the first updateTimer call always sets the label text.
     */
    private int lastTimerValue = -1;
    /**
     * Draw list for the sorted paint; shots, units, pickups and explosions are all added here.
     */
    private Vector sprites = new Vector();
    /**
     * Set from the constructor argument; 2 turns on the Bluetooth link, and openNextLevel only
     * acts when it is 0.
     */
    public int gameType = -1;
    public int gameMode = 0;
    public int aiLevel = 0;
    public int scoreLimit = 0;
    public int timeLimit = 0;
    /**
     * In the lives mode, the number of units at the front of allUnits that still have lives.
     */
    private int unitCount = 0;
    /**
     * Set by endRound; stops local input and makes paint open the result screen.
     */
    private boolean finished = false;
    private int mapIndex = 0;
    public Vector pickups = null;
    /**
     * spawnPickup counts paint calls up to spawnInterval; the first pickup waits 80 calls and
     * later ones wait a random 48 to 96.
     */
    private int spawnCounter = 0;
    private int spawnInterval = 80;
    /**
     * pickupCount caps the pickups on the map at 5, and rareCount caps those showing frame 4 at 2.
     */
    private int pickupCount = 0;
    private int rareCount = 0;
    /**
     * Animated sprites removed once their finished flag is set: explosions are ticked inside the
     * simulation step, and effects are painted after the sorted pass.
     */
    private Vector explosions = null;
    private Vector effects = null;
    /**
     * Last serial handed out by spawnShot; with shotsById it lets both sides of the link name the
     * same shot.
     */
    private int shotSerial = 0;
    /**
     * Keys are shot serials written as decimal strings, so removeShot can find a shot from the
     * serial in message 54.
     */
    private Hashtable shotsById = null;
    /**
     * Set once the secondary key has opened the score screen; later updates without that key close
     * it again.
     */
    private boolean scoresShown = false;
    private BluetoothConnection netConnection = null;
    /**
     * Becomes true once start positions have been exchanged (message 34 or checkAllReady); until
     * then paint neither simulates nor sends periodic syncs.
     */
    private boolean matchStarted = false;
    /**
     * Set by message 33 from the server; startLevel uses it to open the ready screen when the
     * signal arrived first.
     */
    public boolean remoteReady = false;
    /**
     * Number of message-32 ready notices the server has received from clients.
     */
    private int readyCount = 0;
    /**
     * Server only: maps each client's channel object to its unit, so messages 32 and 49 and event
     * 9 can find the sender.
     */
    private Hashtable remoteUnitsById = null;
    /**
     * Maps a unit id, written as a decimal string, to its unit; every message that carries a unit
     * id is resolved through it.
     */
    private Hashtable unitsById = null;
    /**
     * syncCounter paces the periodic position sync and resyncCounter the repeated start signal;
     * both trigger on every seventeenth paint call.
     */
    private int syncCounter = 0;
    private int resyncCounter = 0;
    /**
     * Set by onNetFailure on the client and by event 4; paint then draws disconnectLabel while
     * this state is active.
     */
    private boolean disconnected = false;
    private HudRenderer disconnectLabel = null;
    /**
     * Set after the client has sent its ready notice, so a late message 33 does not reopen the
     * ready screen.
     */
    private boolean readySent = false;
    public boolean isServer = false;

    /**
     * Loads everything a match needs before startLevel runs; mapIndex picks the scene and also
     * whether the teleport frames are read.
     */
    public GameMatch(int type, int mapIndex) {
        this.gameType = type;
        this.mapIndex = mapIndex;
        this.sprites = new Vector();
        this.shotsById = new Hashtable();
        this.shots = new Vector();
        this.pickups = new Vector();
        
        this.explosions = new Vector();
        this.effects = new Vector();
        
        // Only indices 0 to 2 assign a map here.
        switch (mapIndex) {
            case 0:
                this.map = new MapScreen(this);
                break;
            case 1:
                this.map = new Stage2Scene(this);
                break;
            case 2:
                this.map = new Stage3Scene(this);
        }
        
        // Images are pulled one after another with no keys, so this call order is what ties each
        // field to its entry in gdata.dat.
        ImageLoader gameData = new ImageLoader("/gdata.dat");
        gameData.open();
        this.aimImage = gameData.nextImage();
        this.hudPanel = gameData.nextImage();
        this.ammoBarImage = gameData.nextImage();
        this.shotImage = gameData.nextImage();
        this.pickupImages = gameData.loadImages(5);
        this.weaponImages = gameData.loadImages(5);
        this.explosionImage = gameData.nextImage();
        gameData.close();
        
        ImageLoader animData = new ImageLoader("/adata.dat");
        animData.open();
        this.deathImage = animData.nextImage();
        // Four sets of four frames follow the death image in adata.dat; startLevel picks a set
        // with unit.character, which must therefore be 0 to 3.
        this.frameImages = new Image[4][];
        this.frameImages[0] = animData.loadImages(4);
        this.frameImages[1] = animData.loadImages(4);
        this.frameImages[2] = animData.loadImages(4);
        this.frameImages[3] = animData.loadImages(4);
        // Only map index 2 reads the extra teleport frames that spawnEffect uses.
        if (mapIndex == 2) {
            this.teleportImage = animData.nextImage();
        }
        
        animData.close();
        this.nameLabel = new HudRenderer(Main.instance.font, Main.instance.display.getString("name"));
        this.nameLabel.posX.setWhole(10);
        this.nameLabel.posY.setWhole(20);
        this.nameLabel.setStyle(2);
        this.timerLabel = new HudRenderer(Main.instance.font, "00:00");
        // "00:00" is five characters wide, so the right-hand edge is set back by five widths of
        // '0'; with a 6 pixel digit the label starts 30 pixels from the edge.
        this.timerLabel.posX.setWhole(getViewWidth() - this.timerLabel.charWidth('0') * 5);
        // Places the label one and a half label heights above the bottom of the view.
        this.timerLabel.posY.setWhole(getViewHeight() - this.timerLabel.getHeight() - this.timerLabel.getHeight() / 2);
        this.statsLabel = new HudRenderer(Main.instance.font, "0");
        this.statsLabel.posY.setWhole(this.statsLabel.getHeight() >> 2);
        // The bar image holds five frames stacked vertically, so each frame is a fifth of its
        // height; drawHud picks frame 4 minus the weapon action.
        this.ammoGauge = new Sprite(this.ammoBarImage, this.ammoBarImage.getWidth(), this.ammoBarImage.getHeight() / 5);
        // Centres the bar horizontally over the HUD panel, 2 pixels in, since the panel is drawn
        // at x = 1.
        this.ammoGauge.setX(2 + (this.hudPanel.getWidth() - this.ammoBarImage.getWidth()) / 2);
        this.ammoGauge.setY(getViewHeight() - Main.instance.font.rowHeight / 2 - this.ammoGauge.frameHeight - this.hudPanel.getHeight() / 4);
        // Registering as the connection callback routes incoming data to onResult and link errors
        // to onError.
        if (type == 2) {
            this.netConnection = Main.instance.bluetooth;
            this.netConnection.callback = this;
        }
        
    }

    /**
     * Sets the match rules and prepares every unit. Each unit is started with its frame set and
     * given its lives. The method then builds the team and remote lists, wires up opponents, sets
     * up the network maps and opens the first result screen where needed. It must run after the
     * constructor and before the first paint, because update and paint use localPlayer, players
     * and resultScreen without null checks.
     */
    public final void startLevel(int gameMode, Unit[] units, int scoreLimit, int lives, int timeLimit, int aiLevel) {
        this.gameMode = gameMode;
        this.scoreLimit = scoreLimit;
        this.timeLimit = timeLimit;
        this.aiLevel = aiLevel;
        this.resultScreen = Main.instance.resultScreen;
        if (this.gameType == 2) {
            // Connection mode 1 makes this device the server that decides shots, kills, pickups
            // and AI respawns.
            this.isServer = this.netConnection.mode == 1;
        }

        this.players = new Unit[units.length];
        Vector teamTwoList = new Vector();
        Vector teamOneList = new Vector();
        Vector remoteList = new Vector();

        for(int i = 0; i < units.length; ++i) {
            Unit unit = units[i];
            unit.start(this.frameImages[unit.character], this.deathImage, this);
            // Side 1 units get the map grid as their path finder, and only they run checkAlerts in
            // applyAction; side 2 units are players on the far end of the link.
            if (unit.side == 1) {
                unit.pathFinder = this.map.grid;
            } else if (unit.side == 2) {
                remoteList.addElement(unit);
            }

            // respawn runs before lives is set, so the lives value given here is the one the match
            // starts with.
            unit.respawn();
            unit.lives = lives;
            this.addSprite(unit);
            this.players[i] = unit;
            if (unit.side == 0) {
                this.localPlayer = unit;
            }

            if (unit.onPlayerTeam) {
                teamOneList.addElement(unit);
            } else {
                teamTwoList.addElement(unit);
            }

            this.allUnits.addElement(unit);
            // Networked units stay hidden until their start positions arrive in message 34 or are
            // sent by checkAllReady.
            if (this.gameType == 2) {
                unit.visible = false;
            }
        }

        this.unitCount = units.length;
        if (this.localPlayer == null) {
            // No side 0 unit was given, so the camera and HUD follow a randomly chosen unit.
            this.localPlayer = units[Display.randomInt(units.length)];
        }

        this.teamTwoUnits = new Unit[teamTwoList.size()];
        teamTwoList.copyInto(this.teamTwoUnits);
        this.teamOneUnits = new Unit[teamOneList.size()];
        teamOneList.copyInto(this.teamOneUnits);
        this.remoteUnits = new Unit[remoteList.size()];
        remoteList.copyInto(this.remoteUnits);
        int i;
        // In the team mode (1) each unit's opponents are the other team; every other listed mode
        // gives each unit the full unit array, itself included.
        switch (gameMode) {
            case 0:
            case 2:
            case 3:
            case 4:
                for(i = 0; i < units.length; ++i) {
                    units[i].others = units;
                }
                break;
            case 1:
                for(i = 0; i < this.teamTwoUnits.length; ++i) {
                    this.teamTwoUnits[i].others = this.teamOneUnits;
                }

                for(i = 0; i < this.teamOneUnits.length; ++i) {
                    this.teamOneUnits[i].others = this.teamTwoUnits;
                }
        }

        if (this.gameType == 2) {
            this.disconnectLabel = new HudRenderer(Main.instance.font, "connection\ninterrupted");
            this.disconnectLabel.setAlign(2, getViewWidth());
            this.disconnectLabel.layoutVertical(getViewHeight());
            if (this.isServer) {
                // Hashtable keys use the channel object's own equals and hashCode, which is how
                // the server tells which client sent a message.
                this.remoteUnitsById = new Hashtable(this.remoteUnits.length);

                for(i = 0; i < this.remoteUnits.length; ++i) {
                    this.remoteUnitsById.put(this.remoteUnits[i].channel, this.remoteUnits[i]);
                }
            }

            this.unitsById = new Hashtable(units.length);

            for(i = 0; i < units.length; ++i) {
                // id + "" must match the id + "" lookups in onResult; ids are sent as single
                // bytes, so they are expected to fit in one.
                this.unitsById.put(units[i].id + "", units[i]);
            }

            // The server opens screen mode 3 and sends start signal 33, and paint repeats that
            // signal until the screen closes. A client opens the ready screen (mode 4) here only
            // if 33 has already arrived; otherwise onResult opens it later.
            if (this.isServer) {
                this.resultScreen.open(3, units, this.teamOneUnits, this.teamTwoUnits, this.ranking, this.remoteUnits);
                this.sendStartSignal();
            } else if (this.remoteReady) {
                this.resultScreen.open(4, units, this.teamOneUnits, this.teamTwoUnits, this.ranking, this.remoteUnits);
            }
        } else if (this.gameType != 0 && gameMode != 4) {
            this.pushGameState();
        }

        this.updateStats();
        // Clears input so a key still held from the menu does not act in the first update.
        Input.clear();
        if (gameMode != 4) {
            switch (this.mapIndex) {
                case 0:
                    Main.instance.playMusic(1);
                    break;
                case 1:
                    Main.instance.playMusic(2);
                    break;
                case 2:
                    Main.instance.playMusic(3);
            }
        }

        // Centres the camera first, so the first paint draws around the local player and not at
        // view 0, 0.
        this.localPlayer.centerCamera();
        this.viewX.setWhole(this.localPlayer.cameraX);
        this.viewY.setWhole(this.localPlayer.cameraY);
    }

    /**
     * Reopens result screen mode 0 over the running match with the current team and ranking lists.
     */
    public final void pushGameState() {
        this.resultScreen.open(0, this.players, this.teamOneUnits, this.teamTwoUnits, this.ranking, this.remoteUnits);
    }

    /**
     * Drops the references to images, map and units so System.gc can reclaim them; after this call
     * update and paint can no longer be used, because both read localPlayer.
     */
    public final void releaseAssets() {
        this.hudPanel = null;
        this.ammoBarImage = null;
        this.shotImage = null;
        this.aimImage = null;
        this.deathImage = null;
        this.pickupImages = null;
        this.frameImages = null;
        this.weaponImages = null;
        this.map = null;
        this.localPlayer = null;
        this.players = null;
        this.teamOneUnits = null;
        this.teamTwoUnits = null;
        this.allUnits = null;
        this.ranking = null;
        System.gc();
    }

    /**
     * Handles keys once per update. idleTicks is reset every time, so the display's idle count
     * never builds up during a match.
     */
    public final void update() {
        Main.instance.display.idleTicks = 0;
        // Movement and menu keys are handled only while the local player is alive; after finished,
        // only the menu keys still work.
        if (!this.localPlayer.dead) {
            if (!this.finished) {
                this.handleInput();
            }

            if (Input.isPrimaryPressed(true)) {
                this.resultScreen.handleKey(0);
                Main.instance.openOptions();
            } else if (Input.isSecondaryPressed(false)) {
                if (!this.resultScreen.active) {
                    // Opens the score screen (mode 5) once; while it is active, pressing the key
                    // again does nothing.
                    this.resultScreen.open(5, this.players, this.teamOneUnits, this.teamTwoUnits, this.ranking, this.remoteUnits);
                    this.activate();
                    this.scoresShown = true;
                }
            } else if (this.scoresShown) {
                this.resultScreen.handleKey(0);
            }
        }

        // On touch screens, a press in the bottom-left or bottom-right quarter of the view, in a
        // 32-pixel strip, sets key slots 17 and 18 as if those keys were pressed.
        if (Display.getDisplay().hasPointerEvents()) {
            if (Input.isPointerIn(0, getViewHeight() - 32, getViewWidth() / 4, 32, true)) {
                Input.keys[17] = true;
            }

            if (Input.isPointerIn(getViewWidth() - getViewWidth() / 4, getViewHeight() - 32, getViewWidth() / 4, 32, true)) {
                Input.keys[18] = true;
            }
        }

    }

    /**
     * Reads at most one key per update, in a fixed order (up, down, right, left, key 1, key 3,
     * fire), so up wins when several are held.
     */
    private void handleInput() {
        int key = -1;
        if (Input.isUp(true)) {
            key = 2;
        } else if (Input.isDown(true)) {
            key = 3;
        } else if (Input.isRight(true)) {
            key = 0;
        } else if (Input.isLeft(true)) {
            key = 1;
        } else if (Input.isKey(1, true)) {
            key = 5;
        } else if (Input.isKey(3, true)) {
            key = 6;
        } else if (Input.isFirePressed(false)) {
            key = 4;
        }

        if (key != -1) {
            // The action is resolved once and the same code goes over the link and into
            // applyAction, so every side applies the same code. A -1 result is not sent, and
            // applyAction ignores it.
            int action = resolveAction(this.localPlayer, key);
            if (this.gameType == 2 && action != -1) {
                switch (this.netConnection.mode) {
                    case 1:
                        this.broadcastAction(this.localPlayer, action);
                        break;
                    case 2:
                        this.sendClientAction(this.localPlayer, action);
                }
            }

            applyAction(this.localPlayer, action);
        }
    }

    /**
     * Turns a key code into an action code using the unit's direction. For keys 0 to 3 on units
     * whose side is not 1, moving along the key's axis either continues or stops. For example, key
     * 0 on a moving unit facing 2 gives 4 (setDirUp(false)), and facing 0 gives 5 (idle). An idle
     * unit facing 2 gives 19 (setDirUp(true)) unless Main.instance.turning is set. Side 1 units
     * always get the plain code. Keys 4 to 6 map to 6 to 8, and anything else gives -1.
     */
    private static int resolveAction(Unit unit, int action) {
        switch (action) {
            case 0:
                if (unit.side != 1) {
                    if (!unit.isIdle() && (unit.getDirection() == 0 || unit.getDirection() == 2)) {
                        if (unit.getDirection() == 2) {
                            return 4;
                        }

                        if (unit.getDirection() == 0) {
                            return 5;
                        }

                        break;
                    }

                    if (unit.getDirection() == 2 && !Main.instance.turning) {
                        return 19;
                    }

                    return 4;
                }

                return 4;
            case 1:
                if (unit.side != 1) {
                    if (!unit.isIdle() && (unit.getDirection() == 2 || unit.getDirection() == 0)) {
                        if (unit.getDirection() == 0) {
                            return 3;
                        }

                        if (unit.getDirection() == 2) {
                            return 5;
                        }

                        break;
                    }

                    if (unit.getDirection() == 0 && !Main.instance.turning) {
                        return 18;
                    }

                    return 3;
                }

                return 3;
            case 2:
                if (unit.side != 1) {
                    if (!unit.isIdle() && (unit.getDirection() == 1 || unit.getDirection() == 3)) {
                        if (unit.getDirection() == 3) {
                            return 1;
                        }

                        if (unit.getDirection() == 1) {
                            return 5;
                        }

                        break;
                    }

                    if (unit.getDirection() == 3 && !Main.instance.turning) {
                        return 16;
                    }

                    return 1;
                }

                return 1;
            case 3:
                if (unit.side != 1) {
                    if (!unit.isIdle() && (unit.getDirection() == 3 || unit.getDirection() == 1)) {
                        if (unit.getDirection() == 1) {
                            return 2;
                        }

                        if (unit.getDirection() == 3) {
                            return 5;
                        }

                        break;
                    }

                    if (unit.getDirection() == 1 && !Main.instance.turning) {
                        return 17;
                    }

                    return 2;
                }

                return 2;
            case 4:
                return 6;
            case 5:
                return 7;
            case 6:
                return 8;
            default:
                break;
        }

        return -1;
    }

    /**
     * Carries out an action code on a unit. Codes 1 to 4 call the direction setters with false and
     * 16 to 19 with true. It is static and uses no match state, so onResult can apply codes
     * received for remote units. Codes it does not list, including -1, do nothing.
     */
    private static void applyAction(Unit unit, int action) {
        switch (action) {
            case 1:
                unit.setDirRight(false);
                break;
            case 2:
                unit.setDirLeft(false);
                break;
            case 3:
                unit.setDirDown(false);
                break;
            case 4:
                unit.setDirUp(false);
                break;
            case 5:
                unit.idle();
                break;
            case 6:
                // Code 6 fires for controlled units but runs checkAlerts for side 1 units.
                if (unit.side != 1) {
                    unit.attack();
                    return;
                }

                unit.checkAlerts();
                return;
            case 7:
                unit.cycleAction(1);
                break;
            case 8:
                unit.cycleAction(-1);
                break;
            case 16:
                unit.setDirRight(true);
                break;
            case 17:
                unit.setDirLeft(true);
                break;
            case 18:
                unit.setDirDown(true);
                break;
            case 19:
                unit.setDirUp(true);
        }

    }

    /**
     * Drives one frame. It handles network timers and polling, runs the simulation step when the
     * match is running, draws the sorted sprites and effects, moves the camera, and draws the
     * overlay, aim, HUD, result screen and disconnect notice.
     */
    public final void paint(Graphics g) {
        try {
            clipToView(g);
            if (this.gameType == 2 && this.netConnection != null) {
                if (this.resultScreen.isActive() && this.resultScreen.screenMode == 3) {
                    // While the server's waiting screen (mode 3) is up, start signal 33 is resent
                    // every seventeenth call: the counter climbs from 0 to 16 and sends on the
                    // call after that.
                    if (this.resyncCounter >= 16) {
                        this.sendStartSignal();
                        this.resyncCounter = 0;
                    } else {
                        ++this.resyncCounter;
                    }
                }

                try {
                    this.netConnection.poll();
                    // After the start, the local unit's position goes out every seventeenth call.
                    // A server broadcasts it and a client sends it to the server.
                    if (this.matchStarted) {
                        if (this.syncCounter >= 16) {
                            this.syncUnit(this.localPlayer);
                            this.syncCounter = 0;
                        } else {
                            ++this.syncCounter;
                        }
                    }
                } catch (IOException e) {
                    this.onNetFailure();
                }
            }

            try {
                this.map.setOffset(this.viewX.toInt(), this.viewY.toInt());
                this.map.paint(g);
                // Local matches simulate only while this state is active or in mode 4. Networked
                // matches simulate from matchStarted until finished, even while another screen is
                // on top.
                if ((this.gameType != 2 || this.gameType == 2 && this.matchStarted) && (this.isActive() || this.gameMode == 4 || this.gameType == 2 && !this.finished)) {
                    Callout[] shotList = new Callout[this.shots.size()];
                    this.shots.copyInto(shotList);

                    for(Callout shot : shotList) {
                        shot.tick();
                        // Only the server or a local game decides that a shot expired or hit
                        // something; clients drop shots only when message 54 arrives.
                        if ((this.isServer || this.gameType != 2) && (shot.isExpired() || this.collides(shot.getX(), shot.getY(), shot.frameWidth, shot.frameHeight, shot.owner, shot))) {
                            this.onShotEnd(shot);
                        }
                    }

                    for(int i = 0; i < this.players.length; ++i) {
                        this.players[i].tick();
                        if (this.isServer || this.gameType != 2) {
                            // Every unit animates, but think runs only where the simulation is
                            // decided, so networked clients follow the server's messages.
                            this.players[i].think();
                        }
                    }

                    for(int i = 0; i < this.explosions.size(); ++i) {
                        Sprite explosion = (Sprite)this.explosions.elementAt(i);
                        explosion.tickTimer();
                        if (explosion.finished) {
                            this.removeSprite(explosion);
                            this.explosions.removeElementAt(i);
                            // Steps the index back after a removal so the element that moved into
                            // this slot is not skipped.
                            --i;
                        }
                    }

                    // The server or local game spawns pickups; clients receive them through
                    // message 48.
                    if (this.gameType != 2 || this.gameType == 2 && this.isServer) {
                        this.spawnPickup();
                    }

                    this.updateTimer();
                }

                // Draws a copy so sprites added or removed while painting do not disturb the loop.
                Sprite.paintSorted(g, this.copySprites());

                // Effects are painted outside the sorted pass and removed once their animation
                // reports finished.
                for(int i = 0; i < this.effects.size(); ++i) {
                    Sprite effect = (Sprite)this.effects.elementAt(i);
                    effect.paint(g);
                    if (effect.finished) {
                        this.removeSprite(effect);
                        this.effects.removeElementAt(i);
                        --i;
                    }
                }

                // The camera follows the local player after drawing, so the new position is used
                // from the next frame on.
                this.viewX.setWhole(this.localPlayer.cameraX);
                this.viewY.setWhole(this.localPlayer.cameraY);
                this.map.paintOverlay(g);
                if (this.gameMode != 4) {
                    this.localPlayer.drawAim(g);
                }

                if (!this.resultScreen.active && Main.instance.screen == null && this.gameMode != 4) {
                    this.drawHud(g);
                }

                // Once the round has ended, result screen mode 2 is opened on every paint.
                if (this.finished) {
                    this.resultScreen.open(2, this.players, this.teamOneUnits, this.teamTwoUnits, this.ranking, this.remoteUnits);
                }

                if (this.disconnected && this.isActive()) {
                    this.disconnectLabel.paint(g);
                }

            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Advances the clock by one tick. In the timed mode (3) it counts down from timeLimit seconds:
     * with timeLimit 120 and 20 ticks per second it starts at 2400, and endRound is called once
     * the value drops below zero. The label text is rebuilt only when the value changes.
     */
    private void updateTimer() {
        ++this.frameCount;
        int ticks = this.frameCount;
        if (this.gameMode == 3) {
            ticks = this.timeLimit * Main.instance.display.ticksPerSecond - this.frameCount;
        }

        if (ticks != this.lastTimerValue) {
            this.timerLabel.setText(formatTime(ticks));
            this.lastTimerValue = ticks;
        }

        if (this.gameMode == 3 && ticks < 0) {
            this.endRound();
        }

    }

    /**
     * Converts ticks to mm:ss with integer division; at 20 ticks per second, 1500 ticks is 75
     * seconds, giving "01:15".
     */
    public static String formatTime(int ticks) {
        int seconds = ticks / Main.instance.display.ticksPerSecond;
        int minutes = seconds / 60;
        return padTwoDigits(minutes) + ":" + padTwoDigits(seconds % 60);
    }

    /**
     * Adds a leading zero below 10, so 7 becomes "07" while 125 stays "125".
     */
    private static String padTwoDigits(int value) {
        String text = "" + value;
        if (value < 10) {
            text = "0" + text;
        }

        return text;
    }

    /**
     * Clients never create shots on their own and get null; the server or a local game numbers
     * each shot, starting at 1.
     */
    public final Callout spawnShot(Unit owner, int duration, FixedDecimal speed, int spread) {
        if (this.gameType == 2 && !this.isServer) {
            return null;
        } else {
            ++this.shotSerial;
            return this.createShot(owner, duration, speed, spread, owner.getDirection(), this.shotSerial);
        }
    }

    /**
     * Creates a shot and registers it in shotsById, shots and the draw list; removeShot undoes all
     * three. The angle is lowered by spread and the spread is kept, so sendShots can send it. A
     * null speed keeps the shot's own velocity.
     */
    private Callout createShot(Unit owner, int duration, FixedDecimal speed, int spread, int direction, int serial) {
        Callout shot = new Callout(this, owner, direction);
        if (speed != null) {
            shot.velocity.set(speed);
        }

        shot.angle -= spread;
        shot.spread = spread;
        shot.setDuration(duration);
        shot.serial = serial;
        this.shotsById.put(serial + "", shot);
        this.shots.addElement(shot);
        this.addSprite(shot);
        return shot;
    }

    /**
     * Ends a shot where the simulation is decided; the server tells clients to remove it before
     * removing it locally. A type 1 shot also ends every type 4 shot within distance 48 of it,
     * recursively, so one blast can set off a chain.
     */
    private void onShotEnd(Callout shot) {
        if (this.gameType != 2 || this.isServer) {
            if (this.isServer) {
                this.sendShotRemoval(shot);
            }

            this.removeShot(shot.serial);
            if (shot.type == 1) {
                Callout[] shotList = new Callout[this.shots.size()];
                this.shots.copyInto(shotList);

                for(int i = 0; i < shotList.length; ++i) {
                    Callout other = shotList[i];
                    if (other.type == 4 && Trig.distance(shot.getX(), shot.getY(), other.getX(), other.getY()) <= 48) {
                        this.onShotEnd(other);
                    }
                }
            }
        }
    }

    /**
     * Removes a shot by serial from all three registries. A type 1 shot leaves a damaging
     * explosion and a type 4 shot a harmless one. Clients call this from message 54, so their
     * explosions come from the same serials.
     */
    private void removeShot(int serial) {
        Callout shot = (Callout)this.shotsById.get(serial + "");
        this.shotsById.remove(serial + "");
        this.removeSprite(shot);
        this.shots.removeElement(shot);
        if (shot.type == 1) {
            this.spawnExplosion(shot, shot.getX(), shot.getY(), true);
        } else if (shot.type == 4) {
            this.spawnExplosion(shot, shot.getX(), shot.getY(), false);
        }

    }

    public final void addSprite(Sprite sprite) {
        this.sprites.addElement(sprite);
    }

    public final void removeSprite(Sprite sprite) {
        this.sprites.removeElement(sprite);
    }

    /**
     * A snapshot of the draw list for paintSorted.
     */
    private Sprite[] copySprites() {
        Sprite[] list = new Sprite[this.sprites.size()];
        this.sprites.copyInto(list);
        return list;
    }

    /**
     * Non-precise check, so a unit passed as excluded also collects a pickup it touches.
     */
    public final boolean collides(int x, int y, int width, int height, Sprite excluded, Callout projectile) {
        return this.checkCollision(x, y, width, height, excluded, projectile, false);
    }

    /**
     * Tests a box against units, pickups and then the map. With a projectile, the first box is a
     * third of the unit's frame and the unit's box is half its frame. A 24 by 24 unit gives boxes
     * of 8 by 8 and 12 by 12, and a hit also needs projectile.shouldRemove(unit). Without a
     * projectile the excluded sprite is skipped; precise mode scales both boxes by 4, and a side 1
     * excluded unit tests against three quarters of the other unit's frame.
     */
    public final boolean checkCollision(int x, int y, int width, int height, Sprite excluded, Callout projectile, boolean precise) {
        boolean widerBox = false;
        if (excluded != null && (excluded instanceof Unit)) {
            widerBox = ((Unit)excluded).side == 1;
        }

        int scale = precise ? 4 : 1;

        for(int i = 0; i < this.players.length; ++i) {
            Unit unit = this.players[i];
            if (unit != null && !unit.dead) {
                if (projectile != null) {
                    if (Rectangle.intersects(x, y, unit.frameWidth / 3, unit.frameHeight / 3, unit.getX(), unit.getY(), unit.frameWidth >> 1, unit.frameHeight >> 1) && projectile.shouldRemove(unit)) {
                        // The server announces the kill first; clients then apply it through
                        // message 51 instead of here.
                        if (this.isServer) {
                            this.sendKill(unit, projectile.owner);
                        }

                        if (this.gameType != 2 || this.isServer) {
                            unit.onKilledBy(projectile.owner);
                            Display.sortByScore(this.players);
                        }

                        // Returns on the first unit hit, so one check hits at most one unit.
                        return true;
                    }
                } else if (unit != excluded) {
                    if (!widerBox && Rectangle.intersects(x, y, width * scale >> 1, height * scale >> 1, unit.getX(), unit.getY(), (unit.frameWidth >> 1) * scale, (unit.frameHeight >> 1) * scale)) {
                        return true;
                    }

                    if (widerBox && Rectangle.intersects(x, y, width * scale >> 1, height * scale >> 1, unit.getX(), unit.getY(), (unit.frameWidth - unit.frameWidth / 4) * scale, (unit.frameHeight - unit.frameHeight / 4) * scale)) {
                        return true;
                    }
                }
            }
        }

        // Only non-projectile checks look at pickups, and only the first overlapping pickup
        // counts.
        if (projectile == null) {
            for(int i = 0; i < this.pickups.size(); ++i) {
                Sprite pickup = (Sprite)this.pickups.elementAt(i);
                if (Rectangle.intersects(x, y, width, height, pickup.getX(), pickup.getY(), pickup.frameWidth, pickup.frameHeight)) {
                    // A normal move by a unit collects the pickup. Precise checks only report it
                    // as occupied space, which is how placeRandomly avoids spawning on a pickup.
                    if (!precise && excluded instanceof Unit) {
                        this.pickups.removeElement(pickup);
                        this.removeSprite(pickup);
                        --this.pickupCount;
                        if (pickup.frameIndex == 4) {
                            --this.rareCount;
                        }

                        Unit collector = (Unit)excluded;
                        int pickedAction = pickup.frameIndex;
                        int currentAction = collector.action;
                        // The pickup's frame index is the weapon action it gives. If the unit held
                        // a higher action, that one is selected again: holding 3 and picking up 1
                        // calls setAction(1, true) and then setAction(3, false).
                        collector.setAction(pickedAction, true);
                        if (pickedAction < currentAction) {
                            collector.setAction(currentAction, false);
                        }

                        if (this.gameType == 2) {
                            this.syncUnit(this.localPlayer);
                        }
                    }

                    if (precise) {
                        return true;
                    }
                    // A non-precise overlap with a pickup still goes on to the map test.
                    break;
                }
            }
        }

        return this.map.hitTest(x, y, width, height, excluded, projectile, precise);
    }

    /**
     * Called once per simulated frame. When the counter reaches the interval it adds a pickup if
     * fewer than 5 are out. The new interval is 48, 64, 80 or 96. Frame 4 is drawn again while 2
     * frame 4 pickups already exist.
     */
    private void spawnPickup() {
        if (this.spawnCounter >= this.spawnInterval) {
            if (this.pickupCount < 5) {
                Sprite pickup = new Sprite(this.pickupImages);
                pickup.follow = this;

                do {
                    pickup.setFrame(Display.randomInt(5));
                } while(pickup.frameIndex == 4 && this.rareCount >= 2);

                pickup.anchor = Graphics.HCENTER | Graphics.VCENTER;
                this.placeRandomly(pickup);
                if (pickup.frameIndex == 4) {
                    ++this.rareCount;
                }

                this.pickups.addElement(pickup);
                this.addSprite(pickup);
                ++this.pickupCount;
                if (this.gameType == 2) {
                    // Clients get the pickup's frame and position in message 48; they do not count
                    // it in pickupCount.
                    this.sendPickup(pickup);
                }
            }

            this.spawnInterval = 48 + 16 * Display.randomInt(4);
            this.spawnCounter = 0;
        } else {
            ++this.spawnCounter;
        }

    }

    /**
     * Snaps the sprite to the centre of a random grid cell, each cell being the frame size plus 4,
     * and retries while the cell is blocked. A 20 pixel sprite on a 240 pixel map gets cells of 24
     * and x values from 12 to 228 in steps of 24. Units use the precise check, so pickups also
     * block them.
     */
    public final void placeRandomly(Sprite sprite) {
        boolean isUnit = sprite instanceof Unit;
        int cellWidth = sprite.frameWidth + 4;
        int cellHeight = sprite.frameHeight + 4;

        int x;
        int y;
        do {
            x = Display.randomInt(SpriteLayer.getMapWidth() / cellWidth) * cellWidth + cellWidth / 2;
            y = Display.randomInt(SpriteLayer.getMapHeight() / cellHeight) * cellHeight + cellHeight / 2;
        } while(this.checkCollision(x, y, cellWidth, cellHeight, sprite, null, isUnit));

        sprite.setX(x);
        sprite.setY(y);
    }

    /**
     * Adds a 72 by 62 frame explosion that is ticked in paint and dropped once finished. With
     * damage, every player within 48 of the centre, the shot's owner included, gets onKilledBy.
     */
    private void spawnExplosion(Callout shot, int x, int y, boolean applyDamage) {
        Sprite explosion = new Sprite(this.explosionImage, 72, 62);
        explosion.setX(x);
        explosion.setY(y);
        explosion.centerOrigin();
        explosion.skipEffect = true;
        explosion.follow = this;
        explosion.setDelay(1);
        explosion.start();
        this.explosions.addElement(explosion);
        this.addSprite(explosion);
        if (applyDamage) {
            for(int i = 0; i < this.players.length; ++i) {
                if (Trig.distance(x, y, this.players[i].getX(), this.players[i].getY()) <= 48) {
                    this.players[i].onKilledBy(shot.owner);
                }
            }
        }

    }

    /**
     * Uses square frames as tall as the teleport image; only map index 2 loads that image. Effects
     * go only into the effects list, which paint draws separately.
     */
    public final void spawnEffect(int x, int y) {
        Sprite effect = new Sprite(this.teleportImage, this.teleportImage.getHeight(), this.teleportImage.getHeight());
        effect.setX(x);
        effect.setY(y);
        effect.centerOrigin();
        effect.follow = this;
        effect.setDelay(2);
        effect.start();
        this.effects.addElement(effect);
    }

    /**
     * Handles link events. Event 1 carries a message whose first byte is a code, and the fields
     * after it are read in exactly the order the matching send method wrote them. Event 4 marks
     * the link as disconnected. Event 9 is a client leaving the server. Any exception is
     * swallowed, which drops the rest of that message.
     */
    public final void onResult(int event, BluetoothChannel channel) {
        try {
            switch (event) {
                case 1:
                    try {
                        int code = channel.readByte();
                        switch (code) {
                            case 32:
                                ((Unit)this.remoteUnitsById.get(channel)).ready = true;
                                ++this.readyCount;
                                this.checkAllReady();
                                break;
                            case 33:
                                // Code 33: the server is waiting; the ready screen opens unless
                                // this client already answered.
                                this.remoteReady = true;
                                if (!this.readySent) {
                                    this.resultScreen.open(4, this.players, this.teamOneUnits, this.teamTwoUnits, this.ranking, this.remoteUnits);
                                }
                                break;
                            case 34:
                                // Code 34 carries an id and position for as many units as this
                                // side has players, so both sides must hold the same unit count.
                                for(int i = 0; i < this.players.length; ++i) {
                                    int id = channel.readByte();
                                    this.readSpritePos(channel, (Unit)this.unitsById.get(id + ""));
                                }

                                for(int i = 0; i < this.players.length; ++i) {
                                    this.players[i].visible = true;
                                }

                                this.matchStarted = true;
                                this.startNetworkPlay();
                                break;
                            case 35: {
                                // Code 35, server side: a client's action is applied here and then
                                // passed to every other client as code 37, never back to the
                                // sender.
                                int action = channel.readByte();
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                this.readSpritePos(channel, unit);
                                applyAction(unit, action);

                                for(int i = 0; i < this.remoteUnits.length; ++i) {
                                    if (this.remoteUnits[i] != unit) {
                                        this.relayAction(this.remoteUnits[i], unit, action);
                                    }
                                }
                                break;
                            }
                            // Codes 36 and 37 are the client side of the same action: set the
                            // unit's position, then apply the code.
                            case 36: {
                                int action = channel.readByte();
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                this.readSpritePos(channel, unit);
                                applyAction(unit, action);
                                break;
                            }
                            case 37: {
                                int action = channel.readByte();
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                this.readSpritePos(channel, unit);
                                applyAction(unit, action);
                                break;
                            }
                            // Code 48: a pickup chosen by the server is created with its frame and
                            // position.
                            case 48: {
                                Sprite pickup = new Sprite(this.pickupImages);
                                pickup.follow = this;
                                pickup.setFrame(channel.readByte());
                                pickup.anchor = Graphics.HCENTER | Graphics.VCENTER;
                                this.readSpritePos(channel, pickup);
                                this.pickups.addElement(pickup);
                                this.addSprite(pickup);
                                break;
                            }
                            case 49: {
                                // Code 49, server side: the requesting client's unit respawns
                                // here, and all clients get its new position as code 50.
                                Unit unit = (Unit)this.remoteUnitsById.get(channel);
                                unit.respawn();
                                this.sendRespawn(unit);
                                break;
                            }
                            case 50: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                // Hidden while respawn runs and the server's position is applied,
                                // then shown again.
                                unit.visible = false;
                                unit.respawn();
                                this.readSpritePos(channel, unit);
                                unit.visible = true;
                                break;
                            }
                            case 51: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                int killerId = channel.readByte();
                                // Code 51: the server's kill verdict, applied with the same sort
                                // the server did.
                                unit.onKilledBy((Unit)this.unitsById.get(killerId + ""));
                                Display.sortByScore(this.players);
                                break;
                            }
                            case 52: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                int itemId = channel.readByte();
                                unit.setTarget((Item)this.map.spriteById.get(itemId + ""));
                                break;
                            }
                            // Code 53: a unit fired. Its weapon, ammo, direction and position come
                            // first, then each shot's serial, duration, encoded speed and spread.
                            // The shots are rebuilt with the server's serials so later code 54
                            // messages can find them.
                            case 53: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                unit.setAction(channel.readByte(), false);
                                unit.ammo[unit.action] = channel.readByte();
                                int direction = channel.readByte();
                                this.readSpritePos(channel, unit);
                                int count = channel.readByte();

                                for(int i = 0; i < count; ++i) {
                                    int serial = channel.readByte();
                                    int duration = channel.readByte();
                                    FixedDecimal speed = new FixedDecimal(0);
                                    speed.scaledValue = decodePos(channel.readInt());
                                    this.createShot(unit, duration, speed, channel.readByte(), direction, serial);
                                }

                                unit.checkCooldown();
                                break;
                            }
                            case 54:
                                this.removeShot(channel.readByte());
                                break;
                            case 55: {
                                int itemId = channel.readByte();
                                this.map.selectById(itemId);
                                break;
                            }
                            // Code 72: frags and lives for every unit from the server, then the
                            // stats label is rebuilt.
                            case 72:
                                for(int i = 0; i < this.players.length; ++i) {
                                    int id = channel.readByte();
                                    Unit unit = (Unit)this.unitsById.get(id + "");
                                    unit.frags = channel.readByte();
                                    unit.lives = channel.readByte();
                                }

                                this.updateStats();
                                break;
                            case 73:
                                this.endRound();
                                break;
                            // Code 81 sends this side back to the menu; a server echoes 81 to all
                            // clients so they leave as well.
                            case 81:
                                Main.instance.returnToMenu();
                                if (this.isServer) {
                                    this.netConnection.send(new byte[]{81});
                                }
                                break;
                            // Code 82: a position update. The server passes it on to the other
                            // clients but not back to the unit it is about.
                            case 82: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                this.readSpritePos(channel, unit);
                                if (this.isServer) {
                                    this.broadcastUnitState(unit);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // This break leaves the outer switch. An IOException also ends here, so
                        // neither case runs into case 4.
                        break;
                    } catch (IOException e) {
                        break;
                    }
                case 4:
                    this.disconnected = true;
                    System.out.println("Disconnected succsessfully.");
                    break;
                case 9:
                    System.out.println("Client disconnected");
                    // A client dropped, so the server closes that client's channel, tells the
                    // remaining clients to exit and returns to the menu.
                    this.disconnectPlayer((Unit)this.remoteUnitsById.get(channel));
                    this.notifyAllExit();
                    Main.instance.returnToMenu();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Starts the match on the server once every client has sent code 32 and the local player is
     * ready. The server then sends all start positions (code 34), shows all units and closes the
     * waiting screen.
     */
    public final void checkAllReady() {
        if (this.readyCount >= this.remoteUnits.length && this.localPlayer.ready) {
            this.sendInitialState();

            for(int i = 0; i < this.players.length; ++i) {
                this.players[i].visible = true;
            }

            this.matchStarted = true;
            this.startNetworkPlay();
        }

    }

    /**
     * Connection errors reported through the callback are handled like failed writes.
     */
    public final void onError(Exception error) {
        this.onNetFailure();
    }

    /**
     * Closes the result screen with key 0 and makes the match the active state.
     */
    private void startNetworkPlay() {
        this.resultScreen.handleKey(0);
        this.activate();
    }

    /**
     * Code 32 tells the server this client is ready; the client sends on its local player's
     * channel.
     */
    private void sendReady() {
        try {
            this.localPlayer.channel.writeByte((byte)32);
            this.localPlayer.channel.flush();
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Sends code 34 to each client, then the id and position of every unit in players order, which
     * is the layout case 34 reads.
     */
    private void sendInitialState() {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)34);

                for(int j = 0; j < this.players.length; ++j) {
                    channel.writeByte((byte)this.players[j].id);
                    this.writeSpritePos(channel, this.players[j]);
                }

                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Code 33 goes out through the connection's send.
     */
    private void sendStartSignal() {
        try {
            this.netConnection.send(new byte[]{33});
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Client side: sends code 35 to the server with action, unit id and position.
     */
    private void sendClientAction(Unit unit, int action) {
        try {
            unit.channel.writeByte((byte)35);
            unit.channel.writeByte((byte)action);
            unit.channel.writeByte((byte)unit.id);
            this.writeSpritePos(unit.channel, unit);
            unit.channel.flush();
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Server side: each client gets code 36; a failure on one channel is reported and the loop
     * goes on to the next.
     */
    public final void broadcastAction(Unit unit, int action) {
        for(int i = 0; i < this.remoteUnits.length; ++i) {
            Unit remote = this.remoteUnits[i];

            try {
                remote.channel.writeByte((byte)36);
                remote.channel.writeByte((byte)action);
                remote.channel.writeByte((byte)unit.id);
                this.writeSpritePos(remote.channel, unit);
                remote.channel.flush();
            } catch (IOException e) {
                this.onNetFailure();
            }
        }

    }

    /**
     * Server side: code 37 passes one client's action on to another client.
     */
    private void relayAction(Unit receiver, Unit unit, int action) {
        try {
            receiver.channel.writeByte((byte)37);
            receiver.channel.writeByte((byte)action);
            receiver.channel.writeByte((byte)unit.id);
            this.writeSpritePos(receiver.channel, unit);
            receiver.channel.flush();
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * The server sends the unit's position to the clients; a client sends it only to the server.
     */
    private void syncUnit(Unit unit) {
        switch (this.netConnection.mode) {
            case 1:
                this.broadcastUnitState(unit);
                break;
            case 2:
                this.sendUnitState(unit, this.localPlayer.channel);
        }

    }

    /**
     * Sends code 82 with a unit's id and position. It returns false after a failed write so
     * broadcastUnitState can stop.
     */
    private boolean sendUnitState(Unit unit, BluetoothChannel channel) {
        try {
            channel.writeByte((byte)82);
            channel.writeByte((byte)unit.id);
            this.writeSpritePos(channel, unit);
            channel.flush();
            return true;
        } catch (IOException e) {
            this.onNetFailure();
            return false;
        }
    }

    /**
     * Sends the unit's position to every client except its own and the local player's entry, and
     * stops at the first failed write.
     */
    private void broadcastUnitState(Unit exclude) {
        for(int i = 0; i < this.remoteUnits.length; ++i) {
            if (this.remoteUnits[i] != exclude && this.remoteUnits[i] != this.localPlayer && !this.sendUnitState(exclude, this.remoteUnits[i].channel)) {
                break;
            }
        }

    }

    /**
     * Code 48 carries the pickup's frame index, which is also the action it grants, and its
     * position.
     */
    private void sendPickup(Sprite sprite) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)48);
                channel.writeByte((byte)sprite.frameIndex);
                this.writeSpritePos(channel, sprite);
                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Code 50 carries the unit id and the position respawn chose, so clients need not pick their
     * own.
     */
    private void sendRespawn(Unit unit) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)50);
                channel.writeByte((byte)unit.id);
                this.writeSpritePos(channel, unit);
                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Stats (code 72) go out before the end signal (code 73), so clients show final scores when
     * they run endRound.
     */
    private void sendRoundEnd() {
        try {
            this.sendUnitStats();

            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)73);
                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * A client does not respawn itself; it asks the server with code 49 and waits for code 50.
     */
    private void requestRespawn() {
        try {
            BluetoothChannel channel = this.localPlayer.channel;
            channel.writeByte((byte)49);
            channel.flush();
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Code 72 carries id, frags and lives for each unit, each cast to a single byte.
     */
    private void sendUnitStats() {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)72);

                for(int j = 0; j < this.players.length; ++j) {
                    channel.writeByte((byte)this.players[j].id);
                    channel.writeByte((byte)this.players[j].frags);
                    channel.writeByte((byte)this.players[j].lives);
                }

                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Code 51 carries victim id, then killer id.
     */
    private void sendKill(Unit victim, Unit killer) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)51);
                channel.writeByte((byte)victim.id);
                channel.writeByte((byte)killer.id);
                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void sendItemUse(Unit unit, Item item) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)52);
                channel.writeByte((byte)unit.id);
                channel.writeByte((byte)item.id);
                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Code 53 layout: unit id, action, that action's ammo, direction, position, shot count, then
     * for each shot its serial byte, duration byte, encoded speed as an int and spread byte. Case
     * 53 in onResult reads the same sequence.
     */
    public final void sendShots(Unit unit, Callout[] shotList) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)53);
                channel.writeByte((byte)unit.id);
                channel.writeByte((byte)unit.action);
                channel.writeByte((byte)unit.ammo[unit.action]);
                channel.writeByte((byte)unit.getDirection());
                this.writeSpritePos(channel, unit);
                channel.writeByte((byte)shotList.length);

                for(int j = 0; j < shotList.length; ++j) {
                    Callout shot = shotList[j];
                    channel.writeByte((byte)shot.serial);
                    channel.writeByte((byte)shot.duration);
                    channel.writeInt(encodePos((int)shot.velocity.scaledValue));
                    channel.writeByte((byte)shot.spread);
                }

                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void sendShotRemoval(Callout shot) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)54);
                channel.writeByte((byte)shot.serial);
                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    /**
     * Unlike the other senders, a failure here is only printed and does not go to onNetFailure.
     */
    public final void sendItemSelect(Item item) {
        try {
            this.netConnection.send(new byte[]{55, (byte)item.id});
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Positions travel as two ints, x then y, each scaled by encodePos; readSpritePos reads them
     * in the same order.
     */
    private void writeSpritePos(BluetoothChannel channel, Sprite sprite) throws IOException {
        channel.writeInt(encodePos(sprite.getX()));
        channel.writeInt(encodePos(sprite.getY()));
    }

    private void readSpritePos(BluetoothChannel channel, Sprite sprite) throws IOException {
        int x = channel.readInt();
        int y = channel.readInt();
        sprite.setX(decodePos(x));
        sprite.setY(decodePos(y));
    }

    /**
     * Multiplies a world coordinate by Main.scaleFactor through FixedDecimal and sends the integer
     * part; decodePos hands received values to Main.scaleDown.
     */
    private static int encodePos(int worldPos) {
        return FixedDecimal.multiplyInt(Main.scaleFactor, worldPos).toInt();
    }

    private static int decodePos(int protoValue) {
        return Main.scaleDown(protoValue);
    }

    /**
     * Code 81 asks the receiving side to return to the menu.
     */
    private void sendExit(BluetoothChannel channel) {
        try {
            channel.writeByte((byte)81);
            channel.flush();
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void notifyAllExit() {
        for(int i = 0; i < this.remoteUnits.length; ++i) {
            this.sendExit(this.remoteUnits[i].channel);
        }

    }

    /**
     * Only a client (mode 2) reacts to link failures, by marking the link down and closing its own
     * channel; on the server the call does nothing.
     */
    private void onNetFailure() {
        if (this.netConnection.mode == 2) {
            this.disconnected = true;
            this.disconnectPlayer(this.localPlayer);
        }

    }

    /**
     * Closes the unit's channel if the link still counts as connected, ignoring close errors. It
     * then always closes Bluetooth and drops the unit from Main.instance.clients.
     */
    private void disconnectPlayer(Unit unit) {
        try {
            if (this.netConnection != null && this.netConnection.connected) {
                unit.channel.close();
            }
        } catch (Exception e) {
        }

        Main.instance.closeBluetooth(this);
        Main.instance.clients.removeElement(unit);
    }

    /**
     * Draws the timer, the stats and, while the current weapon has ammo, its gauge clipped to the
     * remaining share. With a 40 pixel frame, a limit of 10 and 7 rounds, the width is 40 / 10 * 7
     * = 28. The division comes first, so the width moves in whole steps.
     */
    private void drawHud(Graphics g) {
        this.timerLabel.paint(g);
        this.statsLabel.paint(g);
        if (this.localPlayer.ammo[this.localPlayer.action] > 0) {
            this.ammoGauge.setFrame(4 - this.localPlayer.action);
            this.ammoGauge.setClip(this.ammoGauge.getX(), this.ammoGauge.getY(), this.ammoGauge.frameWidth / Main.ammoLimits[this.localPlayer.action] * this.localPlayer.ammo[this.localPlayer.action], this.ammoGauge.frameHeight);
            this.ammoGauge.paint(g);
        }

        // The panel is anchored by its bottom-left corner half a font row above the bottom of the
        // view.
        g.drawImage(this.hudPanel, 1, getViewHeight() - Main.instance.font.rowHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Rebuilds the stats text for the mode: own frags, team one's total in the team mode, or frags
     * and lives in the lives mode. Other modes keep the previous text. The server also pushes all
     * scores to clients each time.
     */
    private void updateStats() {
        switch (this.gameMode) {
            case 0:
            case 3:
                this.statsLabel.setText(Main.instance.display.getString("stat_ig_frags") + this.localPlayer.frags);
                break;
            case 1:
                this.statsLabel.setText(Main.instance.display.getString("stat_ig_frags") + totalKills(this.teamOneUnits));
                break;
            case 2:
                this.statsLabel.setText(Main.instance.display.getString("stat_ig_frags") + this.localPlayer.frags + " :: " + Main.instance.display.getString("stat_ig_lifes") + this.localPlayer.lives);
        }

        this.statsLabel.setAlign(2, getViewWidth());
        if (this.gameType == 2 && this.isServer) {
            this.sendUnitStats();
        }

    }

    /**
     * Sums frags over the array; an empty array gives 0.
     */
    public static int totalKills(Unit[] units) {
        int total = 0;

        for(int i = 0; i < units.length; ++i) {
            total += units[i].frags;
        }

        return total;
    }

    /**
     * Ends the round. It waits 500 ms on the calling thread, sets finished, and on the server
     * sends the final stats and end signal. It then sorts the score lists and unlocks the next
     * level if the local side won. Winning means the top slot in the free-for-all and timed modes,
     * a higher team total in the team mode, or the front of allUnits in the lives mode.
     */
    private void endRound() {
        if (Main.instance.display.getEntry(2) != null) {
            Main.instance.resumeLevel();
        }

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }

        this.finished = true;
        if (this.isServer) {
            this.sendRoundEnd();
        }

        Display.sortByScore(this.players);
        Display.sortByScore(this.teamTwoUnits);
        Display.sortByScore(this.teamOneUnits);
        switch (this.gameMode) {
            case 0:
            case 3:
                if (this.players[0] == this.localPlayer) {
                    this.openNextLevel();
                }
                break;
            case 1:
                if (totalKills(this.teamOneUnits) > totalKills(this.teamTwoUnits)) {
                    this.openNextLevel();
                }
                break;
            case 2:
                // Live units fill the front of allUnits, so when only one is left it sits at index
                // 0.
                this.ranking = new Unit[this.allUnits.size()];
                this.allUnits.copyInto(this.ranking);
                if (this.ranking[0] == this.localPlayer) {
                    this.openNextLevel();
                }
        }

    }

    /**
     * The server tells every client to exit and a client tells the server and resets its channel;
     * both then return to the menu.
     */
    public final void finishMatch() {
        if (this.gameType == 2) {
            switch (this.netConnection.mode) {
                case 1:
                    this.notifyAllExit();
                    break;
                case 2:
                    this.sendExit(this.localPlayer.channel);

                    try {
                        this.localPlayer.channel.reset();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        Main.instance.returnToMenu();
    }

    /**
     * Result screen callback. On the ready screen (mode 4) the client reports ready; on the
     * server's waiting screen (mode 3), action 1 leaves the match.
     */
    public final void onMenuAction(int action) {
        this.activate();
        if (this.resultScreen.screenMode == 4) {
            this.sendReady();
            this.readySent = true;
        } else if (this.resultScreen.screenMode == 3 && action == 1) {
            this.finishMatch();
        }

    }

    /**
     * A server respawns its own unit and announces it; a client only asks the server and waits for
     * code 50.
     */
    public final void respawnLocal() {
        if (this.gameType == 2) {
            switch (this.netConnection.mode) {
                case 1:
                    this.localPlayer.respawn();
                    this.sendRespawn(this.localPlayer);
                    break;
                case 2:
                    this.requestRespawn();
            }

        } else {
            this.localPlayer.respawn();
        }
    }

    /**
     * Only the server or a local game applies an item, and the server announces it first with code
     * 52.
     */
    public final void applyItem(Unit unit, Item item) {
        if (this.gameType != 2 || this.isServer) {
            if (this.isServer) {
                this.sendItemUse(unit, item);
            }

            unit.setTarget(item);
        }

    }

    /**
     * In gameType 0 only, unlocks the level after the current one; with currentLevel 2 and
     * openLevels 3, openLevels becomes 4.
     */
    private void openNextLevel() {
        switch (this.gameType) {
            case 0:
                if (Main.instance.openLevels <= Main.instance.currentLevel + 1) {
                    Main.instance.openLevels = Main.instance.currentLevel + 1 + 1;
                }
        }

    }

    /**
     * Called after a kill. Mode 4 just respawns the victim. Otherwise it checks the mode's end
     * condition, handles the local player's death and respawns other victims where the simulation
     * is decided, then refreshes the stats.
     */
    public final void onUnitKilled(Unit victim, Unit killer) {
        if (this.gameMode != 4) {
            switch (this.gameMode) {
                case 0:
                    if (killer.frags >= this.scoreLimit) {
                        this.endRound();
                    }
                    break;
                case 1:
                    // The team mode ends when the killer's team total reaches scoreLimit.
                    if (killer.onPlayerTeam && totalKills(this.teamOneUnits) >= this.scoreLimit || !killer.onPlayerTeam && totalKills(this.teamTwoUnits) >= this.scoreLimit) {
                        this.endRound();
                    }
                    break;
                case 2:
                    if (victim.lives <= 0) {
                        victim.frozen = true;
                        victim.lives = 0;
                        // A unit out of lives is frozen and swapped with the last live entry. With
                        // [A, B, C, D] and unitCount 4, losing B gives [A, D, C, B] and unitCount
                        // 3.
                        int index = this.allUnits.indexOf(victim);
                        this.allUnits.setElementAt(this.allUnits.elementAt(this.unitCount - 1), index);
                        this.allUnits.setElementAt(victim, this.unitCount - 1);
                        --this.unitCount;
                    }

                    if (this.unitCount <= 1) {
                        this.endRound();
                    }
            }

            if (victim == this.localPlayer) {
                Main.instance.display.vibrate(500);
                // A local player with lives left gets result screen mode 1 unless display entry 2
                // is present, and a frozen local player ends the round at once.
                if (!victim.frozen) {
                    if (Main.instance.display.getEntry(2) == null) {
                        this.resultScreen.open(1, this.players, this.teamOneUnits, this.teamTwoUnits, this.ranking, this.remoteUnits);
                    }
                } else {
                    this.endRound();
                }
            } else if (!victim.frozen && (this.gameType != 2 || victim.side == 1 && this.isServer)) {
                victim.respawn();
                if (this.gameType == 2) {
                    this.sendRespawn(victim);
                }
            }

            this.updateStats();
        } else {
            victim.respawn();
        }
    }

    /**
     * Callback hooks that do nothing during a match.
     */
    public final void onEnter() {
    }

    public final void onSecondaryKey() {
    }

    public final void onExit() {
    }

    public final void onPrimaryKey() {
    }
}
