// Stand-in for Minecraft's VertexSorting: how a buffer orders its quads before drawing. The stand-in fills them in
// the order given, so a sorting is only a name the render state carries.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {
        @Override
        public String toString() {
            return "ORTHOGRAPHIC_Z";
        }
    };
}
