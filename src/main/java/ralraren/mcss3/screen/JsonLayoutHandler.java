package ralraren.mcss3.screen;

import ralraren.mcss3.anim.Animation;
import ralraren.mcss3.anim.Transition;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * What a layout asks of the screen (or mod) that shows it: the values behind its binding keys, the drawing of its
 * canvases, and its elements' clicks, wheel and drags. Every answer defaults to "not provided" (null or false), so
 * the layout keeps its design-time values.
 */
public interface JsonLayoutHandler {

    /** A texture and its size in pixels. */
    record ImageRef(ResourceLocation location, int width, int height) {}

    /**
     * Null keeps the layout's design-time text for this key.
     */
    default String getDynamicText(String[] classes, String key) {
        return null;
    }

    /**
     * The design-time value is passed in for reference. Null still means not provided.
     */
    default Integer getDynamicNumber(String[] classes, String key, int defaultVal) {
        return null;
    }

    /** ARGB. */
    default Integer getDynamicColor(String[] classes, String key, int defaultVal) {
        return null;
    }

    default Boolean getDynamicBool(String[] classes, String key, boolean defaultVal) {
        return null;
    }

    /**
     * Width and height are the texture's full pixel size.
     */
    default ImageRef getDynamicImage(String[] classes, String key) {
        return null;
    }

    default Transition getDynamicTransition(String[] classes, String key) {
        return null;
    }

    default Animation getDynamicAnimation(String[] classes, String key) {
        return null;
    }

    /** Draws a canvas element's content in its box; (mx, my) is the mouse. */
    default void drawCanvas(GuiGraphics g, String[] classes, String key, int x, int y, int w, int h, int mx, int my) {
    }

    default void onElementClick(String[] classes, int x, int y) {
    }

    /** A click with its mouse button; by default the button-less callback. */
    default void onElementClick(String[] classes, int x, int y, int button) {
        // Drops the button, so a handler that overrides only the three-argument form still gets
        // clicks from every button.
        onElementClick(classes, x, y);
    }

    /** True when the wheel was used. */
    default boolean onElementWheel(String[] classes, String key, int x, int y, double dir) {
        return false;
    }

    /** A drag press or move on the element at (x, y, width, height); true when taken. */
    default boolean onElementDrag(String[] classes, String key, int x, int y, int relX, int relY, int width,
                                  int height, boolean initial) {
        return false;
    }

    /**
     * Sent once, on the left-button release that ends a drag this handler took.
     */
    default void onElementDragEnd(String[] classes, String key) {
    }
}
