package com.ixleria.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inter-page link validator. For every page, checks each local link in its
 * markdown against a table of known page ids and reports the ones that point
 * at nothing.
 *
 * <p>External links ({@code http://}, {@code mailto:}, ...) and fragment-only
 * {@code #anchor} links are skipped. A target is compared with its anchor and
 * a trailing {@code .md} stripped.</p>
 */
public final class LinkChecker {

    /** markdown link {@code [text](target)}; the target holds no whitespace or {@code )}. */
    private static final Pattern LINK = Pattern.compile("(?<!!)\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");

    /** scheme-bearing targets are external. */
    private static final Pattern EXTERNAL_SCHEME =
            Pattern.compile("^(?:https?|file|mailto|ftp):.*", Pattern.CASE_INSENSITIVE);

    /** One dangling local link. */
    public record BrokenLink(String fromPageId, String linkText, String target) {}

    /**
     * Checks every page's local links against the known page table.
     *
     * @param pages        every page being scanned
     * @param knownPageIds the full table of reachable page ids
     */
    public static List<BrokenLink> findBrokenLinks(Collection<WikiPage> pages, Set<String> knownPageIds) {
        List<BrokenLink> broken = new ArrayList<>();
        for (WikiPage page : pages) {
            Matcher m = LINK.matcher(page.getMarkdown());
            while (m.find()) {
                String text = m.group(1);
                // The LINK pattern skips image links, which are preceded by '!'. The target stops
                // at the first ')' or whitespace, so a link with a title such as [a](b "t") never
                // matches.
                String target = m.group(2);
                if (isExternalOrAnchor(target)) continue;
                String withoutAnchor = stripAnchor(target);
                if (withoutAnchor.isEmpty()) continue; // pure fragment = same page
                // For example, "guide/setup.md#install" is checked as "guide/setup".
                String id = stripMdExtension(withoutAnchor);
                // a directory link also resolves to its index page
                if (knownPageIds.contains(id) || knownPageIds.contains(id + "/index")) continue;
                broken.add(new BrokenLink(page.getId(), text, target));
            }
        }
        return broken;
    }

    private static boolean isExternalOrAnchor(String target) {
        if (target.isEmpty()) return true;                 // nothing to check
        if (target.startsWith("#")) return true;           // fragment-only = same page
        // matches() must cover the whole target, and only these five schemes count as external. A
        // target like "tel:123" is checked as a page id.
        return EXTERNAL_SCHEME.matcher(target).matches();  // http://, mailto:, file:, etc.
    }

    private static String stripAnchor(String target) {
        int hash = target.indexOf('#');
        return hash < 0 ? target : target.substring(0, hash);
    }

    private static String stripMdExtension(String path) {
        // The comparison is case-sensitive, so "Page.MD" keeps its extension.
        return path.endsWith(".md") ? path.substring(0, path.length() - 3) : path;
    }
}
