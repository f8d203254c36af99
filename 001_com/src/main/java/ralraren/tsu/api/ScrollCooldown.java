/*
 * Throttles bursts of events: tryAccept compares System.nanoTime against the last accepted time
 * and accepts only after the cooldown has elapsed.
 */
package ralraren.tsu.api;

/**
 * テーブルスクロール等の連続イベントを間引くためのクールダウン。
 *
 * 直前に受理してから {@link #DEFAULT_NS}（既定 180ms）未満のイベントは受理しない。
 */
public final class ScrollCooldown {

    /** デフォルトのクールダウン長（ナノ秒）＝180ms。 */
    public static final long DEFAULT_NS = 180_000_000L;

    private long lastAcceptNano = 0L;
    private final long cooldownNanos;

    public ScrollCooldown() {
        this(DEFAULT_NS);
    }

    public ScrollCooldown(long cooldownNanos) {
        this.cooldownNanos = cooldownNanos;
    }

    /**
     * クールダウンを過ぎていれば受理時刻を記録して true。
     * クールダウン未満なら false（ハンドラ本体を走らせない）。
     */
    public boolean tryAccept() {
        long now = System.nanoTime();
        // Rejected calls leave the timestamp unchanged, so a steady stream accepts one event per
        // cooldown period.
        if (now - lastAcceptNano < cooldownNanos) return false;
        lastAcceptNano = now;
        return true;
    }
}
