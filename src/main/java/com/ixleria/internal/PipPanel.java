package com.ixleria.internal;

import ralraren.mcss3.anim.FrameClock;

import com.mojang.blaze3d.platform.Window;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;

/**
 * Represents a single floating PiP (picture-in-picture) video panel rendered inside the
 * Minecraft window via {@code WebVideoRuntime}.
 *
 * <p>Geometry is stored in GUI-scaled pixels (the coordinate space used by
 * {@code GuiGraphics}); it is converted to physical pixels before setBounds() is called.</p>
 *
 * <p>All mutable state is volatile. {@link #close()} is safe to call from any thread and is
 * idempotent.</p>
 */
public final class PipPanel {

    public static final int BASELINE_WIDTH = 320;
    public static final int BASELINE_HEIGHT = 200;
    public static final int MIN_WIDTH = 160;
    public static final int MIN_HEIGHT = 100;
    /**
     * The header height sets the collapsed panel height and the video's top offset in PanelLayout.
     */
    public static final int HEADER_HEIGHT = 18;

    /** Length of the panel "sucked into corner" close animation in milliseconds. */
    public static final long CLOSE_ANIM_MS = 220L;

    // close-animation state — set once in beginClose()
    private volatile long closingStartedAtMs = 0L;
    /**
     * Defaults to true, which is also the direction used when the window cannot be queried.
     */
    private volatile boolean closingToLeft = true;

    private final VideoManifest manifest;
    private final String panelId;

    private volatile int x;
    private volatile int y;
    private volatile int width;
    private volatile int height;
    private volatile boolean collapsed = false;

    private volatile VideoSurface surface;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Returns the baseline panel width.
     */
    public static int defaultWidth() {
        return BASELINE_WIDTH;
    }

    /**
     * Returns the baseline panel height.
     */
    public static int defaultHeight() {
        return BASELINE_HEIGHT;
    }

    public PipPanel(final VideoManifest manifest, final String panelId, final int x, final int y) {
        this(manifest, panelId, x, y, defaultWidth(), defaultHeight());
    }

    public PipPanel(
            final VideoManifest manifest,
            final String panelId,
            final int x,
            final int y,
            final int width,
            final int height) {
        this.manifest = Objects.requireNonNull(manifest, "manifest");
        this.panelId = Objects.requireNonNull(panelId, "panelId");
        this.x = x;
        this.y = y;
        // Sizes below the minimum are raised rather than rejected. No window-based maximum is
        // applied until resize or clampToWindow runs.
        this.width = Math.max(MIN_WIDTH, width);
        this.height = Math.max(MIN_HEIGHT, height);
    }

    public VideoManifest getManifest() {
        return manifest;
    }

