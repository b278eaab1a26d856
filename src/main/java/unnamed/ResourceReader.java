/*
 * Reads a classpath resource byte by byte as little-endian values and keeps a count of the bytes
 * consumed in position. The constructor opens the resource twice. The first pass measures its
 * length into size, reading to the end when available() reports nothing. The second stream is the
 * one used for reading. readShort builds on readByte, skip also advances position, and close
 * releases the second stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
    private DataInputStream stream;
    private InputStream input;
    private int position;
    private int size;

    public ResourceReader(String resource) {
        input = getClass().getResourceAsStream(resource);
        DataInputStream counter = new DataInputStream(input);

        try {
            size = counter.available();
        } catch (IOException e) {
        }

        // Count the bytes by reading to the end when available() reports nothing
        if (size <= 0) {
            // Each readByte that succeeds adds one, and the first IOException at end of stream
            // stops the count.
            for (size = 0; true; ++size) {
                try {
                    counter.readByte();
                } catch (IOException e) {
                    break;
                }
            }
        }

        try {
            counter.close();
        } catch (IOException e) {
        }

        System.gc();
        // The first stream was closed after measuring, so the resource is reopened to read from
        // the start.
        input = getClass().getResourceAsStream(resource);
        stream = new DataInputStream(input);
        position = 0;
    }

    public final int readShort() {
        // Java evaluates the left operand first, so the first byte is the low half: bytes 0x34
        // then 0x12 give 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    public final byte readByte() {
        try {
            ++position;
            // At end of stream read() returns -1, which casts to byte -1, and position still
            // advances.
            return (byte) stream.read();
        } catch (IOException err) {
            err.printStackTrace();
            return 0;
        }
    }

    public final void skip(int bytes) {
        for (int i = 0; i < bytes; ++i) {
            try {
                stream.readByte();
            } catch (IOException e) {
            }
        }

        // position grows by the full request even if some reads failed.
        position += bytes;
    }

    public final void close() {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }
}
