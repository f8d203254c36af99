package ralraren.tsu.api;

import ralraren.mcss3.anim.FrameClock;

/**
 * Tab ハイライトの状態遷移＋ease-out-cubic 位置補間。
 * 補間の時間源は {@link FrameClock#nanos()}。
 */
public final class TabHighlightAnimator {

    private final long animNanos;
    private int prevTab = -1;
    private int curTab = -1;
    private long changeNano = 0;

    public TabHighlightAnimator(long animNanos) {
        this.animNanos = animNanos;
    }

    /** 選択中の Tab index からハイライト状態を更新する。 */
    public void update(int tabIdx) {
        if (tabIdx != this.curTab) {
            // 初回は前タブを現在タブで代用し、起点からのアニメーションを避ける
            this.prevTab = (this.curTab == -1) ? tabIdx : this.curTab;
            this.curTab = tabIdx;
            this.changeNano = FrameClock.nanos();
        }
    }

    /** 状態リセット。 */
    public void reset() {
        this.prevTab = -1;
        this.curTab = -1;
    }

    public int prevTab() {
        return this.prevTab;
    }

    public int curTab() {
        return this.curTab;
    }

    /** ease-out-cubic の補間進行度 0-1。 */
    public float easedProgress() {
        long now = FrameClock.nanos();
        // animNanos must be positive, because 0 gives 0/0 = NaN in the same nanosecond as a
        // change.
        float anim = Math.min(1f, (now - this.changeNano) / (float) this.animNanos);
        // Halfway through, progress 0.5 eases to 1 - 0.125 = 0.875.
        return 1f - (float) Math.pow(1f - anim, 3);
    }

    /**
     * 前タブ位置から現在タブ位置へ補間したハイライト X。
     *
     * @param base 先頭タブの X
     * @param step タブ間の間隔
     */
    public int highlightX(int base, int step) {
        // Math.max maps the unset index -1 to the first tab's position.
        int start = base + step * Math.max(0, prevTab);
        int off   = base + step * Math.max(0, curTab);
        // The cast truncates toward zero rather than rounding.
        return (int) (start + (off - start) * easedProgress());
    }

    /**
     * ハイライト幅。最後のタブが選択中なら {@code activeWidth}、それ以外は {@code normalWidth}。
     *
     * @param normalWidth 通常時の幅
     * @param activeWidth 最後のタブ選択時の幅
     * @param tabCount    全タブ数
     */
    public int highlightW(int normalWidth, int activeWidth, int tabCount) {
        return curTab == tabCount - 1 ? activeWidth : normalWidth;
    }
}
