/*
 * Draws multi-line text glyph by glyph from one font image. getHeight and lineWidth measure with
 * the same per-character advance that paint uses to move its pen, so the alignment offsets match
 * what is drawn. paint shifts each line's start by its alignment, clips to one glyph cell, draws
 * the whole image offset so that glyph lands at the pen, and finally restores the view clip. Right
 * and centre alignment depend on the width given to setAlign; with the default width 0,
 * right-aligned lines end at the sprite's x.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with a {@link BitmapFont}: lines break at {@code \n} and are aligned left (0),
 * right (1) or centred (2) in a width.
 */
public final class HudRenderer extends Sprite {
    private BitmapFont font;
    private String text;
    private int align = 0;
    private int width = 0;

    public HudRenderer(BitmapFont font, String text) {
        this.font = font;
        this.text = text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setAlign(int align, int width) {
        this.align = align;
        this.width = width;
    }

    public final void setStyle(int align) {
        this.align = align;
    }

    /** Centres the text's lines in a height. */
    public final void layoutVertical(int height) {
        // Example: height 40 and two lines with rowHeight 10 and lineSpacing 2 give getHeight 22,
        // so y becomes (40 - 22) / 2 = 9; text taller than the height gives a negative y.
        posY.setWhole((height - getHeight()) / 2);
    }

    public final int charWidth(char c) {
        // The advance includes letterSpacing, so every character, the last one included, is
        // followed by that gap.
        return font.widthOf(c) + font.letterSpacing;
    }

    public final int getHeight() {
        int lines = Display.countLines(text);
        // n lines take n rows and n - 1 gaps; for example, 3 lines with rowHeight 10 and
        // lineSpacing 2 give 34.
        return lines * font.rowHeight + (lines - 1) * font.lineSpacing;
    }

    private int lineWidth(String line) {
        int total = 0;
        // The sum counts the letterSpacing after the last character, so right-aligned text stops
        // letterSpacing short of the width's edge.
        for (int i = 0; i < line.length(); i++) total += charWidth(line.charAt(i));
        return total;
    }

    public final void paint(Graphics g) {
        int lines = Display.countLines(text);
        int y = getScreenY();
        for (int i = 0; i < lines; i++) {
            String line = Display.getLine(text, i);
            int x = getScreenX();
            if (align == 1) x += width - lineWidth(line);
            else if (align == 2) x += (width - lineWidth(line)) / 2;
            for (int j = 0; j < line.length(); j++) {
                // Characters not found in charMap draw nothing, but the pen still moves by
                // charWidth for them.
                int glyph = font.charMap.indexOf(line.charAt(j));
                if (glyph != -1) {
                    g.setClip(x, y, font.charWidth[glyph], font.rowHeight);
                    // The image is drawn offset by the glyph's position within it, so with the
                    // clip only that glyph shows, at (x, y).
                    g.drawImage(font.images[0], x - font.charX[glyph], y - font.charY[glyph], Graphics.TOP | Graphics.LEFT);
                }
                x += charWidth(line.charAt(j));
            }
            y += font.rowHeight + font.lineSpacing;
        }
        // Each glyph narrowed the clip, so it is reset here or later drawing would be cut to the
        // last glyph's cell.
        GameState.clipToView(g);
    }
}
