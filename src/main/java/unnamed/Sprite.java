/*
 * Holds a drawable with a fixed-point position, heading and speed, and frames taken either from an
 * image array or from a grid cut from one sheet. Paint converts the position to screen space,
 * optionally relative to a followed state's view. Each drawn frame also advances the animation
 * timer, so animation speed is counted in paints. paintSorted orders a batch by y minus depth
 * before painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public FixedDecimal posX = new FixedDecimal(0);
    public FixedDecimal posY = new FixedDecimal(0);

    /**
     * Subtracted from y when paintSorted orders sprites; larger values are painted earlier, behind
     * the others.
     */
    public int depth = 0;
    public int angle = 0;

    public FixedDecimal velocity = new FixedDecimal(0);

    private int drawX, drawY;

    public Image[] frames;
    /**
     * Maps each animation step to an image or grid cell index.
     */
    public int[] frameOrder = null;
    public int frameIndex = 0;
    /**
     * Number of ticks per animation step. It stays -1 until setDelay is called, and start will not
     * play while it is negative.
     */
    private int delay = -1;
    private int tickCount = 0;
    public boolean playing = false;
    public int frameWidth, frameHeight;
    public int columns, rows;
    private int originX = 0, originY = 0;
    public int anchor = Graphics.TOP | Graphics.LEFT;
    public boolean visible = true;
    private int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
    /**
     * 0 draws the first image, 1 the image at frameIndex, and 2 one cell of a sheet; the
     * no-argument constructor leaves it at 0.
     */
    private int displayMode;
    private int effectType = -1, effectDirection, effectRate, effectAlpha = 0;
    public boolean finished = false;
    public boolean skipEffect = false;
    public GameState follow = null;

    public Sprite() {
    }

    public Sprite(Image[] frames) {
        setFrames(frames);
    }

    public Sprite(Image sheet, int frameWidth, int frameHeight) {
        setFrameGrid(sheet, frameWidth, frameHeight);
    }

    public final void setFrames(Image[] frames) {
        this.frames = frames;

        // An order set earlier is kept; only a sprite without one gets the identity order 0..n-1.
        if (frameOrder == null) {
            frameOrder = new int[this.frames.length];
            for (int i = 0; i < frameOrder.length; i++) {
                frameOrder[i] = i;
            }

            frameIndex = 0;
        }

        frameWidth = this.frames[0].getWidth();
        frameHeight = this.frames[0].getHeight();
        displayMode = 1;
    }

    public final void setFrameGrid(Image sheet, int frameWidth, int frameHeight) {
        // The sheet must divide exactly into cells, otherwise IllegalArgumentException is thrown.
        if (sheet.getWidth() % frameWidth != 0 || sheet.getHeight() % frameHeight != 0) {
            throw new IllegalArgumentException();
        }

        frames = new Image[1];
        frames[0] = sheet;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        columns = sheet.getWidth() / frameWidth;
        rows = sheet.getHeight() / frameHeight;
        frameOrder = new int[columns * rows];
        for (int i = 0; i < frameOrder.length; i++) {
            frameOrder[i] = i;
        }

        frameIndex = 0;
        displayMode = 2;
    }

    public void paint(Graphics g) {
        paintAt(g, getScreenX(), getScreenY());
    }

    public final void paintAt(Graphics g, int x, int y) {
        if (!visible) {
            return;
        }

        drawX = x;
        drawY = y;
        switch (displayMode) {
            case 0:
                drawFrame(g, frames[0], x, y, anchor);
                return;
            case 1:
                drawFrame(g, frames[frameIndex], x, y, anchor);
                return;
            case 2:
                // Clips to the cell's on-screen rectangle, intersected with the setClip rectangle
                // when one was set. It then draws the whole sheet shifted so the chosen cell lands
                // inside the clip, and resets the clip to the full display afterwards.
                g.setClip(x + originX, y + originY, frameWidth, frameHeight);
                if (clipWidth > 0) {
                    g.clipRect(clipX, clipY, clipWidth, clipHeight);
                }

                drawFrame(g, frames[0], getFrameDrawX() + originX, getFrameDrawY() + originY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, Display.getDisplay().width, Display.getDisplay().height);
                return;
            default:
                break;
        }
    }

    private void drawFrame(Graphics g, Image image, int x, int y, int anchor) {
        if (effectType != -1) {
            drawEffect(g, image, x, y, anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }

        // skipEffect stops this draw from advancing the animation.
        if (!skipEffect) {
            tickTimer();
        }
    }

    public void update() {
        if (velocity.scaledValue > 0L) {
            // The sine of the angle feeds x and the cosine feeds y, each scaled by velocity; a
            // zero or negative velocity is not applied.
            posX.addTo(FixedDecimal.multiply(Trig.sin(angle), velocity));
            posY.addTo(FixedDecimal.multiply(Trig.cos(angle), velocity));
        }
    }

    public final void centerOrigin() {
        // Only sheet mode applies this offset, which centres the cell on the paint point.
        originX = -frameWidth / 2;
        originY = -frameHeight / 2;
    }

    public final int getScreenX() {
        if (follow != null) {
            return posX.toInt() - follow.viewX.toInt();
        } else {
            return posX.toInt();
        }
    }

    public final int getScreenY() {
        if (follow != null) {
            return posY.toInt() - follow.viewY.toInt();
        } else {
            return posY.toInt();
        }
    }

    public final void tickTimer() {
        if (playing) {
            tickCount++;
            // With delay 3 the frame advances on every third tick; with delay 0 it advances on
            // every tick.
            if (tickCount >= delay) {
                tickCount = 0;
                nextFrame();
            }
        }
    }

    private int getFrameDrawX() {
        // A cell index gives column cell % columns and row cell / columns. With 4 columns, cell 6
        // is column 2, row 1, so the sheet is drawn 2 frame widths left and 1 frame height up.
        return drawX - frameOrder[frameIndex] % columns * frameWidth;
    }

    private int getFrameDrawY() {
        return drawY - frameOrder[frameIndex] / columns % rows * frameHeight;
    }

    public final void nextFrame() {
        frameIndex++;
        // finished becomes true only on the step that wraps to 0, and false again on the next
        // step.
        if (frameIndex >= frameOrder.length) {
            frameIndex = 0;
            finished = true;
        } else {
            finished = false;
        }
    }

    public final void setFrame(int index) {
        frameIndex = index % frameOrder.length;
    }

    public final void start() {
        // Plays only when a delay is set and there is more than one step, and always restarts at
        // step 0.
        if (delay >= 0 && frameOrder.length > 1) {
            playing = true;
            finished = false;
            frameIndex = 0;
            tickCount = 0;
        }
    }

    public final void stop() {
        playing = false;
    }

    public final void setDelay(int delay) {
        if (delay < 0) {
            delay = 0;
        }

        this.delay = delay;
    }

    public final void setX(int x) {
        posX.setWhole(x);
    }

    public final void setY(int y) {
        posY.setWhole(y);
    }

    public final int getX() {
        return posX.toInt();
    }

    public final int getY() {
        return posY.toInt();
    }

    private void drawEffect(Graphics g, Image image, int x, int y, int anchor) {
        switch (effectType) {
            case 0:
                g.drawImage(image, x, y, anchor);
                break;
        }

        // Each draw moves alpha by rate times direction. Leaving 0..255 ends the effect, and a
        // fade with direction -1 also hides the sprite.
        effectAlpha += effectRate * effectDirection;
        if (effectAlpha > 255 || effectAlpha < 0) {
            if (effectDirection == -1) {
                visible = false;
            }

            effectType = -1;
        }
    }

    public final void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public static void paintSorted(Graphics g, Sprite[] sprites) {
        boolean sorted;
        do {
            sorted = true;
            // Bubble sort ascending by y minus depth, reordering the caller's array in place, so
            // sprites lower on screen paint last and appear on top.
            for (int i = 0; i < sprites.length - 1; i++) {
                if (sprites[i].getY() - sprites[i].depth > sprites[i + 1].getY() - sprites[i + 1].depth) {
                    Sprite temp = sprites[i];
                    sprites[i] = sprites[i + 1];
                    sprites[i + 1] = temp;
                    sorted = false;
                }
            }
        } while (!sorted);

        for (int i = 0; i < sprites.length; i++) {
            sprites[i].paint(g);
        }
    }
}
