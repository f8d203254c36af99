package com.ixleria.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The loaded wiki pages: lookup by id (within a mod or across mods), full-text search, and the page tree that the
 * wiki's sidebar shows. A page id's {@code /} separates its folders; a folder's own page is its {@code index}.
 */
public final class PageRegistry {
    /**
     * Replaced wholesale with an immutable list. Readers iterate the snapshot they read, without
     * locking.
     */
    private static volatile List<WikiPage> pages = List.of();

    /** A node of the page tree: a folder (its label) and/or a page, with its children by name. */
    public record PageTree(String label, WikiPage page, Map<String, PageTree> children) {}

    private PageRegistry() {}

    /** Replaces the pages; sorted by mod then id. */
    static void replaceAll(List<WikiPage> loaded) {
        List<WikiPage> sorted = new ArrayList<>(loaded);
        // Sorting by mod first means findById returns the page from the alphabetically first mod
        // when ids collide.
        sorted.sort(Comparator.comparing(WikiPage::modId).thenComparing(WikiPage::id));
        pages = List.copyOf(sorted);
    }

    public static boolean containsId(String id) {
        return findById(id) != null;
    }

    public static WikiPage getPage(String modId, String id) {
        for (WikiPage p : pages) {
            if (p.modId().equals(modId) && p.id().equals(id)) return p;
        }
        return null;
    }

    /** The first page with this id, whichever mod ships it. */
    public static WikiPage findById(String id) {
        for (WikiPage p : pages) {
            if (p.id().equals(id)) return p;
        }
        return null;
    }

    public static List<WikiPage> getPagesByMod(String modId) {
        List<WikiPage> out = new ArrayList<>();
        for (WikiPage p : pages) {
            if (p.modId().equals(modId)) out.add(p);
        }
        return out;
    }

    /** Pages whose title, then whose text, contains the query (case-insensitive); title hits first. */
    public static List<WikiPage> search(String query) {
        // A null query is treated as empty. An empty or blank query returns no pages, not all of
        // them.
        String q = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        List<WikiPage> titles = new ArrayList<>();
        List<WikiPage> texts = new ArrayList<>();
        if (q.isEmpty()) return titles;
        for (WikiPage p : pages) {
            // Each page is listed once: a title match takes it, and its text is then not checked.
            if (p.title().toLowerCase(Locale.ROOT).contains(q)) titles.add(p);
            else if (p.markdown().toLowerCase(Locale.ROOT).contains(q)) texts.add(p);
        }
        titles.addAll(texts);
        return titles;
    }

    public static PageTree buildTree() {
        return treeOf(pages);
    }

    public static PageTree buildTreeForMod(String modId) {
        return treeOf(getPagesByMod(modId));
    }

    /** A folder's page is its "index"; the top-level "index" stays a page of its own. */
    private static PageTree treeOf(List<WikiPage> source) {
        Node root = new Node();
        for (WikiPage p : source) {
            String[] parts = p.id().split("/");
            // For example, "guide/setup/index" has depth 2 and becomes the page of folder
            // "guide/setup". A bare "index" keeps depth 1 and stays a child page named "index".
            int depth = parts.length > 1 && parts[parts.length - 1].equals("index") ? parts.length - 1 : parts.length;
            Node n = root;
            // Folders are created on demand. LinkedHashMap keeps children in the sorted input
            // order.
            for (int i = 0; i < depth; i++) n = n.children.computeIfAbsent(parts[i], k -> new Node());
            // A later page on the same node replaces an earlier one. For example, "a" and then
            // "a/index" both land on node "a".
            n.page = p;
        }
        return root.freeze("");
    }

    private static final class Node {
        WikiPage page;
        final Map<String, Node> children = new LinkedHashMap<>();

        PageTree freeze(String label) {
            Map<String, PageTree> out = new LinkedHashMap<>();
            children.forEach((name, child) -> out.put(name, child.freeze(name)));
            return new PageTree(label, page, out);
        }
    }
}
