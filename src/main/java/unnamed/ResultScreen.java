/*
 * Shows result screens on display layer 1, selected by screenMode 0 to 5: a versus intro, a
 * scoreboard that closes itself on a timer, a mission result chart, a ready list, a waiting notice
 * and an untimed scoreboard. The constructor picks the title for the game mode and loads the
 * avatar frame and bar images. open() takes the unit arrays, sorts them for the chart modes,
 * resets the timer and bar scroll, and registers the screen. update() turns key and touch input
 * into handleKey calls, which close the layer and pass the key to the session. Paint draws the
 * current mode and grows the bars frame by frame.
 */
package unnamed;

import valvalio.Main;

import javax
.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScreen extends GameState {

    private Sprite sprite = new Sprite();
    private int gameMode = -1;
    private String title = "";
    private Unit[] players = null;
    private Unit[] teamOne = null;
    private Unit[] teamTwo = null;
    private Unit[] ranking = null;
    private Unit[] remotes = null;
    private boolean playerWon = false;
    private int fragLimit,
            lifeLimit,
            timeLimit;
    public boolean active = false;
    private int timer = 0;
    private boolean finishRequested = false;

    public int screenMode = -1;

    private int titleY = 0;
    private int frameCounter = 0;

    /**
     * Height the bars may reach; open() starts it at zero and paint eases it toward panelHeight,
     * so the bars grow in.
     */
    private FixedDecimal scroll = null;

    private Image topBanner = null;
    private Image bottomBg = null;
    private Image background = null;
    private Image avatarFrame = null;
    private Image barOn = null;
    private Image barOff = null;

    /**
     * Painted frames that mode 1 stays up before it closes itself: two seconds' worth at the frame
     * rate when the class loads, e.g. 32 at 16 frames per second.
     */
    public static final int timerLimit = Main.instance.display.framesPerSecond * 2;
    public static final int lineY = Main.instance.display.height - 18;
    /**
     * Full bar height: the display height minus 164, e.g. 156 on a 320-high display.
     */
    public static final int panelHeight = Main.instance.display.height - 36 - 128;

    public ResultScreen(int gameMode, int fragLimit, int lifeLimit, int timeLimit) {

        this.gameMode = gameMode;
        this.fragLimit = fragLimit;
        this.lifeLimit = lifeLimit;
        this.timeLimit = timeLimit;

        switch (gameMode) {
            case 0:
                title = Main.instance.display.getString("gt_dt");
                break;
            case 1:
                title = Main.instance.display.getString("gt_tdt");
                break;
            case 2:
                title = Main.instance.display.getString("gt_lms");
                break;
            case 3:
                title = Main.instance.display.getString("gt_tm");
        }

        // The three images are read in file order: avatar frame, lit bar, unlit bar.
        ImageLoader loader = new ImageLoader("/sdata.dat");
        loader.open();

        avatarFrame = loader.nextImage();
        barOn = loader.nextImage();
        barOff = loader.nextImage();
        loader.close();

        // Bottom text row: one font row plus 2 pixels above the bottom edge.
        titleY = getViewHeight() - Main.instance.font.rowHeight - 4 + 2;
    }

    public final void release() {
        sprite = null;
        background = null;
        bottomBg = null;
        avatarFrame = null;
        topBanner = null;
        barOn = null;

        System.gc();
    }

    public final void open(int mode, Unit[] players, Unit[] teamOne, Unit[] teamTwo, Unit[] ranking, Unit[] remotes) {
        Main.instance.display.menuIndex = 0;
        screenMode = mode;
        this.players = players;
        this.teamOne = teamOne;
        this.teamTwo = teamTwo;
        this.ranking = ranking;
        this.remotes = remotes;


        screenMode = mode;
        active = true;
        finishRequested = false;
        timer = 0;

        scroll = new FixedDecimal(0);

        // Modes 1, 5 and 2 sort players by score before the charts read players[0] as their scale.
        // Mode 2 also frees session assets and loads the banner, footer and background images,
        // skipping the first two images in /mdata.dat.
        switch (mode) {
            case 1:
            case 5:
                Display.sortByScore(players);
                break;
            case 2:
                Main.instance.session.releaseAssets();
                ImageLoader loader = new ImageLoader("/mdata.dat");
                loader.open();
                loader.skipImages(2);
                topBanner = loader.nextImage();
                bottomBg = loader.nextImage();
                loader.close();

                background = ImageLoader.loadImage("/sbg.dat");

                Main.instance.display.setLayer(0, null);
                Display.sortByScore(players);
                break;
        }

        // A player on side 0 counts as a win; otherwise team one must have more kills than team
        // two.
        playerWon = players[0].side == 0 || (GameMatch.totalKills(teamOne) > GameMatch.totalKills(teamTwo));

        Main.instance.display.setLayer(1, this);
        activate();

        // Mode 5 keeps pending input.
        if (screenMode != 5) {
            Input.clear();
        }
    }

    public final void handleKey(int key) {
        // In mode 4 of game type 2, keys are ignored until the session reports the remote side
        // ready.
        if (screenMode == 4 && Main.instance.currentGameType == 2 && Main.instance.session != null && !Main.instance.session.remoteReady) {
            return;
        }
        if (active) {
            switch (screenMode) {
                case 1:
                    // Mode 1 only flags the request. Paint closes the screen once a quarter of the
                    // timer has run, and the layer stays up until then.
                    finishRequested = true;
                    return;
                case 2:
                    // A won final level goes to the scores screen and skips the layer removal and
                    // the session callback below.
                    if (playerWon && Main.isFinalLevel()) {
                        Main.instance.openScores();
                        Input.clear();
                        return;
                    }

                    if (Main.instance.currentGameType == 1) {
                        // In game type 1, key 0 goes to the main menu and key 1 resumes; other
                        // game types always go to the main menu.
                        switch (key) {
                            case 0:
                                Main.instance.showMainMenu();
                                break;
                            case 1:
                                Main.instance.resumeGame();
                                break;
                        }
                        break;
                    }

                    Main.instance.showMainMenu();
                    break;
                default:
                    active = false;
                    Input.clear();
                    break;
            }
            // Every path that reaches here removes the screen from layer 1 and hands the key to
            // the session, if there is one.
            Main.instance.display.setLayer(1, null);

            if (Main.instance.session != null) {
                Main.instance.session.onMenuAction(key);
            }
        }
    }

    public final void update() {
        if (screenMode != 3) {
            // The game type 1 end screen maps primary to key 0 and secondary to key 1. Otherwise,
            // fire in modes 0, 1 and 4, or primary or secondary outside mode 1, sends key 0.
            if (Main.instance.currentGameType == 1 && screenMode == 2) {
                if (Input.isPrimaryPressed(true)) {
                    handleKey(0);
                } else if (Input.isSecondaryPressed(true)) {
                    handleKey(1);
                }
            } else if (Input.isFirePressed(true) && (screenMode == 1 || screenMode == 0 || screenMode == 4)
                    || (Input.isPrimaryPressed(true) || Input.isSecondaryPressed(true)) && screenMode != 1) {
                handleKey(0);
            }
        } else {
            // In mode 3, fire marks the local player ready and asks the session to check everyone;
            // secondary sends key 1.
            if (screenMode == 3 && Input.isFirePressed(true)) {
                Main.instance.session.localPlayer.ready = true;
                Main.instance.session.checkAllReady();
            }

            if (Input.isSecondaryPressed(true)) {
                handleKey(1);
            }
        }

        // Touches in the bottom-left or bottom-right quarter, 32 pixels tall, set key slots 17 and
        // 18. Since this runs after the key checks, they take effect on the next update.
        if (Display.getDisplay().hasPointerEvents()) {
            if (Input.isPointerIn(0, getViewHeight() - 32, getViewWidth() / 4, 32, true)) {
                Input.keys[17] = true;
            }

            if (Input.isPointerIn(getViewWidth() - getViewWidth() / 4, getViewHeight() - 32, getViewWidth() / 4, 32, true)) {
                Input.keys[18] = true;
            }
        }
    }

    public final void paint(Graphics g) {
        // The background is drawn below the top banner, so it relies on both images having been
        // loaded together in mode 2.
        if (background != null) {
            g.drawImage(background, 0, topBanner.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        if (topBanner != null) {
            g.drawImage(topBanner, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (bottomBg != null) {
            g.drawImage(bottomBg, 0, getViewHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        // Screen content is drawn only while display entry 2 is empty.
        if (Main.instance.display.getEntry(2) == null) {
            int avatarY;
            int row;
            String label;
            switch (screenMode) {
                case 0:
                    Main.drawText(g, Main.instance.display.getString("stat_br_pressKey"), titleY);
                    // Centres a 96-pixel block. In game modes 0, 2 and 3 the first two players go
                    // above and below the VS text, and the third and fourth go left and right
                    // between them; game mode 1 draws one row per team.
                    avatarY = (getViewHeight() - 96) / 2;
                    Main.drawText(g, Main.instance.display.getString("stat_br_vs"), avatarY + 64 - 9);
                    switch (gameMode) {
                        case 0:
                        case 2:
                        case 3:
                            drawAvatar(g, players[0], (getViewWidth() - 32) / 2, avatarY, true);
                            drawAvatar(g, players[1], (getViewWidth() - 32) / 2, avatarY + 64 + 16, true);

                            if (players.length >= 3) {
                                drawAvatar(g, players[2], 10, avatarY + 32 + 8, true);
                            }

                            if (players.length >= 4) {
                                drawAvatar(g, players[3], getViewWidth() - 10 - 32, avatarY + 32 + 8, true);
                            }
                            break;
                        case 1:
                            drawRow(g, teamOne, avatarY, true);
                            drawRow(g, teamTwo, avatarY + 64 + 16, true);
                        default:
                            break;
                    }

                    drawLimitHeader(g);
                    break;
                case 1:
                    drawLimitHeader(g);
                    drawTeam(g, players, 0, 90, players[0].getStatValue(), getViewWidth(), panelHeight, null, true);

                    // Closes after timerLimit painted frames, or after a quarter of that once a
                    // key was pressed; with a limit of 32, a press closes it once the counter
                    // passes 8. Closing respawns the local player, removes the layer and sends key
                    // 0 to the session.
                    if (timer > timerLimit || finishRequested && timer > timerLimit / 4) {
                        active = false;
                        Main.instance.session.respawnLocal();
                        timer = 0;
                        Input.clear();
                        Main.instance.display.setLayer(1, null);
                        Main.instance.session.onMenuAction(0);
                    } else {
                        ++timer;
                    }
                    break;
                case 2:
                    // The bottom label depends on game type; type 1 also draws a main menu label
                    // at the left edge, matching its two-key handling.
                    if (Main.instance.currentGameType == 0) {
                        label = Main.instance.display.getString("m_continue");
                    } else if (Main.instance.currentGameType == 2) {
                        label = Main.instance.display.getString("m_mainmenu");
                    } else {
                        label = Main.instance.display.getString("m_restart");
                    }

                    Main.drawTextInBox(g, label, 0, titleY, 1, getViewWidth() - 4);
                    if (Main.instance.currentGameType == 1) {
                        Main.drawTextAt(g, Main.instance.display.getString("m_mainmenu"), 4, titleY);
                    }
                    Main.drawText(g, Main.instance.display.getString(playerWon ? "missionCompleted" : "missionFailed"),
                            topBanner.getHeight() + (Main.instance.font.rowHeight >> 1));
                    switch (gameMode) {
                        case 0:
                        case 3:
                            // Bars are scaled to players[0]'s frags, and players[0] is marked as
                            // winner.
                            drawTeam(g, players, 0, 90, players[0].frags, getViewWidth(), panelHeight, players[0], false);
                            break;
                        case 1:
                            // Team panels get width in proportion to team size: a width of 240
                            // with four players split 3 and 1 gives 60 each, so 180 and 60, and
                            // the right panel starts at x 180.
                            int leftWidth = getViewWidth() / players.length * teamOne.length;
                            int rightWidth = getViewWidth() / players.length * teamTwo.length;
                            int rightX = getViewWidth() - rightWidth;
                            int scoreBlue = GameMatch.totalKills(teamOne);
                            int scoreRed = GameMatch.totalKills(teamTwo);
                            drawTeam(g, teamOne, 0, 90, players[0].frags, leftWidth, panelHeight, null, false);
                            if (scoreBlue > scoreRed) {
                                Main.drawTextAligned(g, Main.instance.display.getString("winner"), 0, 90 + panelHeight / 2, leftWidth);
                            }
                            drawTeam(g, teamTwo, rightX, 90, players[0].frags, rightWidth, panelHeight, null, false);
                            if (scoreRed > scoreBlue) {
                                Main.drawTextAligned(g, Main.instance.display.getString("winner"), rightX, 90 + panelHeight / 2, rightWidth);
                            }
                            g.setStrokeStyle(Graphics.DOTTED);
                            g.setColor(0xFFFFFF);
                            g.drawLine(leftWidth, 90, leftWidth, 90 + panelHeight);

                            g.setStrokeStyle(Graphics.SOLID);
                            break;
                        case 2:
                            // Game mode 2 charts the ranking array, marks its first entry as
                            // winner and scales to players[0]'s stat.
                            drawTeam(g, ranking, 0, 90, players[0].getStatValue(), getViewWidth(), panelHeight, ranking[0], false);
                    }
                    break;
                case 3:
                    drawHeader(g);
                    if (Main.instance.session.localPlayer.ready) {
                        Main.drawTextInBox(g, Main.instance.display.getString("m_mainmenu"), 0, titleY, 1, getViewWidth());
                    } else {
                        Main.drawText(g, Main.instance.display.getString("stat_br_pressKey"), titleY);
                    }

                    Main.drawText(g, Main.instance.display.getString("stat_bt_wfc"), Main.instance.font.rowHeight * 3);
                    // Centres the list, one row for the local player plus one per remote, in the
                    // space left between the top three rows and the bottom rows.
                    int y = Main.instance.font.rowHeight * 3 + (getViewHeight() - Main.instance.font.rowHeight * 5
                            - Main.instance.font.rowHeight * (remotes.length + 1)) / 2;
                    drawPlayerLine(g, Main.instance.session.localPlayer, y, 0);

                    for (row = 0; row < remotes.length; ++row) {
                        drawPlayerLine(g, remotes[row], y, row + 1);
                    }
                    break;
                case 4:
                    drawHeader(g);
                    Main.drawText(g, Main.instance.display.getString("stat_br_pressKey"), titleY);
                    Main.drawText(g, Main.instance.display.getString("stat_bt_wfs"), Main.instance.font.rowHeight * 3);
                    break;
                case 5:
                    drawLimitHeader(g);
                    drawTeam(g, players, 0, 90, players[0].getStatValue(), getViewWidth(), panelHeight, null, true);
            }

            if (scroll != null) {
                // Each frame closes the gap between scroll and panelHeight by the factor
                // Main.friction, so bar growth slows as it nears full height.
                scroll.addTo(FixedDecimal.subtractFromInt(panelHeight, scroll).multiplyBy(Main.friction));
            }

            ++frameCounter;
        }
    }

    private static void drawPlayerLine(Graphics g, Unit unit, int y, int index) {
        Main.drawText(g, unit.label + ": " + (unit.ready ? Main.instance.display.getString("rsReady") : Main.instance.display.getString("rsNotReady")),
                y + Main.instance.font.rowHeight * index);
    }

    private void drawHeader(Graphics g) {
        Main.drawText(g, title, 9);
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0xFFFFFF);
        g.drawLine(0, 22, getViewWidth(), 22);
        g.drawLine(0, lineY, getViewWidth(), lineY);
        g.drawLine(0, 40, getViewWidth(), 40);
        g.setStrokeStyle(Graphics.SOLID);
    }

    private void drawLimitHeader(Graphics g) {
        drawHeader(g);
        switch (gameMode) {
            case 0:
            case 1:
                Main.drawText(g, Main.instance.display.getString("stat_br_fragLimit") + fragLimit, 27);
                break;
            case 2:
                Main.drawText(g, Main.instance.display.getString("stat_br_lifeLimit") + lifeLimit, 27);
                break;
            case 3:
                // The time limit is converted to ticks before formatting.
                Main.drawText(g, Main.instance.display.getString("stat_br_timeLimit") + GameMatch.formatTime(timeLimit * Main.instance.display.ticksPerSecond), 27);
        }
    }

    private void drawRow(Graphics g, Unit[] units, int y, boolean border) {
        for (int col = 0; col < units.length; col++) {
            // Slots are 40 pixels apart, starting at (width - count*36)/2; two units on a 240-wide
            // display sit at 84 and 124.
            int x = (getViewWidth() - units.length * 36) / 2 + 40 * col;
            drawAvatar(g, units[col], x, y, border);
        }
    }

    private void drawAvatar(Graphics g, Unit unit, int x, int y, boolean framed) {
        if (framed) {
            g.drawImage(avatarFrame, x + 16, y + 16, Graphics.VCENTER | Graphics.HCENTER);
        }

        // setFrameGrid resets the frame index, so the first 32x32 cell of walk sheet 3 is drawn.
        sprite.setFrameGrid(unit.walkSheets[3], 32, 32);
        sprite.paintAt(g, x, y);
        Main.drawTextAligned(g, unit.label, x, y + 32 + 2, 32);
    }

    private void drawTeam(Graphics g, Unit[] units, int x, int y, int maxStat, int spanWidth, int barHeight, Unit winner, boolean framed) {
        // Splits the span into 32-pixel slots with equal gaps and centres them: a span of 240 with
        // four units gives gap 28, start 14 and slots at 14, 74, 134 and 194, offset by x. Avatars
        // sit at the bar base, y plus barHeight.
        int gap = (spanWidth - 32 * units.length) / units.length;
        int startX = (spanWidth - (32 + gap) * units.length + gap) / 2;
        for (int index = 0; index < units.length; index++) {
            drawPlayerBar(g, units[index], units[index].getStatValue(), maxStat, startX + x + index * (32 + gap), y + barHeight, barHeight, units[index] == winner, framed);
        }
    }

    private void drawPlayerBar(Graphics g, Unit unit, int stat, int maxStat, int x, int baseY, int barHeight, boolean isWinner, boolean framed) {
        int originalStat = stat;
        drawAvatar(g, unit, x, baseY, framed);
        // Clamping keeps the ratio defined and the bar non-negative; the label still shows the raw
        // stat.
        if (maxStat <= 0) {
            maxStat = 1;
        }

        if (stat < 0) {
            stat = 0;
        }

        // Bar height is barHeight*stat/maxStat minus 8, floored at 0 and capped by scroll:
        // barHeight 100, max 10 and stat 5 give 42.
        int fill = FixedDecimal.ofRatio(barHeight, maxStat).scaleBy(stat).toInt() - 8;
        if (fill < 0) {
            fill = 0;
        }

        if (scroll.toInt() < fill) {
            fill = scroll.toInt();
        }

        drawBar(g, x + 16, baseY, fill, unit.side == 0);
        // Outside mode 2, side 0's number blinks, shown for two frames out of every four.
        if (screenMode == 2 || unit.side != 0 || frameCounter % 4 >= 2) {
            Main.drawTextAligned(g, "" + originalStat, x, baseY - fill - Main.instance.font.rowHeight * 2, 32);
        }

        if (isWinner) {
            Main.drawTextAligned(g, Main.instance.display.getString("winner"), x, baseY - barHeight / 2, 32);
        }
    }

    private void drawBar(Graphics g, int x, int y, int height, boolean enabled) {
        Image bar = enabled ? barOn : barOff;
        // The bar image is centred on x and y. It is drawn as a bottom cap, a top cap raised by
        // height, and between them height one-pixel rows, each clipped to show image row 9, which
        // stretches the middle.
        int i = y - bar.getHeight() / 2;
        int left = x - bar.getWidth() / 2;
        g.drawImage(bar, left, i - 9, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bar, left, i - height - 9, Graphics.TOP | Graphics.LEFT);

        for (int j = 0; j < height; ++j) {
            int by = i - j;
            g.setClip(left, by, bar.getWidth(), 1);
            g.drawImage(bar, left, by - 9, Graphics.TOP | Graphics.LEFT);
        }

        // Restores the full view clip after the per-row clipping.
        clipToView(g);
    }

    public final void onEnter() {
    }

    public final void onPrimaryKey() {
    }

    public final void onSecondaryKey() {
    }

    public final void onExit() {
    }
}
