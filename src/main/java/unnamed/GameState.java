package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract governing state of the game.
 *
 * <p>Drawing is handled by {@link #paint(Graphics)}; key presses are dispatched by
 * {@link #process()} while this state is the current one.</p>
 */
public abstract class GameState {
    public FixedDecimal viewX = new FixedDecimal(0);
    public FixedDecimal viewY = new FixedDecimal(0);

    /**
     * Makes this the current {@code GameState}.
     *
     * @see #isActive()
     */
    public final void activate() {
        // Only one state is current at a time; this replaces the previous one without calling
        // onExit or onEnter.
        Display.getDisplay().currentScreen = this;
    }

    /**
     * Returns the width of the game area in pixels.
     *
     * @return the width of the game area in pixels.
     */
    public static int getViewWidth() {
        return Display.getDisplay().width;
    }

    /**
     * Returns the height of the game area in pixels.
     *
     * @return the height of the game area in pixels.
     */
    public static int getViewHeight() {
        return Display.getDisplay().height;
    }

    /**
     * Returns whether this {@code GameState} is the current one.
     *
     * @return {@code true} if this object is the current state,
     *         {@code false} otherwise.
     */
    public final boolean isActive() {
        // Compares by identity, so only this exact instance counts as current.
        if (Display.getDisplay().currentScreen == this)
            return true;

        return false;
    }

    /**
     * Modifies a {@link Graphics} object such that its extents are equal to the boundaries of the display area.
     *
     * @param g the {@code Graphics} object to clip.
     */
    public static void clipToView(Graphics g) {
        // Resets any narrower clip so that later drawing is limited only by the display bounds.
        g.setClip(0, 0, Display.getDisplay().width, Display.getDisplay().height);
    }

    /**
     * Draws this state onto the specified {@link Graphics} object.
     *
     * @param g the {@link Graphics} object to draw on.
     */
    public abstract void paint(Graphics g);

    /**
     * Updates this state.
     */
    public abstract void update();

    /**
     * Calls the key handlers for pressed primary and secondary keys while this state is active.
     */
    public final void process() {
        // Keys are ignored when this state is not current, even if process is still called.
        if (isActive()) {
            if (Input.isPrimaryPressed(false))
                onPrimaryKey();

            if (Input.isSecondaryPressed(false))
                onSecondaryKey();
        }
    }

    public abstract void onPrimaryKey();

    public abstract void onSecondaryKey();

    public abstract void onEnter();

    public abstract void onExit();
}
