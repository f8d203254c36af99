/*
 * Keeps the in-memory memo list, loaded lazily from MemoStore, and tracks unsaved changes.
 * Mutations call markDirty, which also records when the change happened. Callers can poll
 * isDirtyOlderThan to wait out a quiet period and then call saveIfDirty. Listing and search return
 * new sorted copies with pinned memos first, then the most recently updated.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public final class MemoManager {
    private static final List<Memo> MEMOS = new ArrayList<>();
    private static boolean loaded = false;
    private static boolean dirty = false;
    private static long lastDirtyNano = 0L;

    public static void ensureLoaded() {
        // After a failed load, loaded stays false, so the next call tries again, and saveIfDirty
        // will not write the list over the store.
        if (loaded) return;
        try {
            List<Memo> read = MemoStore.loadMemos();
            MEMOS.clear();
            MEMOS.addAll(read);
            loaded = true;
        } catch (Throwable t) {
            LoggerFactory.getLogger("Manta-Memo")
                    .warn("memo store load failed; starting empty", t);
        }
    }

    public static Memo findById(String id) {
        if (id == null) return null;
        for (Memo m : MEMOS) if (m.getId().equals(id)) return m;
        return null;
    }

    public static List<Memo> listSorted() {
        List<Memo> sorted = new ArrayList<>(MEMOS);
        // Reversing the Boolean order puts pinned (true) memos first; ties are then ordered newest
        // update first.
        sorted.sort(Comparator
                .comparing(Memo::isPinned).reversed()
                .thenComparing(Comparator.comparingLong(Memo::getUpdatedEpochMs).reversed()));
        return sorted;
    }

    public static List<Memo> search(String query) {
        // A null or blank query returns every memo.
        if (query == null || query.isBlank()) return listSorted();
        // Matching is a case-insensitive substring test on the display title, the body and each
        // tag.
        String q = query.toLowerCase(Locale.ROOT);
        List<Memo> out = new ArrayList<>();
        for (Memo m : listSorted()) {
            if (matches(m, q)) out.add(m);
        }
        return out;
    }

    private static boolean matches(Memo m, String q) {
        if (m.displayTitle().toLowerCase(Locale.ROOT).contains(q)) return true;
        if (m.getBody().toLowerCase(Locale.ROOT).contains(q)) return true;
        for (String t : m.getTags()) if (t.toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    public static Memo create(long nowMs) {
        Memo m = Memo.create(nowMs);
        MEMOS.add(m);
        markDirty();
        return m;
    }

    public static void deleteById(String id) {
        // The list is marked dirty only if something was removed; an unknown id changes nothing.
        if (MEMOS.removeIf(m -> m.getId().equals(id))) markDirty();
    }

    public static void markDirty() {
        dirty = true;
        lastDirtyNano = System.nanoTime();
    }

    public static boolean isDirtyOlderThan(long windowNanos) {
        // Compares elapsed nanoTime as a difference; for example, with a 2-second window and a
        // change 1.5 seconds ago, this returns false.
        return dirty && System.nanoTime() - lastDirtyNano >= windowNanos;
    }

    public static void saveIfDirty() {
        if (!dirty || !loaded) return;
        try {
            MemoStore.saveMemos(MEMOS);
            // The dirty flag is cleared only after a successful write; a failure leaves it set, so
            // a later call retries.
            dirty = false;
        } catch (Throwable t) {
            LoggerFactory.getLogger("Manta-Memo")
                    .warn("memo store save failed; will retry", t);
        }
    }
}
