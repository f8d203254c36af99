/*
 * Draws filled rectangles, triangles, rounded rectangles, rounded outlines, vertical gradients,
 * lines and circles by writing vertices straight into the GuiGraphics buffer source under
 * RenderType.gui(), each one transformed by the current pose matrix. Every primitive is sent as
 * four vertices, so triangles repeat their last vertex. Rounded shapes are scanned in horizontal
 * strips one physical pixel tall (getStep), and leftX/rightX clip each strip to the corner arcs.
 * On corner rows, thin slivers with reduced alpha soften the stepped edge. drawLine and fillCircle
 * reuse fillRoundedRect, so circles are squares whose corner radius is half the side.
 */
package ralraren.mcss3.draw;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * 抗锯齿渲染工具
 * <p>
 * 通过以下机制实现平滑边缘：
 * <ul>
 *   <li>逐行步进扫描，圆角边缘按覆盖率混合 alpha。</li>
 *   <li>步长为一个实际屏幕像素（1 / guiScale 个 GUI 单位）。</li>
 *   <li>矩形支持浮点坐标。</li>
 *   <li>三角形支持坐标数组与逐顶点颜色。</li>
 * </ul>
 * <p>
 * 所有方法继承 GuiGraphics 的当前变换矩阵（缩放/平移）。
 */
public class SmoothRenderer {

    /** 一个 step 等于一个实际屏幕像素 */
    private static float getStep() {
        // The step is the reciprocal of the GUI scale, so at scale 2 each strip is 0.5 GUI units
        // tall, which is one physical pixel.
        double scale = Minecraft.getInstance().getWindow().getGuiScale();
        return (float) (1.0 / scale);
    }

    // ──────────────────────────────────────────────────────────────────
    // 基础图元
    // ──────────────────────────────────────────────────────────────────