    public String getPanelId() {
        return panelId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isClosed() {
        return closed.get();
    }

    public VideoSurface getSurface() {
        return surface;
    }

    /**
     * Moves the panel to a new position, clamping to the GUI-scaled window bounds.
     *
     * <p>When the window cannot be queried, clamping is skipped and the raw target coordinates are
     * stored as-is.</p>
     */
    public void moveTo(final int targetX, final int targetY) {
        final int maxX;
        final int maxY;
        // Any failure while reading the window, including errors, falls back to storing the
        // position unclamped.
        try {
            final Window window = Minecraft.getInstance().getWindow();
            maxX = window.getGuiScaledWidth();
            maxY = window.getGuiScaledHeight();
        } catch (final Throwable ex) {
            // Window unavailable — store without clamping.
            this.x = targetX;
            this.y = targetY;
            return;
        }
        // max(0, …) is applied last, so a panel wider than the window pins to x = 0 and keeps its
        // left edge visible. With a window 427 wide and a panel 320 wide, x is limited to 0 to
        // 107.
        final int clampedX = Math.max(0, Math.min(targetX, maxX - width));
        // effectiveHeight is used so that a collapsed panel can move down until only its 18-pixel
        // header touches the bottom.
        final int clampedY = Math.max(0, Math.min(targetY, maxY - effectiveHeight()));
        this.x = clampedX;
        this.y = clampedY;
    }

    /**
     * Resizes the panel, clamping between the minimum and the current GUI-scaled window size.
     *
     * <p>When the window cannot be queried, only the minimum is applied.</p>
     */
    public void resize(final int targetWidth, final int targetHeight) {
        int maxWidth;
        int maxHeight;
        try {
            final Window window = Minecraft.getInstance().getWindow();
            maxWidth = window.getGuiScaledWidth();
            maxHeight = window.getGuiScaledHeight();
        } catch (final Throwable ex) {
            // Window unavailable — apply minimum only.
            width = Math.max(MIN_WIDTH, targetWidth);
            height = Math.max(MIN_HEIGHT, targetHeight);
            return;
        }
        // The minimum is applied last, so a window narrower than 160 still yields width 160, which
        // may overhang the window.
        width = Math.max(MIN_WIDTH, Math.min(targetWidth, maxWidth));
        height = Math.max(MIN_HEIGHT, Math.min(targetHeight, maxHeight));
    }

    /**
     * Clamps the panel's current size and position to the current window dimensions.
     *
     * <p>Call after any window resize or GUI-scale change to prevent the panel from rendering
     * partially off-screen.</p>
     */
    public void clampToWindow() {
        // resize() already clamps width/height to the window; read back the clamped values.
        resize(width, height);
        // Now clamp position using the (now valid) width/height.
        moveTo(x, y);
    }

    /**
     * Collapses or expands the panel (minimize button). When collapsed only the header bar is shown;
     * the video element is hidden.
     */
    public void setCollapsed(final boolean value) {
        this.collapsed = value;
    }

    /**
     * Attaches a newly created surface.
     */
    public void setSurface(final VideoSurface surface) {
        this.surface = surface;
    }

    /**
     * Returns the effective render height: just the header when collapsed, full height otherwise.
     */
    public int effectiveHeight() {
        return collapsed ? HEADER_HEIGHT : height;
    }

    /** Marks the panel as closing and starts the corner-absorb animation. */
    public void beginClose() {
        // 0 means "not closing". Repeated calls keep the first start time and direction.
        if (closingStartedAtMs != 0L) return; // already animating
        closingStartedAtMs = FrameClock.millis();
        try {
            final Window window = Minecraft.getInstance().getWindow();
            // Compares the panel centre with the window centre using integer halves. With x = 300
            // and width 320 the centre is 460; against a window 854 wide (half 427) the panel
            // shrinks to the right.
            closingToLeft = x + width / 2 < window.getGuiScaledWidth() / 2;
        } catch (final Throwable ignored) {
            closingToLeft = true;
        }
    }

    /** Returns {@code true} once the close-animation has started. */
    public boolean isClosing() {
        return closingStartedAtMs != 0L;
    }

    /** {@code true} = shrink toward the left; {@code false} = shrink toward the right. */
    public boolean isClosingToLeft() {
        return closingToLeft;
    }

    /**
     * Normalized animation progress: {@code 0} = not started, {@code 1} = done.
     * Measured with {@link FrameClock}; reports done while the clock is frozen.
     */
    public float closeProgress() {
        final long started = closingStartedAtMs;
        if (started == 0L) return 0f;
        // A frozen clock would never advance, so closing finishes at once instead of hanging.
        if (FrameClock.isFrozen()) return 1f; // treat frozen as already complete (disappear now)
        final long elapsed = FrameClock.millis() - started;
        // After 110 ms elapsed, progress is 110 / 220 = 0.5. Values past 220 ms are capped at 1.
        return Math.min(1f, elapsed / (float) CLOSE_ANIM_MS);
    }

    /**
     * Closes this panel and releases the underlying surface.
     *
     * <p>Idempotent — safe to call multiple times from any thread.</p>
     */
    public void close() {
        // Only the caller that flips the flag from false to true destroys the surface, even when
        // callers race.
        if (!closed.compareAndSet(false, true)) {
            return; // already closed
        }
        // The volatile field is read once so the null check and destroy use the same reference.
        final VideoSurface s = surface;
        if (s != null) {
            s.destroy();
        }
    }
}
