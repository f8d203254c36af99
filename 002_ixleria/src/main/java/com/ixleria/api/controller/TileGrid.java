package com.ixleria.api.controller;

/**
 * 一定のストライドで並ぶタイル格子の位置計算とヒットテスト。
 * 列 {@code c} は {@code originX + c*colStride} から始まり、行も {@code rowStride} で同じ。
 */
public final class TileGrid {

    /** origin は第 0 タイルの左上。 */
    private final int originX;
    private final int originY;
    private final int cols;
    /** 列の間隔 (px)。 */
    private final int colStride;
    /** 行の間隔 (px)。 */
    private final int rowStride;
    /**
     * 各タイルのヒット矩形のサイズ。ストライドより小さければ間隔部分はヒットしない。
     */
    private final int tileW;
    private final int tileH;

    public TileGrid(int originX, int originY, int cols, int colStride, int rowStride, int tileW, int tileH) {
        if (cols < 1) {
            throw new IllegalArgumentException("cols must be >= 1");
        }
        this.originX = originX;
        this.originY = originY;
        this.cols = cols;
        this.colStride = colStride;
        this.rowStride = rowStride;
        this.tileW = tileW;
        this.tileH = tileH;
    }

    public int col(int nth) {
        return nth % cols;
    }

    public int row(int nth) {
        return nth / cols;
    }

    /** タイル {@code nth} の X 座標。 */
    public int tileX(int nth) {
        return originX + col(nth) * colStride;
    }

    /** タイル {@code nth} の Y 座標 ({@code offsetY} はスクロール量)。 */
    public int tileY(int nth, int offsetY) {
        return originY + row(nth) * rowStride - offsetY;
    }

    /** {@code nth} 個のタイルが占める高さ。 */
    public int contentHeight(int nth) {
        if (nth <= 0) {
            return 0;
        }
        return ((nth - 1) / cols + 1) * rowStride;
    }

    /**
     * 画面座標とスクロール量から、ヒットしたタイル番号を返す。
     * ヒットなし (または格子外) なら -1。
     */
    public int hitTest(double mouseX, double mouseY, int offsetY, int nth) {
        int lx = (int) mouseX - originX;
        int ly = (int) mouseY - originY + offsetY;
        if (lx < 0 || ly < 0) {
            return -1;
        }
        int c = lx / colStride;
        if (c >= cols) {
            return -1; // beyond the right column
        }
        if (lx - c * colStride >= tileW) {
            return -1; // breathing-room slivers are dead zones, not cells
        }
        int r = ly / rowStride;
        if (ly - r * rowStride >= tileH) {
            return -1;
        }
        int idx = r * cols + c;
        return idx >= 0 && idx < nth ? idx : -1;
    }
}
