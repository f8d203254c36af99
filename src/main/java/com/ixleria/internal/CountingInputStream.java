/*
 * Counts the bytes read through a stream whose subclasses supply the bulk read and report progress
 * through the add and unread hooks. Single-byte reads go through the bulk read using one shared
 * one-byte buffer.
 */
package com.ixleria.internal;

import java.io.IOException;
import java.io.InputStream;

public abstract class CountingInputStream extends InputStream
{
    private static final int BYTE_MASK = 0xFF;

    private final byte[] single = new byte[1];
    private long bytesRead;

    protected void addBytesRead(final int count)
    {
        addBytesRead((long) count);
    }

    protected void addBytesRead(final long count)
    {
        // A count equal to SIZE_UNKNOWN (-1), such as a bulk read's end-of-stream result, is
        // skipped so it never lowers the total.
        if (count != StreamConstants.SIZE_UNKNOWN)
        {
            this.bytesRead += count;
        }
    }

    public long getBytesRead()
    {
        return this.bytesRead;
    }

    protected void unreadBytes(final long count)
    {
        this.bytesRead -= count;
    }

    @Override
    public int read() throws IOException
    {
        final int count = read(this.single, 0, 1);

        // Masking turns a signed byte such as -1 into 255, so data never looks like end of stream.
        return count == -1 ? -1 : this.single[0] & BYTE_MASK;
    }
}
