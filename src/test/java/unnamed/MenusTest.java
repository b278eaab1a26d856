/*
 * Drives the menus and matches through Phone taps and waits. The tests cover campaign progress and
 * its saved open levels, the last level leading to the final scores, quick game settings reaching
 * the match, settings surviving a save and load, and each game type ending at its limit. match()
 * waits until a match of a type is built and shown, kill() runs a death the way the game does, and
 * result() waits for the end screen, so the tests call them in that order.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import valvalio.Main;

public class MenusTest {
    /**
     * Key numbers as used by Input.
     */
    private static final int UP = 12, DOWN = 13, LEFT = 14, RIGHT = 15, FIRE = 16;

    /** Waits for a match of the given game type to be built and shown. */
    private static GameMatch match(Main main, int gameType) throws Exception {
        // A match counts as shown once its session, result screen and local player exist and layer
        // 3 is empty.
        Phone.waitFor(30, () -> main.session != null && main.session.gameType == gameType && main.resultScreen != null
            && main.session.localPlayer != null && main.display.getEntry(3) == null);
        return main.session;
    }

    /** Waits for the result screen at the end of a match. */
    private static void result(Main main) throws Exception {
        Phone.waitFor(5, () -> main.resultScreen.screenMode == 2 && main.display.currentScreen == main.resultScreen);
        Thread.sleep(300); // open() clears the keys after it has set screenMode and loaded its images
    }

    /** Ends the match as the game does when a unit's death animation ends. */
    private static void kill(GameMatch match, Unit victim, Unit killer) {
        // The unit's own death handling runs before the match's, the same order the game uses.
        victim.onKilledBy(killer);
        match.onUnitKilled(victim, killer);
    }

    @Test
    public void campaignLevelWonOpensAndSavesTheNext() throws Exception {
        Main main = Phone.menu();
        // Resets campaign progress, so no level is open and none is current.
        main.openLevels = -1;
        main.currentLevel = -1;
        Phone.tap(FIRE);
        Phone.tap(DOWN);
        // With no level open, fire on the second entry starts nothing and currentLevel stays -1.
        Phone.tap(FIRE);
        Thread.sleep(500);
        assertEquals(-1, main.currentLevel);
        Phone.tap(UP);
        Phone.tap(FIRE);
        GameMatch match = match(main, 0);
        assertEquals(0, main.currentLevel);
        // The menu screen stays on layer 2 after the match is built; the first fire removes it and
        // shows the result screen in mode 0, and a second fire starts play.
        assertSame(main.screen, main.display.getEntry(2));
        Phone.tap(FIRE);
        assertSame(match, main.display.getEntry(0));
        assertNull(main.screen);
        assertTrue(main.resultScreen.active);
        assertEquals(0, main.resultScreen.screenMode);
        Phone.tap(FIRE);
        assertTrue(match.isActive());

        Unit player = match.localPlayer;
        // Picks the first of the others that is not the player.
        Unit bot = player.others[0] == player ? player.others[1] : player.others[0];
        // One frag short of the limit, so this single kill ends the match.
        player.frags = match.scoreLimit - 1;
        kill(match, bot, player);
        result(main);
        // Winning level 0 raises openLevels to 2 and saves it.
        assertEquals(2, main.openLevels);
        // After key 18 and a restart, loadGame must bring back the saved 2 even though openLevels
        // was set to 0.
        Phone.tap(18);
        Phone.start();
        main.openLevels = 0;
        main.loadGame();
        assertEquals(2, main.openLevels);

        Phone.tap(FIRE);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        match(main, 0);
        // The second level is now open, so the same taps that failed before start level 1.
        assertEquals(1, main.currentLevel);
    }

    @Test
    public void lastLevelWonOpensTheFinalScores() throws Exception {
        Main main = Phone.menu();
        // Level 9 is the last campaign level here.
        main.selectLevel(9);
        GameMatch match = match(main, 0);
        Phone.tap(FIRE);
        Phone.tap(FIRE);
        Unit player = match.localPlayer;
        player.frags = match.scoreLimit - 1;
        kill(match, player.others[0], player);
        result(main);
        Phone.tap(18);
        // Leaving the last result shows the menu screen and drops the result screen.
        Phone.waitFor(5, () -> main.screen != null && main.display.currentScreen == main.screen);
        assertNull(main.resultScreen);
        Phone.tap(FIRE);
        Phone.start();
    }

    @Test
    public void quickGameStartsWithTheChosenSettings() throws Exception {
        Main main = Phone.menu();
        // Starting values; the following right and down taps change them before fire starts the
        // game.
        GameScreen.quickGame = new int[] {0, 0, 1, 0, 10, 5, 120, 1};
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        Phone.tap(RIGHT);
        Phone.tap(RIGHT);
        Phone.tap(DOWN);
        Phone.tap(RIGHT);
        Phone.tap(DOWN);
        Phone.tap(DOWN);
        Phone.tap(RIGHT);
        Phone.tap(DOWN);
        Phone.tap(RIGHT);
        Phone.tap(DOWN);
        Phone.tap(RIGHT);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        GameMatch match = match(main, 1);
        // The match must carry the settings chosen through the menu, not the preset.
        assertArrayEquals(new int[] {2, 1, 1, 1, 15, -1, -1, 2}, main.currentLevelData);
        assertEquals(2, match.aiLevel);
        assertEquals(1, match.localPlayer.others.length);
        assertEquals(2, match.localPlayer.others[0].others.length);
        assertEquals(15, match.scoreLimit);
        assertEquals(0, main.resultScreen.screenMode);
    }

    @Test
    public void settingsAreReadBack() throws Exception {
        Main main = Phone.menu();
        // Writes values that differ from the defaults set below, so loadGame must really restore
        // them.
        main.playerName = "Zed";
        main.character = 3;
        main.volumeIndex = 2;
        main.turning = true;
        main.display.vibrateOn = false;
        main.saveGame();
        main.playerName = "x";
        main.character = 0;
        main.volumeIndex = 0;
        main.turning = false;
        main.display.vibrateOn = true;
        main.loadGame();
        assertEquals("Zed", main.playerName);
        assertEquals(3, main.character);
        assertEquals(2, main.volumeIndex);
        assertTrue(main.turning);
        assertFalse(main.display.vibrateOn);
        // Saves the defaults again so later tests start from the same stored settings.
        main.turning = false;
        main.display.vibrateOn = true;
        main.saveGame();
    }

    @Test
    public void eachGameTypeEndsAtItsLimit() throws Exception {
        Main main = Phone.menu();
        // deathmatch: the frag limit
        main.startGame(1, new int[] {0, 0, 2, 0, 2, -1, -1, 2}, null);
        GameMatch match = match(main, 1);
        Unit player = match.localPlayer, a = player.others[0], b = player.others[1];
        // Frag limit 2: b's first kill brings b to 1 frag and the match goes on; the second kill
        // ends it.
        kill(match, a, b);
        assertFalse(main.resultScreen.screenMode == 2);
        kill(match, player, b);
        result(main);

        // team deathmatch: the team's frags
        main.startGame(1, new int[] {1, 1, 1, 1, 2, -1, -1, 2}, null);
        GameMatch team = match(main, 1);
        assertEquals(1, team.gameMode);
        Unit[] them = team.localPlayer.others;
        // Team limit 2: the local player's kill gives the team 1, and a teammate's kill brings it
        // to the limit.
        kill(team, them[0], team.localPlayer);
        assertFalse(main.resultScreen.screenMode == 2);
        Unit[] ours = them[0].others;
        Unit other = ours[0] == team.localPlayer ? ours[1] : ours[0];
        kill(team, them[0], other);
        result(main);

        // last man standing: the lives
        main.startGame(1, new int[] {2, 2, 2, 0, -1, 1, -1, 2}, null);
        GameMatch last = match(main, 1);
        Unit[] all = last.localPlayer.others;
        kill(last, all[0] == last.localPlayer ? all[1] : all[0], last.localPlayer);
        assertFalse(main.resultScreen.screenMode == 2);
        kill(last, all[2] == last.localPlayer ? all[1] : all[2], last.localPlayer);
        result(main);

        // time match: the clock
        main.startGame(1, new int[] {0, 3, 1, 0, -1, -1, 2, 2}, null);
        match(main, 1);
        Phone.tap(FIRE);
        long start = System.currentTimeMillis();
        result(main);
        assertEquals(2500, System.currentTimeMillis() - start, 800);
    }
}
