/*
 * Drives the game from a thread started by the constructor. Each frame brackets update and process
 * of currentScreen with Input.beginFrame and Input.endFrame, then repaints, and paint draws the
 * four layers over a black background. Key and pointer events become Input calls, with key codes
 * passing through toKey first. The same object also serves the rest of the program as a table of
 * localized strings filled by loadData, a reader and writer for one record store, a music player
 * keyed by preload order, and a source of text and random helpers. getDisplay hands out the most
 * recently constructed instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The phone's screen: runs the game loop, paints the layers and hands keys to {@link Input}.
 */
public final class Display extends Canvas implements Runnable {
    private static Display instance = null;
    private static Random random = new Random();

    public int width;
    public int height;
    public GameState currentScreen = null;
    /**
     * run divides a million by this, so it must not be zero.
     */
    public int framesPerSecond = 16;
    public int ticksPerSecond = 16;
    public int idleTicks = 0;
    public int menuIndex = 0;
    public boolean soundOn = true;
    public boolean vibrateOn = true;
    public InputStream inStream = null;
    public OutputStream outStream = null;

    private MIDlet midlet;
    /**
     * Painted from index 0 upward, so a higher index draws on top.
     */
    private GameState[] layers = new GameState[4];
    private boolean paused = false;
    private boolean running = true;
    private Hashtable strings = new Hashtable();
    private RecordStore store = null;
    private Vector players = new Vector();
    private Player playing = null;
    private int volume = 100;

    public Display(MIDlet midlet, int width, int height) {
        // The instance is published and the loop thread is started inside the constructor, so the
        // thread may already be running when the caller continues.
        instance = this;
        this.midlet = midlet;
        this.width = width;
        this.height = height;
        setFullScreenMode(true);
        show(this);
        new Thread(this).start();
    }

    /** Puts a screen of the phone's own (a text box, or this canvas again) in front. */
    public final void show(javax.microedition.lcdui.Displayable screen) {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(screen);
    }

    public static Display getDisplay() {
        return instance;
    }

