/*
 * Exercises MemoManager's shared memo list: sorting, case-insensitive search over title, body and
 * tags, lookup, deletion and the dirty-age check. It also covers a load failure that must leave
 * the stored file untouched. Memos made through the create helper are recorded and deleted after
 * each test, because the manager's state outlives a test instance.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// The in-memory side; saveIfDirty/ensureLoaded go to the working directory: only the store test calls them.
class MemoManagerTest {
    /**
     * These are the memos this test made; removeCreated deletes them so later tests see only their
     * own.
     */
    private final List<Memo> created = new ArrayList<>();

    @AfterEach
    void removeCreated() {
        created.forEach(m -> MemoManager.deleteById(m.getId()));
    }

    /**
     * Sets the body, tags and pinned flag with the same updated time, and that time drives the
     * sort order.
     */
    private Memo create(long updated, String body, boolean pinned, String... tags) {
        Memo m = MemoManager.create(0L);
        m.setBody(body, updated);
        m.setTags(List.of(tags), updated);
        m.setPinned(pinned, updated);
        created.add(m);
        return m;
    }

    @Test
    void sortsPinnedFirstThenNewestAndSearchesTitleBodyAndTags() {
        Memo old = create(100L, "Old note", false, "Work");
        Memo fresh = create(300L, "Fresh note\nwith body", false);
        Memo pinned = create(50L, "Pinned", true);

        // The pinned memo comes first despite its older time of 50, then the rest by updated time,
        // newest first: 300 before 100.
        assertEquals(List.of(pinned, fresh, old), MemoManager.listSorted());
        // The tag match ignores case, so WORK finds the Work tag.
        assertEquals(List.of(old), MemoManager.search("WORK"));
        assertEquals(List.of(fresh), MemoManager.search("with BODY"));
        // Both bodies contain "note", and the results follow the sorted order.
        assertEquals(List.of(fresh, old), MemoManager.search("note"));
        // A blank query matches all three memos.
        assertEquals(3, MemoManager.search("  ").size());

        assertSame(fresh, MemoManager.findById(fresh.getId()));
        assertNull(MemoManager.findById(null));
        MemoManager.deleteById(fresh.getId());
        assertNull(MemoManager.findById(fresh.getId()));
        assertEquals(List.of(pinned, old), MemoManager.listSorted());

        // With unsaved edits, the answer is true for a threshold of 0 and false for
        // Long.MAX_VALUE.
        assertTrue(MemoManager.isDirtyOlderThan(0L));
        assertFalse(MemoManager.isDirtyOlderThan(Long.MAX_VALUE));
    }

    @Test
    void aStoreThatFailsToLoadIsNotOverwritten() throws IOException {
        // This is the same relative path the store uses, under the working directory.
        Path file = Path.of("config", "manta", "memos.json");
        String stored = "{\"schemaVersion\": null, \"memos\": [{\"id\": \"old\", \"body\": \"kept\"}]}";
        Files.createDirectories(file.getParent());
        Files.writeString(file, stored);
        try {
            MemoManager.ensureLoaded(); // fails on the null schemaVersion
            // Makes the manager dirty, so saveIfDirty would write if it were allowed to.
            created.add(MemoManager.create(0L));
            MemoManager.saveIfDirty();
            // The text is exactly what was written, so the failed load kept the save from
            // replacing it.
            assertEquals(stored, Files.readString(file));
        } finally {
            // Removed even when an assertion fails, so the next test starts without a file.
            Files.deleteIfExists(file);
        }
    }
}
