/*
 * Builds a proportional font from one glyph image. parse takes the spec's first token as the row
 * height and lays the remaining glyph widths end to end along the image, as if its rows were one
 * continuous strip, recording each glyph's width and top-left corner. widthOf then looks a
 * character up in charMap and returns its width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Custom defined font.
 */
public final class BitmapFont {
    public Image[] images = null;
    public String charMap = null;
    public int letterSpacing = 0;
    public int startY = 0;
    public int lineSpacing = 0;
    public int defaultWidth = 8;

    public int rowHeight = 0;
    public int[] charWidth = null;
    public int[] charX = null;
    public int[] charY = null;

    public boolean ready = false;

    /**
     * Builds a bitmap font from an image, its character map and a space-separated spec string.
     */
    public static BitmapFont parse(Image map, String charMap, String spec) {
        BitmapFont font = new BitmapFont();

        font.ready = true;

        font.images = new Image[] { map };
        font.charMap = charMap;

        Vector columns = new Vector();
        int x = 0;

        // Each space ends a token; the last token has no trailing space and is added after the
        // loop.
        while((x = spec.indexOf(" ")) != -1) {
            columns.addElement(spec.substring(0, x));
            spec = spec.substring(x + 1, spec.length());
        }
        if (spec.length() > 0) columns.addElement(spec);

        x = 0;

        font.charWidth = new int[columns.size() - 1];
        font.charX = new int[font.charWidth.length];
        font.charY = new int[font.charWidth.length];
        font.rowHeight = Integer.parseInt((String) columns.elementAt(0));

        int c = 0;

        for (int i = 0; i < font.charWidth.length; i++) {
            String t = (String) columns.elementAt(i + 1);
            int param = 0;

            // A token starting with x only advances the strip position by that many pixels,
            // leaving a gap with no glyph, so glyph slot c can lag behind the token index.
            if (t.charAt(0) != 'x') {
                param = Integer.parseInt(t);

                font.charWidth[c] = param;
                // Example: with an image 64 wide and rowHeight 10, x = 70 gives charX 6 and charY
                // 10.
                font.charX[c] = x % map.getWidth();
                font.charY[c] = x / map.getWidth() * font.rowHeight;

                c++;
            } else
                param = Integer.parseInt(t.substring(1, t.length()));

            x += param;
        }

        return font;
    }

    public final int widthOf(char c) {
        int pos = charMap.indexOf(c);

        if (pos == -1) return defaultWidth;

        return charWidth[pos];
    }
}
