/*
 * Measures how a current screenshot differs from a baseline in three ways: a per-pixel channel
 * comparison with a tolerance (diffStats), a structural and edge report computed by
 * ImageComparator over repacked ARGB arrays (compare, via toPixelArray), and a visual diff image
 * (diffImage). The statistics and the report cover only the top-left region both images share,
 * while the diff image spans the larger size and marks the non-shared part separately. The caller
 * must close every NativeImage it passes in and the one returned.
 */
package com.ixleria.internal;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * 视觉回归中两张 PNG 的像素级对比。
 *
 * <p>除逐像素相似度外，还用 {@link ImageComparator.SsimResult} /
 * {@link ImageComparator.EdgeResult} 量化结构与边缘差异。{@link #compare}
 * 把 SSIM + Sobel 边缘统一成一份 {@link SimilarityReport}。
 */
public final class ImageDiff {

    /** 默认通道容差：任一通道差超过即记为不匹配。 */
    public static final int DEFAULT_TOLERANCE = 4;

    /**
     * SSIM 与边缘指标的对比报告，详见 {@link #compare}。
     */
    public record SimilarityReport(double ssimMean, double ssimMin, double edgeMaxPx,
                                   double edgeMeanPx, double edgeCoverageDelta) {
        public double getSsimMean() { return ssimMean; }
        public double getEdgeMaxPx() { return edgeMaxPx; }
        public double getEdgeCoverageDelta() { return edgeCoverageDelta; }
    }

    /**
     * 两张 PNG 像素级对比结果。
     *
     * @param width          公共区域宽
     * @param height         公共区域高
     * @param totalPixels    公共区域总像素
     * @param matchingPixels 与基线像素差 ≤ 容差的像素数
     * @param similarity     matchingPixels / totalPixels
     * @param maxAbsDiff     最大单通道差 (0-255)
     */
    public record PixelDiffStats(int width, int height, int totalPixels,
                                 long matchingPixels, double similarity, long maxAbsDiff) {
        public double getSimilarity() { return similarity; }
    }

    /** NativeImage → 与 {@link ImageComparator} 兼容的 ARGB 像素数组 (原始 pixels[y*w+x] = 0xAARRGGBB)。 */
    public static int[] toPixelArray(NativeImage img, int width, int height) {
        // The array is row-major over the requested width and height, so passing a smaller size
        // takes just the image's top-left region.
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgba = img.getPixelRGBA(x, y); // ABGR layout: 0xAABBGGRR
                int a = (rgba >>> 24) & 0xFF;
                int b = (rgba >>> 16) & 0xFF;
                int g = (rgba >>> 8) & 0xFF;
                int r = rgba & 0xFF;
                // Repacks the channels into 0xAARRGGBB, e.g. 0xFF0000FF as read becomes
                // 0xFFFF0000.
                out[y * width + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    /**
     * 两张图公共区域的 SSIM 平均 + 最坏窗口，加 Sobel 边缘迁移量。
     */
    public static SimilarityReport compare(NativeImage base, NativeImage current) {
        // A null image or an empty shared region gives an all-zero report instead of an exception.
        if (base == null || current == null) return new SimilarityReport(0, 0, 0, 0, 0);
        // Only the shared top-left w×h region is compared, so a size difference alone does not
        // lower these scores.
        int w = Math.min(base.getWidth(), current.getWidth());
        int h = Math.min(base.getHeight(), current.getHeight());
        if (w <= 0 || h <= 0) return new SimilarityReport(0, 0, 0, 0, 0);
        int[] pa = toPixelArray(base, w, h);
        int[] pb = toPixelArray(current, w, h);
        ImageComparator.SsimResult ssim = ImageComparator.computeSsim(pa, pb, w, h);
        // The report's edgeCoverageDelta is taken from meanEdgeDifference, not from this
        // EdgeResult; both edge calls receive the same 64 argument.
        ImageComparator.EdgeResult edge = ImageComparator.compareEdges(pa, pb, w, h, 64);
        double edgeMean = ImageComparator.meanEdgeDifference(pa, pb, w, h, 64);
        return new SimilarityReport(ssim.getMean(), ssim.getMin(), edge.getMaxPx(), edge.getMeanPx(), edgeMean);
    }

    /**
     * 两张 PNG 像素级差异统计。任一为 null 或公共区域为零尺寸时返回全零统计。
     *
     * @param tolerance 通道差容忍阈值
     */
    public static PixelDiffStats diffStats(NativeImage base, NativeImage current, int tolerance) {
        if (base == null || current == null) {
            return new PixelDiffStats(0, 0, 0, 0, 0.0, 0);
        }
        int w = Math.min(base.getWidth(), current.getWidth());
        int h = Math.min(base.getHeight(), current.getHeight());
        if (w <= 0 || h <= 0) {
            return new PixelDiffStats(0, 0, 0, 0, 0.0, 0);
        }
        // The pixel total is computed as a long so w*h is not multiplied in int.
        long total = (long) w * h;
        long match = 0;
        long maxDiff = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int bp = base.getPixelRGBA(x, y);
                int cp = current.getPixelRGBA(x, y);
                // Only the three low bytes are compared, and alpha is ignored; because only the
                // largest channel difference counts, channel order does not matter, e.g.
                // differences 3, 5 and 0 give d = 5, which fails the default tolerance of 4.
                long dr = Math.abs(((bp >>> 16) & 0xFF) - ((cp >>> 16) & 0xFF));
                long dg = Math.abs(((bp >>> 8) & 0xFF) - ((cp >>> 8) & 0xFF));
                long db = Math.abs((bp & 0xFF) - (cp & 0xFF));
                long d = Math.max(dr, Math.max(dg, db));
                if (d > maxDiff) maxDiff = d;
                if (d <= tolerance) match++;
            }
        }
        // Similarity is the matching fraction of the shared region, e.g. 9990 matches out of
        // 100×100 pixels gives 0.999.
        return new PixelDiffStats(w, h, (int) total, match, (double) match / total, maxDiff);
    }

    /**
     * 生成差异图：相同区域为不透明暗灰，差异区域按通道最大差染色 (alpha=255, R=maxDiff)。
     * 尺寸按两图最大轴取，多出区域填品红。
     */
    public static NativeImage diffImage(NativeImage base, NativeImage current, int tolerance) {
        if (base == null || current == null) return null;
        // The output spans the larger width and height, while bw and bh bound the region that both
        // inputs cover.
        int w = Math.max(base.getWidth(), current.getWidth());
        int h = Math.max(base.getHeight(), current.getHeight());
        int bw = Math.min(base.getWidth(), current.getWidth());
        int bh = Math.min(base.getHeight(), current.getHeight());
        NativeImage out = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels outside the shared region are painted magenta so that size differences
                // stay visible.
                if (x >= bw || y >= bh) {
                    out.setPixelRGBA(x, y, 0xFFFF00FF); // ABGR magenta for structural mismatch
                    continue;
                }
                int bp = base.getPixelRGBA(x, y);
                int cp = current.getPixelRGBA(x, y);
                int r1 = (bp >>> 16) & 0xFF, g1 = (bp >>> 8) & 0xFF, b1 = bp & 0xFF;
                int r2 = (cp >>> 16) & 0xFF, g2 = (cp >>> 8) & 0xFF, b2 = cp & 0xFF;
                int maxD = Math.max(Math.abs(r1 - r2), Math.max(Math.abs(g1 - g2), Math.abs(b1 - b2)));
                if (maxD <= tolerance) {
                    // Matching pixels become grey at a quarter of their average brightness, e.g.
                    // white (255, 255, 255) gives v = 63.
                    int v = (r1 + g1 + b1) / 3 / 4;
                    out.setPixelRGBA(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
                } else {
                    int dr = Math.min(255, maxD);
                    // Differing pixels get an intensity equal to the largest channel difference,
                    // e.g. a difference of 200 gives 200 in the low byte; the cap at 255 only
                    // bounds it.
                    out.setPixelRGBA(x, y, 0xFF000000 | dr);
                }
            }
        }
        return out;
    }
}
