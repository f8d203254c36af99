package ralraren.experience.controller;

/**
 * 等間隔タイル格子のヒットテスト / 配置ヘルパ。
 *
 * <p>各タイルの起点座標を index から引き直す時の、列/行逆算を 1 箇所に集約する。</p>
 */
public final class TileGrid {

    private final int originX, originY;
    private final int cols;
    private final int colStride, rowStride;
    private final int tileW, tileH;

    /**
     * @param originX 0 列目の左端 X
     * @param originY 0 行目の上端 Y
     * @param cols    列数 (1 以上を要求、 ctor で IllegalArgumentException)
     * @param colStride 列間隔 (slot stride = tileW + gap)
     * @param rowStride 行間隔 (slot stride = tileH + gap)
     * @param tileW   タイル表示幅
     * @param tileH   タイル表示高さ
     */
    public TileGrid(int originX, int originY, int cols, int colStride, int rowStride,
                    int tileW, int tileH) {
        // cols is the divisor in col, row and contentHeight, so zero would throw
        // ArithmeticException there.
        if (cols < 1) throw new IllegalArgumentException("cols must be >= 1");
        this.originX = originX;
        this.originY = originY;
        this.cols = cols;
        this.colStride = colStride;
        this.rowStride = rowStride;
        this.tileW = tileW;
        this.tileH = tileH;
    }

    /**
     * 該当タイルの列 index (0-based)、 i % cols を返す。
     *
     * @param i 可視順の index
     */
    public int col(int i) { return i % cols; }

    /**
     * 該当タイルの行 index (0-based)、 行は上 → 下、 i / cols を返す。
     *
     * @param i 可視順の index
     */
    public int row(int i) { return i / cols; }

    /**
     * 該当タイルの表示 X (= タイルの左端)。
     *
     * @param i 可視順の index
     */
    public int tileX(int i) { return originX + col(i) * colStride; }

    /**
     * 該当タイルの表示 Y = {@code originY + row(i)*rowStride - scrollOffset}。
     *
     * @param i            可視順の index
     * @param scrollOffset スクロール量 (px)
     */
    public int tileY(int i, int scrollOffset) {
        // hitTest adds scrollOffset back, so both must agree.
        return originY + row(i) * rowStride - scrollOffset;
    }

    /**
     * 与えられた item 数が占める全体高さ (行数 × rowStride)。
     * 0 item 以下のときは 0。
     *
     * @param items 品目数
     */
    public int contentHeight(int items) {
        // Ceiling row count: 7 items, 3 columns gives 6 / 3 + 1 = 3 rows.
        return items <= 0 ? 0 : (((items - 1) / cols) + 1) * rowStride;
    }

    /**
     * カーソル位置に該当する可視順 index、 範囲外のとき -1。
     * タイル間の隙間 (colStride - tileW / rowStride - tileH) も -1。
     *
     * @param mouseX       クリック X
     * @param mouseY       クリック Y
     * @param scrollOffset スクロール量 (px)
     * @param items        品目数
     */
    public int hitTest(double mouseX, double mouseY, int scrollOffset, int items) {
        int lx = (int) mouseX - originX;
        // スクロール分を足して内容座標に直す
        int ly = (int) mouseY - originY + scrollOffset;
        // Checked before dividing because Java integer division truncates toward zero, so lx = -5
        // would otherwise give c = 0.
        if (lx < 0 || ly < 0) return -1;
        int c = lx / colStride;
        // Without this, a click right of the last column would wrap into the next row, since i = r
        // * cols + c.
        if (c >= cols) return -1;
        // 列内でタイル幅を超えた位置は隙間
        if (lx - c * colStride >= tileW) return -1;
        int r = ly / rowStride;
        // 縦方向も同じくタイル高さで判定
        if (ly - r * rowStride >= tileH) return -1;
        int i = r * cols + c;
        // Rejects empty slots in a partial last row: 7 items, 3 columns, row 2 column 1 gives i =
        // 7.
        return (i >= 0 && i < items) ? i : -1;
    }
}
