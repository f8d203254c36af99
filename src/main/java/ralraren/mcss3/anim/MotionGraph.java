/*
 * Keeps a process-wide concurrent map from a Key of owner, repeat index and property to live
 * motion instances. Callers create or fetch instances by key, and the registry later removes them
 * in bulk: by settled state, by owner, by predicate, or all at once. It only reads settled() and
 * never drives the instances itself.
 */
package ralraren.mcss3.anim;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * モーション状態のレジストリ。<em>キー → 生存するインスタンス</em> のみを持つ。
 * どの kind のインスタンスを持つかは各インスタンスの型に任せ、ここは生存の台帳だけを担う。
 */
public final class MotionGraph {

    /** 有状態インスタンスの唯一キー。{@code property} が null なら {@code ""}。 */
    public record Key(Object owner, int repeatIndex, String property) {
        /**
         * Because null becomes empty, a key with a null property equals one with an empty
         * property.
         */
        public Key { if (property == null) property = ""; }
    }

    /** レジストリが検査する最小契約。 */
    public interface Instance {
        /** 駆動完了なら true。{@link #sweepSettled()} の掃除対象になる。 */
        boolean settled();
    }

    private static final Map<Key, Instance> INSTANCES = new ConcurrentHashMap<>();

    private MotionGraph() {}

    @SuppressWarnings("unchecked")
    public static <T extends Instance> T computeIfAbsent(Key key, Function<Key, T> factory) {
        // The cast is unchecked: if the stored instance is not a T, the ClassCastException appears
        // where the caller uses the result.
        return (T) INSTANCES.computeIfAbsent(key, factory::apply);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Instance> T get(Key key) {
        return (T) INSTANCES.get(key);
    }

    public static void put(Key key, Instance instance) {
        INSTANCES.put(key, instance);
    }

    public static void remove(Key key) {
        INSTANCES.remove(key);
    }

    public static int liveCount() {
        return INSTANCES.size();
    }

    /** 生存インスタンスの読み取り専用ビュー。 */
    public static Collection<Instance> instances() {
        return Collections.unmodifiableCollection(INSTANCES.values());
    }

    /** 生存中(非 settled)インスタンス数。 */
    public static int activeCount() {
        int active = 0;
        for (Instance i : INSTANCES.values()) if (!i.settled()) active++;
        return active;
    }

    /** 完了インスタンスを掃き出す。除去数を返す。 */
    public static int sweepSettled() {
        int before = INSTANCES.size();
        // Removing through the values view deletes the map entries; the count is taken as the size
        // difference.
        INSTANCES.values().removeIf(Instance::settled);
        return before - INSTANCES.size();
    }

    /** 全エントリを消去し、フォーカス状態も解除する。 */
    public static void disposeAll() {
        INSTANCES.clear();
        // Focus is cleared as well, so a full dispose also drops any focused target.
        FocusState.clear();
    }

    /** {@code owner} に属するエントリを掃き出す。除去数を返す。 */
    public static int disposeOwner(Object owner) {
        int before = INSTANCES.size();
        // Owners match by identity or by equals.
        INSTANCES.keySet().removeIf(k -> k.owner() == owner || k.owner().equals(owner));
        return before - INSTANCES.size();
    }

    /** 集合内のいずれかの owner に属するエントリを掃き出す。除去数を返す。 */
    public static int disposeOwners(Set<Object> owners) {
        if (owners == null || owners.isEmpty()) return 0;
        int before = INSTANCES.size();
        // Matching follows the set's own contains, so a hash set compares owners by equals and
        // hashCode.
        INSTANCES.keySet().removeIf(k -> owners.contains(k.owner()));
        return before - INSTANCES.size();
    }

    /** 任意述語に一致するキーを掃き出す。除去数を返す。 */
    public static int removeKeys(Predicate<Key> match) {
        int before = INSTANCES.size();
        INSTANCES.keySet().removeIf(match);
        return before - INSTANCES.size();
    }
}
