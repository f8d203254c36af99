// Stand-in for Minecraft's GlUtil: the OpenGL driver's strings; the stand-in draws in software, with no OpenGL.
package com.mojang.blaze3d.platform;

public final class GlUtil {
    private GlUtil() {}

    public static String getVendor() {
        return "none";
    }

    public static String getRenderer() {
        return "software rasterizer (no OpenGL)";
    }

    public static String getOpenGLVersion() {
        return "none";
    }
}
