/*
 * Ranks the perceived states of an element by a fixed priority from IDLE 0 up to DISABLED 6, so
 * dominant picks between two by a single comparison; OPENING and CLOSING are the transient pair.
 */
package ralraren.mcss3.anim;

/**
 * 要素の知覚状態を表す離散 enum。
 *
 * <p>優先度（数値大が優位）で複数状態から優勢を機械的に決める（{@link #dominant}）。
 * OPENING/CLOSING は過渡状態（{@link #isTransient}）。
 */
public enum UiState {
    IDLE(0), FOCUSED(1), HOVER(2), PRESSED(3), OPENING(4), CLOSING(5), DISABLED(6);

    private final int priority;

    /** {@link #values()} のキャッシュ。 */
    public static final UiState[] VALUES = values();

    UiState(int priority) {
        this.priority = priority;
    }

    public int priority() {
        return priority;
    }

    /** 優先度が高い方を優勢状態として返す（同優先度なら a）。 */
    public static UiState dominant(UiState a, UiState b) {
        // A null side yields the other, so two nulls return null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.priority >= b.priority ? a : b;
    }

    /** OPENING/CLOSING のような途中遷移の状態か。 */
    public boolean isTransient() {
        return this == OPENING || this == CLOSING;
    }
}
