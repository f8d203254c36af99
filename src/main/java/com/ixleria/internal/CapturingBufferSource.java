package com.ixleria.internal;

import ralraren.mcss3.world.CapturedDraw;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * A {@link MultiBufferSource} that records every vertex a render path emits instead of
 * rasterising it: each {@link RenderType} gets a {@link CapturedDraw.Batch} that its consumer
 * writes straight into. Call {@link #endCapture()} to flush and read back the recording.
 */
public final class CapturingBufferSource implements MultiBufferSource {

    private final CapturedDraw captured = new CapturedDraw();
    /**
     * There is one consumer per RenderType. Repeat getBuffer calls return the same consumer, so
     * its staged vertex is kept.
     */
    private final Map<RenderType, CapturingVertexConsumer> consumers = new HashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        return consumers.computeIfAbsent(renderType,
                rt -> new CapturingVertexConsumer(
                        captured.batches.computeIfAbsent(rt, k -> new CapturedDraw.Batch(64))));
    }

    /**
     * Flushes every consumer's pending vertex and returns the captured draws. Called once after
     * the last vertex, before reading the capture back.
     */
    public CapturedDraw endCapture() {
        // Each consumer holds its last vertex until the next addVertex. Without this flush, the
        // final vertex of every batch would be missing.
        for (CapturingVertexConsumer c : consumers.values()) {
            c.flushVertex();
        }
        return captured;
    }

    /**
     * A {@link VertexConsumer} that stages fields via the chained setters and appends one vertex
     * to its {@link CapturedDraw.Batch} on the next {@code addVertex} (or when {@link #endCapture}
     * flushes the last one). Starts each vertex with defaults for any omitted call
     * ({@code overlayPacked = NO_OVERLAY}, {@code lightPacked = 0xF000F0},
     * normal {@code (0,0,1)}).
     */
    static final class CapturingVertexConsumer implements VertexConsumer {
        private final CapturedDraw.Batch batch;

        private boolean inProgress;
        private float x, y, z;
        private int colorPacked = 0xFFFFFFFF;
        private float u, v;
        private int overlayPacked;
        private int lightPacked = 0xF000F0;
        /**
         * These initial values are never recorded, because addVertex overwrites every field before
         * it sets inProgress.
         */
        private float nx, ny = 1, nz;

        CapturingVertexConsumer(CapturedDraw.Batch batch) {
            this.batch = batch;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // This commits the previous vertex together with every setter that ran after its
            // addVertex.
            flushVertex();
            this.x = x;
            this.y = y;
            this.z = z;
            this.colorPacked = 0xFFFFFFFF;
            this.u = 0;
            this.v = 0;
            this.overlayPacked = OverlayTexture.NO_OVERLAY;
            this.lightPacked = 0xF000F0;
            this.nx = 0;
            this.ny = 0;
            this.nz = 1;
            inProgress = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packed with alpha in the top byte and red in the low byte. For example,
            // (255,0,0,255) gives 0xFF0000FF.
            this.colorPacked = ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((g & 0xFF) << 8) | (r & 0xFF);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int overlayU, int overlayV) {
            // U goes in the low 16 bits and V in the high 16 bits, each masked so that neither
            // spills into the other. For example, (10,3) gives 0x0003000A.
            this.overlayPacked = (overlayU & 0xFFFF) | ((overlayV & 0xFFFF) << 16);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int lightU, int lightV) {
            // Same layout as setUv1. The default 0xF000F0 is lightU 0xF0 with lightV 0xF0.
            this.lightPacked = (lightU & 0xFFFF) | ((lightV & 0xFFFF) << 16);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            return this;
        }

        void flushVertex() {
            // This adds nothing if called twice in a row or before any addVertex.
            if (!inProgress) return;
            batch.add(x, y, z, colorPacked, u, v, overlayPacked, lightPacked, nx, ny, nz);
            inProgress = false;
        }
    }
}
