/*
 * Checks single pieces of the game: pathfinding round blocks, fixed-point numbers, sprite frames,
 * display strings, score order and key input across frames. The sprite and display tests call
 * Phone.start first so that the MIDlet and its display exist. walk replays a found path one pixel
 * at a time and checks every point against the block's rectangle.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import valvalio.Main;

public class RulesTest {
    /** Walks the steps as Unit.think does, checking that no point is inside the block. */
    private static int[] walk(Vector path, int x, int y, int left, int top, int right, int bottom) {
        for (int i = 0; i < path.size(); i++) {
            Pathfinder.Step step = (Pathfinder.Step) path.elementAt(i);
            // A step moves against the sign of its delta, one pixel per unit of length, with axis
            // 1 moving x and axis 0 moving y; for example axis 1, delta -3, length 3 from x 10
            // ends at 13, which must equal endX.
            int dx = step.axis == 1 ? (step.delta < 0 ? 1 : -1) : 0;
            int dy = step.axis == 0 ? (step.delta < 0 ? 1 : -1) : 0;
            for (int n = 0; n < step.length; n++) {
                x += dx;
                y += dy;
                // The comparisons are strict, so running along an edge of the block passes.
                assertFalse("inside at " + x + "," + y, x > left && x < right && y > top && y < bottom);
            }
            assertEquals(step.endX, x);
            assertEquals(step.endY, y);
        }
        return new int[] {x, y};
    }

    @Test
    public void pathfinderGoesRoundABlockAndFindsNoneWhenShut() {
        Pathfinder grid = new Pathfinder();
        grid.cellSize = 5;
        grid.setSize(300, 300);
        grid.addBlock(0, 0, 300, 300);
        grid.addBlock(100, 50, 40, 200);
        // The block spans y 50 to 250, so a line at y 150 crosses it while one at y 20 passes
        // above it.
        assertFalse(grid.hasLineOfSight(60, 150, 200, 150));
        assertTrue(grid.hasLineOfSight(60, 20, 200, 20));
        Vector path = grid.findPath(62, 152, 202, 152, 1);
        assertNotNull(path);
        int[] end = walk(path, 62, 152, 100, 50, 140, 250);
        // The end may be one cell (5) off the goal, and the last argument is expected to pick the
        // axis of the first step.
        assertEquals(202, end[0], 5);
        assertEquals(152, end[1], 5);
        assertEquals(1, ((Pathfinder.Step) path.elementAt(0)).axis);
        path = grid.findPath(62, 152, 202, 152, 0);
        walk(path, 62, 152, 100, 50, 140, 250);
        assertEquals(0, ((Pathfinder.Step) path.elementAt(0)).axis);

        PathBlock[] box = grid.addBlock(180, 130, 40, 40);
        // The 40 by 40 box covers the goal at 200,150, so no path exists until the box is removed.
        assertNull(grid.findPath(62, 152, 200, 150, 1));
        grid.removeBlock(box);
        assertNotNull(grid.findPath(62, 152, 200, 150, 1));
    }

    @Test
    public void fixedPointKeepsTheFractionOfADivisionAndThreeDecimalsOfAText() {
        // Values are scaled by 1000: 1 / 2 keeps 0.5 as 500, and text keeps three decimals by
        // cutting, so 3.14159 gives 3141 rather than 3142.
        assertEquals(500, FixedDecimal.divideIntBy(1, new FixedDecimal(2)).scaledValue);
        assertEquals(3141, new FixedDecimal("3.14159").scaledValue);
    }

    @Test
    public void aSpriteOfSeveralImagesPlaysItsFrames() throws Exception {
        Phone.start();
        Image image = Image.createImage(2, 2);
        Sprite sprite = new Sprite(new Image[] {image, image});
        sprite.setDelay(0);
        sprite.start();
        // With delay 0, one timer tick moves the sprite from frame 0 to frame 1.
        sprite.tickTimer();
        assertEquals(1, sprite.frameIndex);
    }

    @Test
    public void displayStringsLinesAndScoreOrder() throws Exception {
        Main main = Phone.start();
        assertEquals("Quick game", main.display.getString("m_quickgame"));
        // A missing key comes back as the key itself.
        assertEquals("no_such_key", main.display.getString("no_such_key"));
        String names = main.display.getString("names");
        assertTrue(Display.countLines(names) >= 8);
        assertEquals(3, Display.countLines("a\nbb\nc"));
        assertEquals("bb", Display.getLine("a\nbb\nc", 1));
        assertEquals("c", Display.getLine("a\nbb\nc", 2));
        assertEquals("a", Display.getLine("a", 0));

        GameMatch match = new GameMatch(1, 0);
        Unit[] units = new Unit[4];
        int[] frags = {1, 5, 3, 5};
        for (int i = 0; i < 4; i++) {
            units[i] = new Unit(1, true, 0, "u" + i);
            units[i].start(null, null, match);
            units[i].frags = frags[i];
        }
        Unit first = units[1];
        // Frags 1, 5, 3, 5 must sort high to low with units[1] first of the two fives, so this tie
        // keeps the earlier unit ahead.
        Display.sortByScore(units);
        assertSame(first, units[0]);
        assertEquals(5, units[1].frags);
        assertEquals(3, units[2].frags);
        assertEquals(1, units[3].frags);
    }

    @Test
    public void inputHeldOneTimeAndTapBetweenFrames() {
        Input.clear();
        Input.press(16);
        Input.beginFrame();
        // Without consuming, a pressed key reads true every time; consuming reads it once, after
        // which it reads false within the frame.
        assertTrue(Input.isFirePressed(false));
        assertTrue(Input.isFirePressed(false));
        assertTrue(Input.isFirePressed(true));
        assertFalse(Input.isFirePressed(true));
        Input.endFrame();
        Input.release(16);

        Input.press(18);
        for (int frame = 0; frame < 3; frame++) {
            Input.beginFrame();
            assertTrue(Input.isSecondaryPressed(false));
            Input.endFrame();
        }
        Input.release(18);
        Input.beginFrame();
        assertFalse(Input.isSecondaryPressed(false));
        Input.endFrame();

        // A press and release made before beginFrame is still seen once, while one made inside a
        // frame shows in the next frame only.
        Input.press(12);
        Input.release(12);
        Input.beginFrame();
        assertTrue(Input.isUp(true));
        assertFalse(Input.isUp(true));
        Input.endFrame();
        Input.beginFrame();
        Input.press(14);
        Input.release(14);
        Input.endFrame();
        Input.beginFrame();
        assertTrue(Input.isLeft(false));
        Input.endFrame();
        Input.beginFrame();
        assertFalse(Input.isLeft(false));
        Input.endFrame();
    }
}
