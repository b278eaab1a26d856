package unnamed;

import valvalio.Main;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMatch extends GameState implements Callback {
    private ResultScreen gameFlow = null; // ссылка на фрагмент перезапуска/возобновлении игры

    public Image[][] frameImages = null;  // sprite frames
    private Image effectImage = null;
    public Image[] iconImages = null;  // sprites
    public Image hudImage = null;
    public Image hudPanel = null;
    public Image healthBarImage = null;
    public Image pauseImage = null;
    public Image[] fragmentImages = null;
    private Image fireImage = null;
    private Image connectionImage = null;
    private HudRenderer nameLabel = null;
    private HudRenderer timerLabel = null;
    private HudRenderer statsLabel = null;
    public Unit localPlayer = null;
    private Unit[] players = null;
    private Unit[] teamOneUnits = null;
    private Unit[] teamTwoUnits = null;
    private Vector allUnits = new Vector();
    private Unit[] activeUnits = null;
    private Unit[] remoteUnits = null;
    private Vector fragments = null;
    private Sprite healthGauge = null;
    public SpriteLayer modeHandler = null;  // ссылка на уровень
    private int frameCount = 0;
    private int lastTimerValue = -1;
    private Vector sprites = new Vector();
    public int gameType = -1;
    public int screenState = 0;
    public int matchLimit = 0;
    public int scoreLimit = 0;
    public int timeLimit = 0;
    private int unitCount = 0;
    private boolean finished = false;
    private int modeIndex = 0;
    public Vector pickups = null;
    private int spawnCounter = 0;
    private int spawnInterval = 80;
    private int pickupCount = 0;
    private int rareCount = 0;
    private Vector explosions = null;
    private Vector effects = null;
    private int fragmentSerial = 0;
    private Hashtable fragmentsById = null;
    private boolean awaitingServer = false;
    private BluetoothConnection netConnection = null;
    private boolean matchStarted = false;
    public boolean remoteReady = false;
    private int readyCount = 0;
    private Hashtable remoteUnitsById = null;
    private Hashtable unitsById = null;
    private int syncCounter = 0;
    private int resyncCounter = 0;
    private boolean disconnected = false;
    private HudRenderer disconnectLabel = null;
    private boolean quitRequested = false;
    public boolean isServer = false;

    public GameMatch(int type, int mode) {
        this.gameType = type;
        this.modeIndex = mode;
        this.sprites = new Vector();
        this.fragmentsById = new Hashtable();
        this.fragments = new Vector();
        this.pickups = new Vector();
        
        this.explosions = new Vector();
        this.effects = new Vector();
        
        switch (mode) {
            case 0:
                this.modeHandler = new MapScreen(this);
                break;
            case 1:
                this.modeHandler = new Stage2Scene(this);
                break;
            case 2:
                this.modeHandler = new Stage3Scene(this);
        }
        
        ImageLoader gameData = new ImageLoader("/gdata.dat");
        gameData.open();
        this.hudImage = gameData.nextImage();
        this.hudPanel = gameData.nextImage();
        this.healthBarImage = gameData.nextImage();
        this.pauseImage = gameData.nextImage();
        this.fragmentImages = gameData.loadImages(5);
        this.iconImages = gameData.loadImages(5);
        this.fireImage = gameData.nextImage();
        gameData.close();
        
        ImageLoader animData = new ImageLoader("/adata.dat");
        animData.open();
        this.effectImage = animData.nextImage();
        this.frameImages = new Image[4][];
        this.frameImages[0] = animData.loadImages(4);
        this.frameImages[1] = animData.loadImages(4);
        this.frameImages[2] = animData.loadImages(4);
        this.frameImages[3] = animData.loadImages(4);
        if (mode == 2) {
            this.connectionImage = animData.nextImage();
        }
        
        animData.close();
        this.nameLabel = new HudRenderer(Main.instance.font, Main.instance.display.getString("name"));
        this.nameLabel.posX.setWhole(10);
        this.nameLabel.posY.setWhole(20);
        this.nameLabel.setStyle(2);
        this.timerLabel = new HudRenderer(Main.instance.font, "00:00");
        this.timerLabel.posX.setWhole(getViewWidth() - this.timerLabel.charWidth('0') * 5);
        this.timerLabel.posY.setWhole(getViewHeight() - this.timerLabel.getHeight() - this.timerLabel.getHeight() / 2);
        this.statsLabel = new HudRenderer(Main.instance.font, "0");
        this.statsLabel.posY.setWhole(this.statsLabel.getHeight() >> 2);
        this.healthGauge = new Sprite(this.healthBarImage, this.healthBarImage.getWidth(), this.healthBarImage.getHeight() / 5);
        this.healthGauge.setX(2 + (this.hudPanel.getWidth() - this.healthBarImage.getWidth()) / 2);
        this.healthGauge.setY(getViewHeight() - Main.instance.font.rowHeight / 2 - this.healthGauge.frameHeight - this.hudPanel.getHeight() / 4);
        if (type == 2) {
            this.netConnection = Main.instance.bluetooth;
            this.netConnection.callback = this;
        }
        
    }

    public final void startLevel(int state, Unit[] units, int scoreLimit, int lives, int timeLimit, int matchLimit) {
        this.screenState = state;
        this.scoreLimit = scoreLimit;
        this.timeLimit = timeLimit;
        this.matchLimit = matchLimit;
        this.gameFlow = Main.instance.battle;
        if (this.gameType == 2) {
            this.isServer = this.netConnection.mode == 1;
        }

        this.players = new Unit[units.length];
        Vector teamTwoList = new Vector();
        Vector teamOneList = new Vector();
        Vector remoteList = new Vector();

        for(int i = 0; i < units.length; ++i) {
            Unit unit = units[i];
            unit.start(this.frameImages[unit.group], this.effectImage, this);
            if (unit.side == 1) {
                unit.pathFinder = this.modeHandler.grid;
            } else if (unit.side == 2) {
                remoteList.addElement(unit);
            }

            unit.getFrameDrawX();
            unit.losses = lives;
            this.addSprite(unit);
            this.players[i] = unit;
            if (unit.side == 0) {
                this.localPlayer = unit;
            }

            if (unit.isPlayer) {
                teamOneList.addElement(unit);
            } else {
                teamTwoList.addElement(unit);
            }

            this.allUnits.addElement(unit);
            if (this.gameType == 2) {
                unit.visible = false;
            }
        }

        this.unitCount = units.length;
        if (this.localPlayer == null) {
            this.localPlayer = units[Display.randomInt(units.length)];
        }

        this.teamTwoUnits = new Unit[teamTwoList.size()];
        teamTwoList.copyInto(this.teamTwoUnits);
        this.teamOneUnits = new Unit[teamOneList.size()];
        teamOneList.copyInto(this.teamOneUnits);
        this.remoteUnits = new Unit[remoteList.size()];
        remoteList.copyInto(this.remoteUnits);
        int i;
        switch (state) {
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
                this.remoteUnitsById = new Hashtable(this.remoteUnits.length);

                for(i = 0; i < this.remoteUnits.length; ++i) {
                    this.remoteUnitsById.put(this.remoteUnits[i].channel, this.remoteUnits[i]);
                }
            }

            this.unitsById = new Hashtable(units.length);

            for(i = 0; i < units.length; ++i) {
                this.unitsById.put(units[i].lastAction + "", units[i]);
            }

            if (this.isServer) {
                this.gameFlow.open(3, units, this.teamOneUnits, this.teamTwoUnits, this.activeUnits, this.remoteUnits);
                this.sendStartSignal();
            } else if (this.remoteReady) {
                this.gameFlow.open(4, units, this.teamOneUnits, this.teamTwoUnits, this.activeUnits, this.remoteUnits);
            }
        } else if (this.gameType != 0 && state != 4) {
            this.pushGameState();
        }

        this.updateStats();
        Input.clear();
        if (state != 4) {
            switch (this.modeIndex) {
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

        this.localPlayer.centerCamera();
        this.elapsed.setWhole(this.localPlayer.cameraX);
        this.speed.setWhole(this.localPlayer.cameraY);
    }

    public final void pushGameState() {
        this.gameFlow.open(0, this.players, this.teamOneUnits, this.teamTwoUnits, this.activeUnits, this.remoteUnits);
    }

    public final void releaseAssets() {
        this.hudPanel = null;
        this.healthBarImage = null;
        this.pauseImage = null;
        this.hudImage = null;
        this.effectImage = null;
        this.fragmentImages = null;
        this.frameImages = null;
        this.iconImages = null;
        this.modeHandler = null;
        this.localPlayer = null;
        this.players = null;
        this.teamOneUnits = null;
        this.teamTwoUnits = null;
        this.allUnits = null;
        this.activeUnits = null;
        System.gc();
    }

    public final void update() {
        Main.instance.display.idleTicks = 0;
        if (!this.localPlayer.dead) {
            if (!this.finished) {
                this.handleInput();
            }

            if (Input.isPrimaryPressed(true)) {
                this.gameFlow.handleKey(0);
                Main.instance.openOptions();
            } else if (Input.isSecondaryPressed(false)) {
                if (!this.gameFlow.active) {
                    this.gameFlow.open(5, this.players, this.teamOneUnits, this.teamTwoUnits, this.activeUnits, this.remoteUnits);
                    this.activate();
                    this.awaitingServer = true;
                }
            } else if (this.awaitingServer) {
                this.gameFlow.handleKey(0);
            }
        }

        if (Display.getDisplay().hasPointerEvents()) {
            if (Input.isPointerIn(0, getViewHeight() - 32, getViewWidth() / 4, 32, true)) {
                Input.keys[17] = true;
            }

            if (Input.isPointerIn(getViewWidth() - getViewWidth() / 4, getViewHeight() - 32, getViewWidth() / 4, 32, true)) {
                Input.keys[18] = true;
            }
        }

    }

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
            int action = resolveAction(this.localPlayer, key);
            if (this.gameType == 2 && action != -1) {
                switch (this.netConnection.mode) {
                    case 1:
                        this.broadcastUnitEvent(this.localPlayer, action);
                        break;
                    case 2:
                        this.sendClientAction(this.localPlayer, action);
                }
            }

            applyAction(this.localPlayer, action);
        }
    }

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

                    if (unit.getDirection() == 2 && !Main.instance.hasSave) {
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

                    if (unit.getDirection() == 0 && !Main.instance.hasSave) {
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

                    if (unit.getDirection() == 3 && !Main.instance.hasSave) {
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

                    if (unit.getDirection() == 1 && !Main.instance.hasSave) {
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

    public final void paint(Graphics g) {
        try {
            clipToView(g);
            if (this.gameType == 2 && this.netConnection != null) {
                if (this.gameFlow.isActive() && this.gameFlow.screenMode == 3) {
                    if (this.resyncCounter >= 16) {
                        this.sendStartSignal();
                        this.resyncCounter = 0;
                    } else {
                        ++this.resyncCounter;
                    }
                }

                try {
                    this.netConnection.poll();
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
                this.modeHandler.setOffset(this.elapsed.toInt(), this.speed.toInt());
                this.modeHandler.paint(g);
                if ((this.gameType != 2 || this.gameType == 2 && this.matchStarted) && (this.isActive() || this.screenState == 4 || this.gameType == 2 && !this.finished)) {
                    Callout[] fragmentList = new Callout[this.fragments.size()];
                    this.fragments.copyInto(fragmentList);

                    for(Callout fragment : fragmentList) {
                        fragment.getFrameDrawX();
                        if ((this.isServer || this.gameType != 2) && (fragment.getFrameDrawY() || this.isFree(fragment.getX(), fragment.getY(), fragment.frameWidth, fragment.frameHeight, fragment.owner, fragment))) {
                            this.onFragmentEvent(fragment);
                        }
                    }

                    for(int i = 0; i < this.players.length; ++i) {
                        this.players[i].getFrameDrawY();
                        if (this.isServer || this.gameType != 2) {
                            this.players[i].think();
                        }
                    }

                    for(int i = 0; i < this.explosions.size(); ++i) {
                        Sprite explosion = (Sprite)this.explosions.elementAt(i);
                        explosion.tickTimer();
                        if (explosion.finished) {
                            this.removeSprite(explosion);
                            this.explosions.removeElementAt(i);
                            --i;
                        }
                    }

                    if (this.gameType != 2 || this.gameType == 2 && this.isServer) {
                        this.spawnPickup();
                    }

                    this.updateTimer();
                }

                Sprite.paintSorted(g, this.copySprites());

                for(int i = 0; i < this.effects.size(); ++i) {
                    Sprite effect = (Sprite)this.effects.elementAt(i);
                    effect.paint(g);
                    if (effect.finished) {
                        this.removeSprite(effect);
                        this.effects.removeElementAt(i);
                        --i;
                    }
                }

                this.elapsed.setWhole(this.localPlayer.cameraX);
                this.speed.setWhole(this.localPlayer.cameraY);
                this.modeHandler.paintOverlay(g);
                if (this.screenState != 4) {
                    this.localPlayer.drawShadow(g);
                }

                if (!this.gameFlow.active && Main.instance.screen == null && this.screenState != 4) {
                    this.drawHud(g);
                }

                if (this.finished) {
                    this.gameFlow.open(2, this.players, this.teamOneUnits, this.teamTwoUnits, this.activeUnits, this.remoteUnits);
                }

                if (this.disconnected && this.isActive()) {
                    this.disconnectLabel.paint(g);
                }

            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    private void updateTimer() {
        ++this.frameCount;
        int ticks = this.frameCount;
        if (this.screenState == 3) {
            ticks = this.timeLimit * Main.instance.display.ticksPerSecond - this.frameCount;
        }

        if (ticks != this.lastTimerValue) {
            this.timerLabel.setText(formatTime(ticks));
            this.lastTimerValue = ticks;
        }

        if (this.screenState == 3 && ticks < 0) {
            this.checkRoundEnd();
        }

    }

    public static String formatTime(int ticks) {
        int seconds = ticks / Main.instance.display.ticksPerSecond;
        int minutes = seconds / 60;
        return padTwoDigits(minutes) + ":" + padTwoDigits(seconds % 60);
    }

    private static String padTwoDigits(int value) {
        String text = "" + value;
        if (value < 10) {
            text = "0" + text;
        }

        return text;
    }

    public final Callout spawnFragment(Unit owner, int duration, FixedDecimal amount, int height) {
        if (this.gameType == 2 && !this.isServer) {
            return null;
        } else {
            ++this.fragmentSerial;
            return this.createFragment(owner, duration, amount, height, owner.getDirection(), this.fragmentSerial);
        }
    }

    private Callout createFragment(Unit owner, int duration, FixedDecimal amount, int height, int direction, int serial) {
        Callout fragment = new Callout(this, owner, direction);
        if (amount != null) {
            fragment.velocity.set(amount);
        }

        fragment.phase -= height;
        fragment.spare = height;
        fragment.setDuration(duration);
        fragment.lastIndex = serial;
        this.fragmentsById.put(serial + "", fragment);
        this.fragments.addElement(fragment);
        this.addSprite(fragment);
        return fragment;
    }

    private void onFragmentEvent(Callout fragment) {
        if (this.gameType != 2 || this.isServer) {
            if (this.isServer) {
                this.sendFragmentRemoval(fragment);
            }

            this.removeFragment(fragment.lastIndex);
            if (fragment.type == 1) {
                Callout[] fragmentList = new Callout[this.fragments.size()];
                this.fragments.copyInto(fragmentList);

                for(int i = 0; i < fragmentList.length; ++i) {
                    Callout other = fragmentList[i];
                    if (other.type == 4 && Trig.distance(fragment.getX(), fragment.getY(), other.getX(), other.getY()) <= 48) {
                        this.onFragmentEvent(other);
                    }
                }
            }
        }
    }

    private void removeFragment(int serial) {
        Callout fragment = (Callout)this.fragmentsById.get(serial + "");
        this.fragmentsById.remove(serial + "");
        this.removeSprite(fragment);
        this.fragments.removeElement(fragment);
        if (fragment.type == 1) {
            this.spawnExplosion(fragment, fragment.getX(), fragment.getY(), true);
        } else if (fragment.type == 4) {
            this.spawnExplosion(fragment, fragment.getX(), fragment.getY(), false);
        }

    }

    public final void addSprite(Sprite sprite) {
        this.sprites.addElement(sprite);
    }

    public final void removeSprite(Sprite sprite) {
        this.sprites.removeElement(sprite);
    }

    private Sprite[] copySprites() {
        Sprite[] list = new Sprite[this.sprites.size()];
        this.sprites.copyInto(list);
        return list;
    }

    public final boolean isFree(int x, int y, int width, int height, Sprite excluded, Callout projectile) {
        return this.checkCollision(x, y, width, height, excluded, projectile, false);
    }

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
                        if (this.isServer) {
                            this.sendUnitLink(unit, projectile.owner);
                        }

                        if (this.gameType != 2 || this.isServer) {
                            unit.onKilledBy(projectile.owner);
                            Display.sortByScore(this.players);
                        }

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

        if (projectile == null) {
            for(int i = 0; i < this.pickups.size(); ++i) {
                Sprite pickup = (Sprite)this.pickups.elementAt(i);
                if (Rectangle.intersects(x, y, width, height, pickup.getX(), pickup.getY(), pickup.frameWidth, pickup.frameHeight)) {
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
                    break;
                }
            }
        }

        return this.modeHandler.hitTest(x, y, width, height, excluded, projectile, precise);
    }

    private void spawnPickup() {
        if (this.spawnCounter >= this.spawnInterval) {
            if (this.pickupCount < 5) {
                Sprite pickup = new Sprite(this.fragmentImages);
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
                    this.sendSpriteSpawn(pickup);
                }
            }

            this.spawnInterval = 48 + 16 * Display.randomInt(4);
            this.spawnCounter = 0;
        } else {
            ++this.spawnCounter;
        }

    }

    public final void placeRandomly(Sprite sprite) {
        boolean isUnit = sprite instanceof Unit;
        int cellWidth = sprite.frameWidth + 4;
        int cellHeight = sprite.frameHeight + 4;

        int x;
        int y;
        do {
            x = Display.randomInt(SpriteLayer.getScreenWidth() / cellWidth) * cellWidth + cellWidth / 2;
            y = Display.randomInt(SpriteLayer.getScreenHeight() / cellHeight) * cellHeight + cellHeight / 2;
        } while(this.checkCollision(x, y, cellWidth, cellHeight, sprite, null, isUnit));

        sprite.setX(x);
        sprite.setY(y);
    }

    private void spawnExplosion(Callout fragment, int x, int y, boolean applyDamage) {
        Sprite explosion = new Sprite(this.fireImage, 72, 62);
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
                    this.players[i].onKilledBy(fragment.owner);
                }
            }
        }

    }

    public final void spawnEffect(int x, int y) {
        Sprite effect = new Sprite(this.connectionImage, this.connectionImage.getHeight(), this.connectionImage.getHeight());
        effect.setX(x);
        effect.setY(y);
        effect.centerOrigin();
        effect.follow = this;
        effect.setDelay(2);
        effect.start();
        this.effects.addElement(effect);
    }

    public final void onResult(int event, BluetoothChannel channel) {
        try {
            switch (event) {
                case 1:
                    try {
                        int code = channel.readByte();
                        switch (code) {
                            case 32:
                                ((Unit)this.remoteUnitsById.get(channel)).selected = true;
                                ++this.readyCount;
                                this.checkAllReady();
                                break;
                            case 33:
                                this.remoteReady = true;
                                if (!this.quitRequested) {
                                    this.gameFlow.open(4, this.players, this.teamOneUnits, this.teamTwoUnits, this.activeUnits, this.remoteUnits);
                                }
                                break;
                            case 34:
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
                                int action = channel.readByte();
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                this.readSpritePos(channel, unit);
                                applyAction(unit, action);

                                for(int i = 0; i < this.remoteUnits.length; ++i) {
                                    if (this.remoteUnits[i] != unit) {
                                        this.sendUnitAssign(this.remoteUnits[i], unit, action);
                                    }
                                }
                                break;
                            }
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
                            case 48: {
                                Sprite pickup = new Sprite(this.fragmentImages);
                                pickup.follow = this;
                                pickup.setFrame(channel.readByte());
                                pickup.anchor = Graphics.HCENTER | Graphics.VCENTER;
                                this.readSpritePos(channel, pickup);
                                this.pickups.addElement(pickup);
                                this.addSprite(pickup);
                                break;
                            }
                            case 49: {
                                Unit unit = (Unit)this.remoteUnitsById.get(channel);
                                unit.getFrameDrawX();
                                this.sendUnitSync(unit);
                                break;
                            }
                            case 50: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                unit.visible = false;
                                unit.getFrameDrawX();
                                this.readSpritePos(channel, unit);
                                unit.visible = true;
                                break;
                            }
                            case 51: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                int killerId = channel.readByte();
                                unit.onKilledBy((Unit)this.unitsById.get(killerId + ""));
                                Display.sortByScore(this.players);
                                break;
                            }
                            case 52: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                int itemId = channel.readByte();
                                unit.setTarget((Item)this.modeHandler.spriteById.get(itemId + ""));
                                break;
                            }
                            case 53: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                unit.setAction(channel.readByte(), false);
                                unit.actionCounts[unit.action] = channel.readByte();
                                int direction = channel.readByte();
                                this.readSpritePos(channel, unit);
                                int count = channel.readByte();

                                for(int i = 0; i < count; ++i) {
                                    int serial = channel.readByte();
                                    int duration = channel.readByte();
                                    FixedDecimal amount = new FixedDecimal(0);
                                    amount.scaledValue = decodePos(channel.readInt());
                                    this.createFragment(unit, duration, amount, channel.readByte(), direction, serial);
                                }

                                unit.checkCooldown();
                                break;
                            }
                            case 54:
                                this.removeFragment(channel.readByte());
                                break;
                            case 55: {
                                int itemId = channel.readByte();
                                this.modeHandler.selectById(itemId);
                                break;
                            }
                            case 72:
                                for(int i = 0; i < this.players.length; ++i) {
                                    int id = channel.readByte();
                                    Unit unit = (Unit)this.unitsById.get(id + "");
                                    unit.attackers = channel.readByte();
                                    unit.losses = channel.readByte();
                                }

                                this.updateStats();
                                break;
                            case 73:
                                this.checkRoundEnd();
                                break;
                            case 81:
                                Main.instance.returnToMenu();
                                if (this.isServer) {
                                    this.netConnection.send(new byte[]{81});
                                }
                                break;
                            case 82: {
                                int id = channel.readByte();
                                Unit unit = (Unit)this.unitsById.get(id + "");
                                this.readSpritePos(channel, unit);
                                if (this.isServer) {
                                    this.broadcastUnitRemoval(unit);
                                }
                                break;
                            }
                            default:
                                break;
                        }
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

    public final void checkAllReady() {
        if (this.readyCount >= this.remoteUnits.length && this.localPlayer.selected) {
            this.sendInitialState();

            for(int i = 0; i < this.players.length; ++i) {
                this.players[i].visible = true;
            }

            this.matchStarted = true;
            this.startNetworkPlay();
        }

    }

    public final void onError(Exception error) {
        this.onNetFailure();
    }

    private void startNetworkPlay() {
        this.gameFlow.handleKey(0);
        this.activate();
    }

    private void sendQuit() {
        try {
            this.localPlayer.channel.writeByte((byte)32);
            this.localPlayer.channel.flush();
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void sendInitialState() {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)34);

                for(int j = 0; j < this.players.length; ++j) {
                    channel.writeByte((byte)this.players[j].lastAction);
                    this.writeSpritePos(channel, this.players[j]);
                }

                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void sendStartSignal() {
        try {
            this.netConnection.send(new byte[]{33});
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void sendClientAction(Unit unit, int action) {
        try {
            unit.channel.writeByte((byte)35);
            unit.channel.writeByte((byte)action);
            unit.channel.writeByte((byte)unit.lastAction);
            this.writeSpritePos(unit.channel, unit);
            unit.channel.flush();
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    public final void broadcastUnitEvent(Unit unit, int action) {
        for(int i = 0; i < this.remoteUnits.length; ++i) {
            Unit remote = this.remoteUnits[i];

            try {
                remote.channel.writeByte((byte)36);
                remote.channel.writeByte((byte)action);
                remote.channel.writeByte((byte)unit.lastAction);
                this.writeSpritePos(remote.channel, unit);
                remote.channel.flush();
            } catch (IOException e) {
                this.onNetFailure();
            }
        }

    }

    private void sendUnitAssign(Unit receiver, Unit unit, int action) {
        try {
            receiver.channel.writeByte((byte)37);
            receiver.channel.writeByte((byte)action);
            receiver.channel.writeByte((byte)unit.lastAction);
            this.writeSpritePos(receiver.channel, unit);
            receiver.channel.flush();
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void syncUnit(Unit unit) {
        switch (this.netConnection.mode) {
            case 1:
                this.broadcastUnitRemoval(unit);
                break;
            case 2:
                this.sendUnitState(unit, this.localPlayer.channel);
        }

    }

    private boolean sendUnitState(Unit unit, BluetoothChannel channel) {
        try {
            channel.writeByte((byte)82);
            channel.writeByte((byte)unit.lastAction);
            this.writeSpritePos(channel, unit);
            channel.flush();
            return true;
        } catch (IOException e) {
            this.onNetFailure();
            return false;
        }
    }

    private void broadcastUnitRemoval(Unit exclude) {
        for(int i = 0; i < this.remoteUnits.length; ++i) {
            if (this.remoteUnits[i] != exclude && this.remoteUnits[i] != this.localPlayer && !this.sendUnitState(exclude, this.remoteUnits[i].channel)) {
                break;
            }
        }

    }

    private void sendSpriteSpawn(Sprite sprite) {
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

    private void sendUnitSync(Unit unit) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)50);
                channel.writeByte((byte)unit.lastAction);
                this.writeSpritePos(channel, unit);
                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void sendGameStart() {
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

    private void requestSync() {
        try {
            BluetoothChannel channel = this.localPlayer.channel;
            channel.writeByte((byte)49);
            channel.flush();
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void sendUnitStats() {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)72);

                for(int j = 0; j < this.players.length; ++j) {
                    channel.writeByte((byte)this.players[j].lastAction);
                    channel.writeByte((byte)this.players[j].attackers);
                    channel.writeByte((byte)this.players[j].losses);
                }

                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void sendUnitLink(Unit victim, Unit killer) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)51);
                channel.writeByte((byte)victim.lastAction);
                channel.writeByte((byte)killer.lastAction);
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
                channel.writeByte((byte)unit.lastAction);
                channel.writeByte((byte)item.id);
                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    public final void sendFragmentList(Unit unit, Callout[] fragmentList) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)53);
                channel.writeByte((byte)unit.lastAction);
                channel.writeByte((byte)unit.action);
                channel.writeByte((byte)unit.actionCounts[unit.action]);
                channel.writeByte((byte)unit.getDirection());
                this.writeSpritePos(channel, unit);
                channel.writeByte((byte)fragmentList.length);

                for(int j = 0; j < fragmentList.length; ++j) {
                    Callout fragment = fragmentList[j];
                    channel.writeByte((byte)fragment.lastIndex);
                    channel.writeByte((byte)fragment.duration);
                    channel.writeInt(encodePos((int)fragment.velocity.scaledValue));
                    channel.writeByte((byte)fragment.spare);
                }

                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    private void sendFragmentRemoval(Callout fragment) {
        try {
            for(int i = 0; i < this.remoteUnits.length; ++i) {
                BluetoothChannel channel = this.remoteUnits[i].channel;
                channel.writeByte((byte)54);
                channel.writeByte((byte)fragment.lastIndex);
                channel.flush();
            }
        } catch (IOException e) {
            this.onNetFailure();
        }

    }

    public final void sendItemSelect(Item item) {
        try {
            this.netConnection.send(new byte[]{55, (byte)item.id});
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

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

    private static int encodePos(int worldPos) {
        return FixedDecimal.multiplyInt(Main.scaleFactor, worldPos).toInt();
    }

    private static int decodePos(int protoValue) {
        return FixedDecimal.divideIntBy(protoValue, Main.scaleFactor).toInt();
    }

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

    private void onNetFailure() {
        if (this.netConnection.mode == 2) {
            this.disconnected = true;
            this.disconnectPlayer(this.localPlayer);
        }

    }

    private void disconnectPlayer(Unit unit) {
        try {
            if (this.netConnection != null && this.netConnection.connected) {
                unit.channel.close2();
            }
        } catch (Exception e) {
        }

        Main.instance.closeBluetooth(this);
        Main.instance.listeners.removeElement(unit);
    }

    private void drawHud(Graphics g) {
        this.timerLabel.paint(g);
        this.statsLabel.paint(g);
        if (this.localPlayer.actionCounts[this.localPlayer.action] > 0) {
            this.healthGauge.setFrame(4 - this.localPlayer.action);
            this.healthGauge.setClip(this.healthGauge.getX(), this.healthGauge.getY(), this.healthGauge.frameWidth / Main.unlockCounts[this.localPlayer.action] * this.localPlayer.actionCounts[this.localPlayer.action], this.healthGauge.frameHeight);
            this.healthGauge.paint(g);
        }

        g.drawImage(this.hudPanel, 1, getViewHeight() - Main.instance.font.rowHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void updateStats() {
        switch (this.screenState) {
            case 0:
            case 3:
                this.statsLabel.setText(Main.instance.display.getString("stat_ig_frags") + this.localPlayer.attackers);
                break;
            case 1:
                this.statsLabel.setText(Main.instance.display.getString("stat_ig_frags") + totalKills(this.teamOneUnits));
                break;
            case 2:
                this.statsLabel.setText(Main.instance.display.getString("stat_ig_frags") + this.localPlayer.attackers + " :: " + Main.instance.display.getString("stat_ig_lifes") + this.localPlayer.losses);
        }

        this.statsLabel.setAlign(2, getViewWidth());
        if (this.gameType == 2 && this.isServer) {
            this.sendUnitStats();
        }

    }

    public static int totalKills(Unit[] units) {
        int total = 0;

        for(int i = 0; i < units.length; ++i) {
            total += units[i].attackers;
        }

        return total;
    }

    private void checkRoundEnd() {
        if (Main.instance.display.getEntry(2) != null) {
            Main.instance.resumeLevel();
        }

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }

        this.finished = true;
        if (this.isServer) {
            this.sendGameStart();
        }

        Display.sortByScore(this.players);
        Display.sortByScore(this.teamTwoUnits);
        Display.sortByScore(this.teamOneUnits);
        switch (this.screenState) {
            case 0:
            case 3:
                if (this.players[0] == this.localPlayer) {
                    this.checkWinCondition();
                }
                break;
            case 1:
                if (totalKills(this.teamOneUnits) > totalKills(this.teamTwoUnits)) {
                    this.checkWinCondition();
                }
                break;
            case 2:
                this.activeUnits = new Unit[this.allUnits.size()];
                this.allUnits.copyInto(this.activeUnits);
                if (this.activeUnits[0] == this.localPlayer) {
                    this.checkWinCondition();
                }
        }

    }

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

    public final void onMenuAction(int action) {
        this.activate();
        if (this.gameFlow.screenMode == 4) {
            this.sendQuit();
            this.quitRequested = true;
        } else if (this.gameFlow.screenMode == 3 && action == 1) {
            this.finishMatch();
        }

    }

    public final void respawnLocal() {
        if (this.gameType == 2) {
            switch (this.netConnection.mode) {
                case 1:
                    this.localPlayer.getFrameDrawX();
                    this.sendUnitSync(this.localPlayer);
                    break;
                case 2:
                    this.requestSync();
            }

        } else {
            this.localPlayer.getFrameDrawX();
        }
    }

    public final void applyItem(Unit unit, Item item) {
        if (this.gameType != 2 || this.isServer) {
            if (this.isServer) {
                this.sendItemUse(unit, item);
            }

            unit.setTarget(item);
        }

    }

    private void checkWinCondition() {
        switch (this.gameType) {
            case 0:
                if (Main.instance.saveSlot <= Main.instance.currentLevel + 1) {
                    Main.instance.saveSlot = Main.instance.currentLevel + 1 + 1;
                }
        }

    }

    public final void onUnitKilled(Unit victim, Unit killer) {
        if (this.screenState != 4) {
            switch (this.screenState) {
                case 0:
                    if (killer.attackers >= this.scoreLimit) {
                        this.checkRoundEnd();
                    }
                    break;
                case 1:
                    if (killer.isPlayer && totalKills(this.teamOneUnits) >= this.scoreLimit || !killer.isPlayer && totalKills(this.teamTwoUnits) >= this.scoreLimit) {
                        this.checkRoundEnd();
                    }
                    break;
                case 2:
                    if (victim.losses <= 0) {
                        victim.frozen = true;
                        victim.losses = 0;
                        int index = this.allUnits.indexOf(victim);
                        this.allUnits.setElementAt(this.allUnits.elementAt(this.unitCount - 1), index);
                        this.allUnits.setElementAt(victim, this.unitCount - 1);
                        --this.unitCount;
                    }

                    if (this.unitCount <= 1) {
                        this.checkRoundEnd();
                    }
            }

            if (victim == this.localPlayer) {
                Main.instance.display.vibrate(500);
                if (!victim.frozen) {
                    if (Main.instance.display.getEntry(2) == null) {
                        this.gameFlow.open(1, this.players, this.teamOneUnits, this.teamTwoUnits, this.activeUnits, this.remoteUnits);
                    }
                } else {
                    this.checkRoundEnd();
                }
            } else if (!victim.frozen && (this.gameType != 2 || victim.side == 1 && this.isServer)) {
                victim.getFrameDrawX();
                if (this.gameType == 2) {
                    this.sendUnitSync(victim);
                }
            }

            this.updateStats();
        } else {
            victim.getFrameDrawX();
        }
    }

    public final void onEnter() {
    }

    public final void onSecondaryKey() {
    }

    public final void onExit() {
    }

    public final void onPrimaryKey() {
    }
}
