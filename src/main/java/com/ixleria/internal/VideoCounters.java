/*
 * Holds up to 16 video sessions keyed by YouTube id and keeps paint and upload counters for them.
 * The session map is access-ordered, so adding a seventeenth session stops and drops the least
 * recently used one. Counters of retired sessions build up in RETIRED, and snapshotStats and
 * totalStats add the live counters of browser surfaces to those totals. Every method is
 * synchronized on the class, which guards both maps. Both cache registries clear the sessions
 * through clearSessions.
 */
package com.ixleria.internal;

import ralraren.mcss3.util.concurrent.ClientCacheRegistry;
import ralraren.mcss3.util.concurrent.StaticCacheRegistry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class VideoCounters
{

    static final int MAX_SESSIONS = 16;

    /**
     * Access ordering makes both get and put refresh an entry, so findSession and
     * getOrCreateSession count as use for eviction; a failing stopPlaying is ignored so the eldest
     * entry is still removed.
     */
    private static final LinkedHashMap<String, VideoSession> SESSIONS =
        new LinkedHashMap<>(MAX_SESSIONS, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, VideoSession> eldest)
        {
            if (size() > MAX_SESSIONS) {
                try {
                    eldest.getValue().stopPlaying();
                } catch (RuntimeException ignored) {}
                return true;
            }
            return false;
        }
    };

    /**
     * This runs at class load, before RETIRED is assigned below; clearSessions uses only SESSIONS,
     * so a clear through either registry does not depend on it.
     */
    static
    {
        StaticCacheRegistry.register(VideoCounters::clearSessions, "VideoSessionRegistry");
        ClientCacheRegistry.register(VideoCounters::clearSessions, "VideoSessionRegistry");
    }

    /**
     * Per-key nine-slot totals: paint count, full-frame bytes, uploaded bytes, full-frame uploads,
     * then the five entries of getPaintStats, in insertion order.
     */
    private static final Map<String, long[]> RETIRED = new LinkedHashMap<>();

    static synchronized void retireSession(String key, VideoSurface surface)
    {
        // Surfaces other than browser surfaces keep no counters, so nothing is recorded for them;
        // missing paint stats count as zero.
        if (!(surface instanceof ChromeBrowserSurface m)) return;
        DirtyRectTracker tracker = m.getDirtyTracker();
        long[] ps = m.getPaintStats();
        addRetired(key, new long[] {
            tracker.getPaintCount(), tracker.getFullFrameBytesTotal(),
            tracker.getUploadedBytesTotal(), tracker.getFullFrameUploads(),
            ps == null ? 0L : ps[0], ps == null ? 0L : ps[1], ps == null ? 0L : ps[2],
            ps == null ? 0L : ps[3], ps == null ? 0L : ps[4]
        });
    }

    static synchronized void addRetired(String key, long[] delta)
    {
        // A null key is stored under "?", and repeated retirements of one key add up, so paint
        // counts of 5 and 7 give 12; delta must hold at least nine values.
        long[] c = RETIRED.computeIfAbsent(key == null ? "?" : key, k -> new long[9]);
        for (int i = 0; i < c.length; i++) c[i] += delta[i];
    }

    public static synchronized Map<String, long[]> snapshotStats() {
        Map<String, long[]> out = new LinkedHashMap<>();
        // Arrays are cloned so callers cannot change RETIRED; a live session then adds its
        // counters onto the retired totals of the same key.
        for (Map.Entry<String, long[]> re : RETIRED.entrySet()) out.put(re.getKey(), re.getValue().clone());
        for (Map.Entry<String, VideoSession> e : SESSIONS.entrySet()) {
            if (e.getValue().getSurface() instanceof ChromeBrowserSurface m) {
                long[] c = out.computeIfAbsent(e.getKey(), k -> new long[9]);
                DirtyRectTracker trk = m.getDirtyTracker();
                c[0] += trk.getPaintCount(); c[1] += trk.getFullFrameBytesTotal();
                c[2] += trk.getUploadedBytesTotal(); c[3] += trk.getFullFrameUploads();
                long[] p = m.getPaintStats();
                if (p != null) for (int i = 0; i < 5; i++) c[4 + i] += p[i];
            }
        }
        return out;
    }

    /**
     * One session per YouTube id: a later manifest with the same id gets the existing session, and
     * a new put can evict the least recently used one.
     */
    public static synchronized VideoSession getOrCreateSession(com.ixleria.internal.VideoManifest manifest)
    {
        Objects.requireNonNull(manifest, "manifest");
        String videoId = manifest.getYoutubeId();
        VideoSession existing = SESSIONS.get(videoId);
        if (existing == null) {
            existing = new VideoSession(manifest);
            SESSIONS.put(videoId, existing);
        }
        return existing;
    }

    public static synchronized int countActiveSessions() {
        int activeSessions = 0;
        for (VideoSession session : SESSIONS.values()) {
            if (session.getSurface() != null) {
                activeSessions++;
            }
        }
        return activeSessions;
    }

    public static synchronized VideoSession findSession(String key) {
        return key == null ? null : SESSIONS.get(key);
    }

    /**
     * Produces entries such as "id:STATE:p<lastPaint>", where the paint part appears only for
     * browser surfaces, or "(none)" when no session exists.
     */
    public static synchronized String describeSessions() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, VideoSession> e : SESSIONS.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getKey()).append(':').append(e.getValue().getState());
            if (e.getValue().getSurface() instanceof ChromeBrowserSurface m) {
                sb.append(":p").append(m.getLastPaint());
            }
        }
        return sb.length() == 0 ? "(none)" : sb.toString();
    }

    /**
     * Sums the nine slots over all retired keys and live browser sessions, in the same slot order
     * as RETIRED.
     */
    public static synchronized long[] totalStats() {
        long p = 0, fb = 0, ub = 0, fu = 0, dis = 0, dd = 0, lay = 0, pai = 0, sub = 0;
        for (long[] c : RETIRED.values()) {
            p += c[0]; fb += c[1]; ub += c[2]; fu += c[3];
            dis += c[4]; dd += c[5]; lay += c[6]; pai += c[7]; sub += c[8];
        }
        for (VideoSession s : SESSIONS.values()) {
            if (!(s.getSurface() instanceof ChromeBrowserSurface m)) continue;
            DirtyRectTracker tracker = m.getDirtyTracker();
            p += tracker.getPaintCount();
            fb += tracker.getFullFrameBytesTotal();
            ub += tracker.getUploadedBytesTotal();
            fu += tracker.getFullFrameUploads();
            long[] ps = m.getPaintStats();
            if (ps != null) { dis += ps[0]; dd += ps[1]; lay += ps[2]; pai += ps[3]; sub += ps[4]; }
        }
        return new long[] {p, fb, ub, fu, dis, dd, lay, pai, sub};
    }

    /**
     * Empties RETIRED and resets the dirty trackers of live browser sessions, returning how many
     * trackers were reset.
     */
    public static synchronized int resetStats() {
        int n = 0;
        RETIRED.clear();
        for (VideoSession s : SESSIONS.values()) {
            if (s.getSurface() instanceof ChromeBrowserSurface m) {
                m.getDirtyTracker().reset();
                n++;
            }
        }
        return n;
    }

    /**
     * Stops playback but leaves every session registered, unlike clearSessions; each failure is
     * swallowed so the remaining sessions are still stopped.
     */
    public static synchronized void closeAllSessions() {
        try {
            VideoSessionInfo.getInstance().closeAll();
        } catch (RuntimeException ignored) {
        }
        for (VideoSession s : SESSIONS.values()) {
            try {
                s.stopPlaying();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Called by the cache registries as well; each session is stopped before the map is emptied,
     * so evicted playback does not keep running.
     */
    public static synchronized void clearSessions() {
        for (VideoSession s : SESSIONS.values()) {
            try { s.stopPlaying(); } catch (RuntimeException ignored) {}
        }
        SESSIONS.clear();
    }

    public static synchronized int sessionCount() { return SESSIONS.size(); }

    public static synchronized int countPlaying() {
        int c = 0;
        for (VideoSession s : SESSIONS.values()) if (s.isPlaying()) c++;
        return c;
    }
}
