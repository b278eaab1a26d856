/*
 * Builds the map layer from the resource /1.map: its first image becomes the background and six
 * more are placed as sprites at fixed coordinates. The first sprite is non-collidable but is
 * blocked off in the pathfinding grid by two hand-sized blocks. hitTest adds two horizontal bands
 * around that sprite before falling back to the layer's own checks.
 */
package unnamed;

import valvalio.Main;

import javax.microedition.lcdui.Image;

/**
 * Map layer loaded from {@code /1.map}.
 */
public final class MapScreen extends SpriteLayer {
    private int bottomY = 0;
    private int[] columnX = null;
    private int[] rowY =  null;
    /**
     * Entry i of both arrays positions chip i, so their order must match the image order in the
     * resource.
     */
    public static final int[] xCoords = { 126, 142, 314, 338, 48, 40 };
    public static final int[] yCoords = {  42, 248, 314,  58, 360, 32 };

    public MapScreen(GameMatch game) {
        super(game);

        ImageLoader loader = new ImageLoader("/1.map");

        loader.open();

        setBackground(loader.nextImage());

        Sprite computer = null;
        Image[] chips = loader.loadImages(6);

        loader.close();
        columnX = Main.scaleDownArray(xCoords);
        rowY = Main.scaleDownArray(yCoords);

        for (int i = 0; i < chips.length; i++)
            addSprite(chips[i], columnX[i], rowY[i], i != 0, false);

        computer = (Sprite) sprites.elementAt(0);
        computer.depth = -computer.frameHeight / 3;
        bottomY = rowY[0] + computer.frameHeight - 19;
        grid.addBlock(columnX[0] + 1, rowY[0] + 16, computer.frameWidth - 2, 42);
        grid.addBlock(columnX[0] + 1, rowY[0] + computer.frameHeight - 16 - 16, computer.frameWidth - 2, 23);
    }

    public final boolean hitTest(int x, int y, int width, int height, Object parameter, Callout callout, boolean precise) {
        int height_4 = height >> 2;
        int height_2 = height >> 1;
        int padding = 8 + height_2;
        int max_y = bottomY + 19 - (callout != null ? padding : 0);

        // With a callout and height 16, padding is 16, so the upper band starts at rowY[0] + 32
        // instead of rowY[0] + 16, and the lower band ends 16 earlier.
        if ((x > columnX[0] && x < columnX[0] + 104)
            && ((y > rowY[0] + 16 + (callout != null ? padding : 0)
                && y < rowY[0] + 16 + 44) || (y + height_2 > bottomY
                && y + height_4 < max_y)))
            return true;

        return super.hitTest(x, y, width, height, parameter, callout, precise);
    }

    public final void onSelect(Item sprite) { }
}
