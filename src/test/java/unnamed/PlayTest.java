/*
 * Plays short matches in the headless emulator by tapping keys and by setting game objects
 * directly. Each test starts from duel, which returns to the menu, starts a match on the given map
 * and idles the bot; bot and place then set positions before any keys are tapped. Frames run on
 * the game's own thread, so the checks either sleep or poll with Phone.waitFor.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import valvalio.Main;

public class PlayTest {
    /** Starts a deathmatch against one bot that stands still, and dismisses the players' screen. */
    private static GameMatch duel(int map) throws Exception {
        Main main = Phone.menu();
        main.startGame(1, new int[] {map, 0, 1, 0, 50, -1, -1, 2}, null);
        // Ready once the match is of type 1, the result screen is the current one and layer 3 of
        // the display is empty.
        Phone.waitFor(30, () -> main.session != null && main.session.gameType == 1 && main.resultScreen != null
            && main.display.currentScreen == main.resultScreen && main.display.getEntry(3) == null);
        Thread.sleep(300); // the loading screen clears the keys after it hands the screen over
        Phone.tap(16);

        GameMatch match = main.session;
        assertTrue(match.isActive());
        // Picks whichever of the first two units is not the local player, as bot does, so at least
        // two units are needed.
        Unit bot = match.localPlayer.others[0] == match.localPlayer ? match.localPlayer.others[1] : match.localPlayer.others[0];
        bot.side = 0;
        bot.idle();
        return match;
    }

    private static Unit bot(GameMatch match) {
        Unit[] all = match.localPlayer.others;
        return all[0] == match.localPlayer ? all[1] : all[0];
    }

    /**
     * Idles the unit before moving it, then sleeps so that frames run with the new position.
     */
    private static void place(Unit unit, int x, int y) throws Exception {
        unit.idle();
        unit.setX(x);
        unit.setY(y);
        Thread.sleep(100);
    }

    @Test
    public void walkFireSwitchAndPickUp() throws Exception {
        GameMatch match = duel(0);
        Unit player = match.localPlayer;
        place(bot(match), 30, 280);
        place(player, 270, 200);
        Phone.tap(12);
        Thread.sleep(300);
        assertEquals(1, player.getDirection());
        // One tap is expected to move the player up by more than 10 from y 200 at the same x, and
        // a second tap to stop it.
        assertTrue(player.getY() < 190);
        assertEquals(270, player.getX());
        Phone.tap(12);
        assertTrue(player.isIdle());

        int shots = player.ammo[0];
        Phone.tap(16);
        assertEquals(shots - 1, player.ammo[0]);

        // The pickup goes into both the pickups list and the sprite list, 30 above the player, so
        // walking up reaches it; action 2 and its removal from the list show it was taken.
        Sprite pickup = new Sprite(match.pickupImages);
        pickup.follow = match;
        pickup.setFrame(2);
        pickup.anchor = 3;
        pickup.setX(270);
        pickup.setY(player.getY() - 30);
        match.pickups.addElement(pickup);
        match.addSprite(pickup);
        Phone.tap(12);
        Phone.waitFor(3, () -> player.action == 2);
        assertFalse(match.pickups.contains(pickup));
        Phone.tap(3);
        assertEquals(0, player.action);
        Phone.tap(1);
        assertEquals(2, player.action);
    }

    @Test
    public void grenadeBlastAndMineKill() throws Exception {
        GameMatch match = duel(0);
        Unit player = match.localPlayer, bot = bot(match);
        place(bot, 270, 100);
        place(player, 270, 270);
        player.setDirRight(false);
        player.idle();
        player.setAction(1, true);
        Phone.tap(16);
        Phone.waitFor(5, () -> bot.dead);
        assertEquals(1, player.frags);
        Phone.waitFor(5, () -> !bot.dead);

        place(bot, 150, 270);
        place(player, 150, 220);
        player.setDirRight(true);
        player.idle();
        player.setAction(4, true);
        Phone.tap(16);
        // The player leaves after using action 4 and the bot is put at the player's old x, so the
        // kill must come from what the player left there.
        place(player, 250, 220);
        place(bot, 150, 200);
        bot.setDirLeft(false);
        Phone.waitFor(5, () -> bot.dead);
        assertEquals(2, player.frags);
    }

    @Test
    public void deathScreenThenRespawnAndHeldScoreTable() throws Exception {
        GameMatch match = duel(1);
        Main main = Main.instance;
        Input.press(18);
        // Holding key 18 must bring up result screen mode 5 while the match keeps running, and
        // keep it up after 500 ms until the key is released.
        Phone.waitFor(2, () -> main.resultScreen.active && main.resultScreen.screenMode == 5);
        assertTrue(match.isActive());
        Thread.sleep(500);
        assertTrue(main.resultScreen.active);
        Input.release(18);
        Phone.waitFor(2, () -> !main.resultScreen.active);

        Unit player = match.localPlayer;
        player.onKilledBy(bot(match));
        Phone.waitFor(5, () -> main.resultScreen.active && main.resultScreen.screenMode == 1);
        assertFalse(match.isActive());
        Phone.waitFor(10, () -> match.isActive() && !player.dead && player.visible);
        assertEquals(1, bot(match).frags);
    }

    @Test
    public void mapThreeTeleportsAndShootableItems() throws Exception {
        GameMatch match = duel(2);
        Unit player = match.localPlayer;
        Item teleport = (Item) match.map.sprites.elementAt(0);
        place(bot(match), 150, 280);
        place(player, 150, 150);
        player.frozen = true;
        // Tests a box 16 above the teleport; the player is expected to be sent to the linked item,
        // which becomes its blocker.
        match.collides(teleport.getX(), teleport.getY() - 16, player.frameWidth, player.frameHeight, player, null);
        assertSame(teleport.linked, player.blocker);
        assertEquals(teleport.linked.getX(), player.getX());

        Item target = (Item) match.map.sprites.elementAt(7);
        Callout shot = new Callout(match, player, 0);
        // The shot's previous point is 40 to the left of the target and its current point is on
        // it, so hitTest sees a move into the item and is expected to set its frame to 1.
        shot.prevX = target.getX() - 40;
        shot.prevY = target.getY();
        shot.setX(target.getX());
        shot.setY(target.getY());
        assertTrue(match.map.hitTest(shot.getX(), shot.getY(), 0, 0, player, shot, false));
        assertEquals(1, target.frameIndex);
        // 16 * 65 = 1040 is expected to read as 01:05, one minute and five seconds.
        assertEquals("01:05", GameMatch.formatTime(16 * 65));
    }
}
