/*
 * Holds time-ordered scalar keyframes and interpolates between them, easing each segment with the
 * left key's curve. The factories check or build the key array once; sample then returns the first
 * or last value outside the key range, and otherwise finds the segment that contains the time and
 * blends across it.
 */
package ralraren.mcss3.anim;

/**
 * 複数の {@link Key} を {@link #sample sample} する不変トラック。
 *
 * <p>各 key は時刻とその時刻でのスカラ値を持ち、{@code easeToNext} は
 * その key から次の key へ向かう区間だけをどのイージングでマップするかを表す。最後の key では
 * {@code easeToNext} は無視される。区間内位置は区間長を分母として 0→1 で線形に求め、
 * その進行度へ {@code easeToNext} を適用してから値を補間する。</p>
 */
public final class FloatTrack {
    private final Key[] keys;

    private FloatTrack(Key[] keys) { this.keys = keys; }

    public static FloatTrack of(Key... keys) {
        if (keys == null || keys.length == 0) {
            throw new IllegalArgumentException("FloatTrack needs at least one key");
        }
        // Equal times are allowed; only a decrease is rejected.
        for (int i = 1; i < keys.length; i++) {
            if (keys[i].atMs() < keys[i - 1].atMs()) {
                throw new IllegalArgumentException("keys must be sorted by atMs");
            }
        }
        // The array is cloned so later writes to the caller's varargs array can't reorder the
        // track.
        return new FloatTrack(keys.clone());
    }

    public static FloatTrack constant(float value) {
        return new FloatTrack(new Key[] { new Key(0L, value, null) });
    }

    public static FloatTrack fromTo(float from, float to, long durationMs, Easing easing) {
        if (from == to) {
            // Equal endpoints collapse to a single key, so durationMs() then reports 0 rather than
            // the given duration.
            return constant(from);
        }
        return new FloatTrack(new Key[] { new Key(0L, from, easing), new Key(durationMs, to, null) });
    }

    public float sample(long timeMs) {
        Key first = keys[0];
        if (keys.length == 1 || timeMs <= first.atMs()) {
            return first.value();
        }

        Key last = keys[keys.length - 1];
        if (timeMs >= last.atMs()) {
            return last.value();
        }

        // Scans for the first key after timeMs; the earlier checks guarantee that its left
        // neighbour lies at or before timeMs.
        for (int i = 1; i < keys.length; i++) {
            Key right = keys[i];
            if (timeMs >= right.atMs()) {
                continue;
            }
            Key left = keys[i - 1];
            long span = right.atMs() - left.atMs();
            // With keys at 0ms (value 0) and 100ms (value 10), timeMs 25 gives local 0.25, and
            // with no easing the result is 2.5.
            float local = span <= 0L ? 1.0F : (float) (timeMs - left.atMs()) / (float) span;
            MotionState.advanced();
            Easing easing = left.easeToNext();
            float eased = easing == null ? local : easing.apply(local);
            return left.value() + (right.value() - left.value()) * eased;
        }
        return last.value();
    }

    public long durationMs() {
        // This is the last key's time, so it counts from time zero rather than from the first key.
        return keys[keys.length - 1].atMs();
    }

    public boolean isConstant() {
        return keys.length == 1;
    }

    public int keyCount() {
        return keys.length;
    }

    public record Key(long atMs, float value, Easing easeToNext) {}
}
