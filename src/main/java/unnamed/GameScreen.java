/*
 * Drives every menu page as a GameState. Each update polls Bluetooth while hosting or waiting,
 * rebuilds the page's lines in layout, then handles one key by moving the cursor, changing a
 * value, selecting a row or going back. The quick game's settings live in the static quickGame
 * array, and levelData turns them into an eight-int level description. For Bluetooth play the host
 * goes from the Bluetooth page to the quick-game page and then to a lobby that lists clients,
 * where startNetworkGame sends everyone the start message. A client picks a found game, sends its
 * name and character once joined, waits, and builds the match in joinNetworkGame. Connection
 * events arrive through onResult and onError.
 */
package unnamed;

import valvalio.Main;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The menu pages drawn over the demo match: mode 0 main menu, 1 options, 2 level briefing,
 * 3 final scores. The cursor is {@code display.menuIndex}.
 */
public final class GameScreen extends GameState implements Callback, CommandListener {
    /**
     * Page numbers; page decides the lines layout builds and what select and back do.
     */
    private static final int MAIN = 0, CAMPAIGN = 1, QUICK = 2, BLUETOOTH = 3, OPTIONS = 4, BRIEFING = 5, SCORES = 6,
        LOBBY = 7, GAMES = 8, WAITING = 9;

    /** The quick game's settings: levelData's map, type, opponents, team-mates, frags, lives, seconds, AI. */
    public static int[] quickGame = new int[] {0, 0, 1, 0, 10, 5, 120, 1};
    /**
     * The lowest and highest allowed value of each quickGame entry, both inclusive, in the same
     * order.
     */
    private static final int[][] ranges = new int[][] {{0, 2}, {0, 3}, {1, 3}, {0, 2}, {5, 50}, {1, 20}, {30, 600}, {0, 2}};

    private Main app = Main.instance;
    private Display display = Main.instance.display;
    private int page = MAIN;
    private String title = "";
    private String[] entries = new String[0];
    private String message = null;
    /**
     * True when the options page was opened over a running match, which adds a main-menu row and
     * turns the back row into resume.
     */
    private boolean fromMatch = false;
    private TextBox nameBox = null;
    /**
     * Set while this phone hosts; it makes the quick-game start row open the lobby and keeps
     * Bluetooth polled.
     */
    private boolean hosting = false;
    /**
     * Names of the found games, added in the same order as the service records, so a row index
     * picks its record.
     */
    private Vector games = new Vector();

    public GameScreen(int mode) {
        display.menuIndex = 0;
        switch (mode) {
            case 0:
                if (app.bluetooth != null) app.shutdownBluetooth();
                app.saveGame();
                app.playMusic(0);
                break;
            case 1:
                page = OPTIONS;
                // Options opened over a session whose gameMode is 4 behave as if opened from the
                // menus.
                fromMatch = app.session != null && app.session.gameMode != 4;
                break;
            case 2:
                page = BRIEFING;
                // The level loads at once; layout shows the press-key line once both the session
                // and the result screen exist.
                app.launchLevel(app.currentLevel);
                break;
            case 3:
                page = SCORES;
        }
    }

    private void showPage(int page) {
        this.page = page;
        display.menuIndex = 0;
        // Because the message is cleared here, callers that want a message must set it after
        // showPage.
        message = null;
    }

    private String onOff(boolean on) {
        return display.getString(on ? "m_on" : "m_off");
    }

