package com.ixleria.internal;

/**
 * A wiki page: its id (the path under {@code assets/<modid>/wiki/} without {@code .md}), the mod that ships it,
 * its title (the first {@code #} heading, else the id) and its markdown.
 */
public record WikiPage(String id, String modId, String title, String markdown) {

    /**
     * Bean-style aliases for the record's id() and markdown().
     */
    public String getId() {
        return id;
    }

    public String getMarkdown() {
        return markdown;
    }
}
