/*
 * Runs the game's BluetoothConnection as host and client inside one JVM. radio() starts the
 * emulator once. host() and client() each run their stack calls on new emulator stack threads and
 * wait for the connected flag. The test then checks both modes and sends one byte in each
 * direction, calling poll so that the Events callback reads the byte.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/** Two phones over BlueCove's emulated radio, each with a Bluetooth stack of its own. */
public class BluetoothTest {
    static final String UUID = "12341234123410008000000e60123344";

    /**
     * Records every callback code in order; onError is recorded as -1.
     */
    static final class Events implements Callback {
        final Vector codes = new Vector();
        BluetoothChannel channel;
        int data = -1;

        public synchronized void onResult(int code, BluetoothChannel channel) {
            try {
                // A code-1 result is read at once inside the callback; a failed read is swallowed,
                // so the code is still recorded and data stays at its old value.
                if (code == 1) data = channel.readByte();
            } catch (Exception e) {
            }
            // Keeps the last non-null channel, so a later callback with a null channel does not
            // clear it.
            if (channel != null) this.channel = channel;
            codes.addElement(Integer.valueOf(code));
        }

        public void onError(Exception error) {
            codes.addElement(Integer.valueOf(-1));
        }

        synchronized boolean has(int code) {
            return codes.contains(Integer.valueOf(code));
        }
    }

    @BeforeClass
    public static void radio() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
    }

    /** A phone of its own that hosts the game until its connection is reset. */
    static BluetoothConnection host(Callback callback) throws Exception {
        BluetoothConnection host = new BluetoothConnection();
        host.callback = callback;
        // The host's thread is not joined because it stays in listen; host() returns once
        // host.connected turns true.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            if (host.open("cpService", UUID)) {
                try {
                    host.listen();
                } catch (Exception e) {
                    // A failure in listen becomes a -1 code through onError instead of ending the
                    // thread unseen.
                    callback.onError(e);
                }
            }
        });
        Phone.waitFor(10, () -> host.connected);
        return host;
    }

    /** A phone of its own that finds the game and joins it. */
    static BluetoothConnection client(Callback events) throws Exception {
        BluetoothConnection client = new BluetoothConnection();
        client.callback = events;
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            assertTrue(client.open("cpService", UUID));
            client.search();
        }).join();
        Phone.waitFor(30, () -> client.services.size() > 0);
        // Connects to the first service found, again on a stack thread of its own, and joins
        // before waiting for the flag.
        EmulatorTestsHelper.runNewEmulatorStack(() -> client.connect((javax.bluetooth.ServiceRecord) client.services.elementAt(0))).join();
        Phone.waitFor(10, () -> client.connected);
        return client;
    }

    @Test
    public void theConnectionsOfHostAndClientExchangeMessages() throws Exception {
        Events hostEvents = new Events(), clientEvents = new Events();
        BluetoothConnection host = host(hostEvents);
        BluetoothConnection client = client(clientEvents);
        // The host reports code 2 once the client has joined.
        Phone.waitFor(10, () -> hostEvents.has(2));
        assertEquals(1, host.mode);
        assertEquals(2, client.mode);

        client.send(new byte[] {42});
        // Bytes arrive only through poll, so each check polls first and then tests what the
        // callback read.
        Phone.waitFor(10, () -> {
            host.poll();
            return hostEvents.data == 42;
        });
        host.send(new byte[] {99});
        Phone.waitFor(10, () -> {
            client.poll();
            return clientEvents.data == 99;
        });

        // Ends the test by disconnecting the host.
        host.disconnect();
    }
}