    public static void fillRect(GuiGraphics g, float x, float y, float width, float height, int color) {
        // A zero alpha byte means the colour is fully transparent, so nothing is emitted. The
        // vertices run top-left, bottom-left, bottom-right, top-right.
        if (width <= 0 || height <= 0 || ((color >> 24) & 0xFF) == 0) return;
        Matrix4f mat = g.pose().last().pose();
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.gui());
        buffer.addVertex(mat, x, y, 0).setColor(color);
        buffer.addVertex(mat, x, y + height, 0).setColor(color);
        buffer.addVertex(mat, x + width, y + height, 0).setColor(color);
        buffer.addVertex(mat, x + width, y, 0).setColor(color);
    }

    public static void fillTriangles(GuiGraphics g, float[] vertices, int color) {
        // A null array maps to a count of 0, and the overload then returns at its own null check.
        fillTriangles(g, vertices, vertices == null ? 0 : vertices.length, color);
    }

    public static void fillTriangles(GuiGraphics g, float[] vertices, int vertexCount, int color) {
        if (vertices == null || vertices.length < 6 || ((color >> 24) & 0xFF) == 0) return;
        // vertexCount counts floats, not points. It is clamped to the array length and rounded
        // down to whole triangles of six floats. For example, a count of 14 with 20 floats gives
        // 12 usable floats, which is two triangles. A negative count leaves usable below 6, so the
        // method returns.
        int count = Math.min(vertexCount, vertices.length);
        int usable = count - (count % 6);
        if (usable < 6) return;
        Matrix4f mat = g.pose().last().pose();
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.gui());
        int triangleCount = usable / 6;
        for (int tri = 0; tri < triangleCount; tri++) {
            int base = tri * 6;
            buffer.addVertex(mat, vertices[base], vertices[base + 1], 0).setColor(color);
            buffer.addVertex(mat, vertices[base + 2], vertices[base + 3], 0).setColor(color);
            buffer.addVertex(mat, vertices[base + 4], vertices[base + 5], 0).setColor(color);
            buffer.addVertex(mat, vertices[base + 4], vertices[base + 5], 0).setColor(color); // 重复尾点补齐为四边形
        }
    }

    public static void fillTrianglesShaded(GuiGraphics g, float[] vertices, int[] colors) {
        if (vertices == null || vertices.length < 6) return;
        // One colour is needed per point, which is three per triangle. Twelve floats (two
        // triangles) need at least six colours, because 6 * 2 >= 12. Unlike the flat variants, no
        // alpha check is made, so transparent colours are still emitted.
        if (colors == null || colors.length * 2 < vertices.length) return;
        Matrix4f mat = g.pose().last().pose();
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.gui());
        // Trailing floats that do not complete a triangle are dropped by the integer division.
        int triangleCount = vertices.length / 6;
        for (int tri = 0; tri < triangleCount; tri++) {
            int base = tri * 6;
            int colorBase = tri * 3;
            buffer.addVertex(mat, vertices[base], vertices[base + 1], 0).setColor(colors[colorBase]);
            buffer.addVertex(mat, vertices[base + 2], vertices[base + 3], 0).setColor(colors[colorBase + 1]);
            buffer.addVertex(mat, vertices[base + 4], vertices[base + 5], 0).setColor(colors[colorBase + 2]);
            buffer.addVertex(mat, vertices[base + 4], vertices[base + 5], 0).setColor(colors[colorBase + 2]); // 尾点补齐
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // 圆角矩形（逐行扫描 AA）
    // ──────────────────────────────────────────────────────────────────

    /**
     * 计算给定行中心处经圆角裁剪后的左边界。
     * 不在圆角范围内的行返回 0（无裁剪）。
     */
    private static float leftX(float py, float width, float height, float radius) {
        if (radius <= 0) return 0;
        if (py < radius) {
            // Inside the top corner band, dy is the vertical distance from the arc centre, and the
            // inset is r - sqrt(r² - dy²). With r = 4 and py = 1, dy = 3 and the inset is 4 -
            // 2.646 = 1.354. At py = 0 the inset is the full radius.
            float dy = radius - py;
            // Math.max keeps the square root from receiving a negative value when dy exceeds the
            // radius.
            return radius - (float) Math.sqrt(Math.max(0, radius * radius - dy * dy));
        }
        if (py > height - radius) {
            // The bottom band mirrors the top, measuring dy downward from the row where the bottom
            // corners start.
            float dy = py - (height - radius);
            return radius - (float) Math.sqrt(Math.max(0, radius * radius - dy * dy));
        }
        return 0;
    }

    private static float rightX(float py, float width, float height, float radius) {
        // Both sides use the same inset, so the left and right corners are symmetric.
        return width - leftX(py, width, height, radius);
    }

    public static void fillRoundedRect(GuiGraphics g, float x, float y, float width, float height, float radius, int color) {
        if (width <= 0 || height <= 0 || ((color >> 24) & 0xFF) == 0) return;
        // The radius is capped at half the shorter side. For example, width 10, height 6 and
        // radius 8 give r = 3.
        float r = Math.min(radius, Math.min(width, height) / 2.0f);
        // A radius below half a unit, including a negative one, falls back to a square-cornered
        // fillRect.
        if (r < 0.5f) {
            fillRect(g, x, y, width, height, color);
            return;
        }

        Matrix4f mat = g.pose().last().pose();
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.gui());
        float step = getStep();
        int baseA = (color >> 24) & 0xFF;
        int baseRGB = color & 0xFFFFFF;

        // Strips advance by one physical pixel. The last strip is shortened to the remainder, so
        // height 3.2 with step 0.5 ends with a strip about 0.2 tall. Clipping is evaluated at each
        // strip's vertical centre.
        for (float py = 0; py < height; py += step) {
            float h = Math.min(step, height - py);
            float center = py + h * 0.5f;

            float lx = leftX(center, width, height, r);
            float rx = rightX(center, width, height, r);
            // Rows where the arcs meet or cross have no width and are skipped.
            if (rx <= lx) continue;

            // Only rows inside the corner bands get edge slivers. Middle rows span 0 to width
            // exactly.
            boolean isEdge = center < r || center > height - r;
            if (isEdge) {
                // 左端抗锯齿列
                float lCol = (float) Math.floor(lx / step) * step;
                // lCol snaps the clipped edge down to the pixel grid. The sliver between lCol and
                // lx is drawn with alpha scaled by one minus its share of the pixel. With step 0.5
                // and lx = 1.354, lCol = 1.0, lCov = 0.708 and alpha becomes 255 * 0.292 = 74.
                float lCov = (lx - lCol) / step;
                // The 0.001 threshold drops slivers that come only from rounding noise, and lCol
                // >= 0 keeps the sliver inside the box.
                if (lCov > 0.001f && lCol >= 0) {
                    int na = (int) (baseA * (1.0f - lCov));
                    if (na > 0) quad(buffer, mat, x + lCol, y + py, lx - lCol, h, (na << 24) | baseRGB);
                }
                // 右端抗锯齿列
                float rCol = (float) Math.ceil(rx / step) * step;
                // The right side mirrors the left: rx is snapped up with ceil, and the sliver from
                // rx to rCol must end within width.
                float rCov = (rCol - rx) / step;
                if (rCov > 0.001f && rCol <= width) {
                    int na = (int) (baseA * (1.0f - rCov));
                    if (na > 0) quad(buffer, mat, x + rx, y + py, rCol - rx, h, (na << 24) | baseRGB);
                }
            }
            // 实心中间段
            quad(buffer, mat, x + lx, y + py, rx - lx, h, color);
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // 圆角矩形描边（逐行扫描 AA）
    // ──────────────────────────────────────────────────────────────────

    public static void strokeRoundedRect(GuiGraphics g, float x, float y, float width, float height,
                                          float radius, float strokeWidth, int color) {
        // There is no alpha check here, so a transparent colour still emits quads.
        if (width <= 0 || height <= 0 || strokeWidth <= 0) return;
        float r = Math.min(radius, Math.min(width, height) / 2.0f);
        float sw = strokeWidth;

        // 内边缘参数
        float iW = width - 2 * sw;
        float iH = height - 2 * sw;
        // The inner hole is the box inset by the stroke on every side, with a radius reduced by
        // the stroke and floored at 0. For example, width 20, height 10, r 4 and sw 1 give an 18×8
        // hole with radius 3.
        float iR = Math.max(0, r - sw);

        Matrix4f mat = g.pose().last().pose();
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.gui());
        float step = getStep();
        int baseA = (color >> 24) & 0xFF;
        int baseRGB = color & 0xFFFFFF;

        for (float py = 0; py < height; py += step) {
            float h = Math.min(step, height - py);
            float center = py + h * 0.5f;

            float ol = leftX(center, width, height, r);
            float or_ = rightX(center, width, height, r);
            if (or_ <= ol) continue;

            // 内边缘 X（内矩形的左右边界，包括内角圆角）
            float lInner, rInner;
            // iy converts the row centre into the hole's local y. Rows in the top and bottom
            // stroke bands fall outside the hole, so they are drawn solid.
            float iy = center - sw;
            if (iy >= 0 && iy < iH && iW > 0 && iH > 0) {
                lInner = sw + leftX(iy, iW, iH, iR);
                rInner = sw + rightX(iy, iW, iH, iR);
            } else {
                // Swapping the bounds this way makes the next test choose the full-row branch.
                lInner = or_;  // 内区为空
                rInner = ol;
            }
            boolean isEdge = center < r || center > height - r;

            // This also catches holes that reach past the outer clip, which leaves nothing to cut
            // out.
            if (lInner >= or_ || rInner <= ol) {
                // 内区为空：绘制完整行段
                aaRow(buffer, mat, x, y + py, ol, or_, width, h, color, baseA, baseRGB, step, isEdge);
                continue;
            }
            // 左环带（外左 → 内左）
            if (lInner > ol) {
                // isEdge is based on the outer radius, so on corner rows the inner boundary also
                // gets a fading sliver that extends into the hole.
                aaRow(buffer, mat, x, y + py, ol, lInner, width, h, color, baseA, baseRGB, step, isEdge);
            }
            // 右环带（内右 → 外右）
            if (or_ > rInner) {
                aaRow(buffer, mat, x, y + py, rInner, or_, width, h, color, baseA, baseRGB, step, isEdge);
            }
        }
    }

    /** 单行区段的绘制，圆角行带两端抗锯齿 */
    private static void aaRow(VertexConsumer c, Matrix4f mat, float x, float y,
                              float lx, float rx, float width, float h,
                              int color, int baseA, int baseRGB, float step, boolean isEdge) {
        // x and y are the shape origin, while lx, rx and width are local offsets. The sliver logic
        // matches fillRoundedRect, so the fill and the stroke soften their edges identically.
        if (rx <= lx) return;
        if (isEdge) {
            // 左端 AA
            float lCol = (float) Math.floor(lx / step) * step;
            float lCov = (lx - lCol) / step;
            if (lCov > 0.001f && lCol >= 0) {
                int na = (int) (baseA * (1.0f - lCov));
                if (na > 0) quad(c, mat, x + lCol, y, lx - lCol, h, (na << 24) | baseRGB);
            }
            // 右端 AA
            float rCol = (float) Math.ceil(rx / step) * step;
            float rCov = (rCol - rx) / step;
            if (rCov > 0.001f && rCol <= width) {
                int na = (int) (baseA * (1.0f - rCov));
                if (na > 0) quad(c, mat, x + rx, y, rCol - rx, h, (na << 24) | baseRGB);
            }
        }
        quad(c, mat, x + lx, y, rx - lx, h, color);
    }

    // ──────────────────────────────────────────────────────────────────
    // 垂直渐变
    // ──────────────────────────────────────────────────────────────────

    public static void fillGradientV(GuiGraphics g, float x, float y, float width, float height,
                                      int colorTop, int colorBot) {
        // No size or alpha guard is applied. The top two vertices take colorTop and the bottom two
        // take colorBot, so the colour is interpolated only along y.
        Matrix4f mat = g.pose().last().pose();
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.gui());
        buffer.addVertex(mat, x, y, 0).setColor(colorTop);
        buffer.addVertex(mat, x, y + height, 0).setColor(colorBot);
        buffer.addVertex(mat, x + width, y + height, 0).setColor(colorBot);
        buffer.addVertex(mat, x + width, y, 0).setColor(colorTop);
    }

    // ──────────────────────────────────────────────────────────────────
    // 内部工具
    // ──────────────────────────────────────────────────────────────────

    private static void quad(VertexConsumer c, Matrix4f mat, float x, float y,
                              float width, float height, int color) {
        // Zero or negative sizes emit nothing, which lets callers pass slivers and segments
        // without checking them first.
        if (width <= 0 || height <= 0) return;
        c.addVertex(mat, x, y, 0).setColor(color);
        c.addVertex(mat, x, y + height, 0).setColor(color);
        c.addVertex(mat, x + width, y + height, 0).setColor(color);
        c.addVertex(mat, x + width, y, 0).setColor(color);
    }

    /**
     * 按比例缩放 ARGB 整数颜色的 alpha 通道
     *
     * @param color   ARGB 颜色
     * @param alpha 0.0 ~ 1.0
     * @return 新的颜色
     */
    public static int withAlpha(int color, float alpha) {
        int srcA = (color >> 24) & 0xFF;
        // The existing alpha is scaled rather than replaced. For example, 0x80FF0000 at 0.5 gives
        // 128 * 0.5 = 64, which yields 0x40FF0000.
        int newA = (int)(srcA * alpha);
        return (newA << 24) | (color & 0x00FFFFFF);
    }


    /**
     * 绘制带圆头的线段
     *
     * @param g           图形上下文
     * @param x1, y1      起点坐标
     * @param x2, y2      终点坐标
     * @param thickness   线宽（像素）
     * @param color       ARGB 颜色
     */
    public static void drawLine(GuiGraphics g, float x1, float y1, float x2, float y2,
                                 float thickness, int color) {
        if (((color >> 24) & 0xFF) == 0) return;

        float dx = x2 - x1, dy = y2 - y1;
        // A segment shorter than 0.001 draws nothing at all, not even its end caps.
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001f) return;

        // 法线向量，长度为半个线宽
        float nx = -dy / len * (thickness * 0.5f);
        float ny = dx / len * (thickness * 0.5f);
        // 沿线段方向不延伸，两端由圆头补齐
        float ex = 0;
        float ey = 0;

        Matrix4f mat = g.pose().last().pose();
        VertexConsumer buffer = g.bufferSource().getBuffer(RenderType.gui());
        buffer.addVertex(mat, x1 - nx - ex, y1 - ny - ey, 0).setColor(color);
        buffer.addVertex(mat, x1 + nx - ex, y1 + ny - ey, 0).setColor(color);
        buffer.addVertex(mat, x2 + nx + ex, y2 + ny + ey, 0).setColor(color);
        buffer.addVertex(mat, x2 - nx + ex, y2 - ny + ey, 0).setColor(color);

        // 两端圆头
        fillCircle(g, x1, y1, thickness * 0.5f, color);
        fillCircle(g, x2, y2, thickness * 0.5f, color);
    }

    /**
     * 填充抗锯齿整圆
     *
     * @param g         图形上下文
     * @param cx, cy    圆心坐标
     * @param radius    半径（像素）
     * @param color     ARGB 颜色
     */
    public static void fillCircle(GuiGraphics g, float cx, float cy, float radius, int color) {
        float diam = radius * 2.0f;
        // The square of side 2r with radius r becomes a full circle, because each row is clipped
        // by the top or bottom arc. A radius below 0.5 falls back to a plain square, and a
        // negative radius draws nothing.
        fillRoundedRect(g, cx - radius, cy - radius, diam, diam, radius, color);
    }

}
