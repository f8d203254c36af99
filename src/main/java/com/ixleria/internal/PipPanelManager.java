package com.ixleria.internal;

import ralraren.mcss3.util.concurrent.ClientCacheRegistry;

import com.ixleria.MantaAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton client-side manager for all open PiP panels.
 *
 * <p>{@link #updateAllBounds()} propagates panel position/size changes to the surfaces.</p>
 */
public final class PipPanelManager {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Video");

    private static final PipPanelManager INSTANCE = new PipPanelManager();

    static {
        // The class initialiser registers closeAll under "PiPPanelManager", so the registry can
        // close every panel without holding its own list.
        ClientCacheRegistry.register(INSTANCE::closeAll, "PiPPanelManager");
    }

    /**
     * Copy-on-write lets closePanel remove while iterating, and lets the render loop iterate while
     * panels open or close, without ConcurrentModificationException.
     */
    private final List<PipPanel> panels = new CopyOnWriteArrayList<>();
    private final AtomicLong panelCounter = new AtomicLong();

    private PipPanelManager() {
        // Singleton — use getInstance()
    }

    /**
     * Returns the singleton instance.
     *
     * @return the {@link PipPanelManager}
     */
    public static PipPanelManager getInstance() {
        return INSTANCE;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /**
     * Opens a new PiP panel for the given manifest.
     *
     * @param manifest     the remote video descriptor to load
     * @param uiLocale     active client locale used to resolve the manifest title
     * @param windowHandle the raw window handle forwarded to the runtime in the surface request
     * @return {@link Optional#empty()} when the runtime is not ready or the surface could not be
     *         created or loaded
     */
    public Optional<PipPanel> openPanel(
            final VideoManifest manifest,
            final String uiLocale,
            final long windowHandle) {

        try {
            // Only linkage and initialisation errors are caught here, and they turn into a
            // refusal. Any other exception from the check reaches the caller.
            MantaAuth.requireAuthorizedCaller();
        } catch (final NoClassDefFoundError | ExceptionInInitializerError ex) {
            LOG.warn("openPanel: authorization unavailable ({}); refusing to open PiP for manifest id={}",
                    ex.getClass().getSimpleName(), manifest.getId());
            return Optional.empty();
        }

        // Prewarm the runtime (consent to install and load it) before checking availability.
        final WebVideoRuntime runtime = VideoSession.getReadyChromeRuntime();
        // prewarm must run before isAvailable, otherwise a runtime that has not been loaded yet
        // reports unavailable.
        runtime.prewarm();
        if (!runtime.isAvailable()) {
            LOG.warn("openPanel: runtime not available (status={}); refusing to open PiP for manifest id={}",
                    runtime.getStatus(), manifest.getId());
            return Optional.empty();
        }

        // The counter advances even when a later step fails, so ids stay unique but may have gaps.
        final long count = panelCounter.getAndIncrement();
        final String panelId = "pip-" + count;

        // Place new panels in a diagonal cascade so they don't all stack at the same pixel.
        final int cascadeSlot = (int) (count % 5);
        final int startX = 50 + cascadeSlot * 20;
        final int startY = 50 + cascadeSlot * 20;

        final PipPanel panel = new PipPanel(manifest, panelId, startX, startY);

        final VideoSurface surface;
        try {
            surface = runtime.createSurface(new SurfaceRequest(windowHandle, panelId));
        } catch (final RuntimeException | LinkageError ex) {
            LOG.warn("openPanel: createSurface threw {}: {}", ex.getClass().getSimpleName(), ex.getMessage());
            return Optional.empty();
        }
        panel.setSurface(surface);

        // Seed bounds so the surface appears at the right position immediately.
        final int headerH = PipPanel.HEADER_HEIGHT;
        // The seed never passes a zero height. The video area starts below the header.
        final int videoH = Math.max(1, panel.getHeight() - headerH);
        double guiScale = 1.0;
        try {
            guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        } catch (final Throwable ignored) { /* window unavailable */ }
        // Converts GUI-scaled pixels to physical ones. At scale 2, a panel x of 50 becomes 100.
        final int physX = (int) Math.round(panel.getX() * guiScale);
        final int physY = (int) Math.round((panel.getY() + headerH) * guiScale);
        final int physW = (int) Math.round(panel.getWidth() * guiScale);
        final int physH = (int) Math.round(videoH * guiScale);
        // A failed bounds seed is not fatal. updateAllBounds will set the bounds again later.
        try {
            surface.setBounds(physX, physY, physW, physH);
        } catch (final RuntimeException ex) {
            LOG.warn("openPanel: setBounds seed threw {}: {}", ex.getClass().getSimpleName(), ex.getMessage());
        }

        final String viewerTitle = LocalizedText.resolve(manifest.getTitle(), uiLocale, manifest.getId());
        try {
            // If load fails, the surface is destroyed and the panel is never added to the list, so
            // nothing leaks into panels.
            surface.load(manifest.getYoutubeId(), VideoOptions.defaults().withTitle(viewerTitle));
        } catch (final RuntimeException | LinkageError ex) {
            LOG.warn("openPanel: loadYouTube threw {}: {}", ex.getClass().getSimpleName(), ex.getMessage());
            try { surface.destroy(); } catch (final Throwable ignored2) { /* best-effort */ }
            return Optional.empty();
        }

        // The panel becomes visible to rendering and closeAll only after every step above has
        // succeeded.
        panels.add(panel);
        return Optional.of(panel);
    }

    /**
     * Closes the panel with the given id and removes it from the active list.
     *
     * @param panelId the id returned by {@link PipPanel#getPanelId()}
     */
    public void closePanel(final String panelId) {
        // Only the first panel with a matching id is closed. An unknown or null-mismatched id does
        // nothing.
        for (final PipPanel panel : panels) {
            if (panel.getPanelId().equals(panelId)) {
                panel.close();
                panels.remove(panel);
                return;
            }
        }
    }

    /**
     * Closes all active panels (registered with {@link ClientCacheRegistry}).
     */
    public void closeAll() {
        // Each panel is closed before the list is cleared, so no surface is dropped without close.
        for (final PipPanel panel : panels) {
            panel.close();
        }
        panels.clear();
    }

    /**
     * Returns a snapshot copy of all currently active panels.
     *
     * @return list of active panels
     */
    public List<PipPanel> getPanels() {
        // A copy, so callers can iterate while panels are closed or added.
        return new ArrayList<>(panels);
    }

    /**
     * Propagates panel position/size changes to their surfaces.
     *
     * <p>Converts GUI-scaled pixels to physical pixels using
     * {@code Minecraft.getInstance().getWindow().getGuiScale()} before calling
     * {@link VideoSurface#setBounds(int, int, int, int)}.</p>
     *
     * <p>Collapsed panels are skipped.</p>
     */
    public void updateAllBounds() {
        double guiScale = 1.0;
        try {
            guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        } catch (final Throwable ignored) { /* window unavailable */ }

        for (final PipPanel panel : panels) {
            // Collapsed panels keep whatever bounds their surface last received.
            if (panel.isCollapsed()) {
                continue;
            }
            final VideoSurface surface = panel.getSurface();
            if (surface == null) continue;

            final int headerH = PipPanel.HEADER_HEIGHT;
            // If the panel is shorter than the header, the video height is clamped to 0.
            final int videoH = Math.max(0, panel.getHeight() - headerH);

            final int physX = (int) Math.round(panel.getX() * guiScale);
            final int physY = (int) Math.round((panel.getY() + headerH) * guiScale);
            final int physW = (int) Math.round(panel.getWidth() * guiScale);
            final int physH = (int) Math.round(videoH * guiScale);

            try {
                surface.setBounds(physX, physY, physW, physH);
            } catch (final RuntimeException ex) {
                LOG.warn("updateAllBounds: setBounds threw {}: {}", ex.getClass().getSimpleName(), ex.getMessage());
            }
        }
    }
}
