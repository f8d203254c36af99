package com.ixleria.api.hud;

import org.lwjgl.glfw.GLFW;

/**
 * GLFW modifier-key helpers covering left/right ALT, CTRL and SHIFT.
 */
public final class ModifierKeys {
    private ModifierKeys() {
    }

    /** {@code true} when either ALT is currently held. */
    public static boolean alt(long windowHandle) {
        // Left and right modifiers are separate GLFW key codes, so both are queried.
        return down(windowHandle, GLFW.GLFW_KEY_LEFT_ALT) || down(windowHandle, GLFW.GLFW_KEY_RIGHT_ALT);
    }

    /** {@code true} when either CTRL is currently held. */
    public static boolean ctrl(long windowHandle) {
        return down(windowHandle, GLFW.GLFW_KEY_LEFT_CONTROL) || down(windowHandle, GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    /** {@code true} when either SHIFT is currently held. */
    public static boolean shift(long windowHandle) {
        return down(windowHandle, GLFW.GLFW_KEY_LEFT_SHIFT) || down(windowHandle, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    private static boolean down(long windowHandle, int key) {
        // glfwGetKey reports only PRESS or RELEASE, so this equality is the whole held test. The
        // handle must be a live GLFW window.
        return GLFW.glfwGetKey(windowHandle, key) == GLFW.GLFW_PRESS;
    }
}
