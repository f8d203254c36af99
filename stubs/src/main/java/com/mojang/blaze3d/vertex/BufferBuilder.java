// Stand-in for Minecraft's BufferBuilder: collects vertices (position, colour, uv) for one draw.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<float[]> vertices = new ArrayList<>();
    private float[] current;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /** x, y, z, colour (argb as float bits), u, v. */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // An element left unset keeps these values (opaque white, uv 0); the game's builder throws
        // on a vertex missing elements.
        current = new float[] {x, y, z, Float.intBitsToFloat(-1), 0, 0};
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        int argb = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
        current[3] = Float.intBitsToFloat(argb);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current[4] = u;
        current[5] = v;
        return this;
    }

    /**
     * Overlay, light and normal are dropped here.
     */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices.isEmpty()) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(mode, format, List.copyOf(vertices));
    }

    boolean isEmpty() {
        return vertices.isEmpty();
    }
}
