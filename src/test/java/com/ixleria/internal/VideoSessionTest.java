/*
 * Tests the static chrome-runtime slot of VideoSession and the way a session leaves and returns to
 * the CARD state. FakeRuntime and FakeSurface record what they are asked for, so the tests can
 * check the calls the session makes. Starting playback is not finished when startPlaying returns,
 * so the playing test polls isPlaying. clearRuntime empties the static slot after each test, so a
 * runtime set by one test does not carry into the next.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A video session plays only through an available runtime: without one it stays a card; with one the start is
 * queued, the surface gets the last bounds and the video, and stopping releases it.
 */
class VideoSessionTest {
    private static final String ID = "dQw4w9WgXcQ";

    /**
     * Reports a fixed status, counts prewarm calls and keeps every surface it makes. It does not
     * override isAvailable, so the interface's default version decides availability from the
     * status.
     */
    static final class FakeRuntime implements WebVideoRuntime {
        final RuntimeStatus status;
        int prewarms;
        /**
         * A copy-on-write list, so the test thread can read surfaces added by whichever thread
         * starts playback.
         */
        final List<FakeSurface> surfaces = new CopyOnWriteArrayList<>();

        FakeRuntime(RuntimeStatus status) {
            this.status = status;
        }

        public RuntimeStatus getStatus() {
            return status;
        }

        public void prewarm() {
            prewarms++;
        }

        public VideoSurface createSurface(SurfaceRequest request) {
            FakeSurface s = new FakeSurface(request.surfaceId());
            surfaces.add(s);
            return s;
        }
    }

    static final class FakeSurface implements VideoSurface {
        final String id;
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so the test thread sees the flag that destroy sets.
         */
        volatile boolean released;

        FakeSurface(String id) {
            this.id = id;
        }

        public void load(String youtubeId, VideoOptions options) {
            // Records the id and the options' title, so the test can check that the manifest title
            // reached the surface.
            calls.add("load " + youtubeId + " " + options.title());
        }

        public void setBounds(int x, int y, int width, int height) {
            calls.add("bounds " + x + "," + y + "," + width + "," + height);
        }

        public void destroy() {
            released = true;
        }

        public boolean isReleased() {
            return released;
        }
    }

    @AfterEach
    void clearRuntime() {
        VideoSession.setChromeRuntime(null);
    }

    @Test
    void withoutAnAvailableRuntimeTheSessionStaysACard() {
        FakeRuntime absent = new FakeRuntime(RuntimeStatus.NOT_INSTALLED);
        VideoSession.setChromeRuntime(absent);
        // The ready getter returns the no-op runtime when the one that was set is unavailable. The
        // fallback getter returns the set runtime unchanged.
        assertInstanceOf(NoopWebVideoRuntime.class, VideoSession.getReadyChromeRuntime());
        assertSame(absent, VideoSession.getChromeRuntimeOrFallback());

        VideoSession session = new VideoSession(ManifestFactory.create(ID, null, null));
        assertFalse(session.startPlaying(0));
        assertEquals(1, absent.prewarms, "the runtime's pre-availability hook still runs");
        assertEquals(VideoSession.State.CARD, session.getState());
        // Nothing is left pending after a refused start.
        assertFalse(session.isStartInFlight());
    }

    @Test
    void theBrowserRuntimeWithoutItsNativeLibraryFallsBackToTheNoopRuntime() {
        // With no native library in the test JVM, this runtime reports NOT_INSTALLED. It refuses
        // surfaces with IllegalStateException, where the no-op runtime throws
        // UnsupportedOperationException.
        ChromeWebVideoRuntime chrome = new ChromeWebVideoRuntime();
        assertEquals(RuntimeStatus.NOT_INSTALLED, chrome.getStatus());
        assertThrows(IllegalStateException.class, () -> chrome.createSurface(new SurfaceRequest(0L, "s")));
        VideoSession.setChromeRuntime(chrome);
        // The ready getter then returns the registry's current runtime, the very same object.
        assertSame(WebVideoRuntimeRegistry.getCurrent(), VideoSession.getReadyChromeRuntime());
    }

    @Test
    void anAvailableRuntimePlaysWithTheLastBoundsAndStopReleasesTheSurface() throws Exception {
        FakeRuntime runtime = new FakeRuntime(RuntimeStatus.AVAILABLE);
        VideoSession.setChromeRuntime(runtime);
        VideoSession session = new VideoSession(ManifestFactory.create(ID, "Trailer", null));
        // These bounds are cached before playback and are the first thing applied to the new
        // surface.
        session.cacheBounds(10, 20, 300, 200);

        // True only means the start was accepted; the session is not yet playing.
        assertTrue(session.startPlaying(0));
        long deadline = System.currentTimeMillis() + 5000;
        while (!session.isPlaying() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(session.isPlaying());
        FakeSurface surface = runtime.surfaces.get(0);
        assertEquals("youtube:" + ID + "-1", surface.id);
        // Bounds are set before load. Only the first two calls are checked, so further calls are
        // allowed.
        assertEquals(List.of("bounds 10,20,300,200", "load " + ID + " Trailer"), surface.calls.subList(0, 2));

        // Stopping takes effect at once: the state, the surface and the release are checked with
        // no wait.
        session.stopPlaying();
        assertEquals(VideoSession.State.CARD, session.getState());
        assertNull(session.getSurface());
        assertTrue(surface.released);
    }
}
