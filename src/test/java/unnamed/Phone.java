package unnamed;

import org.microemu.app.Headless;

import valvalio.Main;

/** Starts the MIDlet once in MicroEmulator without a window, and waits on it. */
final class Phone {
    interface Check {
        boolean done() throws Exception;
    }

    /** Starts the game if it is not running and waits for the main menu over the demo match. */
    static synchronized Main start() throws Exception {
        if (Main.instance == null) {
            // The system class loader makes the MIDlet share Main.instance with the tests.
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "valvalio.Main"});
        }
        // gameMode 4 marks the demo match behind the main menu.
        waitFor(60, () -> Main.instance != null && Main.instance.screen != null && Main.instance.display.getEntry(3) == null
            && Main.instance.session != null && Main.instance.session.gameMode == 4);
        return Main.instance;
    }

    /** Goes back to the main menu over a new demo match. */
    static Main menu() throws Exception {
        if (Main.instance != null) {
            Main.instance.showMainMenu();
            // Gives showMainMenu time to replace the screens before start() checks them.
            Thread.sleep(300);
        }
        return start();
    }

    static void waitFor(int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.done()) {
            // The message lists the screens and layers to show where the game stalled.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + state());
            Thread.sleep(20);
        }
    }

    static String state() {
        Main m = Main.instance;
        if (m == null) return "no MIDlet";
        String s = "current=" + m.display.currentScreen + " session=" + m.session + " screen=" + m.screen + " resultScreen=" + m.resultScreen;
        for (int i = 0; i < 4; i++) s += " layer" + i + "=" + m.display.getEntry(i);
        return s;
    }

    /** Presses and releases a key between two frames, as a quick thumb does. */
    static void tap(int key) throws Exception {
        Input.press(key);
        Input.release(key);
        // The pause lets frames handle the tap before the next key.
        Thread.sleep(150);
    }
}
