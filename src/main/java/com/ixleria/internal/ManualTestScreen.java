package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Manual test screen</b> for the config-screen layout format. A real {@link Screen} that opens one layout resource
 * through {@link LayoutEngine} and replays the recorded draw list against the live screen-space {@link ScreenCanvas}.
 *
 * <p>Every frame it logs the number of replayed commands, painted island images and hover fills whenever one of them
 * changes. An optional scripted click is injected at {@link #CLICK_FRAME} through {@link LayoutEngine#clickScreen}, and
 * {@code onDone} runs at {@link #DONE_FRAME}.</p>
 */
public final class ManualTestScreen extends Screen {

    private static final Logger LOG = LoggerFactory.getLogger("Manta6-Screen");

    /** The 8x8 texture returned for every dynamic image. */
    static final ResourceLocation LAB_IMAGE = ResourceLocation.fromNamespaceAndPath("manta", "textures/exact/test-pattern.png");
    /**
     * This one size is passed as both the width and the height of every image reference.
     */
    static final int LAB_IMAGE_SIZE = 8;

    /** Frame at which the scripted click is injected. */
    static final int CLICK_FRAME = 3;

    /** Frame at which {@code onDone} runs. */
    static final int DONE_FRAME = 6;

    /** Layout resource path - included in every log line. */
    final String resource;

    private final int[] scriptedClick;
    private final int[] scriptedHover;
    private final Runnable onDone;

    private final ElementHandler handler = new ElementHandler();

    private boolean open;
    private int frames;
    /**
     * -1 differs from any non-negative count, so the first frame that paints is always logged.
     */
    private int lastCommands = -1;
    private int lastIslands = -1;
    private int lastHover = -1;

    /**
     * @param resource        the layout resource to open
     * @param scriptedClick   {@code {x,y}} to left-click at {@link #CLICK_FRAME}, or {@code null}
     * @param scriptedHover   {@code {x,y}} to report as the mouse position for hover/click resolution, or {@code null} for
     *                        the real cursor
     * @param onDone          run at {@link #DONE_FRAME}, or {@code null} to stay open
     */
    public ManualTestScreen(String resource, int[] scriptedClick, int[] scriptedHover, Runnable onDone) {
        super(Component.literal("manta6-screen " + resource));
        this.resource = resource;
        this.scriptedClick = scriptedClick;
        this.scriptedHover = scriptedHover;
        this.onDone = onDone;
    }

    @Override
    protected void init() {
        // Minecraft also calls init() on resize, so the layout is reopened at the new width and
        // height. A null refusal means the layout opened.
        String refusal = LayoutEngine.openScreen(resource, width, height);
        open = refusal == null;
        if (!open) {
            log("[Manta6] screen " + resource + " refused: " + refusal);
            return;
        }
        log("[Manta6] screen " + resource + " opened at " + width + "x" + height
                + " - " + LayoutEngine.screenElementCount() + " node(s), "
                + LayoutEngine.listScreenElements().length + " island(s)");
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Frames are counted even when opening was refused, so onDone still fires at DONE_FRAME.
        frames++;

        // Clear the backdrop through the same ScreenCanvas the replay draws with.
        ScreenCanvas back = new ScreenCanvas(g, 1);
        // This is the only backdrop because renderBackground is left empty.
        back.fillRect(0, 0, width, height, 0xFF101010);

        if (!open) {
            finishIfDone();
            return;
        }

        LayoutEngine.LayoutNode[] nodes = LayoutEngine.listScreenElements();
        // A scripted hover replaces the real cursor for both the overlay and each node's render
        // context.
        int[] hover = scriptedHover != null ? scriptedHover : new int[]{mouseX, mouseY};

        // Per-node drawing goes through a counting wrapper so the painted island images can be logged.
        TextureCountingCanvas counter = new TextureCountingCanvas(new ScreenCanvas(g, 1));
        // The callback's slot indexes the nodes array read above, so the array must come from the
        // same open screen as the paint.
        int[] counts = LayoutEngine.paintScreen(back, font, hover[0], hover[1],
                (slot, x, y, w, h) ->
                        drawElement(g, counter, nodes[slot], x, y, w, h, hover[0], hover[1]));

        int[] islandCommands = new int[]{counter.textures};
        // A line is logged only when a count changes, not on every frame.
        if (counts[0] != lastCommands || islandCommands[0] != lastIslands || counts[1] != lastHover) {
            lastCommands = counts[0];
            lastIslands = islandCommands[0];
            lastHover = counts[1];
            log("[Manta6] screen " + resource + " frame " + frames + ": " + counts[0] + " command(s) replayed, "
                    + islandCommands[0] + " island image(s) painted, " + counts[1] + " hover fill(s)");
        }

        // frames matches CLICK_FRAME exactly once, and button 0 is the left button.
        if (scriptedClick != null && frames == CLICK_FRAME) {
            clickAt(scriptedClick[0], scriptedClick[1], 0);
        }

        finishIfDone();
    }

    private void finishIfDone() {
        // The layout is closed before onDone runs. The equality test makes this happen only once.
        if (onDone != null && frames == DONE_FRAME) {
            LayoutEngine.closeScreen();
            onDone.run();
        }
    }

    /** Per-node renderer called back by {@code paintScreen}. */
    private void drawElement(GuiGraphics g, TextureCountingCanvas counter, LayoutEngine.LayoutNode node,
                             int x, int y, int w, int h, int mouseX, int mouseY) {
        // Every node is drawn as an ImageNode. A null fitName gives no fit binding.
        new ImageNode(x, y, w, h, node.classes(),
                Binding.of(node.name()),
                node.fit(),
                node.fitName() == null ? null : Binding.of(node.fitName()),
                null, null, null, null)
                .render(new RenderContext(g, font, mouseX, mouseY, handler, -1, null, null, true, null, null, 1f, counter));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The double coordinates are truncated to ints before the layout hit test.
        return clickAt((int) mouseX, (int) mouseY, button);
    }

    private boolean clickAt(int x, int y, int button) {
        String[] hit = LayoutEngine.clickScreen(x, y, button, handler);
        log("[Manta6] screen " + resource + " click (" + x + "," + y + ") -> "
                + (hit == null ? "nothing" : "node " + hit[0] + " [" + hit[1] + "]"));
        // A click is reported as handled only when it lands on a node.
        return hit != null;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is painted in render.
    }

    @Override
    public boolean isPauseScreen() {
        // Opening this screen does not pause the game.
        return false;
    }

    @Override
    public void onClose() {
        // The layout is released on this path and in finishIfDone, whichever runs.
        LayoutEngine.closeScreen();
        super.onClose();
    }

    /** Log to the Manta6-Screen logger and, when a player is present, as a chat line. */
    void log(String line) {
        LOG.info(line);
        Minecraft m = Minecraft.getInstance();
        // There is no player outside a world, and then the line goes only to the logger.
        if (m != null && m.player != null) {
            m.player.displayClientMessage(Component.literal(line), false);
        }
    }

    /**
     * A {@link CanvasSink} decorator that counts {@code drawTexturedQuad} calls and forwards every call unchanged.
     */
    static final class TextureCountingCanvas implements CanvasSink {
        private final CanvasSink inner;
        int textures;

        TextureCountingCanvas(CanvasSink inner) {
            this.inner = inner;
        }

        @Override
        public void fillRect(float x, float y, float width, float height, int argb) {
            inner.fillRect(x, y, width, height, argb);
        }

        @Override
        public void fillRoundedRect(float x, float y, float width, float height, float radius, int argb) {
            inner.fillRoundedRect(x, y, width, height, radius, argb);
        }

        @Override
        public void strokeRoundedRect(float x, float y, float width, float height, float radius, float thickness, int argb) {
            inner.strokeRoundedRect(x, y, width, height, radius, thickness, argb);
        }

        @Override
        public void fillTriangles(float[] xy, int argb) {
            inner.fillTriangles(xy, argb);
        }

        @Override
        public void drawText(Font font, Component text, float x, float y, int argb, boolean shadow) {
            inner.drawText(font, text, x, y, argb, shadow);
        }

        @Override
        public void drawTexturedQuad(ResourceLocation image, float x, float y, float width, float height,
                                     float u0, float v0, float u1, float v1, int argb) {
            inner.drawTexturedQuad(image, x, y, width, height, u0, v0, u1, v1, argb);
            // The count rises only after the inner call returns, so a call that throws is not
            // counted.
            textures++;
        }

        @Override
        public void enableScissor(float x, float y, float width, float height) {
            inner.enableScissor(x, y, width, height);
        }

        @Override
        public void disableScissor() {
            inner.disableScissor();
        }
    }

    /** Logs element clicks and serves {@link #LAB_IMAGE} for every dynamic image. */
    final class ElementHandler implements JsonLayoutHandler {

        @Override
        public void onElementClick(String[] path, int x, int y, int button) {
            // The path elements are joined with commas in the log line.
            log("[Manta6] screen " + resource + " handler onElementClick [" + String.join(",", path) + "]"
                    + " at (" + x + "," + y + ") button " + button);
        }

        @Override
        public ImageRef getDynamicImage(String[] path, String paramName) {
            // Every dynamic image resolves to LAB_IMAGE.
            return new ImageRef(LAB_IMAGE, LAB_IMAGE_SIZE, LAB_IMAGE_SIZE);
        }
    }
}
