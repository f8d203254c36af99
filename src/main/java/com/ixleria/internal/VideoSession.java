package com.ixleria.internal;

import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-video surface lifecycle controller, bound to a single manifest.
 *
 * <p>State machine:
 * <pre>
 *   CARD ──startPlaying──▶ PLAYING
 *     ▲                       │
 *     └──stopPlaying──────────┘   (also triggered by the auto-stop watchdog)
 * </pre>
 *
 * <p>Public API:
 * <ul>
 *   <li>{@code startPlaying(timeoutMs)}: queues surface creation on the
 *       {@link SerialTaskQueue}, keyed by the youtubeId; the task creates the
 *       surface, seeds its bounds, loads the video and publishes the surface
 *       unless a {@code stopPlaying} happened in the meantime.</li>
 *   <li>{@code stopPlaying}: cancels the watchdog; disposes the surface via
 *       {@code RENDER_THREAD_EXECUTOR}; transitions to {@link State#CARD}.</li>
 *   <li>{@code updateBounds(x,y,w,h)}: records the latest bounds and forwards
 *       them to the surface while PLAYING.</li>
 * </ul>
 */
public final class VideoSession {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Video");

    public enum State { CARD, PLAYING }

    /**
     * Executor that runs surface disposal on the render thread. Defaults to
     * {@code Runnable::run}.
     */
    private static volatile Consumer<Runnable> RENDER_THREAD_EXECUTOR = Runnable::run;

    public static void setRenderThreadExecutor(Consumer<Runnable> exec) {
        // Null restores running disposal inline on the calling thread.
        RENDER_THREAD_EXECUTOR = (exec == null) ? Runnable::run : exec;
    }

    /**
     * Shared daemon scheduler for the auto-stop watchdog and the post-load
     * bounds resend, so they fire even when the render loop has gone idle.
     * Never shut down.
     */
    private static final java.util.concurrent.ScheduledExecutorService WATCHDOG_POOL =
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            // Daemon, so this never-stopped pool does not keep the JVM alive. Its single thread
            // runs ticks and resends one at a time.
            Thread t = new Thread(r, "Manta-Video-Watchdog");
            t.setDaemon(true);
            return t;
        });

    /**
     * A stale session stops on the first tick after 3000 ms of silence, so 3.0 to 3.5 s after its
     * last update.
     */
    private static final long WATCHDOG_TICK_MS = 500L;
    /**
     * Once {@code updateBounds} / {@code markUpdated} calls have been quiet
     * for longer than this, the watchdog calls stopPlaying().
     */
    private static final long WATCHDOG_STALE_MS = 3_000L;

    /**
     * Explicitly installed runtime; when absent,
     * {@link WebVideoRuntimeRegistry#getCurrent()} is used instead.
     */
    private static volatile WebVideoRuntime chromeRuntime;

    /** Sets the {@link WebVideoRuntime} new sessions bind to. {@code null} clears it. */
    public static void setChromeRuntime(WebVideoRuntime r) {
        chromeRuntime = r;
    }

    /**
     * Returns the installed runtime if it is available, otherwise the
     * registry's current runtime.
     */
    public static WebVideoRuntime getReadyChromeRuntime() {
        WebVideoRuntime r = chromeRuntime;
        // The installed runtime wins only while available. getChromeRuntimeOrFallback returns it
        // even when it is unavailable.
        if (r != null && r.isAvailable()) return r;
        return WebVideoRuntimeRegistry.getCurrent();
    }

    /**
     * Returns the installed runtime, or, if none, the registry's current
     * runtime.
     */
    public static WebVideoRuntime getChromeRuntimeOrFallback() {
        WebVideoRuntime r = chromeRuntime;
        return r != null ? r : WebVideoRuntimeRegistry.getCurrent();
    }

    /** Timestamp (Sys ms) of the last {@code startPlaying()} attempt. */
    private volatile long lastStartAttemptMs = 0;

    public long getLastStartAttemptMs() {
        return lastStartAttemptMs;
    }

    /* -------- instance state -------- */

    private final VideoManifest manifest;
    private volatile State state = State.CARD;
    private volatile VideoSurface surface; // null while CARD; the live surface while PLAYING
    private volatile long generation = 0; // bumped by stopPlaying(); stale-completion guard
    private final Object lifecycleLock = new Object(); // serializes stopPlaying() + async-completion publish
    private volatile ScheduledFuture<?> watchdog; // auto-stop timer
    private final AtomicLong surfaceCounter = new AtomicLong();
    private final String surfaceIdPrefix;

    /** True while a start task is queued or running. */
    private volatile boolean startInFlight = false;

    /** Most recently observed physical-pixel bounds; forwarded to
     * {@code surface.setBounds}. */
    private volatile int lastX, lastY, lastW, lastH;

    /** Sys ms of the last {@code updateBounds} / {@code markUpdated} call.
     * The watchdog uses this to decide whether to stop playing. */
    private volatile long lastUpdateMs = 0;

    /**
     * Constructs a session bound to a single parsed manifest.
     */
    public VideoSession(VideoManifest manifest) {
        this.manifest = Objects.requireNonNull(manifest, "manifest");
        // Also the SerialTaskQueue key. Surfaces are named from it, e.g. "youtube:abc-1", then
        // "youtube:abc-2".
        this.surfaceIdPrefix = "youtube:" + manifest.getYoutubeId();
    }

    /* -------- accessors -------- */

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public VideoManifest getManifest() {
        return manifest;
    }

    public VideoSurface getSurface() {
        return surface;
    }

    public boolean isStartInFlight() {
        return startInFlight;
    }

    /**
     * Key for the SerialTaskQueue, so starts for the same video run in order.
     */
    private String getSurfaceIdPrefix() {
        return surfaceIdPrefix;
    }

    /* -------- lifecycle: startPlaying -------- */

    /**
     * Transitions from {@link State#CARD} to {@link State#PLAYING} by queueing
     * creation of a surface, loading the video, and applying bounds.
     * No-op if already PLAYING or a start is in flight.
     *
     * @param sessionTimeoutMs timeout passed into the surface request.
     * @return {@code true} if the start was queued (or already playing or in
     *         flight); {@code false} if the runtime wasn't available.
     */
    public boolean startPlaying(long sessionTimeoutMs) {
        // Both already playing and a pending start report success.
        if (state == State.PLAYING || startInFlight) return true;
        final WebVideoRuntime readyRuntime = getReadyChromeRuntime();
        // Prewarm happens even when this call then returns false.
        getChromeRuntimeOrFallback().prewarm();
        if (readyRuntime.getStatus() != RuntimeStatus.AVAILABLE) return false;
        lastStartAttemptMs = System.currentTimeMillis();
        startInFlight = true;
        // Captured before queueing. A stopPlaying before publish bumps generation, and the
        // finished surface is then disposed instead of shown.
        final long expectedGeneration = generation;
        boolean accepted =
            SerialTaskQueue.instance().submit(getSurfaceIdPrefix(), () -> {
            try {
                loadSurface(readyRuntime, sessionTimeoutMs, expectedGeneration);
            } finally {
                // Cleared even when loadSurface returns early or throws.
                startInFlight = false;
            }
        });
        // A rejected submit still returns true, so callers cannot tell it from a queued one.
        if (!accepted) startInFlight = false;
        return true;
    }

    private void loadSurface(WebVideoRuntime readyRuntime, long sessionTimeoutMs,
                             long expectedGeneration) {
        String surfaceId = surfaceIdPrefix + "-" + surfaceCounter.incrementAndGet();
        SurfaceRequest req = new SurfaceRequest(sessionTimeoutMs, surfaceId);
        VideoSurface newSurface;
        try {
            newSurface = readyRuntime.createSurface(req);
        } catch (RuntimeException re) {
            LOG.warn("startPlaying failed: createSurface threw {}: {}",
                re.getClass().getSimpleName(), re.getMessage());
            return;
        }
        if (newSurface == null) {
            LOG.warn("startPlaying failed: createSurface returned null");
            return;
        }

        // Apply the last known bounds before loading the video.
        if (lastW > 0 && lastH > 0) {
            try {
                newSurface.setBounds(lastX, lastY, lastW, lastH);
            } catch (RuntimeException re) {
                LOG.warn("startPlaying: setBounds seed threw {}: {}",
                    re.getClass().getSimpleName(), re.getMessage());
            }
        }

        // Load the video with its title localized for en_us.
        String title = LocalizedText.localize(manifest.getTitle(), "en_us", "");
        try {
            newSurface.load(manifest.getYoutubeId(),
                VideoOptions.defaults().withTitle(title));
        } catch (RuntimeException re) {
            LOG.warn("startPlaying failed: loadYouTube threw {}: {}",
                re.getClass().getSimpleName(), re.getMessage());
            // This surface was never published, so it is destroyed here on this thread. The state
            // stays CARD.
            try {
                newSurface.destroy();
            } catch (RuntimeException ignore) {
            }
            return;
        }

        synchronized (lifecycleLock) {
            // Checked under the same lock as stopPlaying. Either the stop sees and releases this
            // surface, or it bumped generation first and the surface is disposed here.
            if (expectedGeneration != generation) {
                LOG.info("startPlaying superseded (gen {} -> {}); disposing orphan surface (surfaceId={})",
                    expectedGeneration, generation, surfaceId);
                disposeSurface(newSurface);
                return;
            }
            this.surface = newSurface;
            this.state = State.PLAYING;
            // Reset so the watchdog does not judge the session stale from updates made before
            // loading.
            this.lastUpdateMs = System.currentTimeMillis();
            startWatchdog();
        }
        // Fires 500 ms later and re-reads the fields, so bounds that arrived during loading are
        // applied. It is skipped if the session stopped or the surface was released.
        WATCHDOG_POOL.schedule(() -> {
            try {
                VideoSurface s = this.surface;
                if (s != null && !s.isReleased() && state == State.PLAYING) {
                    s.setBounds(lastX, lastY, lastW, lastH);
                }
            } catch (RuntimeException re) {
                LOG.warn("post-load bounds resend threw {}: {}", re.getClass().getSimpleName(), re.getMessage());
            }
        }, 500L, java.util.concurrent.TimeUnit.MILLISECONDS);
        LOG.info("CARD -> PLAYING async (surfaceId={}, videoId={})", surfaceId, manifest.getYoutubeId());
    }

    private static void disposeSurface(VideoSurface surface) {
        if (surface == null) return;
        RENDER_THREAD_EXECUTOR.accept(() -> {
            try {
                surface.destroy();
            } catch (RuntimeException de) {
                LOG.warn("orphan surface.dispose threw {}: {}", de.getClass().getSimpleName(), de.getMessage());
            }
        });
    }

    /* -------- lifecycle: stopPlaying -------- */

    /**
     * Tears down the active surface and cancels the watchdog. {@code state}
     * transitions to {@link State#CARD} regardless of current state (idempotent
     * if already CARD).
     */
    public void stopPlaying() {
        VideoSurface toRelease;
        boolean wasPlaying;
        synchronized (lifecycleLock) {
            // Bumped first so a pending loadSurface cannot publish after this stop.
            generation += 1; // cancel any in-flight async completion
            if (watchdog != null) {
                watchdog.cancel(false);
                watchdog = null;
            }
            toRelease = surface;
            surface = null;
            wasPlaying = state != State.CARD;
            state = State.CARD;
        }
        if (wasPlaying) {
            // Logs up to four calling frames, skipping frame 0, which is this method.
            StackTraceElement[] frames = new Throwable().getStackTrace();
            StringBuilder caller = new StringBuilder();
            for (int index = 1; index < Math.min(frames.length, 5); index++) {
                caller.append(frames[index].getClassName()).append('.').append(frames[index].getMethodName()).append(" <- ");
            }
            LOG.info("PLAYING -> CARD (videoId={}) caller={}", manifest.getYoutubeId(), caller);
        }
        lastStartAttemptMs = 0L;
        startInFlight = false; // a start dropped from the queue (VideoSessionInfo.closeAll) never clears it
        if (toRelease != null) {
            // Counters are retired before destruction so the totals keep the surface's final
            // counts. The class lock is taken outside lifecycleLock.
            VideoCounters.retireSession(manifest.getYoutubeId(), toRelease);
            // Destroy the surface on the render thread.
            RENDER_THREAD_EXECUTOR.accept(() -> {
                try {
                    toRelease.destroy();
                } catch (RuntimeException re) {
                    LOG.warn("surface.dispose threw {}: {}", re.getClass().getSimpleName(), re.getMessage());
                }
            });
        }
    }

    /* -------- bounds propagation -------- */

    /**
     * Forward new bounds from the host's render pass. The values are always
     * recorded (so a later {@code startPlaying} can seed them); when
     * {@code state == PLAYING} they are also applied to the surface.
     */
    public void updateBounds(int x, int y, int w, int h) {
        this.lastX = x;
        this.lastY = y;
        this.lastW = w;
        this.lastH = h;
        // Refreshed even while CARD. Any bounds update keeps the watchdog from stopping.
        this.lastUpdateMs = System.currentTimeMillis();
        VideoSurface s = this.surface;
        if (s != null && state == State.PLAYING) {
            // The bounds stay recorded; only the call on a released surface is skipped.
            if (s.isReleased()) return; // skip surfaces that were already released
            try {
                s.setBounds(x, y, w, h);
            } catch (RuntimeException re) {
                LOG.warn("surface.setBounds threw {}: {}", re.getClass().getSimpleName(), re.getMessage());
            }
        }
    }

    /**
     * Records the latest bounds only, without forwarding them to the surface.
     */
    public void cacheBounds(int x, int y, int w, int h) {
        // lastUpdateMs is left alone, so caching alone does not keep the watchdog satisfied.
        this.lastX = x;
        this.lastY = y;
        this.lastW = w;
        this.lastH = h;
    }

    /** Marks a rendered frame for the watchdog without forwarding bounds. */
    public void markUpdated() {
        this.lastUpdateMs = System.currentTimeMillis();
    }

    /* -------- auto-stop watchdog -------- */

    private void startWatchdog() {
        // One timer per session. Called under lifecycleLock when a surface is published.
        if (watchdog != null) watchdog.cancel(false);
        watchdog = WATCHDOG_POOL.scheduleAtFixedRate(
            this::checkWatchdog, WATCHDOG_TICK_MS, WATCHDOG_TICK_MS,
            java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void checkWatchdog() {
        // stopPlaying cancels this timer. A tick already running returns here once the state is
        // CARD.
        if (state != State.PLAYING) return;
        long elapsed = System.currentTimeMillis() - lastUpdateMs;
        if (elapsed > WATCHDOG_STALE_MS) {
            LOG.info("Watchdog: no updateBounds for {}ms -> auto-stopPlaying (wiki closed)", elapsed);
            // The stop runs on the watchdog thread. With the default executor the surface is
            // destroyed there too.
            stopPlaying();
        }
    }

}
