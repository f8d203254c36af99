package com.ixleria.internal;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decompressing stream of bzip2 data (the {@code .tar.bz2} of the browser runtime): Huffman and
 * move-to-front decoding, the inverse Burrows-Wheeler transform and the run-length stages of each block,
 * with the block and stream CRCs checked. Concatenated streams are read one after the other.
 * {@link #getBytesRead()} counts the decompressed bytes.
 */
public final class Bzip2Input extends CountingInputStream {
    /**
     * Both markers are 48-bit values, compared against two 24-bit reads joined in nextBlock.
     */
    private static final long BLOCK_MAGIC = 0x314159265359L;
    private static final long END_MAGIC = 0x177245385090L;
    private static final int MAX_GROUPS = 6;
    private static final int MAX_ALPHA = 258;
    private static final int MAX_CODE_LEN = 20;
    private static final int GROUP_SIZE = 50;
    private static final int RUNA = 0;
    private static final int RUNB = 1;
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i << 24;
            // MSB-first, non-reflected table for polynomial 0x04C11DB7; emit shifts the register
            // left to match.
            for (int k = 0; k < 8; k++) c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
            CRC_TABLE[i] = c;
        }
    }

    private final InputStream in;
    private long bitBuf;
    private int bitCount;

    private int blockSizeMax;
    private int[] tt;
    private boolean eof;

    // current block
    private int storedBlockCrc;
    private int blockCrc;
    private int streamCrc;
    private int tPos;
    private int bwtLeft;
    private int lastByte;
    private int runLength;
    private int repeatLeft;

    public Bzip2Input(InputStream in) throws IOException {
        this.in = in;
        readStreamHeader(true);
        // The first block is decoded eagerly, so a bad header or corrupt first block throws from
        // the constructor.
        eof = !nextBlock();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) return 0;
        int n = 0;
        while (n < len) {
            if (repeatLeft > 0) {
                repeatLeft--;
                // Repeated copies also pass through emit, so the block CRC covers the expanded
                // output.
                buf[off + n++] = (byte) emit(lastByte);
                continue;
            }
            if (bwtLeft == 0) {
                if (eof) break;
                endBlock();
                if (!nextBlock()) {
                    eof = true;
                    break;
                }
                continue;
            }
            // Each tt entry holds a byte in its low 8 bits and the position of the next entry in
            // the upper 24.
            tPos = tt[tPos];
            int b = tPos & 0xFF;
            tPos >>>= 8;
            bwtLeft--;
            // The byte after a run of four equal bytes is a count (0 to 255) of extra copies, not
            // data; e.g. A A A A then 3 yields seven A's.
            if (runLength == 4) { // after four equal bytes comes the count of further copies
                repeatLeft = b;
                runLength = 0;
                continue;
            }
            if (b == lastByte) {
                runLength++;
            } else {
                lastByte = b;
                runLength = 1;
            }
            buf[off + n++] = (byte) emit(b);
        }
        // -1 only when this call produced nothing; a partial buffer is returned before end of
        // input is reported.
        if (n == 0) return -1;
        addBytesRead(n);
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private int emit(int b) {
        blockCrc = (blockCrc << 8) ^ CRC_TABLE[((blockCrc >>> 24) ^ b) & 0xFF];
        return b;
    }

    private void endBlock() throws IOException {
        // The stored CRC is the complement of the register, which decodeBlock starts at -1.
        if (~blockCrc != storedBlockCrc) throw new IOException("bzip2 block CRC mismatch");
        // Stream CRC: rotate left by one, then XOR each block CRC, in block order.
        streamCrc = ((streamCrc << 1) | (streamCrc >>> 31)) ^ storedBlockCrc;
    }

    /** "BZh1".."BZh9"; after the first stream, anything else (or nothing) ends the input. */
    private boolean readStreamHeader(boolean first) throws IOException {
        if (in.read() != 'B' || in.read() != 'Z' || in.read() != 'h') {
            if (first) throw new IOException("not a bzip2 stream");
            return false;
        }
        int level = in.read() - '0';
        if (level < 1 || level > 9) throw new IOException("bad bzip2 block size");
        // tt is reallocated only when a concatenated stream changes the level; level 9 needs
        // 900,000 ints.
        if (tt == null || blockSizeMax != level * 100_000) tt = new int[level * 100_000];
        blockSizeMax = level * 100_000;
        streamCrc = 0;
        return true;
    }

    /** Reads the next block; at a stream's end checks its CRC and goes on with a concatenated stream. */
    private boolean nextBlock() throws IOException {
        while (true) {
            long magic = ((long) bits(24) << 24) | bits(24);
            int crc = bits(16) << 16 | bits(16);
            if (magic == END_MAGIC) {
                if (crc != streamCrc) throw new IOException("bzip2 stream CRC mismatch");
                // Drops the padding bits left in bitBuf, because readStreamHeader reads bytes from
                // in directly, not through bits().
                bitCount = 0; // streams end on a byte boundary
                if (!readStreamHeader(false)) return false;
                continue;
            }
            if (magic != BLOCK_MAGIC) throw new IOException("bad bzip2 block header");
            storedBlockCrc = crc;
            decodeBlock();
            return true;
        }
    }

    private void decodeBlock() throws IOException {
        if (bits(1) != 0) throw new IOException("randomised bzip2 blocks are not supported");
        int origPtr = bits(24);

        // symbol map: which byte values occur
        int[] seqToUnseq = new int[256];
        int nInUse = 0;
        int used16 = bits(16);
        for (int i = 0; i < 16; i++) {
            // Each set bit of used16 enables a group of 16 byte values; e.g. group 2, bit 3 adds
            // byte 35.
            if ((used16 & (0x8000 >>> i)) == 0) continue;
            int used = bits(16);
            for (int j = 0; j < 16; j++) if ((used & (0x8000 >>> j)) != 0) seqToUnseq[nInUse++] = i * 16 + j;
        }
        if (nInUse == 0) throw new IOException("bzip2 block uses no symbols");
        // Symbols are RUNA, RUNB, MTF positions 1 to nInUse - 1, and end of block at nInUse + 1.
        int alphaSize = nInUse + 2;

        int nGroups = bits(3);
        int nSelectors = bits(15);
        if (nGroups < 2 || nGroups > MAX_GROUPS || nSelectors < 1) throw new IOException("bad bzip2 tables");
        byte[] selectors = new byte[nSelectors];
        byte[] groupMtf = {0, 1, 2, 3, 4, 5};
        for (int i = 0; i < nSelectors; i++) {
            int j = 0;
            while (bits(1) == 1) if (++j >= nGroups) throw new IOException("bad bzip2 selector");
            byte g = groupMtf[j];
            System.arraycopy(groupMtf, 0, groupMtf, 1, j);
            groupMtf[0] = g;
            selectors[i] = g;
        }

        int[][] limit = new int[nGroups][MAX_CODE_LEN + 2];
        int[][] base = new int[nGroups][MAX_CODE_LEN + 2];
        int[][] perm = new int[nGroups][MAX_ALPHA];
        int[] minLen = new int[nGroups];
        for (int t = 0; t < nGroups; t++) {
            int[] length = new int[alphaSize];
            int curr = bits(5);
            for (int i = 0; i < alphaSize; i++) {
                while (true) {
                    if (curr < 1 || curr > MAX_CODE_LEN) throw new IOException("bad bzip2 code length");
                    if (bits(1) == 0) break;
                    // Lengths are delta-coded from a 5-bit start: a 1 bit continues, and the next
                    // bit then gives +1 on 0 or -1 on 1. The range check runs before every step,
                    // so 1 to 20 is always enforced.
                    curr += bits(1) == 0 ? 1 : -1;
                }
                length[i] = curr;
            }
            minLen[t] = makeDecodeTable(length, alphaSize, limit[t], base[t], perm[t]);
        }

        // Huffman → move-to-front → run lengths of the first symbol
        int eob = nInUse + 1;
        int[] mtf = new int[256];
        for (int i = 0; i < 256; i++) mtf[i] = i;
        int[] counts = new int[256];
        int nblock = 0;
        int groupNo = -1;
        int groupPos = 0;
        int run = 0;
        int runWeight = 1;
        while (true) {
            // Each selector covers the next GROUP_SIZE (50) symbols.
            if (groupPos == 0) {
                if (++groupNo >= nSelectors) throw new IOException("bzip2 selectors exhausted");
                groupPos = GROUP_SIZE;
            }
            groupPos--;
            int g = selectors[groupNo];
            int zn = minLen[g];
            int zvec = bits(zn);
            while (zvec > limit[g][zn]) {
                if (++zn > MAX_CODE_LEN) throw new IOException("bad bzip2 Huffman code");
                zvec = (zvec << 1) | bits(1);
            }
            int idx = zvec - base[g][zn];
            if (idx < 0 || idx >= alphaSize) throw new IOException("bad bzip2 Huffman code");
            int sym = perm[g][idx];

            if (sym == RUNA || sym == RUNB) {
                // Bijective base-2 run length: RUNA adds the current weight, RUNB adds twice it;
                // e.g. RUNB then RUNA gives 2 + 2 = 4.
                run += runWeight << sym;
                runWeight <<= 1;
                // Caps the weight so run cannot overflow an int.
                if (runWeight > 2 * 1024 * 1024) throw new IOException("bzip2 run too long");
                continue;
            }
            if (run > 0) {
                // A run repeats the byte at the MTF front and leaves the MTF order unchanged.
                int b = seqToUnseq[mtf[0]];
                if (nblock + run > blockSizeMax) throw new IOException("bzip2 block overflow");
                counts[b] += run;
                while (run-- > 0) tt[nblock++] = b;
                run = 0;
                runWeight = 1;
            }
            if (sym == eob) break;
            // Symbol s ≥ 2 names MTF position s - 1, which moves to the front.
            int pos = sym - 1;
            int v = mtf[pos];
            System.arraycopy(mtf, 0, mtf, 1, pos);
            mtf[0] = v;
            int b = seqToUnseq[v];
            if (nblock >= blockSizeMax) throw new IOException("bzip2 block overflow");
            counts[b]++;
            tt[nblock++] = b;
        }
        if (origPtr < 0 || origPtr >= nblock) throw new IOException("bad bzip2 origin pointer");

        // inverse Burrows-Wheeler: link each position to its successor in the upper 24 bits
        int[] start = new int[256];
        // start[b] counts the bytes smaller than b, i.e. the first sorted row holding b.
        for (int i = 1; i < 256; i++) start[i] = start[i - 1] + counts[i - 1];
        for (int i = 0; i < nblock; i++) {
            int b = tt[i] & 0xFF;
            // i << 8 fits because blocks hold at most 900,000 entries, below 2^24.
            tt[start[b]++] |= i << 8;
        }
        tPos = tt[origPtr] >>> 8;
        bwtLeft = nblock;
        lastByte = -1;
        runLength = 0;
        repeatLeft = 0;
        blockCrc = -1;
    }

    /** Canonical Huffman decode tables from code lengths; returns the shortest length. */
    private static int makeDecodeTable(int[] length, int alphaSize, int[] limit, int[] base, int[] perm) {
        int minLen = MAX_CODE_LEN;
        int maxLen = 0;
        for (int i = 0; i < alphaSize; i++) {
            minLen = Math.min(minLen, length[i]);
            maxLen = Math.max(maxLen, length[i]);
        }
        int pp = 0;
        for (int len = minLen; len <= maxLen; len++) {
            // perm lists symbols by code length, then by symbol value, in canonical Huffman order.
            for (int s = 0; s < alphaSize; s++) if (length[s] == len) perm[pp++] = s;
        }
        int[] count = new int[MAX_CODE_LEN + 2];
        // Shifted by one, so after the prefix sum count[k] is the number of symbols with length <
        // k.
        for (int i = 0; i < alphaSize; i++) count[length[i] + 1]++;
        for (int i = 1; i < count.length; i++) count[i] += count[i - 1];
        java.util.Arrays.fill(limit, -1); // lengths past the longest never match
        int vec = 0;
        for (int len = minLen; len <= maxLen; len++) {
            vec += count[len + 1] - count[len];
            // limit[len] is the largest code value of that length; a larger value needs another
            // bit.
            limit[len] = vec - 1;
            vec <<= 1;
        }
        base[minLen] = count[minLen];
        // The perm index of a code is its value minus base[len].
        for (int len = minLen + 1; len <= maxLen; len++) base[len] = ((limit[len - 1] + 1) << 1) - count[len];
        // Past the longest length the decode loop stops at once, and the idx range check rejects
        // the stray code.
        for (int len = maxLen + 1; len < limit.length; len++) limit[len] = Integer.MAX_VALUE;
        return minLen;
    }

    private int bits(int n) throws IOException {
        // bitCount < n ≤ 24 on entry to each read, so bitBuf never holds more than 31 live bits.
        while (bitCount < n) {
            int b = in.read();
            if (b < 0) throw new EOFException("truncated bzip2 stream");
            bitBuf = (bitBuf << 8) | b;
            bitCount += 8;
        }
        bitCount -= n;
        // Bits are taken MSB-first from the top of the unconsumed part.
        return (int) ((bitBuf >>> bitCount) & ((1L << n) - 1));
    }
}
