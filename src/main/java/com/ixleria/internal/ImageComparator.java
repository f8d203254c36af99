/*
 * Computes similarity scores between two same-sized ARGB images, each an array of w*h pixels in
 * row order. All three public measures first reduce each image to one luminance value per pixel.
 * SSIM then compares local statistics in overlapping windows. The two edge measures run a Sobel
 * filter, then either measure how far thresholded edges moved or how much gradient strength
 * changed. The methods share no state and can be called in any order.
 */
package com.ixleria.internal;

/**
 * 两张 ARGB 像素数组 (pixels[y*w+x] = 0xAARRGGBB) 的结构与边缘相似度，供 {@link ImageDiff#compare} 使用。
 *
 * <p>亮度按 alpha 合成到黑底后取 Rec.601 luma。SSIM 在 8×8 窗口 (步长 4) 上计算；边缘为 Sobel 梯度幅值
 * 超过阈值的像素，边缘迁移量为一图的每个边缘像素到另一图最近边缘像素的棋盘距离 (px)。
 */
public final class ImageComparator {

    private static final int WINDOW = 8;
    private static final int STEP = 4;
    /**
     * These are the SSIM stabilizing constants for a value range of 255 (K1 0.01, K2 0.03), giving
     * 6.5025 and 58.5225. They keep the ratio finite in flat, dark windows.
     */
    private static final double C1 = (0.01 * 255) * (0.01 * 255);
    private static final double C2 = (0.03 * 255) * (0.03 * 255);

    /** SSIM 窗口均值与最坏窗口值。 */
    public record SsimResult(double mean, double min) {
        public double getMean() { return mean; }
        public double getMin() { return min; }
    }

    /** 边缘迁移量：最大值与均值 (px)。 */
    public record EdgeResult(double maxPx, double meanPx) {
        public double getMaxPx() { return maxPx; }
        public double getMeanPx() { return meanPx; }
    }

    public static SsimResult computeSsim(int[] a, int[] b, int w, int h) {
        double[] la = luma(a), lb = luma(b);
        // The window shrinks to the image's short side when that side is under 8 pixels. Windows
        // step by 4, so neighbouring windows overlap by half. For example, a 20x12 image gives x0
        // values 0, 4, 8 and 12 and y0 values 0 and 4, which makes 8 windows.
        int win = Math.min(WINDOW, Math.min(w, h));
        double sum = 0, min = Double.MAX_VALUE;
        int n = 0;
        for (int y0 = 0; y0 + win <= h; y0 += STEP) {
            for (int x0 = 0; x0 + win <= w; x0 += STEP) {
                double s = windowSsim(la, lb, w, x0, y0, win);
                sum += s;
                min = Math.min(min, s);
                n++;
            }
        }
        // If no window was counted, the mean and the minimum both report 1, the score of identical
        // images.
        return n == 0 ? new SsimResult(1, 1) : new SsimResult(sum / n, min);
    }

    private static double windowSsim(double[] a, double[] b, int w, int x0, int y0, int win) {
        int n = win * win;
        double ma = 0, mb = 0;
        for (int y = y0; y < y0 + win; y++) {
            for (int x = x0; x < x0 + win; x++) {
                ma += a[y * w + x];
                mb += b[y * w + x];
            }
        }
        ma /= n;
        mb /= n;
        double va = 0, vb = 0, cov = 0;
        for (int y = y0; y < y0 + win; y++) {
            for (int x = x0; x < x0 + win; x++) {
                double da = a[y * w + x] - ma, db = b[y * w + x] - mb;
                va += da * da;
                vb += db * db;
                cov += da * db;
            }
        }
        va /= n;
        vb /= n;
        cov /= n;
        // Uses population variance and covariance (divided by n). For identical windows the
        // numerator and denominator factors match, so the score is exactly 1. Opposite contrast
        // makes cov negative and can push the score below 0.
        return ((2 * ma * mb + C1) * (2 * cov + C2)) / ((ma * ma + mb * mb + C1) * (va + vb + C2));
    }

    /** 双向边缘迁移：a 的边缘到 b 最近边缘、b 的边缘到 a 最近边缘，取最大与均值。一方无边缘时迁移量为图幅。 */
    public static EdgeResult compareEdges(int[] a, int[] b, int w, int h, int threshold) {
        // For each pixel, da holds the distance to b's nearest edge and is read at a's edge
        // pixels; db works the other way round.
        boolean[] ea = edges(sobel(luma(a), w, h), threshold), eb = edges(sobel(luma(b), w, h), threshold);
        int[] da = distanceToEdges(eb, w, h), db = distanceToEdges(ea, w, h);
        double max = 0, sum = 0;
        int n = 0;
        for (int i = 0; i < ea.length; i++) {
            if (ea[i]) { max = Math.max(max, da[i]); sum += da[i]; n++; }
            // A pixel that is an edge in both images is counted twice, each time with distance 0.
            // If neither image has edges, max and mean stay 0. If only one image has edges, each
            // of its edge pixels contributes max(w, h).
            if (eb[i]) { max = Math.max(max, db[i]); sum += db[i]; n++; }
        }
        return new EdgeResult(max, n == 0 ? 0 : sum / n);
    }

