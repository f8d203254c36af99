/*
 * Keeps a process-wide, thread-safe map from non-empty names to Timeline instances that register,
 * get and clear all share, so clear empties it for every caller at once.
 */
package ralraren.mcss3.anim;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link Timeline} 名前 → 静的参照のレジストリ。
 * 登録・取得・クリアの最小実装。
 */
public final class TimelineRegistry {

    private static final Map<String, Timeline> BY_NAME = new ConcurrentHashMap<>();

    private TimelineRegistry() {
    }

    /** @return 今回登録された場合 true（同名上書きしない）。 */
    public static boolean register(String name, Timeline timeline) {
        if (name == null || name.isEmpty() || timeline == null) {
            return false;
        }
        // putIfAbsent returns the existing value on a duplicate name, so the first timeline stays
        // in place and the call reports false.
        return BY_NAME.putIfAbsent(name, timeline) == null;
    }

    public static Timeline get(String name) {
        return name == null ? null : BY_NAME.get(name);
    }

    public static Set<String> names() {
        return Set.copyOf(BY_NAME.keySet());
    }

    public static int size() {
        return BY_NAME.size();
    }

    public static void clear() {
        BY_NAME.clear();
    }
}
