package ralraren.tsu.api;

import org.lwjgl.glfw.GLFW;

/** Raw modifier-key probes against the GLFW window.
 *
 *  <p>For the imperative case: a module wants to know "is Ctrl held right
 *  now?" from an arbitrary point in its render / event flow.
 */
public final class ModifierKeys {

    private ModifierKeys() {}

    public static boolean alt(long windowHandle) {
        return down(windowHandle, GLFW.GLFW_KEY_LEFT_ALT)
            || down(windowHandle, GLFW.GLFW_KEY_RIGHT_ALT);
    }

    public static boolean ctrl(long windowHandle) {
        return down(windowHandle, GLFW.GLFW_KEY_LEFT_CONTROL)
            || down(windowHandle, GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean shift(long windowHandle) {
        return down(windowHandle, GLFW.GLFW_KEY_LEFT_SHIFT)
            || down(windowHandle, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    private static boolean down(long windowHandle, int key) {
        return GLFW.glfwGetKey(windowHandle, key) == GLFW.GLFW_PRESS;
    }
}
