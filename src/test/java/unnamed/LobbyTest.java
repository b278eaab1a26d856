/*
 * Drives two phones through a Bluetooth lobby. It starts an emulator registry on a port, points
 * this JVM's stack at it, and taps through the menus to host a game. It then launches SecondPhone
 * as a child JVM on the same registry and collects the UNIT and END lines it prints. The client
 * must join, leave and rejoin, and then fire starts the game. The units built here are compared
 * line by line with what the second phone printed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Test;

import valvalio.Main;

/** The game's lobby between two phones: this process hosts, {@link SecondPhone} joins. */
public class LobbyTest {
    @Test
    public void clientThatLeavesDropsAndStartBuildsTheSameUnitsOnBothPhones() throws Exception {
        String port = "8091";
        // The registry runs on its own thread; both JVMs reach it through the port.
        new Thread(() -> com.intel.bluetooth.rmi.Server.start(port)).start();
        // These properties are set before Phone.start, so this JVM's Bluetooth stack is the
        // emulator on that registry.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        Main main = Phone.start();
        // Presets the quick game settings that the menus then show.
        GameScreen.quickGame = new int[] {0, 0, 1, 0, 10, 5, 120, 1};
        for (int key : new int[] {13, 13, 16, 13, 16}) Phone.tap(key);
        main.display.clearLayers(); // up, down and fire on the join page before any game is found
        Thread.sleep(200);
        // Each key is pressed, handled by one direct call to update and then released, so every
        // press is seen exactly once.
        for (int key : new int[] {12, 13, 16}) {
            Input.press(key);
            main.screen.update();
            Input.release(key);
        }
        // Drawing of the layers resumes once the direct updates are done.
        main.display.refreshLayers();
        // Key 18 is the right soft key and 16 is fire; this sequence reaches hosting, and the wait
        // then needs this phone's Bluetooth connected.
        for (int key : new int[] {18, 16, 13, 13, 13, 13, 13, 13, 16}) Phone.tap(key);
        Phone.waitFor(10, () -> main.bluetooth != null && main.bluetooth.connected);

        // The child uses the same Java binary and classpath and the same emulator registry; stderr
        // is merged so the reader sees one stream.
        Process phone = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
            "-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", System.getProperty("java.class.path"), "unnamed.SecondPhone")
            .redirectErrorStream(true).start();
        Vector lines = new Vector();
        // Only UNIT and END lines are kept; Vector's synchronized methods let the test thread read
        // what this thread adds.
        new Thread(() -> {
            try {
                BufferedReader out = new BufferedReader(new InputStreamReader(phone.getInputStream()));
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    if (line.startsWith("UNIT") || line.equals("END")) lines.addElement(line);
                }
            } catch (Exception e) {
            }
        }).start();
        try {
            // The guest joins under the label "Guest", drops out, and joins again before fire
            // starts the game.
            Phone.waitFor(90, () -> main.clients.size() == 1);
            assertEquals("Guest", ((Unit) main.clients.elementAt(0)).label);
            Phone.waitFor(30, () -> main.clients.size() == 0);
            Phone.waitFor(90, () -> main.clients.size() == 1);
            Phone.tap(16);
            Phone.waitFor(60, () -> lines.contains("END"));
        } finally {
            // The child JVM is destroyed even when a wait or assertion fails.
            phone.destroy();
        }
        Unit[] units = main.currentUnits;
        assertEquals(2, main.currentGameType);
        // The second phone prints one UNIT line per unit and then END.
        assertEquals(units.length + 1, lines.size());
        for (int i = 0; i < units.length; i++) {
            // Sides as the second phone prints them: side-1 units stay 1, the Guest becomes 0 and
            // every other unit 2; the last field is true only for the Guest.
            int side = units[i].side == 1 ? 1 : units[i].label.equals("Guest") ? 0 : 2;
            assertEquals("UNIT " + units[i].id + " " + side + " " + units[i].onPlayerTeam + " " + units[i].character + " "
                + units[i].label + " " + (side == 0), lines.elementAt(i));
        }
        assertEquals(0, units[0].side);
        assertEquals("Guest", units[1].label);
        assertEquals(2, units[1].side);
        assertEquals(2, units[1].character);
    }
}
