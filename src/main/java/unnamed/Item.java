package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An object of the map: its hit box and wall outline; a solid item takes a unit to its linked
 * item, an active one changes frame when shot.
 */
public final class Item extends Sprite {
    public Rectangle hitBox = null;
    public boolean active = false;
    public int id = 0;
    public PathBlock[] block = null;
    public boolean solid = false;
    public Item linked = null;

    public Item(Image[] frames) {
        super(frames);
    }
}