    /** 任一图为边缘的像素上，两图 Sobel 幅值 (夹到 255) 之差的均值，归一到 [0, 1]。 */
    public static double meanEdgeDifference(int[] a, int[] b, int w, int h, int threshold) {
        double[] sa = sobel(luma(a), w, h), sb = sobel(luma(b), w, h);
        double sum = 0;
        int n = 0;
        for (int i = 0; i < sa.length; i++) {
            if (sa[i] > threshold || sb[i] > threshold) {
                // Each magnitude is capped at 255 before the difference is taken. For example, 300
                // against 100 gives (255 - 100) / 255, about 0.61.
                sum += Math.abs(Math.min(255, sa[i]) - Math.min(255, sb[i])) / 255.0;
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    private static double[] luma(int[] argb) {
        double[] out = new double[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // Multiplying by alpha composites onto black. 0x80FFFFFF gives about 128, and opaque
            // white gives 255 because the weights sum to 1.
            double a = (c >>> 24) / 255.0;
            out[i] = (0.299 * ((c >> 16) & 0xFF) + 0.587 * ((c >> 8) & 0xFF) + 0.114 * (c & 0xFF)) * a;
        }
        return out;
    }

    /** Sobel 梯度幅值；图外像素取最近边界像素。 */
    private static double[] sobel(double[] l, int w, int h) {
        double[] out = new double[l.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double gx = at(l, w, h, x + 1, y - 1) + 2 * at(l, w, h, x + 1, y) + at(l, w, h, x + 1, y + 1)
                        - at(l, w, h, x - 1, y - 1) - 2 * at(l, w, h, x - 1, y) - at(l, w, h, x - 1, y + 1);
                double gy = at(l, w, h, x - 1, y + 1) + 2 * at(l, w, h, x, y + 1) + at(l, w, h, x + 1, y + 1)
                        - at(l, w, h, x - 1, y - 1) - 2 * at(l, w, h, x, y - 1) - at(l, w, h, x + 1, y - 1);
                // The magnitude can reach about 1442 (1020 on both axes times root two), well
                // above 255, which is why meanEdgeDifference clamps it.
                out[y * w + x] = Math.sqrt(gx * gx + gy * gy);
            }
        }
        return out;
    }

    private static double at(double[] l, int w, int h, int x, int y) {
        // Clamping the coordinates repeats the border pixels, so a uniform image has zero gradient
        // along its borders too.
        return l[Math.max(0, Math.min(h - 1, y)) * w + Math.max(0, Math.min(w - 1, x))];
    }

    private static boolean[] edges(double[] magnitude, int threshold) {
        boolean[] out = new boolean[magnitude.length];
        for (int i = 0; i < magnitude.length; i++) out[i] = magnitude[i] > threshold;
        return out;
    }

    /** 每个像素到最近边缘像素的棋盘距离 (两遍扫描)；无边缘时全为 max(w, h)。 */
    private static int[] distanceToEdges(boolean[] edge, int w, int h) {
        int far = Math.max(w, h);
        int[] d = new int[edge.length];
        // Edge pixels start at 0 and all others at max(w, h), which no real distance inside the
        // image exceeds. Without edges, nothing gets lowered.
        for (int i = 0; i < d.length; i++) d[i] = edge[i] ? 0 : far;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // The forward pass takes the left, up, up-left and up-right neighbours, and the
                // backward pass takes the mirrored four. Each step costs 1 in all eight
                // directions, which gives chessboard distance. For example, with one edge at (0,0)
                // in a 3x3 image, pixel (2,1) ends at 2.
                if (x > 0) d[i] = Math.min(d[i], d[i - 1] + 1);
                if (y > 0) {
                    d[i] = Math.min(d[i], d[i - w] + 1);
                    if (x > 0) d[i] = Math.min(d[i], d[i - w - 1] + 1);
                    if (x < w - 1) d[i] = Math.min(d[i], d[i - w + 1] + 1);
                }
            }
        }
        for (int y = h - 1; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                int i = y * w + x;
                if (x < w - 1) d[i] = Math.min(d[i], d[i + 1] + 1);
                if (y < h - 1) {
                    d[i] = Math.min(d[i], d[i + w] + 1);
                    if (x < w - 1) d[i] = Math.min(d[i], d[i + w + 1] + 1);
                    if (x > 0) d[i] = Math.min(d[i], d[i + w - 1] + 1);
                }
            }
        }
        return d;
    }
}