    /** The lines of the current page, built from the values they show. */
    private void layout() {
        int[] q = quickGame;
        switch (page) {
            case MAIN:
                title = "";
                entries = new String[] {display.getString("m_campaign"), display.getString("m_quickgame"),
                    display.getString("m_bluetooth"), display.getString("m_options"), display.getString("m_exit")};
                break;
            case CAMPAIGN:
                title = display.getString("m_campaign");
                entries = new String[Main.levelTable.length];
                for (int i = 0; i < entries.length; i++) {
                    // Locked levels still get a row, with the locked text appended, so the row
                    // index equals the level index.
                    entries[i] = display.getString("m_level") + (i + 1) + (isOpen(i) ? "" : " " + display.getString("m_locked"));
                }
                break;
            case QUICK:
                title = display.getString(hosting ? "m_host" : "m_quickgame");
                // Rows follow quickGame order, except that one limit row shows frags, lives or
                // time depending on the type, and the AI row comes sixth; change maps rows back to
                // fields.
                entries = new String[] {
                    display.getString("m_map") + (q[0] + 1),
                    display.getString(typeKey(q[1])),
                    display.getString("m_opponents") + q[2],
                    display.getString("m_mates") + (q[1] == 1 ? "" + q[3] : "-"),
                    limitText(q[1], q[4], q[5], q[6]),
                    display.getString("m_ai") + display.getString("ai_" + q[7]),
                    display.getString("m_start")};
                break;
            case BLUETOOTH:
                title = display.getString("m_bluetooth");
                entries = new String[] {display.getString("m_host"), display.getString("m_join")};
                break;
            case OPTIONS:
                title = display.getString("m_options");
                entries = new String[] {
                    display.getString("m_name") + app.playerName,
                    display.getString("m_character") + (app.character + 1),
                    display.getString("m_sound") + onOff(display.soundOn),
                    display.getString("m_volume") + app.volumeIndex,
                    display.getString("m_vibration") + onOff(display.vibrateOn),
                    display.getString("m_turning") + onOff(app.turning),
                    display.getString(fromMatch ? "m_resume" : "m_back"),
                    fromMatch ? display.getString("m_mainmenu") : null};
                if (!fromMatch) {
                    // With no match to return to, the trailing null main-menu entry is dropped,
                    // leaving seven rows.
                    entries = new String[] {entries[0], entries[1], entries[2], entries[3], entries[4], entries[5], entries[6]};
                }
                break;
            case BRIEFING:
                int[] level = Main.levelTable[app.currentLevel];
                title = display.getString("m_level") + (app.currentLevel + 1);
                // The third line shows the press-key text only when the session and the result
                // screen both exist, the same condition select checks.
                entries = new String[] {display.getString(typeKey(level[1])), limitText(level[1], level[4], level[5], level[6]),
                    display.getString(app.session != null && app.resultScreen != null ? "stat_br_pressKey" : "m_loading")};
                break;
            case SCORES:
                title = display.getString("m_scores");
                entries = new String[] {display.getString("m_won"), app.playerName};
                break;
            case LOBBY:
                title = display.getString("stat_bt_wfc");
                entries = new String[app.clients.size() + 2];
                entries[0] = display.getString("m_start");
                entries[1] = app.playerName;
                // Client rows start at index 2, after the start row and the host's own name.
                for (int i = 2; i < entries.length; i++) entries[i] = ((Unit) app.clients.elementAt(i - 2)).label;
                break;
            case GAMES:
                title = display.getString("m_join");
                entries = new String[games.size()];
                games.copyInto(entries);
                break;
            case WAITING:
                title = display.getString("m_join");
                entries = new String[] {display.getString("stat_bt_wfs")};
        }
        // Moves the cursor back to the top when the list has shrunk below it, for example after a
        // client leaves.
        if (display.menuIndex >= entries.length) display.menuIndex = 0;
    }

    private static String typeKey(int type) {
        // Accepts types 0 to 3 only; any other value throws ArrayIndexOutOfBoundsException.
        return new String[] {"gt_dt", "gt_tdt", "gt_lms", "gt_tm"}[type];
    }

    private String limitText(int type, int frags, int lives, int seconds) {
        switch (type) {
            case 2:
                return display.getString("stat_br_lifeLimit") + lives;
            case 3:
                // Seconds become ticks for formatTime: 120 seconds at 16 ticks per second is 1920.
                return display.getString("stat_br_timeLimit") + GameMatch.formatTime(seconds * display.ticksPerSecond);
            default:
                return display.getString("stat_br_fragLimit") + frags;
        }
    }

    private boolean isOpen(int level) {
        // Level 0 is always open; with openLevels 3, levels 0, 1 and 2 are open.
        return level == 0 || level < app.openLevels;
    }

