package ralraren.mcss3.anim;

/**
 * {@code :focus} / {@code :focus-visible} を駆動する単一の focus コンテキスト。
 * focus されているターゲットは同時に 1 つだけで、クラス配列と repeat index で識別する。
 */
public final class FocusState {
    /** focus の取得元。 */
    public enum Source {
        /** マウス / ポインタによる focus。{@code :focus} が一致するが {@code :focus-visible} は立たない。 */
        POINTER,
        /** キーボード focus。{@code :focus-visible} を立てる。 */
        KEYBOARD
    }

    private static volatile String[] focusClasses;
    private static volatile int focusRepeatIdx = -1;
    private static volatile boolean ringVisible;

    private FocusState() {}

    /** focus コンテキストを設定する。{@code classes} が null なら focus 無しとして扱う。 */
    public static void focus(String[] classes, int repeatIndex, Source source) {
        focusClasses = classes;
        // Without classes the index is forced to -1, so the fields agree with hasFocus().
        focusRepeatIdx = classes == null ? -1 : repeatIndex;
        ringVisible = (classes != null) && source == Source.KEYBOARD;
    }

    /** focus コンテキストを消去。 */
    public static void clear() {
        focusClasses = null;
        focusRepeatIdx = -1;
        ringVisible = false;
    }

    public static boolean hasFocus() {
        return focusClasses != null;
    }

    /** 現在 focused ターゲットのクラス(コピー)。focus 無しなら {@code null}。 */
    public static String[] focusedClasses() {
        // The field is read once so the null check and the clone see the same array.
        var f = focusClasses;
        return f == null ? null : f.clone();
    }

    /** 現在 focused ターゲットの repeat index。無ければ -1。 */
    public static int focusedRepeatIndex() {
        return focusClasses == null ? -1 : focusRepeatIdx;
    }

    /** 現在 focused な {@code (class, repeatIdx)} ターゲットの identity。無ければ {@code null}。 */
    public static String currentKey() {
        String[] c = focusClasses;
        // Example: {"btn","primary"} with index 2 gives "btn.primary#2".
        return c == null ? null : String.join(".", c) + "#" + focusRepeatIdx;
    }

    /** {@code classes} が focus されているか(同一クラス配列 + 一致する repeat index)を判定。 */
    public static boolean isFocused(String[] classes, int repeatIndex) {
        // This compares array identity, not contents. Callers must pass the same array given to
        // focus, and a copy from focusedClasses() never matches.
        return focusClasses != null && focusClasses == classes && focusRepeatIdx == repeatIndex;
    }

    /**
     * {@code :focus-visible} の ring の有無を判定。ring は {@link #isFocused isFocused} と
     * <em>かつ</em> キーボード由来のときのみ。
     */
    public static boolean isFocusRingVisible(String[] classes, int repeatIndex) {
        return ringVisible && isFocused(classes, repeatIndex);
    }
}