    public final void run() {
        // Times are kept in microseconds; at 16 frames per second one frame is 1000000 / 16 =
        // 62500 of them.
        long next = System.currentTimeMillis() * 1000;
        while (running) {
            if (!paused) {
                GameState state = currentScreen;
                Input.beginFrame();
                if (state != null) {
                    try {
                        state.update();
                        state.process();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Input.endFrame();
                idleTicks++;
                repaint();
                serviceRepaints();
            }
            long now = System.currentTimeMillis() * 1000;
            // The deadline moves one frame ahead but is never set more than one frame behind now.
            // If the loop is 200000 late at 16 fps, next becomes now - 62500 and the sleep is the
            // 1 ms minimum, so only about one frame of lag is made up quickly instead of a long
            // burst.
            next = Math.max(next + 1000000 / framesPerSecond, now - 1000000 / framesPerSecond);
            try {
                // Paused frames still sleep, so the thread does not spin while the layers change.
                Thread.sleep(Math.max((next - now) / 1000, 1));
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < layers.length; i++) {
            GameState state = layers[i];
            if (state != null) {
                try {
                    state.paint(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Called after every non-null layer, even when that layer's paint threw.
                GameState.clipToView(g);
            }
        }
    }

    public final void setLayer(int index, GameState state) {
        layers[index] = state;
    }

    public final GameState getEntry(int index) {
        return layers[index];
    }

    /** Holds the loop while the layers change; {@link #refreshLayers()} lets it go on. */
    public final void clearLayers() {
        paused = true;
    }

    public final void refreshLayers() {
        paused = false;
    }

    public final void shutdown() {
        running = false;
        stopSound();
        midlet.notifyDestroyed();
    }

    protected final void keyPressed(int keyCode) {
        int key = toKey(keyCode);
        if (key >= 0) Input.press(key);
    }

    protected final void keyReleased(int keyCode) {
        int key = toKey(keyCode);
        if (key >= 0) Input.release(key);
    }

    protected final void pointerPressed(int x, int y) {
        Input.pointer(x, y, true);
    }

    protected final void pointerReleased(int x, int y) {
        Input.pointer(x, y, false);
    }

    private int toKey(int keyCode) {
        // Digits map to 0-9, star to 10 and pound to 11, the game actions below to 12-16, and -1
        // means the key is ignored.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return keyCode - KEY_NUM0;
        if (keyCode == KEY_STAR) return 10;
        if (keyCode == KEY_POUND) return 11;
        if (keyCode == -6) return 17;
        if (keyCode == -7) return 18;
        int action = 0;
        try {
            // A code that getGameAction rejects leaves action at 0, which matches no case below,
            // so the key maps to -1.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP: return 12;
            case DOWN: return 13;
            case LEFT: return 14;
            case RIGHT: return 15;
            case FIRE: return 16;
        }
        return -1;
    }

    /** Reads the "key=value" lines of a text resource; "\n" in a value is a line break. */
    public final void loadData(String path) {
        try {
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // End of input also closes the last line, so a file without a final newline keeps
                // its last entry. Carriage returns are dropped, which lets CRLF files load.
                if (c == '\n' || c == -1) {
                    String text = line.toString();
                    int split = text.indexOf('=');
                    // Only the first '=' splits, so values may contain '='. Lines without one, or
                    // starting with one, are skipped. For example, a value of Hi, backslash, n,
                    // there is stored as Hi, a line break and there.
                    if (split > 0) {
                        strings.put(text.substring(0, split), replace(text.substring(split + 1), "\\n", "\n"));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String replace(String text, String from, String to) {
        int at;
        while ((at = text.indexOf(from)) != -1) {
            text = text.substring(0, at) + to + text.substring(at + from.length());
        }
        return text;
    }

    public final String getString(String key) {
        String text = (String) strings.get(key);
        // A missing key returns the key itself, so untranslated text still shows.
        return text != null ? text : key;
    }

    public final void openOutput(String name) throws IOException {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        // Writes go to memory; nothing reaches the record store until closeStore.
        outStream = new ByteArrayOutputStream();
    }

    public final void openInput(String name) throws IOException {
        try {
            store = RecordStore.openRecordStore(name, false);
            // Only record 1 is read, which is the single record closeStore writes.
            inStream = new ByteArrayInputStream(store.getRecord(1));
        } catch (Exception e) {
            closeStore();
            throw new IOException(e.toString());
        }
    }

    public final void closeStore() {
        try {
            if (outStream != null) {
                byte[] data = ((ByteArrayOutputStream) outStream).toByteArray();
                // An empty store gets its first record added; otherwise record 1 is overwritten
                // with the buffered bytes.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
        // The fields are reset even when saving or closing failed, so the next open starts with no
        // leftover stream or store.
        store = null;
        inStream = null;
        outStream = null;
    }

    public final void preloadMusic(String path) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Throwable e) {
            player = null;
        }
        // A failed load still adds null, which keeps each track's index equal to its load order;
        // playTrack skips null entries.
        players.addElement(player);
    }

    public final void playTrack(int index, int loops, boolean restart) {
        stopSound();
        if (!soundOn || index >= players.size() || players.elementAt(index) == null) return;
        try {
            playing = (Player) players.elementAt(index);
            playing.setLoopCount(loops);
            if (restart) playing.setMediaTime(0);
            // Volume is applied again here because setVolumeLevel only reaches the player that is
            // playing at that moment.
            setVolumeLevel(volume);
            playing.start();
        } catch (Throwable e) {
            playing = null;
        }
    }

    public final void setVolumeLevel(int level) {
        // The level is kept for later tracks even when nothing is playing.
        volume = level;
        try {
            if (playing != null) ((VolumeControl) playing.getControl("VolumeControl")).setLevel(level);
        } catch (Throwable e) {
        }
    }

    public final void stopSound() {
        try {
            if (playing != null) playing.stop();
        } catch (Throwable e) {
        }
        playing = null;
    }

    public final void vibrate(int ms) {
        if (vibrateOn) {
            try {
                javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(ms);
            } catch (Throwable e) {
            }
        }
    }

    public static int randomInt(int n) {
        // The unsigned shift clears the sign bit, so the result lies in 0 to n - 1; an n of zero
        // throws ArithmeticException.
        return (random.nextInt() >>> 1) % n;
    }

    public static int countLines(String text) {
        int count = 1;
        // Counts newline characters plus one: "a\nb" gives 2, and an empty string gives 1.
        for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) count++;
        return count;
    }

    public static String getLine(String text, int index) {
        int start = 0;
        // Each step moves past the next newline, so getLine("a\nb\nc", 1) returns "b".
        for (int i = 0; i < index; i++) start = text.indexOf('\n', start) + 1;
        int end = text.indexOf('\n', start);
        return end == -1 ? text.substring(start) : text.substring(start, end);
    }

    /** Orders the units by score, highest first; equal scores keep their order. */
    public static void sortByScore(Unit[] units) {
        for (int i = 1; i < units.length; i++) {
            Unit unit = units[i];
            int j = i - 1;
            // Insertion sort; the strict comparison stops at an equal score, so ties keep their
            // order. Example: scores 3, 5a, 5b become 5a, 5b, 3.
            for (; j >= 0 && units[j].getStatValue() < unit.getStatValue(); j--) units[j + 1] = units[j];
            units[j + 1] = unit;
        }
    }
}