    public final void update() {
        // Polling only while hosting, or while waiting for the start, lets join requests and the
        // start message arrive on this menu.
        if (app.bluetooth != null && (hosting || page == WAITING)) {
            try {
                app.bluetooth.poll();
            } catch (IOException e) {
            }
        }
        layout();
        int index = display.menuIndex;
        // The else chain handles only one key per frame, taking them in this order of priority.
        if (Input.isUp(true)) {
            // Adding the length before the modulo wraps upward without a negative index: with 5
            // rows, index 0 moves to 4. Math.max keeps the divisor nonzero when the game list is
            // empty.
            display.menuIndex = (index + entries.length - 1) % Math.max(entries.length, 1);
        } else if (Input.isDown(true)) {
            display.menuIndex = (index + 1) % Math.max(entries.length, 1);
        } else if (Input.isLeft(true)) {
            change(index, -1);
        } else if (Input.isRight(true)) {
            change(index, 1);
        } else if (Input.isFirePressed(true) || Input.isPrimaryPressed(true)) {
            select(index);
        } else if (Input.isSecondaryPressed(true)) {
            back();
        }
    }

    /** Left and right change the value of a setting. */
    private void change(int index, int step) {
        // Row 6 is the start row and has no value to change.
        if (page == QUICK && index < 6) {
            int[] q = quickGame;
            // Row 4 edits frags, lives or seconds depending on the type (type 3 gives field 6,
            // type 2 gives field 5, any other gives field 4), row 5 edits the AI in field 7, and
            // rows 0 to 3 map to the field of the same number.
            int field = index == 4 ? 4 + (q[1] == 3 ? 2 : q[1] == 2 ? 1 : 0) : index == 5 ? 7 : index;
            // Team-mates apply only to type 1.
            if (field == 3 && q[1] != 1) return;
            // Frags step by 5, seconds by 30, and every other field by 1.
            int unit = field == 4 ? 5 : field == 6 ? 30 : 1;
            // Clamped to ranges, so frags at 50 stepping up stay 50. When opponents or mates push
            // the total past 3, the other one is cut: mates 2 with opponents raised to 2 leaves
            // mates at 1.
            q[field] = Math.min(Math.max(q[field] + step * unit, ranges[field][0]), ranges[field][1]);
            // the player and at most three bots
            if (q[2] + q[3] > 3) q[field == 2 ? 3 : 2] = 3 - q[field];
        } else if (page == OPTIONS) {
            switch (index) {
                case 1:
                    // Adding 4 keeps the value non-negative before the modulo: character 0
                    // stepping left becomes 3.
                    app.character = (app.character + 4 + step) % 4;
                    break;
                case 3:
                    // Volume steps are clamped to 0-4 before being applied.
                    app.volumeIndex = Math.min(Math.max(app.volumeIndex + step, 0), 4);
                    app.setVolume(app.volumeIndex);
                    break;
                case 2:
                case 4:
                case 5:
                    // On/off rows flip on either left or right by reusing select.
                    select(index);
            }
        }
    }

