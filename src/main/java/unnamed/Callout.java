package unnamed;

import valvalio.Main;

import javax.microedition.lcdui.Graphics;

/**
 * A shot: placed next to a {@link Unit}, showing the frame for that unit's weapon, it flies on in the unit's direction.
 */
public final class Callout extends Sprite {
    public int type = -1;
    public Unit owner = null;
    private int timer = 0;

    public int countdown = -1;

    public int duration = 0;
    public int serial = -1;
    public int prevX = 0;
    public int prevY = 0;

    public int spread = 0;

    /**
     * Creates a callout from a given unit (parent).
     *
     * @param game the current game match context.
     * @param owner the unit attached to the new callout.
     * @param location the position of the callout relative to the unit (0 to 3).
     */
    public Callout(GameMatch game, Unit owner, int location) {
        this.owner = owner;
        this.type = owner.action;

        // image initialization
        setFrameGrid(game.shotImage, 
            game.shotImage.getHeight(), 
            game.shotImage.getHeight());

        setFrame(type);
        centerOrigin();

        // parameter setup
        follow = game;
        velocity.set(Main.shotSpeed);
        depth = frameHeight << 1;

        int x_diff = 0;
        int y_diff = 0;

        // Location 0 to 3 picks the angle and a 16-pixel offset from the owner. Any other value
        // keeps the current angle and applies no offset.
        switch (location) {
            case 0:
                angle = 90;
                x_diff = 0x10;
            break;
            case 1:
                angle = 180;
                y_diff = -0x10;
            break;
            case 2:
                angle = 270;
                x_diff = -0x10;
            break;
            case 3:
                angle = 0;
                y_diff = 0x10;
            break;
            default:
            break;
        }

        setX(owner.getX() + owner.offsetX + x_diff);
        setY(owner.getY() + owner.offsetY + y_diff);

        // Setting prev to the start position makes the first travelled segment zero length.
        prevX = getX();
        prevY = getY();
    }

    /**
     * Hides the shot until tick has counted timer up to duration.
     */
    public final void setDuration(int duration) {
        this.duration = duration;
        visible = false;
        timer = 0;
    }

    /**
     * Default drawing method.
     */
    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void update() {
        // The position before moving is kept so that the segment travelled this tick can be tested
        // against path blocks.
        prevX = getX();
        prevY = getY();

        super.update();
    }

    public final void tick() {
        // Once visible, the timer stops for every type but 4. So shouldRemove's timer check only
        // fires when duration was at least 32, or when the type is 4.
        if (visible)
            update();
        else if (timer >= duration) visible = true;
        else timer++;

        // type 4 advances the timer one extra step
        if (type == 4) timer++;

        // A countdown of -1 never expires; a positive value stops at 0, and isExpired then stays
        // true.
        if (countdown > 0) countdown--;
    }

    public final boolean isExpired() {
        if (countdown == 0) return true;

        return false;
    }

    public final boolean shouldRemove(Unit unit) {
        // Any shot whose owner is not the given unit is reported for removal.
        if (owner != unit) return true;

        if (timer >= 32) return true;
        return false;
    }
}
