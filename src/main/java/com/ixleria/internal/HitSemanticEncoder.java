/*
 * Checks and serializes per-node hit-test and semantic data into a little-endian byte array.
 * HitSemantic holds seven parallel columns indexed by node. validate enforces value ranges, equal
 * column lengths, per-node consistency of flags, refs and hit ranks, and that the ranked nodes
 * form a dense order. encode calls validate before writing anything, then emits the node count and
 * each column whole, in declaration order.
 */
package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * HIT_SEMANTIC section buffer: a u32 LE node count, then the node-indexed
 * columns hitOrder (u32 LE), roleId and semanticFlags (u16 LE each), and
 * labelRef, clickRef, wheelRef and dragRef (u32 LE each). A ref of 0 means
 * no ref; a hitOrder of -1 means unranked.
 */
public final class HitSemanticEncoder {

    /**
     * HIT_SEMANTIC: node-indexed hitOrder/labelRef/clickRef/wheelRef/
     * dragRef u32 columns plus roleId/semanticFlags u16 columns. A ref of 0
     * means no ref; a hitOrder of -1 means unranked.
     */
    public record HitSemantic(
            int[] hitOrder,
            int[] roleId,
            int[] semanticFlags,
            int[] labelRef,
            int[] clickRef,
            int[] wheelRef,
            int[] dragRef
    ) {
        // semanticFlags bits: 1 slot, 2 click target, 4 wheel target, 8 drag target.
        void validate() {
            // hitOrder's length is the node count that every other column must match.
            int nodes = hitOrder.length;

            // These four ref loops each run over their own column's length and come before the
            // length comparison, so a negative ref is reported even when the columns also disagree
            // in length. A negative int would encode as a u32 of 2^31 or more.
            for (int i = 0; i < labelRef.length; i++) {
                if (labelRef[i] < 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_U32_RANGE",
                            "HIT_SEMANTIC labelRef[" + i + "] = " + labelRef[i] + " is outside the u32 column range");
                }
            }

            for (int i = 0; i < clickRef.length; i++) {
                if (clickRef[i] < 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_U32_RANGE",
                            "HIT_SEMANTIC clickRef[" + i + "] = " + clickRef[i] + " is outside the u32 column range");
                }
            }

