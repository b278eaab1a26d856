/*
 * Holds one map layer: a background image, the sprites placed on it, a Pathfinder grid of blocked
 * areas and a list of collision rectangles. addSprite and removeSprite keep the sprite list, the
 * game, the grid, the hit boxes and the id table in step. hitTest first treats anything near the
 * map edge as a hit. It then tests a moving footprint against the hit boxes, or a Callout's last
 * step against the grid blocks.
 */
package unnamed;

import valvalio.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A group of sprites which is treated differently from the rest of the game.
 */
public abstract class SpriteLayer {
    public GameMatch game = null;
    public int scrollX;
    public int scrollY;

    public Image background = null;
    public Vector sprites = new Vector();
    public Pathfinder grid = null;
    private int idCounter = 0;
    /**
     * Keys are the decimal strings of sprite ids, built with id + "".
     */
    public Hashtable spriteById = new Hashtable();
    private Vector hitBoxes = new Vector();

    /**
     * Creates a new {@code SpriteLayer} with default properties.
     *
     * @param game the {@link GameMatch} object associated with this {@code SpriteLayer}
     */
    public SpriteLayer(GameMatch game) {
        this.game = game;
        grid = new Pathfinder();
        grid.cellSize = Main.scaleDown(8);
    }

    public final Item addSprite(Image image, int x, int y, boolean collidable, boolean active) {
    	return addSprite(new Image[] { image }, x, y, collidable, active);
    }
    
    public final Item addSprite(Image[] images, int x, int y, boolean collidable, boolean active) {
        Item sprite = new Item(images);
        sprite.follow = game;
        // x and y name the top-left corner; the sprite is positioned by its centre, hence the
        // half-frame offset and the centred anchor.
        sprite.setX(x + sprite.frameWidth / 2);
        sprite.setY(y + sprite.frameHeight / 2);
        sprite.anchor = Graphics.HCENTER | Graphics.VCENTER;
        sprites.addElement(sprite);
        game.addSprite(sprite);


        sprite.hitBox = new Rectangle(x, y, sprite.frameWidth, sprite.frameHeight);
        sprite.active = active;

        if (collidable)
            attachHitBox(sprite);

        // The counter is incremented before use, so the first id is 1, and ids are not reused
        // after removal.
        idCounter++;
        sprite.id = idCounter;
        spriteById.put(sprite.id + "", sprite);
        return sprite;
    }

    public final void removeSprite(Item sprite) {
        game.removeSprite(sprite);
        sprites.removeElement(sprite);
        grid.removeBlock(sprite.block);
        hitBoxes.removeElement(sprite.hitBox);
        spriteById.remove(sprite.id + "");
    }

    public final void selectById(int id) {
        // An unknown id makes Hashtable.get return null, which is passed to onSelect as is.
        onSelect((Item) spriteById.get(id + ""));
    }
    
    public abstract void onSelect(Item item);

    public final void setBackground(Image background) {
        this.background = background;
        grid.setSize(background.getWidth(), background.getHeight());
        // Blocks a region of the fixed getMapWidth by getMapHeight size, not the background
        // image's own size.
        grid.addBlock(0, 0, getMapWidth(), getMapHeight());
    }

    public final void addHitBox(int x, int y, int width, int height) {
        Rectangle hitBox = new Rectangle(x, y, width, height);
        hitBoxes.addElement(hitBox);
        // The grid block is widened by 8 on each side and cut 8 short at the bottom: a box at (40,
        // 20, 32, 48) blocks (32, 20, 48, 40).
        grid.addBlock(x - 8, y, width + 16, height - 8);
    }

    public final void attachHitBox(Item object) {
        int x = object.getX() - object.frameWidth / 2;
        int y = object.getY() - object.frameHeight / 2;
        Rectangle hitBox = new Rectangle(x, y,
            object.frameWidth, object.frameHeight);
        object.hitBox = hitBox;
        hitBoxes.addElement(hitBox);
        object.block = grid.addBlock(x - 8, y,
            object.frameWidth + 16, object.frameHeight - 8);
    }

    public boolean hitTest(int x, int y, int width, int height, Object target, Callout callout, boolean deep) {
        // A callout is tested as a point, so the edge checks below use no margin.
        if (callout != null) {
            width = 0;
            height = 0;
        }

        if (x <= (width >> 1) || x >= getMapWidth() - (width >> 1)
            || y <= 0 || y >= getMapHeight() - (height >> 1)) return true;

        if(callout == null) {
            for (int i = 0; i < hitBoxes.size(); i++) {
                if (hitBoxOverlaps(x, y, width, height, (Rectangle) hitBoxes.elementAt(i), callout != null))
                    return true;
            }

            return false;
        }

        // Callouts skip the hit boxes and are checked only against the grid's blocks.
        return overlapsPath(callout, grid.getBlocks());
    }

    /**
     * Returns whether the specified pathfinding blocks intersect the {@code Callout}.
     *
     * @param callout the {@link Callout} to search the blocks for.
     * @param blocks the array of {@link PathBlock} to search the {@code Callout} against.
     *
     * @return {@code true} if any of the specified blocks intersect the {@code Callout},
     *         {@code false} otherwise.
     */
    public static boolean overlapsPath(Callout callout, PathBlock[] blocks) {
        for (int i = 0; i < blocks.length; i++) {
            // Tests the segment from the callout's previous position to its current one, so a
            // block lying between two ticks' positions still counts.
            if (Trig.segmentsIntersect(
                    callout.getX(), callout.getY(),
                    callout.prevX, callout.prevY,
                    blocks[i].startX, blocks[i].startY,
                    blocks[i].endX, blocks[i].endY)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hitBoxOverlaps(int x, int y, int width, int height, Rectangle hitBox, boolean deep) {
        int height_4 = height >> 2;
        int height_2 = height >> 1;
        // Only the middle half of the width and a point a quarter height below y are compared, so
        // a footprint may overlap a box slightly at the sides before it counts.
        int width_4 = width / 4;
        int padding = 8 + height_2;

        return (x + width_4 > hitBox.left
            && x - width_4 < hitBox.left + hitBox.width
            && y + height_4 > hitBox.top + (deep ? padding : 0)
            && y + height_4 < hitBox.top + hitBox.height - (deep ? padding : 0));
    }

    public final void setOffset(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void paint(Graphics g) {
        if (background != null)
            g.drawImage(background, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
    }

    public void paintOverlay(Graphics g) { }

    public static int getMapWidth() {
        // The map size is fixed at 300 by 300 whatever the background image's size.
        return 300;
    }

    public static int getMapHeight() {
        return 300;
    }
}