    private void select(int index) {
        switch (page) {
            case MAIN:
                switch (index) {
                    case 0:
                        showPage(CAMPAIGN);
                        break;
                    case 1:
                        showPage(QUICK);
                        break;
                    case 2:
                        showPage(BLUETOOTH);
                        break;
                    case 3:
                        app.openOptions();
                        break;
                    case 4:
                        app.destroyApp(true);
                }
                break;
            case CAMPAIGN:
                // A locked level ignores the press.
                if (isOpen(index)) app.selectLevel(index);
                break;
            case QUICK:
                if (index == 6 && hosting) {
                    showPage(LOBBY);
                } else if (index == 6) {
                    app.startGame(1, levelData(), null);
                } else {
                    // Pressing on a setting row steps it forward, the same as right.
                    change(index, 1);
                }
                break;
            case OPTIONS:
                switch (index) {
                    case 0:
                        // The phone's own text box edits the name, up to 12 characters;
                        // commandAction reads it back.
                        nameBox = new TextBox(display.getString("m_name"), app.playerName, 12, TextField.ANY);
                        nameBox.addCommand(new Command("OK", Command.OK, 1));
                        nameBox.setCommandListener(this);
                        display.show(nameBox);
                        break;
                    case 1:
                        change(index, 1);
                        break;
                    case 2:
                        display.soundOn = !display.soundOn;
                        if (display.soundOn) app.playMusic(0);
                        else app.stopSound();
                        break;
                    case 3:
                        change(index, 1);
                        break;
                    case 4:
                        display.vibrateOn = !display.vibrateOn;
                        break;
                    case 5:
                        app.turning = !app.turning;
                        break;
                    default:
                        // back runs first for both the resume row (6) and the main-menu row (7).
                        // Row 7 exists only when fromMatch, which implies a session, and it then
                        // either finishes a gameType 2 match or returns to the main menu.
                        back();
                        if (index == 7 && app.session.gameType == 2) app.session.finishMatch();
                        else if (index == 7) app.showMainMenu();
                }
                break;
            case BRIEFING:
                if (app.session != null && app.resultScreen != null) {
                    // Starts the match only once loading has finished, so earlier presses are
                    // ignored. The session becomes layer 0 before this screen is closed.
                    display.setLayer(0, app.session);
                    app.session.activate();
                    app.closeScreen();
                    app.session.pushGameState();
                }
                break;
            case SCORES:
                app.showMainMenu();
                break;
            case BLUETOOTH:
                // The no-Bluetooth message is set first, so every early return leaves it shown; on
                // success showPage clears it.
                message = display.getString("m_nobt");
                if (index == 0) {
                    try {
                        if (!app.startBluetoothServer(this)) {
                            app.shutdownBluetooth();
                            return;
                        }
                    } catch (IOException e) {
                        return;
                    }
                    // Clients from an earlier lobby are dropped before hosting again.
                    app.clients.removeAllElements();
                    hosting = true;
                    showPage(QUICK);
                } else if (!app.initBluetooth(this)) {
                    app.shutdownBluetooth();
                } else {
                    games.removeAllElements();
                    app.connectAsClient(this);
                    showPage(GAMES);
                    // Set after showPage, which clears the message; code 5 or code 6 replaces it
                    // later.
                    message = display.getString("m_searching");
                }
                break;
            case GAMES:
                // The bound check ignores rows that have no matching service record.
                if (index < app.bluetooth.services.size()) app.connectToService((ServiceRecord) app.bluetooth.services.elementAt(index), this);
                break;
            case LOBBY:
                if (index == 0) startNetworkGame();
        }
    }

    private int[] levelData() {
        int[] q = quickGame;
        // Only the limit the type uses is kept, the others are -1, and mates count only for type
        // 1. The default quickGame gives {0, 0, 1, 0, 10, -1, -1, 1}.
        return new int[] {q[0], q[1], q[2], q[1] == 1 ? q[3] : 0, q[1] < 2 ? q[4] : -1, q[1] == 2 ? q[5] : -1,
            q[1] == 3 ? q[6] : -1, q[7]};
    }