            for (int i = 0; i < wheelRef.length; i++) {
                if (wheelRef[i] < 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_U32_RANGE",
                            "HIT_SEMANTIC wheelRef[" + i + "] = " + wheelRef[i] + " is outside the u32 column range");
                }
            }

            for (int i = 0; i < dragRef.length; i++) {
                if (dragRef[i] < 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_U32_RANGE",
                            "HIT_SEMANTIC dragRef[" + i + "] = " + dragRef[i] + " is outside the u32 column range");
                }
            }

            // From here on, every column can be indexed by node without going out of bounds.
            if (roleId.length != nodes || semanticFlags.length != nodes || labelRef.length != nodes
                    || clickRef.length != nodes || wheelRef.length != nodes || dragRef.length != nodes) {
                throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_COLUMN_LENGTHS",
                        "HIT_SEMANTIC column lengths disagree");
            }

            for (int i = 0; i < nodes; i++) {
                // Masking the upper 16 bits refuses values above 65535 and any negative value,
                // because the u16 columns keep only the low half when cast.
                if ((roleId[i] & 0xFFFF0000) != 0 || (semanticFlags[i] & 0xFFFF0000) != 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_U16",
                            "HIT_SEMANTIC node " + i + " roleId/semanticFlags exceed u16");
                }

                // Only bits 1, 2, 4 and 8 are defined; a value such as 16 or 17 is refused.
                if ((semanticFlags[i] & ~0xF) != 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_FLAGS",
                            "HIT_SEMANTIC node " + i + " has unknown semanticFlags bits in " + semanticFlags[i]);
                }

                // A slot node must be unranked (hitOrder -1) and carry none of the target flags
                // and no click, wheel or drag ref; its labelRef may still be set. For example,
                // flags 3 (slot plus click target) fails here.
                if ((semanticFlags[i] & 1) != 0
                        && (hitOrder[i] != -1 || (semanticFlags[i] & 0xE) != 0
                        || clickRef[i] != 0 || wheelRef[i] != 0 || dragRef[i] != 0)) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_SLOT_TARGET",
                            "HIT_SEMANTIC node " + i + " is a slot but also carries a hit target");
                }

                // Each of these three checks requires the matching target flag whenever a ref is
                // set, so clickRef 7 with flags 0 is refused.
                if (clickRef[i] != 0 && (semanticFlags[i] & 2) == 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_EVENT_TARGET",
                            "HIT_SEMANTIC node " + i + " carries clickRef without IS_CLICK_TARGET");
                }

                if (wheelRef[i] != 0 && (semanticFlags[i] & 4) == 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_EVENT_TARGET",
                            "HIT_SEMANTIC node " + i + " carries wheelRef without IS_WHEEL_TARGET");
                }

                if (dragRef[i] != 0 && (semanticFlags[i] & 8) == 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_EVENT_TARGET",
                            "HIT_SEMANTIC node " + i + " carries dragRef without IS_DRAG_TARGET");
                }

                // A node with any event ref must also be ranked, so it cannot have hitOrder -1.
                if (clickRef[i] != 0 && hitOrder[i] == -1) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_EVENT_RANK",
                            "HIT_SEMANTIC node " + i + " carries clickRef but is not ranked");
                }

                if (wheelRef[i] != 0 && hitOrder[i] == -1) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_EVENT_RANK",
                            "HIT_SEMANTIC node " + i + " carries wheelRef but is not ranked");
                }

                if (dragRef[i] != 0 && hitOrder[i] == -1) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_EVENT_RANK",
                            "HIT_SEMANTIC node " + i + " carries dragRef but is not ranked");
                }

                // The reverse direction: a wheel or drag target flag requires its ref to be
                // non-zero.
                if ((semanticFlags[i] & 4) != 0 && wheelRef[i] == 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_EVENT_REF",
                            "HIT_SEMANTIC node " + i + " is an IS_WHEEL_TARGET without wheelRef");
                }

                if ((semanticFlags[i] & 8) != 0 && dragRef[i] == 0) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_EVENT_REF",
                            "HIT_SEMANTIC node " + i + " is an IS_DRAG_TARGET without dragRef");
                }

                // Any target flag requires a rank, whether or not a ref is present.
                if ((semanticFlags[i] & 2) != 0 && hitOrder[i] == -1) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_TARGET_RANK",
                            "HIT_SEMANTIC node " + i + " is an IS_CLICK_TARGET but is not ranked");
                }

                if ((semanticFlags[i] & 4) != 0 && hitOrder[i] == -1) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_TARGET_RANK",
                            "HIT_SEMANTIC node " + i + " is an IS_WHEEL_TARGET but is not ranked");
                }

                if ((semanticFlags[i] & 8) != 0 && hitOrder[i] == -1) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_TARGET_RANK",
                            "HIT_SEMANTIC node " + i + " is an IS_DRAG_TARGET but is not ranked");
                }
            }

            // Counts the ranked nodes, k, which limits the allowed hitOrder values to 0..k-1.
            int ranked = 0;

            for (int i = 0; i < nodes; i++) {
                if (hitOrder[i] != -1) {
                    ranked++;
                }
            }

            boolean[] seen = new boolean[ranked];

            for (int i = 0; i < nodes; i++) {
                int order = hitOrder[i];
                if (order == -1) {
                    continue;
                }

                // Besides values at or past k, this refuses any negative value other than -1. With
                // k ranked nodes, every value below k and none repeated, the ranked values are
                // exactly a permutation of 0..k-1. For three ranked nodes, orders 0, 2, 1 pass,
                // while 0, 1, 3 fail at 3.
                if (order < 0 || order >= ranked) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_ORDER",
                            "HIT_SEMANTIC hitOrder values must be -1 or a dense 0..k-1 permutation; got "
                                    + order + " at node " + i);
                }

                // seen marks each rank as it is taken, so a second node with the same rank is
                // refused here.
                if (seen[order]) {
                    throw new ContainerFormat.AbiException("ABI_HIT_SEMANTIC_ORDER_DUPLICATE",
                            "HIT_SEMANTIC hitOrder " + order + " is used by more than one node");
                }

                seen[order] = true;
            }
        }

        public int[] getHitOrder() {
            return hitOrder;
        }

        public int[] getRoleId() {
            return roleId;
        }

        public int[] getSemanticFlags() {
            return semanticFlags;
        }

        public int[] getLabelRef() {
            return labelRef;
        }

        public int[] getClickRef() {
            return clickRef;
        }

        public int[] getWheelRef() {
            return wheelRef;
        }

        public int[] getDragRef() {
            return dragRef;
        }
    }

    public static byte[] encode(HitSemantic hit) {
        hit.validate();
        int nodes = hit.getHitOrder().length;
        // Per node, hitOrder takes 4 bytes, roleId and semanticFlags take 2 each, and the four
        // refs take 4 each, giving 24; two nodes need 4 + 48 = 52 bytes. Little-endian order must
        // be set because ByteBuffer starts big-endian.
        ByteBuffer out = ByteBuffer.allocate(4 + nodes * 24).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(nodes);

        // Columns are written whole and one after another, not interleaved per node, so a reader
        // must take all hitOrder values before any roleId.
        for (int value : hit.getHitOrder()) {
            // An unranked -1 is written as the u32 bit pattern 0xFFFFFFFF.
            out.putInt(value);
        }

        for (int value : hit.getRoleId()) {
            // The short cast keeps the low 16 bits, which validate has already shown to hold the
            // whole value.
            out.putShort((short) value);
        }

        for (int flags : hit.getSemanticFlags()) {
            out.putShort((short) flags);
        }

        for (int value : hit.getLabelRef()) {
            out.putInt(value);
        }

        for (int value : hit.getClickRef()) {
            out.putInt(value);
        }

        for (int value : hit.getWheelRef()) {
            out.putInt(value);
        }

        for (int value : hit.getDragRef()) {
            out.putInt(value);
        }

        return out.array();
    }


}
