package com.ixleria.internal;

/**
 * Bounds-checked reads over a payload.
 */
final class ByteReader {

    /**
     * Reads unsigned little-endian values; {@link #readLong()} reads eight
     * bytes big-endian. Every read is bounds-checked; a short buffer raises
     * a codec error, never an accidental slot value.
     */
    static final class Reader {
        private final byte[] bytes;
        private int at;

        Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        int readU8() {
            requireBytes(1);
            // The 0xFF mask turns the signed byte into 0..255, so a 0x80 byte reads as 128 and not
            // -128.
            return bytes[at++] & 0xFF;
        }

        int readU16() {
            // Java evaluates the left operand first, so the first byte read is the low byte; e.g.
            // bytes 0x34 0x12 give 0x1234.
            return readU8() | (readU8() << 8);
        }

        int readU32() {
            // A value of 2^31 or more comes back as a negative int with the same bits.
            return readU16() | (readU16() << 16);
        }

        int readInt() {
            return readU32(); // int32 carries u32 bits on the wire
        }

        long readLong() {
            long out = 0;
            for (int i = 0; i < 8; i++) {
                // Each step shifts earlier bytes up, so the first byte read ends up most
                // significant.
                out = (out << 8) | readU8();
            }
            return out;
        }

        byte[] readBytes(int length) {
            requireBytes(length);
            byte[] out = new byte[length];
            System.arraycopy(bytes, at, out, 0, length);
            at += length;
            return out;
        }

        void expectEnd() {
            if (at != bytes.length) {
                throw MessageCodec.codecError("TRAILING", (bytes.length - at) + " byte(s) after the body");
            }
        }

        private void requireBytes(int length) {
            // The check throws before the position moves, so a single failed read consumes
            // nothing.
            if (at + length > bytes.length) {
                throw MessageCodec.codecError("TRUNCATED", "at byte " + at);
            }
        }
    }
}