    /**
     * Sends each client the level and the units, each as that client sees them (its own unit side
     * 0, the bots 1, the other players 2), then starts the match here.
     */
    private void startNetworkGame() {
        int[] levelData = levelData();
        Vector all = new Vector();
        Unit host = Main.createPlayerUnit();
        // The host is always id 0, and clients follow from 1 in lobby order.
        host.id = 0;
        all.addElement(host);
        for (int i = 0; i < app.clients.size(); i++) {
            Unit client = (Unit) app.clients.elementAt(i);
            client.id = i + 1;
            // Only type 1 splits teams: the first client (i 0) goes to the other team, the second
            // to the player's team, and so on. In other types every client is marked onPlayerTeam.
            client.onPlayerTeam = levelData[1] != 1 || i % 2 == 1;
            all.addElement(client);
        }
        Unit[] mates = Main.createMates(levelData[3]);
        Unit[] opponents = Main.createOpponents(levelData[2], app.character, levelData[1]);
        for (int i = 0; i < mates.length; i++) all.addElement(mates[i]);
        for (int i = 0; i < opponents.length; i++) all.addElement(opponents[i]);
        // This order (host, clients, mates, opponents) is the order each client receives.
        Unit[] units = new Unit[all.size()];
        all.copyInto(units);
        try {
            for (int i = 0; i < app.clients.size(); i++) {
                Unit client = (Unit) app.clients.elementAt(i);
                BluetoothChannel channel = client.channel;
                // Tag 64 starts the game; onResult on the client recognises it and calls
                // joinNetworkGame.
                channel.writeByte((byte) 64);
                channel.writeInts(levelData);
                // The count and the ids go out as single bytes and are read back with readByte on
                // the client.
                channel.writeByte((byte) units.length);
                for (int j = 0; j < units.length; j++) {
                    channel.writeByte((byte) units[j].id);
                    // Side depends on the receiver: 0 for that client's own unit, 1 for units
                    // whose side is 1, and 2 for all the rest.
                    channel.writeByte((byte) (units[j] == client ? 0 : units[j].side == 1 ? 1 : 2));
                    channel.writeBool(units[j].onPlayerTeam);
                    channel.writeByte((byte) units[j].character);
                    channel.writeString(units[j].label);
                }
                channel.flush();
            }
        } catch (IOException e) {
            // Any write failure abandons the lobby. The message is set after leaveLobby because
            // its showPage clears messages.
            leaveLobby();
            message = display.getString("m_nobt");
            return;
        }
        // Hosting is cleared before the match starts, so update stops polling from this menu.
        hosting = false;
        app.startGame(2, levelData, units);
    }

    /** The client's side of the start message: the same units, its own with the channel to the host. */
    private void joinNetworkGame(BluetoothChannel channel) throws IOException {
        // Reads in exactly the order startNetworkGame writes: eight ints, a unit count, then for
        // each unit its id, side, team flag, character and label.
        int[] levelData = channel.readInts(8);
        Unit[] units = new Unit[channel.readByte()];
        for (int i = 0; i < units.length; i++) {
            int id = channel.readByte();
            int side = channel.readByte();
            boolean team = channel.reader.readBoolean();
            units[i] = new Unit(side, team, channel.readByte(), channel.readString());
            units[i].id = id;
            // Only the receiver's own unit, sent with side 0, keeps the channel to the host.
            if (side == 0) units[i].channel = channel;
        }
        // Leaving WAITING stops update from polling the link, since hosting is false on a client.
        page = MAIN;
        app.startGame(2, levelData, units);
    }

    private void back() {
        switch (page) {
            case OPTIONS:
                app.saveGame();
                if (fromMatch) app.resumeLevel();
                else app.showMainMenu();
                break;
            case QUICK:
                // A host going back leaves Bluetooth play entirely; otherwise the case falls
                // through to the main menu, like the campaign and Bluetooth pages.
                if (hosting) {
                    leaveLobby();
                    break;
                }
            case CAMPAIGN:
            case BLUETOOTH:
                showPage(MAIN);
                break;
            case LOBBY:
                // Going back from the lobby keeps hosting and the client list, and returns to the
                // settings.
                showPage(QUICK);
                break;
            case GAMES:
            case WAITING:
                leaveLobby();
        }
    }

    private void leaveLobby() {
        // Every exit from Bluetooth play goes through here and ends on the Bluetooth page.
        app.sendCancel();
        app.shutdownBluetooth();
        hosting = false;
        showPage(BLUETOOTH);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any command on the text box takes its text as the new name and shows the canvas again.
        app.playerName = nameBox.getString();
        display.show(display);
        nameBox = null;
    }

