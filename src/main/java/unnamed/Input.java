package unnamed;

/**
 * Keys and pointer of the phone, read by the game states once a frame.
 *
 * <p>Keys 0-9 are the digits, then 10 {@code *}, 11 {@code #}, 12 up, 13 down, 14 left, 15 right,
 * 16 fire, 17 the left soft key and 18 the right one. A read with {@code consume} set sees a
 * press once; a key tapped between two frames is still seen in the next frame.</p>
 */
public final class Input {
    public static boolean[] keys = new boolean[19];
    private static boolean[] held = new boolean[19];
    private static boolean[] seen = new boolean[19];
    private static int pointerX, pointerY;
    private static boolean pointerDown = false;

    public static synchronized void press(int key) {
        keys[key] = true;
        held[key] = true;
        seen[key] = false;
    }

    public static synchronized void release(int key) {
        held[key] = false;
        if (seen[key]) keys[key] = false;
    }

    public static synchronized void pointer(int x, int y, boolean down) {
        pointerX = x;
        pointerY = y;
        pointerDown |= down;
    }

    static synchronized void beginFrame() {
        for (int i = 0; i < keys.length; i++) seen[i] = keys[i];
    }

    static synchronized void endFrame() {
        for (int i = 0; i < keys.length; i++) {
            if (seen[i] && !held[i]) keys[i] = false;
        }
    }

    public static synchronized void clear() {
        for (int i = 0; i < keys.length; i++) keys[i] = false;
        pointerDown = false;
    }

    private static synchronized boolean read(int key, boolean consume) {
        if (!keys[key]) return false;
        if (consume) keys[key] = false;
        return true;
    }

    public static boolean isUp(boolean consume) {
        return read(12, consume);
    }

    public static boolean isDown(boolean consume) {
        return read(13, consume);
    }

    public static boolean isLeft(boolean consume) {
        return read(14, consume);
    }

    public static boolean isRight(boolean consume) {
        return read(15, consume);
    }

    public static boolean isFirePressed(boolean consume) {
        return read(16, consume);
    }

    public static boolean isPrimaryPressed(boolean consume) {
        return read(17, consume);
    }

    public static boolean isSecondaryPressed(boolean consume) {
        return read(18, consume);
    }

    public static boolean isKey(int digit, boolean consume) {
        return read(digit, consume);
    }

    public static synchronized boolean isPointerIn(int x, int y, int width, int height, boolean consume) {
        if (!pointerDown || !Rectangle.intersects(pointerX, pointerY, 1, 1, x, y, width, height)) return false;
        if (consume) pointerDown = false;
        return true;
    }
}
