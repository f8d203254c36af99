package ralraren.mcss3.util.codec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Shared guards for MCSS3 custom-payload decoders.
 * <p>
 * A single unbounded {@code varInt} on the wire can otherwise drive a huge allocation or loop; each
 * helper rejects out-of-range values with an {@link IllegalArgumentException}. This is a security boundary.
 */
public final class BoundedStreamCodec {

    private BoundedStreamCodec() {}

    /** {@code buf.readVarInt()} with a hard upper bound. */
    public static int readBoundedVarInt(FriendlyByteBuf buf, int max) {
        int v = buf.readVarInt();
        // readVarInt can decode a negative int from a five-byte encoding, so the lower bound is
        // checked as well as max. Both ends are inclusive, and a negative max rejects every value.
        if (v < 0 || v > max) {
            throw new IllegalArgumentException("VarInt " + v + " out of bounds [0, " + max + "]");
        }
        return v;
    }

    /**
     * {@code buf.readInt()} with an inclusive lower/upper bound; catches a forged coordinate or count
     * before it propagates further.
     */
    public static int readBoundedInt(FriendlyByteBuf buf, int min, int max) {
        int v = buf.readInt();
        // Both ends are inclusive. If min > max, every value fails one of the two tests and the
        // call always throws.
        if (v < min || v > max) {
            throw new IllegalArgumentException("int " + v + " out of bounds [" + min + ", " + max + "]");
        }
        return v;
    }

    /**
     * Reads a {@code varInt} length prefix and rejects negative values and values above {@code max}.
     * Use this as a list or loop guard.
     */
    public static int readBoundedListLength(FriendlyByteBuf buf, int max) {
        // Same check as readBoundedVarInt, with a list-specific message. max = 0 accepts only an
        // empty list.
        int n = buf.readVarInt();
        if (n < 0 || n > max) {
            throw new IllegalArgumentException("list length " + n + " exceeds bound " + max);
        }
        return n;
    }

    /** Reads a length-prefixed byte array bounded by {@code maxBytes}. */
    public static byte[] readBoundedByteArray(FriendlyByteBuf buf, int maxBytes) {
        // Only the sign of the bound is checked here; readByteArray(maxBytes) enforces the length
        // limit itself.
        if (maxBytes < 0) {
            throw new IllegalArgumentException("maxBytes < 0");
        }
        return buf.readByteArray(maxBytes);
    }

    /** {@code buf.readUtf(maxBytes)} after rejecting a negative bound. */
    public static String readBoundedUtf(FriendlyByteBuf buf, int maxBytes) {
        if (maxBytes < 0) {
            throw new IllegalArgumentException("maxBytes < 0");
        }
        return buf.readUtf(maxBytes);
    }
}
