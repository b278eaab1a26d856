/*
 * Checks three things: the menu running over a demo match (its layers, menu cursor, tick rate,
 * unit movement and kills), the hit test of a shot's movement against a block outline, and text
 * alignment measured from painted pixels.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import valvalio.Main;

public class DemoMatchTest {
    @Test
    public void menuOverDemoMatchThatAdvances() throws Exception {
        Main main = Phone.menu();
        GameMatch match = main.session;
        // Layer 0 holds the demo match and layer 2 the menu screen.
        assertSame(match, main.display.getEntry(0));
        assertSame(main.screen, main.display.getEntry(2));
        assertEquals(0, main.display.menuIndex);
        // Key 13 moves the menu cursor down and key 12 moves it back up.
        Phone.tap(13);
        assertEquals(1, main.display.menuIndex);
        Phone.tap(12);
        assertEquals(0, main.display.menuIndex);

        int frames = main.display.idleTicks;
        Thread.sleep(2000);
        // Over 2000 ms the idle counter should rise by 32 ± 4, about 16 ticks a second.
        assertEquals(32, main.display.idleTicks - frames, 4);

        Unit[] units = match.localPlayer.others;
        assertEquals(4, units.length);
        int[] x = new int[4], y = new int[4];
        for (int i = 0; i < 4; i++) {
            x[i] = units[i].getX();
            y[i] = units[i].getY();
        }
        // Waits until any of the four units has moved from its starting place.
        Phone.waitFor(20, () -> {
            for (int i = 0; i < 4; i++) if (units[i].getX() != x[i] || units[i].getY() != y[i]) return true;
            return false;
        });
        // After the first kill, at least one unit must also have a death counted.
        Phone.waitFor(120, () -> GameMatch.totalKills(units) > 0);
        int deaths = 0;
        for (int i = 0; i < 4; i++) deaths += units[i].deaths;
        assertTrue(deaths > 0);
    }

    @Test
    public void shotCrossingBlockOutlineHitsIt() throws Exception {
        Main main = Phone.start();
        Callout shot = new Callout(main.session, main.session.localPlayer, 0);
        // A fresh Pathfinder supplies only the four sides of the square from (100,100) to
        // (120,120).
        PathBlock[] block = new Pathfinder().addBlock(100, 100, 20, 20);
        shot.prevX = 90;
        shot.prevY = 110;
        shot.setX(105);
        shot.setY(110);
        // The move from (90,110) to (105,110) crosses the left side at x = 100.
        assertTrue(SpriteLayer.overlapsPath(shot, block));
        shot.prevX = 80;
        shot.setX(95);
        // From (80,110) to (95,110) the shot stops before x = 100, so it does not hit.
        assertFalse(SpriteLayer.overlapsPath(shot, block));
    }

    @Test
    public void hudTextAlignsLeftRightAndCentre() throws Exception {
        Main main = Phone.start();
        HudRenderer text = new HudRenderer(main.font, "Ab");
        int[] expected = {0, 0, 0};
        // The canvas is twice the text's width, so right and centre alignment both have room to
        // move.
        int width = 2 * text.charWidth('A') + 2 * text.charWidth('b');
        for (int align = 0; align < 3; align++) {
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(width, 20);
            javax.microedition.lcdui.Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, width, 20);
            text.setAlign(align, width);
            text.paint(g);
            int[] row = new int[width * 20];
            image.getRGB(row, 0, width, 0, 0, width, 20);
            int left = width, right = 0;
            for (int i = 0; i < row.length; i++) {
                // Any non-black pixel counts as ink; left ends as the leftmost inked column.
                if ((row[i] & 0xFFFFFF) != 0) {
                    left = Math.min(left, i % width);
                    right = Math.max(right, i % width);
                }
            }
            expected[align] = left;
            assertTrue(right < width);
        }
        int textWidth = text.charWidth('A') + text.charWidth('b');
        assertTrue(expected[0] < 3);
        // The tolerance of 3 allows for glyph bearings. Example: advances of 6 and 6 give width 24
        // and textWidth 12, so right-aligned ink should start near 12 and centred ink near 6.
        assertEquals(width - textWidth, expected[1], 3);
        assertEquals((width - textWidth) / 2, expected[2], 3);
    }
}
