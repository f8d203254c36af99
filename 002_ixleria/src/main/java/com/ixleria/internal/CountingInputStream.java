/*
 * Input stream base that keeps a running byte count, which subclasses add to through countBytes
 * and reduce through rewindBytes.
 */
package com.ixleria.internal;

import java.io.IOException;
import java.io.InputStream;

public abstract class CountingInputStream extends InputStream {

    private static final int BYTE_MASK = 0xff;

    private final byte[] single = new byte[1];
    private long bytesRead;

    protected void countBytes(int bytes) {
        countBytes((long) bytes);
    }

    protected void countBytes(long bytes) {
        // -1 marks end of stream and is not counted
        if (bytes != -1L) {
            bytesRead += bytes;
        }
    }

    public long getBytesRead() {
        return bytesRead;
    }

    protected void rewindBytes(long bytes) {
        bytesRead -= bytes;
    }

    @Override
    public int read() throws IOException {
        // Masking turns a signed byte into 0..255, so byte -1 returns 255 and cannot be mistaken
        // for end of stream.
        return read(single, 0, 1) == -1 ? -1 : single[0] & BYTE_MASK;
    }
}
