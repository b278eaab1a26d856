/*
 * Stand-in glue, not part of the game: MicroEmulator 2.0.4 has no JSR-82 module on Maven Central.
 * MicroEmulator's Connector opens a "btl2cap:" URL through the class
 * org.microemu.cldc.btl2cap.Connection; this one hands the URL to BlueCove, which gives the
 * phones Bluetooth (with bluecove-emu, an emulated radio between processes).
 */
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {
    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }
}
