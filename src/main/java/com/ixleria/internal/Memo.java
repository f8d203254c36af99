/*
 * Mutable memo with an id, title, body, tags, color label, pinned flag, and creation and update
 * times. Each setter takes the current time from the caller and stamps it as the update time.
 * displayTitle derives a title from the body when no title is set.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Memo {
    private final String id;
    private String title;
    private String body;
    private final List<String> tags = new ArrayList<>();
    private int colorLabel;
    private boolean pinned;
    private final long createdEpochMs;
    private long updatedEpochMs;

    public Memo(String id, String title, String body, List<String> tags,
                int colorLabel, boolean pinned, long createdEpochMs, long updatedEpochMs) {
        // A null or empty id is replaced by a new random UUID.
        this.id = (id == null || id.isEmpty()) ? UUID.randomUUID().toString() : id;
        this.title = title == null ? "" : title;
        this.body = body == null ? "" : body;
        // Tags are copied into the memo's own list, so later changes to the caller's list do not
        // reach it.
        if (tags != null) this.tags.addAll(tags);
        this.colorLabel = colorLabel;
        this.pinned = pinned;
        this.createdEpochMs = createdEpochMs;
        this.updatedEpochMs = updatedEpochMs;
    }

    public static Memo create(long nowMs) {
        return new Memo(UUID.randomUUID().toString(), "", "", List.of(), 0, false, nowMs, nowMs);
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
    /**
     * Returns the internal list itself, so edits through it change the memo without updating the
     * update time.
     */
    public List<String> getTags() { return tags; }
    public int getColorLabel() { return colorLabel; }
    public boolean isPinned() { return pinned; }
    public long getCreatedEpochMs() { return createdEpochMs; }
    public long getUpdatedEpochMs() { return updatedEpochMs; }

    /**
     * These setters only stamp the time; MemoManager saves only after its markDirty is called.
     */
    public void setBody(String newBody, long nowMs) { this.body = newBody == null ? "" : newBody; this.updatedEpochMs = nowMs; }
    public void setColorLabel(int label, long nowMs) { this.colorLabel = label; this.updatedEpochMs = nowMs; }
    public void setPinned(boolean p, long nowMs) { this.pinned = p; this.updatedEpochMs = nowMs; }
    public void setTags(List<String> newTags, long nowMs) {
        tags.clear();
        if (newTags != null) tags.addAll(newTags);
        this.updatedEpochMs = nowMs;
    }

    /**
     * Falls back to the first non-blank body line with leading '#' marks stripped, cut to 40
     * characters; for example, body "\n## Shopping list" gives "Shopping list".
     */
    public String displayTitle() {
        if (title != null && !title.isBlank()) return title;
        String[] lines = body.split("\n", -1);
        for (String line : lines) {
            String trimmed = line.replaceFirst("^#+\\s*", "").trim();
            if (!trimmed.isBlank()) return trimmed.length() > 40 ? trimmed.substring(0, 40) : trimmed;
        }
        return "";
    }
}
