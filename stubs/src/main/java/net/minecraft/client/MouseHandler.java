// Stand-in for Minecraft's MouseHandler: the mouse position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    public double x;
    public double y;

    public double xpos() {
        return x;
    }

    public double ypos() {
        return y;
    }
}
