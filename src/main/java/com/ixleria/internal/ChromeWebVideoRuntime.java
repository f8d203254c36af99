/*
 * Adapts the static MCSSChrome native API to the video runtime contract without holding any state
 * of its own; every method queries MCSSChrome directly. Status and the description both reflect
 * whether the native library is currently loaded. Prewarm grants install consent and then requests
 * the load. createSurface checks both load and initialization before handing out a
 * ChromeBrowserSurface.
 */
package com.ixleria.internal;

import ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link WebVideoRuntime} backed by the native mcss-chrome library; surfaces are
 * {@link ChromeBrowserSurface} instances.
 */
public final class ChromeWebVideoRuntime implements WebVideoRuntime  {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Video");

    public ChromeWebVideoRuntime() {
        boolean ok;
        // Any Throwable from the library check counts as not loaded, so construction never fails
        // because of it and only logs the readiness state.
        try {
            ok = ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome.isLibraryLoaded();
        } catch (Throwable t) {
            ok = false;
        }
        LOG.info("MCSSChromeWebVideoRuntime constructed: nativeReady(lib loaded)={}", ok);
    }

    @Override
    public RuntimeStatus getStatus() {
        return ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome.isLibraryLoaded()
                ? RuntimeStatus.AVAILABLE
                : RuntimeStatus.NOT_INSTALLED;
    }

    /** Consent to install the browser runtime (a playback request, {@code /manta video prewarm}), then load it. */
    @Override
    public void prewarm() {
        MCSSChrome.allowInstall();
        MCSSChrome.ensureLibraryLoaded();
    }

    public void shutdown() {
        ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome.shutdown();
    }

    @Override
    public VideoSurface createSurface(SurfaceRequest request) {
        // initialize() is called on every surface creation, not just the first. A missing library
        // or a false result throws IllegalStateException instead of returning a surface that
        // cannot work.
        if (!ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome.isLibraryLoaded()) {
            throw new IllegalStateException(
                    "MCSSChromeWebVideoRuntime: native lib mcss-chrome missing");
        }
        if (!ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome.initialize()) {
            throw new IllegalStateException(
                    "MCSSChromeWebVideoRuntime: CefInitialize failed");
        }
        return new ChromeBrowserSurface(request);
    }

    @Override
    public String describe() {
        return "MCSSChromeWebVideoRuntime(nativeReady="
                + ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome.isLibraryLoaded() + ")";
    }
}
