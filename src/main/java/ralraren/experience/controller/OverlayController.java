package ralraren.experience.controller;

/**
 * 開閉する overlay の状態 holder。描画は持たず、screen が {@link #isOpen()} を描画条件に使う。
 */
public abstract class OverlayController {
    /**
     * Starts closed. Only setOpen and toggle change it.
     */
    private boolean open;

    /** overlay が開いているか。 */
    public boolean isOpen() {
        return open;
    }

    /** 開閉を明示的に設定する。 */
    public void setOpen(boolean open) {
        this.open = open;
    }

    /** 開閉を反転する。 */
    public void toggle() {
        open = !open;
    }
}