    public final void paint(Graphics g) {
        // Rebuilding here keeps the painted lines in step with values changed since the last
        // update.
        layout();
        int rowHeight = app.font.rowHeight + 2;
        // Rows are centred vertically: with a view height of 200, a row height of 14 and 5 rows,
        // top is 65 and the title sits two rows above, at 37.
        int top = (getViewHeight() - rowHeight * entries.length) / 2;
        if (title.length() > 0) Main.drawText(g, title, top - rowHeight * 2);
        for (int i = 0; i < entries.length; i++) {
            String text = entries[i];
            // Briefing and scores show no cursor markers.
            if (i == display.menuIndex && page != BRIEFING && page != SCORES) {
                text = "> " + text + " <";
            }
            Main.drawText(g, text, top + rowHeight * i);
        }
        // The message sits one blank row below the last entry.
        if (message != null) Main.drawText(g, message, top + rowHeight * (entries.length + 1));
        if (page != BRIEFING) {
            // Briefing shows no footer; scores show continue without back, and the main menu also
            // has no back.
            Main.drawTextAt(g, display.getString(page == SCORES ? "m_continue" : "m_select"), 2, getViewHeight() - rowHeight);
            if (page != SCORES && page != MAIN) Main.drawTextInBox(g, display.getString("m_back"), 0, getViewHeight() - rowHeight, 1, getViewWidth() - 2);
        }
    }

    public final void dispose() {
    }

    /** The host could not listen for clients. */
    public final void abort() {
        // leaveLobby runs first because its showPage would clear the message.
        leaveLobby();
        message = display.getString("m_nobt");
    }

    public final void onResult(int code, BluetoothChannel channel) {
        try {
            switch (code) {
                case 1:
                    switch (channel.readByte()) {
                        case 60:
                            // Tag 60 is a join request: a new side-2 unit carrying the sent name
                            // and character, which keeps the channel for replies.
                            Unit client = new Unit(2, true, 0, channel.readString());
                            client.character = channel.readByte();
                            client.channel = channel;
                            app.clients.addElement(client);
                            break;
                        case 64:
                            joinNetworkGame(channel);
                            break;
                        // Tag 127 ends the link from the other side.
                        case 127:
                            if (hosting) {
                                // closing hands on code 9, which drops the player
                                channel.close();
                            } else {
                                leaveLobby();
                                message = display.getString("m_hostleft");
                            }
                    }
                    break;
                case 3:
                    // Code 3 means this client has joined; it sends tag 60, its name and its
                    // character in the order the host's tag 60 branch reads them.
                    channel.writeByte((byte) 60);
                    channel.writeString(app.playerName);
                    channel.writeByte((byte) app.character);
                    channel.flush();
                    showPage(WAITING);
                    break;
                case 4:
                    // A closed link matters only while waiting for the start.
                    if (page == WAITING) {
                        leaveLobby();
                        message = display.getString("m_hostleft");
                    }
                    break;
                case 5:
                    // BluetoothConnection adds each record before dispatching code 5, so the last
                    // element is the game just found.
                    ServiceRecord record = (ServiceRecord) app.bluetooth.services.lastElement();
                    String name = record.getHostDevice().getBluetoothAddress();
                    try {
                        // The friendly name replaces the address when the lookup succeeds; a
                        // failed lookup keeps the address.
                        name = record.getHostDevice().getFriendlyName(false);
                    } catch (IOException e) {
                    }
                    games.addElement(name);
                    // Clears the searching message as soon as one game is found.
                    message = null;
                    break;
                case 6:
                    // The end of the search shows a message only when nothing was found.
                    if (games.size() == 0) message = display.getString("m_nogames");
                    break;
                case 9:
                    // Code 9 drops the client whose channel has closed.
                    app.clients.removeElement(Main.findUnitByChannel(channel, app.clients));
            }
        } catch (IOException e) {
            // A read or write failure in any branch is handled like a Bluetooth error.
            onError(e);
        }
    }

    public final void onError(Exception error) {
        // Errors on other pages are ignored; while searching or waiting, they end Bluetooth play.
        if (page == GAMES || page == WAITING) {
            leaveLobby();
            message = display.getString("m_nobt");
        }
    }

    public final void onPrimaryKey() {
    }

    public final void onSecondaryKey() {
    }

    public final void onEnter() {
    }

    public final void onExit() {
    }
}
