/*
 * Checks the memo file round trip. Saving replaces the file through a temporary sibling and writes
 * schema version 1. Loading reads back every memo field and the panel offset kept in the same
 * file. Reading also accepts a file with no schemaVersion, drops only the entries that fail to
 * read, and gives an empty list for text that is not JSON. After each test the file is deleted and
 * the shared panel offset is reset.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// MemoStore writes config/manta/memos.json under the game directory, the working directory here.
class MemoStoreTest {
    private static final Path FILE = Path.of("config", "manta", "memos.json");

    @AfterEach
    void removeFile() throws IOException {
        Files.deleteIfExists(FILE);
        // loadMemos overwrites the static PanelOffset, so it is reset here to keep later tests
        // apart.
        PanelOffset.resetPanelOffset();
    }

    @Test
    void replacesTheFileThroughTmpAndReadsEveryFieldBack() throws IOException {
        Files.createDirectories(FILE.getParent());
        // Gives the save an existing file it must replace.
        Files.writeString(FILE, "stale");
        // Set before saving, so the offset is written to the file along with the memos.
        PanelOffset.setPanelOffset(-5, 7);
        // The arguments are id, title, body, tags, colour label, pinned, created and updated, in
        // the same order as the getters checked below.
        MemoStore.saveMemos(List.of(new Memo("a", "Title", "body\nline", List.of("x", "y"), 3, true, 10L, 20L)));

        // No temporary file is left behind once the replace completes.
        assertFalse(Files.exists(FILE.resolveSibling("memos.json.tmp")));
        assertEquals(1, JsonParser.parseString(Files.readString(FILE)).getAsJsonObject().get("schemaVersion").getAsInt());

        // Cleared so that the value checked after loading can only have come from the file.
        PanelOffset.resetPanelOffset();
        Memo back = MemoStore.loadMemos().getFirst();
        assertEquals(List.of("a", "Title", "body\nline", List.of("x", "y"), 3, true, 10L, 20L),
                List.of(back.getId(), back.getTitle(), back.getBody(), back.getTags(), back.getColorLabel(),
                        back.isPinned(), back.getCreatedEpochMs(), back.getUpdatedEpochMs()));
        assertEquals(List.of(-5, 7), List.of(PanelOffset.getPanelOffsetX(), PanelOffset.getPanelOffsetY()));
    }

    @Test
    void readsAVersion0FileSkippingOnlyTheBrokenEntry() throws IOException {
        Files.createDirectories(FILE.getParent());
        // version 0: no schemaVersion; a memo without updatedEpochMs takes its creation time
        Files.writeString(FILE, """
                {"memos": [{"id": "old", "body": "kept", "createdEpochMs": 5}, {"id": "bad", "pinned": {}}],
                 "ui": {"panelOffsetX": 4}}""");
        List<Memo> read = MemoStore.loadMemos();
        // The second entry has an object where pinned needs a boolean, so only that entry is
        // skipped.
        assertEquals(1, read.size());
        assertEquals(List.of("old", "kept", 5L), List.of(read.getFirst().getId(), read.getFirst().getBody(),
                read.getFirst().getUpdatedEpochMs()));
        // The ui section still sets the panel X offset to 4 in a version 0 file.
        assertEquals(4, PanelOffset.getPanelOffsetX());

        Files.writeString(FILE, "{not json");
        // Text that does not parse gives an empty list rather than an exception.
        assertTrue(MemoStore.loadMemos().isEmpty());
    }
}
