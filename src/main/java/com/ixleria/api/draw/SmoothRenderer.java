/*
 * Draws antialiased GUI primitives by writing quads into the gui render type of the GuiGraphics
 * buffer source, each vertex transformed by the current pose matrix. Rounded shapes are scanned in
 * rows one physical pixel tall; at each row middle, leftX and rightX give the outline edges, and
 * corner rows get extra reduced-alpha quads beside the solid span. drawLine and fillCircle both
 * end up in fillRoundedRect. Static timing counters are filled by fillRoundedRect only while
 * profiling is enabled, and they are read through profileRounded and profileSlowPercentiles.
 */
package com.ixleria.api.draw;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * 屏幕空间 (GUI) 抗锯齿图元。
 *
 * <p><b>方案：</b> 圆角形状沿物理像素行扫描。每行发出一个实体四边形；
 * 圆角所在的行在左右边缘额外发出按 <em>次像素覆盖</em> 降低 alpha 的四边形，
 * 因此边缘为平滑的覆盖梯度而非阶梯。
 *
 * <p><b>原语：</b> {@link #fillRect} (轴对齐，单个 quad) · {@link #fillTriangles} (平坦着色) ·
 * {@link #fillTrianglesShaded} (每顶点颜色) · {@link #fillRoundedRect} · {@link #strokeRoundedRect} ·
 * {@link #fillGradientV} · {@link #drawLine} · {@link #fillCircle} · {@link #withAlpha}。
 *
 * <p><b>GuiScale：</b> 扫描步长为 1/<em>guiScale</em>，即一个物理像素。
 *
 * <p>所有图元写入 {@code GuiGraphics.bufferSource()} 的 {@code RenderType.gui()} 缓冲。
 */
public class SmoothRenderer {

    // ─────────────────────────────────────────────────────
    //  GuiScale-aware sub-pixel 量化网格
    // ─────────────────────────────────────────────────────

    /** 一个物理像素，表示为 GUI 坐标单位 (1/guiScale)。 */
    private static float getStep() {
        // The window scale is read on every call, so a changed GUI scale applies from the next
        // draw; for example, a guiScale of 2 gives rows 0.5 GUI units tall.
        return (float) (1.0 / Minecraft.getInstance().getWindow().getGuiScale());
    }

    // ─────────────────────────────────────────────────────
    //  实体矩形 — 单个轴对齐 quad
    // ─────────────────────────────────────────────────────

    public static void fillRect(GuiGraphics g, float x, float y, float w, float h, int color) {
        // The arithmetic shift sign-extends, so the mask is what isolates the alpha byte; for
        // example, 0x00FF0000 returns here without emitting anything.
        if (w <= 0 || h <= 0 || ((color >> 24) & 0xFF) == 0) return;

        Matrix4f m = g.pose().last().pose();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        VertexConsumer vc = buf.getBuffer(RenderType.gui());

        // Corners go top-left, bottom-left, bottom-right, top-right, the same winding that quad
        // uses.
        vc.addVertex(m, x,     y,     0).setColor(color);
        vc.addVertex(m, x,     y + h, 0).setColor(color);
        vc.addVertex(m, x + w, y + h, 0).setColor(color);
        vc.addVertex(m, x + w, y,     0).setColor(color);
    }

    // ─────────────────────────────────────────────────────
    //  实体三角形 — 平坦着色
    // ─────────────────────────────────────────────────────

    /**
     * 将三角形列表填充到 GUI 帧。每个三角形 6 个浮点：
     * {@code [x1,y1, x2,y2, x3,y3]}。每个三角形以重复最后一个顶点的退化 quad 发出。
     */
    public static void fillTriangles(GuiGraphics g, float[] verts, int color) {
        fillTriangles(g, verts, verts == null ? 0 : verts.length, color);
    }

    /**
     * 变种 — 仅使用数组的前 {@code usedFloats} 个浮点（向下舍入到 6 的倍数），其后的内容被忽略。
     */
    public static void fillTriangles(GuiGraphics g, float[] verts, int usedFloats, int color) {
        if (verts == null || verts.length < 6 || ((color >> 24) & 0xFF) == 0) return;

        // Example: usedFloats 14 on a 20-float array stays 14, then drops to 12, giving two
        // triangles. A value past the array length is capped, and negative values end below 6 and
        // return.
        int used = Math.min(usedFloats, verts.length);
        used -= used % 6;
        if (used < 6) return;

        Matrix4f m = g.pose().last().pose();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        VertexConsumer vc = buf.getBuffer(RenderType.gui());

        int triCount = used / 6;
        for (int t = 0; t < triCount; t++) {
            int i = t * 6;
            // 重复最后的顶点以退化成一个 quad
            vc.addVertex(m, verts[i],     verts[i + 1], 0).setColor(color);
            vc.addVertex(m, verts[i + 2], verts[i + 3], 0).setColor(color);
            vc.addVertex(m, verts[i + 4], verts[i + 5], 0).setColor(color);
            // Repeating the third vertex makes a degenerate quad, so the quad-based gui type fills
            // exactly the triangle.
            vc.addVertex(m, verts[i + 4], verts[i + 5], 0).setColor(color);
        }
    }

    /**
     * 渐变三角形 — 每顶点颜色。{@code colors} 长度至少为 {@code verts.length / 2}（每顶点一个 int）。
     */
    public static void fillTrianglesShaded(GuiGraphics g, float[] verts, int[] colors) {
        // One colour is needed per vertex; for example, 12 floats (two triangles) need at least 6
        // colours.
        if (verts == null || verts.length < 6 || colors == null || colors.length * 2 < verts.length) return;

        Matrix4f m = g.pose().last().pose();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        VertexConsumer vc = buf.getBuffer(RenderType.gui());

        // Integer division ignores any trailing floats that do not make up a whole triangle, and
        // colours are read three per triangle from index t*3.
        int triCount = verts.length / 6;
        for (int t = 0; t < triCount; t++) {
            int i = t * 6;
            int ci = t * 3;
            vc.addVertex(m, verts[i],     verts[i + 1], 0).setColor(colors[ci]);
            vc.addVertex(m, verts[i + 2], verts[i + 3], 0).setColor(colors[ci + 1]);
            vc.addVertex(m, verts[i + 4], verts[i + 5], 0).setColor(colors[ci + 2]);
            vc.addVertex(m, verts[i + 4], verts[i + 5], 0).setColor(colors[ci + 2]);
        }
    }

    // ─────────────────────────────────────────────────────
    //  圆角矩形 — 通用行扫描器（内部复用）
    // ─────────────────────────────────────────────────────

    /** 圆角矩形轮廓在行 {@code py} 处的左边界（本地 X）。 */
    private static float leftX(float py, float w, float h, float r) {
        if (r <= 0) return 0;
        // In the top corner band, dy is the distance from the arc centre's row. Example: r=4 and
        // py=1 give dy=3 and sqrt(16-9)=2.646, so the edge is at 1.354; at py=0 the edge sits at
        // r.
        if (py < r) {
            float dy = r - py;
            // Math.max keeps the root real when py falls outside the band through float error.
            return r - (float) Math.sqrt(Math.max(0f, r * r - dy * dy));
        }
        // The bottom band mirrors the top one, measured down from the line h-r.
        if (py > h - r) {
            float dy = py - (h - r);
            return r - (float) Math.sqrt(Math.max(0f, r * r - dy * dy));
        }
        return 0;
    }

    /** 圆角矩形轮廓在行 {@code py} 处的右边界（本地 X）。 */
    private static float rightX(float py, float w, float h, float r) {
        // 关于矩形中心的镜像
        return w - leftX(py, w, h, r);
    }

    // ─────────────────────────────────────────────────────
    //  圆角矩形 — 每行次像素覆盖填充
    // ─────────────────────────────────────────────────────

    public static void fillRoundedRect(GuiGraphics g, float x, float y, float w, float h, float radius, int color) {
        if (w <= 0 || h <= 0 || ((color >> 24) & 0xFF) == 0) return;
        // The radius is capped at half the shorter side so that opposite corners never overlap;
        // for example, w=10, h=6 and radius 8 give r=3. Below half a unit, including negative
        // radii, a plain quad is drawn instead.
        float r = Math.min(radius, Math.min(w, h) / 2f);
        if (r < 0.5f) {
            fillRect(g, x, y, w, h, color);
            return;
        }

        Matrix4f m = g.pose().last().pose();

        // Only the getBuffer call is bracketed here; t1 also marks the start of the emission
        // timing.
        long t0 = PROFILING ? System.nanoTime() : 0L;
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        long t1 = PROFILING ? System.nanoTime() : 0L;
        float step = getStep();
        int a = (color >> 24) & 0xFF;
        int rgb = color & 0x00FFFFFF;

        // The row loop accumulates a float step, and the last row is trimmed to whatever height
        // remains.
        for (float py = 0; py < h; py += step) {
            float rowH = Math.min(step, h - py);
            float mid = py + rowH * 0.5f;

            float lx = leftX(mid, w, h, r);
            float rx = rightX(mid, w, h, r);
            // Rows where the edges meet or cross would have no width, so they emit nothing.
            if (rx <= lx) continue;

            // Only rows inside a corner band get edge quads; straight-side rows have lx=0 and rx=w
            // and need none.
            boolean boundary = mid < r || mid > h - r;
            if (boundary) {
                // 左边缘的部分次像素覆盖
                float sl = (float) Math.floor(lx / step) * step;
                float covL = (lx - sl) / step;
                // The 0.001 threshold skips edges that already lie on the grid, and sl>=0 keeps
                // the quad within the box.
                if (covL > 0.001f && sl >= 0) {
                    int aa = (int) (a * (1f - covL));
                    if (aa > 0) quad(vc, m, x + sl, y + py, lx - sl, rowH, (aa << 24) | rgb);
                }
                // 右边缘的部分次像素覆盖
                float er = (float) Math.ceil(rx / step) * step;
                float covR = (er - rx) / step;
                if (covR > 0.001f && er <= w) {
                    int aa = (int) (a * (1f - covR));
                    if (aa > 0) quad(vc, m, x + rx, y + py, er - rx, rowH, (aa << 24) | rgb);
                }
            }
            // The solid span is emitted on every row, after any edge quads.
            quad(vc, m, x + lx, y + py, rx - lx, rowH, color);
        }

        if (PROFILING) {
            long bufferNs = t1 - t0;
            BUFFER_NANOS += bufferNs;
            if (bufferNs > BUFFER_MAX) BUFFER_MAX = bufferNs;
            // Calls slower than 1000 ns are counted and summed. Only the first 8192 are stored,
            // but SLOW_COUNT keeps counting past that.
            if (bufferNs > 1000) {
                BUFFER_SLOW_CALLS++;
                BUFFER_SLOW_NANOS += bufferNs;
                if (SLOW_COUNT < SLOW_SAMPLES.length) SLOW_SAMPLES[SLOW_COUNT] = bufferNs;
                SLOW_COUNT++;
            }
            // Emission time runs from t1 to here, so it includes getStep and the whole row loop.
            EMIT_NANOS += System.nanoTime() - t1;
            PROFILED_CALLS++;
        }
    }

    // ─────────────────────────────────────────────────────
    //  圆角矩形 — 描边环
    // ─────────────────────────────────────────────────────

    public static void strokeRoundedRect(GuiGraphics g, float x, float y, float w, float h,
                                         float radius, float thickness, int color) {
        if (w <= 0 || h <= 0 || thickness <= 0) return;
        float r = Math.min(radius, Math.min(w, h) / 2f);
        float t = thickness;
        // The inner rectangle is inset by t on each side, with an inner radius of r-t floored at
        // 0. Example: w=20, h=10, r=4 and t=1 give iw=18, ih=8 and ir=3.
        float iw = w - 2 * t, ih = h - 2 * t, ir = Math.max(0, r - t);

        Matrix4f m = g.pose().last().pose();
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        float step = getStep();
        int a = (color >> 24) & 0xFF;
        int rgb = color & 0x00FFFFFF;

        for (float py = 0; py < h; py += step) {
            float rowH = Math.min(step, h - py);
            float mid = py + rowH * 0.5f;

            float oL = leftX(mid, w, h, r);
            float oR = rightX(mid, w, h, r);
            if (oR <= oL) continue;

            // 计算内框在该行的左右边界；该行不在内框范围内时无空洞
            float innerLeft, innerRight;
            // inY moves the row middle into inner-rectangle coordinates. For rows above or below
            // the hole, the edges are swapped on purpose so that the test at 514 picks the
            // full-row branch.
            float inY = mid - t;
            if (inY < 0 || inY >= ih || iw <= 0 || ih <= 0) {
                innerLeft = oR;   // 无内框 → 无空洞
                innerRight = oL;     // → 填充整行
            } else {
                // Adding t moves the inner edges back into the outer local X.
                innerLeft  = (t + leftX(inY, iw, ih, ir));
                innerRight = (t + rightX(inY, iw, ih, ir));
            }

            // Corner bands come from the outer radius, so rows in them also antialias the inner
            // edges of both segments.
            boolean boundary = mid < r || mid > h - r;

            if (innerLeft >= oR || innerRight <= oL) {
                // 无空洞 → 填充整行
                aaRow(vc, m, x, y + py, oL, oR, w, rowH, color, a, rgb, step, boundary);
            } else {
                // 左侧段 [外左, 内左]
                if (innerLeft > oL)
                    aaRow(vc, m, x, y + py, oL, innerLeft, w, rowH, color, a, rgb, step, boundary);
                // 右侧段 [内右, 外右]
                if (oR > innerRight)
                    aaRow(vc, m, x, y + py, innerRight, oR, w, rowH, color, a, rgb, step, boundary);
            }
        }
    }

    /** 在 {@code (x, py)} 所在行发出一段 {@code [lo, hi]} (本地 X) 的填充，边界行带边缘覆盖。 */
    private static void aaRow(VertexConsumer vc, Matrix4f m, float x, float py,
                              float lo, float hi, float w, float rowH,
                              int color, int a, int rgb, float step, boolean boundary) {
        // The edge quads extend outward from the span, left of lo and right of hi. For ring
        // segments this places them inside the hole, next to the inner outline.
        if (hi <= lo) return;
        if (boundary) {
            // 左边缘覆盖
            float sl = (float) Math.floor(lo / step) * step;
            float cov = (lo - sl) / step;
            if (cov > 0.001f && sl >= 0) {
                int aa = (int) (a * (1f - cov));
                if (aa > 0) quad(vc, m, x + sl, py, lo - sl, rowH, (aa << 24) | rgb);
            }
            // 右边缘覆盖
            float er = (float) Math.ceil(hi / step) * step;
            float cov2 = (er - hi) / step;
            if (cov2 > 0.001f && er <= w) {
                int aa = (int) (a * (1f - cov2));
                if (aa > 0) quad(vc, m, x + hi, py, er - hi, rowH, (aa << 24) | rgb);
            }
        }
        // 实体内部部分 (始终为 quad)
        quad(vc, m, x + lo, py, hi - lo, rowH, color);
    }

    // ─────────────────────────────────────────────────────
    //  垂直渐变矩形 — 上下两色渐变
    // ─────────────────────────────────────────────────────

    public static void fillGradientV(GuiGraphics g, float x, float y, float w, float h, int topColor, int bottomColor) {
        // No size or alpha checks are made here; the GPU interpolates colour between the top and
        // bottom vertex pairs.
        Matrix4f m = g.pose().last().pose();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        VertexConsumer vc = buf.getBuffer(RenderType.gui());
        // Top vertices use topColor, bottom uses bottomColor
        vc.addVertex(m, x,     y,     0).setColor(topColor);
        vc.addVertex(m, x,     y + h, 0).setColor(bottomColor);
        vc.addVertex(m, x + w, y + h, 0).setColor(bottomColor);
        vc.addVertex(m, x + w, y,     0).setColor(topColor);
    }

    // ─────────────────────────────────────────────────────
    //  实体 quad 原语
    // ─────────────────────────────────────────────────────

    /** 发出一个轴对齐 quad；宽或高非正时跳过。 */
    private static void quad(VertexConsumer vc, Matrix4f m, float x, float y, float w, float h, int color) {
        // Zero-width edge slivers and degenerate spans are dropped here, so callers need not check
        // them.
        if (w <= 0 || h <= 0) return;
        vc.addVertex(m, x,     y,     0).setColor(color);
        vc.addVertex(m, x,     y + h, 0).setColor(color);
        vc.addVertex(m, x + w, y + h, 0).setColor(color);
        vc.addVertex(m, x + w, y,     0).setColor(color);
    }

    // ─────────────────────────────────────────────────────
    //  颜色 helpers
    // ─────────────────────────────────────────────────────

    /** Multiply an ARGB8 color's alpha channel by {@code alpha} (no clamping). */
    public static int withAlpha(int color, float alpha) {
        // Example: 0x80FF0000 with alpha 0.5 gives a=64, which is 0x40FF0000. An alpha above 1 can
        // push a over 255, and its high bits then shift out past bit 31.
        int a = (int) (((color >> 24) & 0xFF) * alpha);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    // ─────────────────────────────────────────────────────
    //  线条绘制 — 厚度 + 方向，带抗锯齿圆头
    // ─────────────────────────────────────────────────────

    /**
     * 绘制一条厚度 {@code thickness} 的线，连接 (x1,y1) 到 (x2,y2)。
     * 线条由一个旋转的四边形外加两端的抗锯齿圆头组成。
     */
    public static void drawLine(GuiGraphics g, float x1, float y1, float x2, float y2, float thickness, int color) {
        if (((color >> 24) & 0xFF) == 0) return;

        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Lines shorter than 0.001 draw nothing, not even their end caps.
        if (len < 0.001f) return;

        // 垂直于线条方向
        float nx = -dy / len * (thickness * 0.5f);
        float ny =  dx / len * (thickness * 0.5f);
        // 沿线条方向
        float tx =  dx / len * (thickness * 0.5f);
        float ty =  dy / len * (thickness * 0.5f);

        Matrix4f m = g.pose().last().pose();
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());

        // 矩形主体
        vc.addVertex(m, x1 - nx, y1 - ny, 0).setColor(color);
        vc.addVertex(m, x1 + nx, y1 + ny, 0).setColor(color);
        vc.addVertex(m, x2 + nx, y2 + ny, 0).setColor(color);
        vc.addVertex(m, x2 - nx, y2 - ny, 0).setColor(color);

        // 端点圆盖
        float halfT = thickness * 0.5f;
        // Each cap is a circle of radius half the thickness, so a thickness under 1 makes square
        // caps and a thickness of 0 or less makes none.
        fillCircle(g, x1, y1, halfT, color);
        fillCircle(g, x2, y2, halfT, color);
    }

    // ─────────────────────────────────────────────────────
    //  圆 — 通过矩形圆角填充
    // ─────────────────────────────────────────────────────

    /** 以 (cx, cy) 为中心、半径为 {@code radius} 的实心圆。 */
    public static void fillCircle(GuiGraphics g, float cx, float cy, float radius, int color) {
        float r = radius;
        // A square of side 2r with radius r is capped at exactly r, which makes every row an arc
        // row.
        fillRoundedRect(g, cx - r, cy - r, r * 2, r * 2, r, color);
    }

    // ─────────────────────────────────────────────────────
    //  Profiling ── fillRoundedRect 的计时统计
    // ─────────────────────────────────────────────────────

    private static volatile boolean PROFILING;
    /**
     * These accumulators are plain statics updated inside fillRoundedRect and zeroed by profile.
     */
    private static long BUFFER_NANOS, BUFFER_MAX;
    private static int BUFFER_SLOW_CALLS;
    private static long BUFFER_SLOW_NANOS;
    /** 慢调用样本的存储上限。 */
    private static final long[] SLOW_SAMPLES = new long[8192];
    /**
     * This counts every slow call, even after the sample array is full.
     */
    private static int SLOW_COUNT;
    private static long EMIT_NANOS;
    private static int PROFILED_CALLS;

    /** 启用/禁用计时并重置累加器。 */
    public static void profile(boolean enable) {
        // Any call, including profile(false), clears all totals.
        PROFILING = enable;
        BUFFER_NANOS = BUFFER_MAX = EMIT_NANOS = 0;
        BUFFER_SLOW_CALLS = SLOW_COUNT = PROFILED_CALLS = 0;
        BUFFER_SLOW_NANOS = 0;
    }

    /**
     * 慢 getBuffer() 调用 (超过 1000 ns) 的百分位，单位纳秒：
     * {@code [p50, p95, p99, 已存样本数, 慢调用总数]}。
     */
    public static long[] profileSlowPercentiles() {
        // Percentiles cover only the stored samples. The copy is sorted, so the sample array keeps
        // its insertion order.
        int n = Math.min(SLOW_COUNT, SLOW_SAMPLES.length);
        if (n == 0) return new long[]{0, 0, 0, 0, SLOW_COUNT};
        long[] s = Arrays.copyOf(SLOW_SAMPLES, n);
        Arrays.sort(s);
        // Example: for n=10, p50 reads index 4, and both p95 and p99 read index 9.
        return new long[]{s[rank(n, 0.50)], s[rank(n, 0.95)], s[rank(n, 0.99)], n, SLOW_COUNT};
    }

    /** 最近秩百分位：索引为 {@code ceil(p*n) - 1}，限制在 {@code [0, n-1]}。 */
    private static int rank(int n, double p) {
        // Clamping keeps the index valid for small n; for example, n=1 always gives 0.
        return Math.min(n - 1, Math.max(0, (int) Math.ceil(p * n) - 1));
    }

    /**
     * 圆角填充的累计开销：{@code [bufferNs, emitNs, calls, bufferMaxNs, bufferSlowCalls, bufferSlowNs]}。
     * {@code bufferNs} 为 getBuffer() 耗时；{@code emitNs} 为发出 quad 的耗时；最后两项只统计慢调用。
     */
    public static long[] profileRounded() {
        // PROFILED_CALLS and BUFFER_SLOW_CALLS are widened to long so that everything fits in a
        // single snapshot array.
        return new long[]{BUFFER_NANOS, EMIT_NANOS, PROFILED_CALLS, BUFFER_MAX, BUFFER_SLOW_CALLS, BUFFER_SLOW_NANOS};
    }
}
