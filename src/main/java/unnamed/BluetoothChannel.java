/*
 * Wraps one L2CAP connection as a packet-based data stream: values are written into an in-memory
 * buffer and sent as a single packet by flush, while receive pulls one packet and exposes it
 * through reader for the read methods. Writing needs reset to have run first, which the
 * constructor does, and flush resets again after every send. Failures in receive or flush close
 * the channel, which removes it from its BluetoothConnection's list and reports the closure
 * through that connection's callback before the exception is rethrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;


public final class BluetoothChannel {
	private L2CAPConnection channel = null; /* connection */
	private ByteArrayInputStream inBuffer = null; /* in_stream buffer */
	public ByteArrayOutputStream outBuffer = null; /* out_stream buffer */
	public DataInputStream reader = null; /* in_stream */
	public DataOutputStream writer = null; /* out_stream */
	/* connection data */
	private BluetoothConnection connection = null;
	/**
	 * Guards close so the list removal and the callback happen at most once per channel.
	 */
	private boolean open = false;

	/* open connection */
	public BluetoothChannel(RemoteDevice device, L2CAPConnection channel, BluetoothConnection connection) {
		this.channel = channel;
		this.connection = connection;
		this.open = true;
		/* initialize streams */
		try {
			// Exceptions here are swallowed, so writer can stay null, and the write methods then
			// do nothing.
			reset();
		} catch (Exception e) {}
	}
	/*close connection */
	public final void close() {
		try {
			if (open) {
				/* update state */
				open = false;
				connection.connections.removeElement(this);
				/* notify callback */
				if (connection.mode == 1) {
					// The result code depends on connection.mode: 9 when mode is 1, otherwise 4.
					// The callback runs before the underlying channel and streams are closed.
					connection.callback.onResult(9, this);
				} else {
					connection.callback.onResult(4, this);
				}
				/* close connection and stream */
				if (channel != null) {
					channel.close();
				}
				if (reader != null) {
					reader.close();
				}
				reader = null;
				if (writer != null) {
					writer.close();
				}
				writer = null;
				/* gc */
				System.gc();
			}
		} catch (Exception e) {
			if (connection.callback != null) {
				// Any teardown exception goes to onError, but open is already false, so a later
				// close will not retry.
				connection.callback.onError(e);
			}
		}
	}
	/* connection listener */
	public final void receive() throws IOException {
		try {
			// Nothing is read unless a packet is waiting; otherwise reader is left as it was and
			// nothing is dispatched.
			if (channel.ready()) {
				/* read data from channel */
				if (reader != null) {
					reader.close();
				}
				byte[] buffer = new byte[channel.getReceiveMTU()];
				// The buffer is sized to the receive MTU and then trimmed to the byte count
				// actually received, so reader sees exactly one packet; for example, a 40-byte
				// packet yields a 40-byte array.
				byte[] data = new byte[channel.receive(buffer)];
				System.arraycopy(buffer, 0, data, 0, data.length);
				/* set input stream */
				inBuffer = new ByteArrayInputStream(data);
				reader = new DataInputStream(inBuffer);
				/* update connection */
				connection.dispatch(1, this);
			}
		} catch (IOException e) {
			/* close connection */
			close();
			// The exception is rethrown after closing, so the caller also sees the failure.
			throw e;
		}
	}
	public final void writeInt(int value) throws IOException {
		// All write methods silently drop the value once close has cleared writer.
		if (writer != null) {
			writer.writeInt(value);
		}
	}
	public final void writeInts(int[] value) throws IOException {
		for (int i = 0; i < value.length; i++) {
			writeInt(value[i]);
		}
	}
	public final void writeByte(byte value) throws IOException {
		if (writer != null) {
			writer.writeByte(value);
		}
	}
	public final void writeBytes(byte[] value) throws IOException {
		if (writer != null) {
			writer.write(value);
		}
	}
	public final void writeString(String value) throws IOException {
		if (writer != null) {
			writer.writeUTF(value);
		}
	}
	public final void writeBool(boolean value) throws IOException {
		if (writer != null) {
			writer.writeBoolean(value);
		}
	}
	public final int readByte() throws IOException {
		if (reader != null) {
			return reader.readByte();
		}
		// With no reader the read methods return defaults: 0 here, -1 from readInt and null from
		// readString. A -1 from readInt is also a valid integer value.
		return 0;
	}
	public final int readInt() throws IOException {
		if (reader != null) {
			return reader.readInt();
		}
		return -1;
	}
	/**
	 * A negative count throws NegativeArraySizeException.
	 */
	public final int[] readInts(int count) throws IOException {
		int[] val = new int[count];
		for (int i = 0; i < count; i++) {
			val[i] = readInt();
		}
		return val;
	}
	public final String readString() throws IOException {
		if (reader != null) {
			return reader.readUTF();
		}
		return null;
	}
	public final synchronized void flush() throws IOException {
		if (writer != null) {
			try {
				writer.flush();
				outBuffer.flush();
				/* send buffer to channel */
				channel.send(outBuffer.toByteArray());
			} catch (IOException e) {
				/* close connection */
				close();
				throw e;
			} finally {
				// The finally block resets the buffer whether or not the send succeeds, so the
				// next message never carries old bytes.
				reset();
			}
		} else {
			// With no writer the channel is treated as dead and closed.
			close();
		}
	}
	/* reset stream */
	public final void reset() throws IOException {
		// The previous writer is closed before it is replaced, and the old buffer's contents are
		// discarded.
		if (writer != null) {
			writer.close();
		}
		outBuffer = new ByteArrayOutputStream();
		writer = new DataOutputStream(outBuffer);
	}
}
