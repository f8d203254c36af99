package ralraren.mcss3.ir.compiler;

/**
 * スクリーン別のバリデーション方針。
 *
 * @param viewportW       対象スクリーンの基準 viewport 幅 (px)、未設定なら 0
 * @param viewportH       同高さ、未設定なら 0
 * @param requireTitle    screen に最小タイトル (text/translatableKey) を要求する
 * @param requireStepperPair stepper プリセットは +/- の両方を要求する
 */
public record ScreenPolicy(int viewportW, int viewportH, boolean requireTitle, boolean requireStepperPair) {

    /** viewport 指定ありで、タイトル・stepper 判定をオンにしたポリシー。 */
    public static ScreenPolicy belugaExperience(int viewportW, int viewportH) {
        // Title and stepper checks are on. The viewport check applies only if both sizes are
        // positive.
        return new ScreenPolicy(viewportW, viewportH, true, true);
    }

    /** viewport 不明 (viewport 判定なし) のポリシー。 */
    public static ScreenPolicy structureOnly() {
        // Title and stepper checks stay on. Zero sizes switch off only the viewport check.
        return new ScreenPolicy(0, 0, true, true);
    }

    /**
     * Both dimensions must be positive. A zero or negative in either one disables viewport checks.
     */
    public boolean checksViewport() {
        return viewportW > 0 && viewportH > 0;
    }
}
