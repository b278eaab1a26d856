/*
 * Runs a JSR-82 L2CAP session either as host or as client, and reports events to one Callback
 * through dispatch. The host blocks in listen and wraps each accepted link in a BluetoothChannel
 * kept in connections. A client calls search: the discovery callbacks first collect devices, then
 * run one service search per device and add each matching record to services, and connect then
 * opens the chosen record. send and poll act on every channel, and reset and disconnect end the
 * session. open must run first, since it sets the uuid and the discovery agent that the other
 * methods use.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * JSR-82 L2CAP link between phones: the host (mode 1) accepts clients, a client (mode 2) finds
 * the games that offer the service and joins one. Each link is a {@link BluetoothChannel}.
 *
 * <p>Codes handed to the callback: 1 data, 2 a client joined (host), 3 joined the host
 * (client), 4 closed (client), 5 a game found ({@link #services}), 6 the search ended, 9 a
 * client left (host).</p>
 */
public final class BluetoothConnection implements DiscoveryListener {
    public Callback callback = null;
    public boolean connected = false;
    public String serviceName = "";
    public int mode = 0;
    public Vector connections = new Vector();
    public Vector services = new Vector();
    private UUID uuid = null;
    private L2CAPConnectionNotifier notifier = null;
    private DiscoveryAgent agent = null;
    private Vector devices = new Vector();
    /**
     * Service searches still outstanding; code 6 is dispatched when this count drops to zero.
     */
    private int searches = 0;

    /** Returns false when the phone has no Bluetooth. */
    public final boolean open(String name, String uuid) {
        try {
            serviceName = name;
            // The string is read as a hexadecimal UUID in long form. Catching Throwable rather
            // than Exception turns errors as well as exceptions into a false result.
            this.uuid = new UUID(uuid, false);
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Hosts the game: accepts clients until {@link #reset()}. */
    public final void listen() throws IOException {
        mode = 1;
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + uuid
            + ";name=" + serviceName + ";TransmitMTU=672;ReceiveMTU=672");
        connected = true;
        // Blocks the calling thread; the loop ends only when reset sets notifier to null.
        while (notifier != null) {
            L2CAPConnection link;
            try {
                link = notifier.acceptAndOpen();
            } catch (IOException e) {
                // reset clears the field before closing the notifier, so a failure raised once the
                // field is null ends the loop quietly; any other failure propagates to the caller.
                if (notifier == null) return;
                throw e;
            }
            BluetoothChannel channel = new BluetoothChannel(RemoteDevice.getRemoteDevice(link), link, this);
            connections.addElement(channel);
            dispatch(2, channel);
        }
    }

    /** Joins as a client: looks for the phones that offer the game. */
    public final void search() {
        mode = 2;
        services.removeAllElements();
        devices.removeAllElements();
        try {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
            // A failed inquiry start still reports code 6, so the caller sees the search end.
            dispatch(6, null);
        }
    }

    public final void connect(ServiceRecord record) {
        try {
            // mode, connections and connected change only after the link opens; a failure goes to
            // onError instead of a result code.
            L2CAPConnection link = (L2CAPConnection) Connector.open(record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
            BluetoothChannel channel = new BluetoothChannel(record.getHostDevice(), link, this);
            mode = 2;
            connections.addElement(channel);
            connected = true;
            dispatch(3, channel);
        } catch (Exception e) {
            if (callback != null) callback.onError(e);
        }
    }

    /** Sends the bytes to every channel. */
    public final void send(byte[] data) throws IOException {
        // An IOException on one channel propagates at once and leaves the channels at lower
        // indices unsent.
        for (int i = connections.size() - 1; i >= 0; i--) {
            BluetoothChannel channel = (BluetoothChannel) connections.elementAt(i);
            channel.writeBytes(data);
            channel.flush();
        }
    }

    /** Reads what has arrived on every channel. */
    public final void poll() throws IOException {
        for (int i = connections.size() - 1; i >= 0; i--) {
            // The size is checked again on each step, so if connections shrinks during a receive,
            // indices past its new end are skipped.
            if (i < connections.size()) ((BluetoothChannel) connections.elementAt(i)).receive();
        }
    }

    public final void dispatch(int code, BluetoothChannel channel) {
        if (callback != null) callback.onResult(code, channel);
    }

    /** Stops accepting clients and searching. */
    public final void reset() {
        try {
            if (notifier != null) {
                L2CAPConnectionNotifier open = notifier;
                // The field is cleared before close so that the listen loop treats the resulting
                // failure as a normal stop.
                notifier = null;
                open.close();
            }
            // Cancelling the inquiry makes it complete with INQUIRY_TERMINATED, which
            // inquiryCompleted ignores, so no code 6 follows.
            if (agent != null) agent.cancelInquiry(this);
        } catch (Exception e) {
        }
    }

    public final void disconnect() throws IOException {
        reset();
        BluetoothChannel[] all = new BluetoothChannel[connections.size()];
        // Closing works on a copy, so the loop does not depend on connections staying unchanged
        // while channels close.
        connections.copyInto(all);
        for (int i = 0; i < all.length; i++) all[i].close();
        connections.removeAllElements();
        connected = false;
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass type) {
        devices.addElement(device);
    }

    public final void inquiryCompleted(int type) {
        if (type == INQUIRY_TERMINATED) return;
        if (type == INQUIRY_ERROR) devices.removeAllElements();
        // Example: with three devices where one searchServices call throws, searches ends at 2, so
        // code 6 follows the second serviceSearchCompleted. An inquiry error or no devices gives 0
        // and code 6 at once.
        searches = devices.size();
        for (int i = 0; i < devices.size(); i++) {
            try {
                agent.searchServices(null, new UUID[] {uuid}, (RemoteDevice) devices.elementAt(i), this);
            } catch (Exception e) {
                searches--;
            }
        }
        if (searches <= 0) dispatch(6, null);
    }

    public final void servicesDiscovered(int transaction, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            services.addElement(records[i]);
            // Code 5 is sent after each record is added, so the newest game is the last element of
            // services when the callback runs.
            dispatch(5, null);
        }
    }

    public final void serviceSearchCompleted(int transaction, int response) {
        if (--searches <= 0) dispatch(6, null);
    }
}
