// Stand-in for Minecraft's MeshData: the finished vertices of one draw.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {
    final VertexFormat.Mode mode;
    final VertexFormat format;
    final List<float[]> vertices;

    MeshData(VertexFormat.Mode mode, VertexFormat format, List<float[]> vertices) {
        this.mode = mode;
        this.format = format;
        this.vertices = vertices;
    }

    @Override
    public void close() {
    }
}
