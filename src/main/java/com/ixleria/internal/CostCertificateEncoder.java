/*
 * Validates and serializes a cost certificate into a little-endian byte array: nine fixed counts,
 * then a variable list of fallback reason codes. The record carries the values, and encode runs
 * validate first, so no buffer is built for a certificate that breaks a rule. It then writes the
 * nine counts, the reason count and each reason as a two-byte code. The named constants are the
 * accepted codes, and MAX_FALLBACK_REASON is the upper bound that validate checks.
 */
package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * COST_CERTIFICATE section buffer: nine u32 LE counts and bounds, one u32 LE
 * fallback-reason count, then that many u16 LE reason codes, strictly
 * ascending and unique (codes 1..5), so one set of fallback reasons has a
 * single canonical encoding.
 */
public final class CostCertificateEncoder {

    /** Known fallback reason codes. */
    public static final int UNBOUNDED_REPEAT = 1;
    public static final int RUNTIME_SELECTOR = 2;
    public static final int UNTRACKED_CALLBACK = 3;
    public static final int NON_RETAINED_DRAW = 4;
    public static final int M5_COMPAT_ASSET = 5;
    /**
     * Inclusive upper bound that validate applies to reason codes; any code above it is refused.
     */
    public static final int MAX_FALLBACK_REASON = 5;

    /** COST_CERTIFICATE: node counts and cost bounds plus fallback reasons. */
    public record CostCertificate(
            int staticNodeCount,
            int dynamicNodeCount,
            int dirtyFanOutMax,
            int visibleUpperBound,
            int materialBarrierCount,
            int clipBarrierCount,
            int perFrameCallbackCount,
            int predictedStableUpload,
            int predictedStableVisit,
            int[] fallbackReason
    ) {
        /**
         * Each count is held in a Java int but written as a u32, so a negative int, which would
         * read back as a large unsigned value, is refused instead. The checks run in field order
         * and the first failure throws.
         */
        void validate() {
            int reasons = fallbackReason.length;

            if (staticNodeCount < 0) {
                throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_U32_RANGE",
                        "COST_CERTIFICATE staticNodeCount = " + staticNodeCount + " is outside the u32 column range");
            }

            if (dynamicNodeCount < 0) {
                throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_U32_RANGE",
                        "COST_CERTIFICATE dynamicNodeCount = " + dynamicNodeCount + " is outside the u32 column range");
            }

            if (dirtyFanOutMax < 0) {
                throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_U32_RANGE",
                        "COST_CERTIFICATE dirtyFanOutMax = " + dirtyFanOutMax + " is outside the u32 column range");
            }

            if (visibleUpperBound < 0) {
                throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_U32_RANGE",
                        "COST_CERTIFICATE visibleUpperBound = " + visibleUpperBound + " is outside the u32 column range");
            }

            if (materialBarrierCount < 0) {
                throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_U32_RANGE",
                        "COST_CERTIFICATE materialBarrierCount = " + materialBarrierCount + " is outside the u32 column range");
            }

            if (clipBarrierCount < 0) {
                throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_U32_RANGE",
                        "COST_CERTIFICATE clipBarrierCount = " + clipBarrierCount + " is outside the u32 column range");
            }

            if (perFrameCallbackCount < 0) {
                throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_U32_RANGE",
                        "COST_CERTIFICATE perFrameCallbackCount = " + perFrameCallbackCount + " is outside the u32 column range");
            }

            if (predictedStableUpload < 0) {
                throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_U32_RANGE",
                        "COST_CERTIFICATE predictedStableUpload = " + predictedStableUpload + " is outside the u32 column range");
            }

            if (predictedStableVisit < 0) {
                throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_U32_RANGE",
                        "COST_CERTIFICATE predictedStableVisit = " + predictedStableVisit + " is outside the u32 column range");
            }

            // The range check runs before the order check, so a list such as {0, 2} fails on the
            // unknown code at entry 0 rather than on its ordering.
            for (int i = 0; i < fallbackReason.length; i++) {
                if (fallbackReason[i] < 1 || fallbackReason[i] > MAX_FALLBACK_REASON) {
                    throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_REASON",
                            "COST_CERTIFICATE entry " + i + " fallback reason " + fallbackReason[i] + " is not a known reason");
                }
            }

            // Comparing each code with its predecessor rejects both descending pairs and repeats,
            // so {1, 3, 3} fails at entry 2; together with the 1..5 range, this allows at most
            // five reasons.
            for (int i = 1; i < fallbackReason.length; i++) {
                if (fallbackReason[i] <= fallbackReason[i - 1]) {
                    throw new ContainerFormat.AbiException("ABI_COST_CERTIFICATE_REASON_ORDER",
                            "COST_CERTIFICATE fallback reasons must be strictly ascending and unique; "
                                    + fallbackReason[i] + " at entry " + i + " breaks that");
                }
            }
        }

        public int getStaticNodeCount() {
            return staticNodeCount;
        }

        public int getDynamicNodeCount() {
            return dynamicNodeCount;
        }

        public int getDirtyFanOutMax() {
            return dirtyFanOutMax;
        }

        public int getVisibleUpperBound() {
            return visibleUpperBound;
        }

        public int getMaterialBarrierCount() {
            return materialBarrierCount;
        }

        public int getClipBarrierCount() {
            return clipBarrierCount;
        }

        public int getPerFrameCallbackCount() {
            return perFrameCallbackCount;
        }

        public int getPredictedStableUpload() {
            return predictedStableUpload;
        }

        public int getPredictedStableVisit() {
            return predictedStableVisit;
        }

        public int[] getFallbackReason() {
            return fallbackReason;
        }
    }

    /**
     * Because validate runs first, every value written below is non-negative and every reason fits
     * in a short.
     */
    public static byte[] encode(CostCertificate cost) {
        cost.validate();
        int reasons = cost.getFallbackReason().length;
        // Ten u32 fields take 40 bytes and each reason adds two, so two reasons give a 44-byte
        // buffer. Little-endian order is set explicitly because ByteBuffer defaults to big-endian.
        ByteBuffer out = ByteBuffer.allocate(40 + reasons * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(cost.getStaticNodeCount());
        out.putInt(cost.getDynamicNodeCount());
        out.putInt(cost.getDirtyFanOutMax());
        out.putInt(cost.getVisibleUpperBound());
        out.putInt(cost.getMaterialBarrierCount());
        out.putInt(cost.getClipBarrierCount());
        out.putInt(cost.getPerFrameCallbackCount());
        out.putInt(cost.getPredictedStableUpload());
        out.putInt(cost.getPredictedStableVisit());
        // The reason count goes after the nine counts and before the codes, so a reader knows how
        // many u16 values follow.
        out.putInt(reasons);

        for (int code : cost.getFallbackReason()) {
            // The narrowing cast keeps the low 16 bits, which hold the whole code because validate
            // limited codes to 1..5.
            out.putShort((short) code);
        }

        // The buffer was sized exactly, so the backing array is completely filled with no spare
        // bytes at the end.
        return out.array();
    }
}
