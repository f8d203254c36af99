package com.ixleria.internal;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Streaming reader of a tar archive (ustar, with the GNU long-name and the pax {@code path} / {@code size}
 * extensions): {@link #nextItem()} moves to the next file or directory, {@link #read(byte[])} reads its
 * content.
 */
public final class TarReader implements Closeable {
    /**
     * Headers and content padding both come in 512-byte blocks.
     */
    private static final int BLOCK = 512;

    private final InputStream in;
    private final byte[] header = new byte[BLOCK];
    /** Content bytes of the current item not read yet, and the padding after them. */
    private long remaining;
    private long padding;

    public TarReader(InputStream in) {
        this.in = in;
    }

    /**
     * Skips what is left of the current item and reads the next header.
     *
     * @return the next item, or {@code null} at the end of the archive
     * @throws IOException if the archive is truncated or a header is damaged
     */
    public TarItem nextItem() throws IOException {
        // These carry values from GNU or pax extension headers over to the next real item within
        // this call.
        String longName = null;
        Long paxSize = null;
        while (true) {
            // Skips whatever the caller did not read of the previous item, plus its padding.
            skipFully(remaining + padding);
            remaining = padding = 0;
            if (!readHeader()) return null;
            byte type = header[156];
            long size = parseSize();
            remaining = size;
            // Pads up to the next block boundary. A size of 700 gives 324. A size of 1024 gives 0.
            padding = (BLOCK - size % BLOCK) % BLOCK;
            if (type == 'L') { // GNU: the next item's long name
                // readContent zeroes remaining, so the next pass skips only the padding.
                longName = trimNul(new String(readContent(size), StandardCharsets.UTF_8));
                continue;
            }
            if (type == 'x') { // pax: attributes of the next item
                String[] pax = parsePax(readContent(size));
                // A pax path overrides a GNU long name read before it.
                if (pax[0] != null) longName = pax[0];
                // A non-numeric size throws NumberFormatException, not IOException.
                if (pax[1] != null) paxSize = Long.parseLong(pax[1]);
                continue;
            }
            // Their content is skipped by the next pass of the loop.
            if (type == 'g' || type == 'K') continue; // pax globals, GNU long link names
            String name = longName != null ? longName : headerName();
            // A pax size replaces the header size, and the padding is recomputed to match.
            if (paxSize != null) {
                remaining = paxSize;
                padding = (BLOCK - paxSize % BLOCK) % BLOCK;
            }
            return new TarItem(name, type);
        }
    }

    /**
     * Reads content of the current item.
     *
     * @return the bytes read, or {@code -1} when the item has no more
     */
    public int read(byte[] buf) throws IOException {
        // Returns -1 once the content is used up, even though padding is still unread. nextItem
        // skips that padding.
        if (remaining <= 0) return -1;
        // The cast cannot overflow, because the value is at most buf.length.
        int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
        if (n < 0) throw new EOFException("truncated tar archive");
        remaining -= n;
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /** @return {@code false} at the end-of-archive (all-zero) block or the end of the stream */
    private boolean readHeader() throws IOException {
        int got = in.readNBytes(header, 0, BLOCK);
        // A stream that ends exactly at a block boundary is treated as the end of the archive,
        // even without zero blocks.
        if (got == 0) return false;
        if (got < BLOCK) throw new EOFException("truncated tar archive");
        boolean zero = true;
        for (byte b : header) if (b != 0) { zero = false; break; }
        // The first all-zero block ends the archive. Nothing after it is read.
        if (zero) return false;
        long stored = parseOctal(148, 8);
        long sum = 0;
        // The sum is taken over unsigned bytes, with the eight checksum bytes counted as spaces.
        for (int i = 0; i < BLOCK; i++) sum += (i >= 148 && i < 156) ? ' ' : header[i] & 0xFF;
        if (sum != stored) throw new IOException("damaged tar header (checksum " + sum + " != " + stored + ")");
        return true;
    }

    private String headerName() {
        String name = field(0, 100);
        boolean ustar = header[257] == 'u' && header[258] == 's' && header[259] == 't'
                && header[260] == 'a' && header[261] == 'r';
        // The 155-byte prefix at offset 345 is read only when the ustar magic is present.
        String prefix = ustar ? field(345, 155) : "";
        return prefix.isEmpty() ? name : prefix + "/" + name;
    }

    /** Octal, or GNU base-256 (first byte's high bit set) for large sizes. */
    private long parseSize() {
        // When the high bit is set, the first byte gives 7 bits and the next 11 bytes give 8 bits
        // each. This serves sizes too big for the octal field.
        if ((header[124] & 0x80) != 0) {
            long v = header[124] & 0x7F;
            for (int i = 125; i < 136; i++) v = (v << 8) | (header[i] & 0xFF);
            return v;
        }
        return parseOctal(124, 12);
    }

    /**
     * Leading NULs and spaces are skipped. The first NUL or space after a non-zero digit ends the
     * number. "00000001274" parses as 700.
     */
    private long parseOctal(int off, int len) {
        long v = 0;
        for (int i = off; i < off + len; i++) {
            byte b = header[i];
            if (b == 0 || b == ' ') {
                if (v != 0) break;
                continue;
            }
            v = (v << 3) + (b - '0');
        }
        return v;
    }

    private String field(int off, int len) {
        int end = off;
        while (end < off + len && header[end] != 0) end++;
        return new String(header, off, end - off, StandardCharsets.UTF_8);
    }

    private byte[] readContent(long size) throws IOException {
        // Used only for extension content, which is read whole.
        byte[] data = in.readNBytes((int) size);
        if (data.length < size) throw new EOFException("truncated tar archive");
        remaining = 0;
        return data;
    }

    /** pax records {@code "<len> <key>=<value>\n"}: returns {path, size}. */
    private static String[] parsePax(byte[] data) {
        // len counts the whole record, including its own digits and the newline. "13 size=1234\n"
        // is 13 bytes long and yields "size=1234".
        String[] out = new String[2];
        int pos = 0;
        while (pos < data.length) {
            int sp = pos;
            while (sp < data.length && data[sp] != ' ') sp++;
            if (sp >= data.length) break;
            // A non-numeric length throws NumberFormatException.
            int len = Integer.parseInt(new String(data, pos, sp - pos, StandardCharsets.US_ASCII).trim());
            // Stops at a length that is not positive or that runs past the data.
            if (len <= 0 || pos + len > data.length) break;
            String record = new String(data, sp + 1, pos + len - sp - 2, StandardCharsets.UTF_8);
            int eq = record.indexOf('=');
            if (eq > 0) {
                String key = record.substring(0, eq);
                // A later record with the same key overwrites an earlier one.
                if (key.equals("path")) out[0] = record.substring(eq + 1);
                else if (key.equals("size")) out[1] = record.substring(eq + 1);
            }
            pos += len;
        }
        return out;
    }

    /**
     * GNU long-name content is padded with NULs. Everything from the first NUL on is dropped.
     */
    private static String trimNul(String s) {
        int nul = s.indexOf('\0');
        return nul >= 0 ? s.substring(0, nul) : s;
    }

    private void skipFully(long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // skip may return 0 before the end of the stream. A single read tells the two cases
            // apart.
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException("truncated tar archive");
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
