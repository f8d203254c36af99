package ralraren.tsu.api;

import java.util.HashMap;
import java.util.Map;

/** Registry of help / hint tooltip strings keyed by id.
 *
 *  <p>Resolves the tooltip text and optional wiki link for a hint id.
 *
 *  <p>{@link #get(String)} stays {@code O(1)}; {@link #resolveFirst(String[])}
 *  picks the first registered id from an ordered candidate list.
 */
public final class HintRegistry {

    public record Entry(String text, String wikiPage) {}

    private static final Map<String, Entry> HINTS = new HashMap<>();

    private HintRegistry() {}

    /** Register or replace a hint by id. {@code wikiPage} is optional (null
     *  = no wiki link). */
    public static void register(String id, String text, String wikiPage) {
        if (id == null || text == null) return;
        HINTS.put(id, new Entry(text, wikiPage));
    }

    /** Register without a wiki link. */
    public static void register(String id, String text) {
        register(id, text, null);
    }

    public static void unregister(String id) {
        HINTS.remove(id);
    }

    /** Look up a hint by id. Returns {@code null} if not registered. */
    public static Entry get(String id) {
        return HINTS.get(id);
    }

    public static boolean has(String id) {
        return HINTS.containsKey(id);
    }

    /** Walk {@code ids} in order; return the first hint that's registered,
     *  or {@code null} if none match. */
    public static Entry resolveFirst(String[] ids) {
        if (ids == null) return null;
        for (String id : ids) {
            Entry e = HINTS.get(id);
            if (e != null) return e;
        }
        return null;
    }
}
