/*
 * Draws equal-width tab headers across a top strip of height tabBarH, then renders only the active
 * tab's content with the same context. The active index is read from TabState; tabAt maps a point
 * in the bar to an index that can be given to TabState.setActiveIndex. findTabsAt walks the node
 * tree to find the TabView whose bar lies under a point. Header drawing uses render buffers when
 * present, otherwise g or the surface.
 */
package com.ixleria.internal;

import com.ixleria.api.draw.SmoothRenderer;

import java.util.List;

/**
 * タブ切り替え UI。上部のタブバーに各タブの背景とラベルを描画し、
 * アクティブタブの content を描画する。
 *
 * <p>アクティブなタブの index は {@link TabState} が保持する。
 * {@link #tabAt} でクリック位置のタブ index を求められる。</p>
 */
public final class TabView implements RenderNode {

    public static final class Tab {
        public final String label;
        public final RenderNode content;
        /**
         * Memoised {@link net.minecraft.network.chat.Component} and label width; the
         * width is recomputed whenever {@link GenerationCounter#current()} changes.
         */
        private net.minecraft.network.chat.Component labelComponent;
        /**
         * A value of -1 marks the width as not yet measured; any mismatch with
         * GenerationCounter.current() triggers a fresh font.width call.
         */
        private long labelWidthGen = -1L;
        private int  labelWidthMemo;

        public Tab(String label, RenderNode content) {
            this.label = label == null ? "" : label;
            this.content = content;
        }

        /**
         * The Component is built once from the final label and reused on every frame.
         */
        net.minecraft.network.chat.Component getLabelComponent() {
            net.minecraft.network.chat.Component c = labelComponent;
            if (c == null) {
                c = net.minecraft.network.chat.Component.literal(label);
                labelComponent = c;
            }
            return c;
        }

        int getLabelWidth(net.minecraft.client.gui.Font font) {
            long gen = GenerationCounter.current();
            if (gen != labelWidthGen) {
                // The memo is keyed only by generation, not by font, so a different font within
                // the same generation gets the earlier width.
                labelWidthMemo = font.width(label);
                labelWidthGen  = gen;
            }
            return labelWidthMemo;
        }
    }

    public final int x, y, w, h;
    public final int tabBarH;
    public final int activeBg, activeColor;
    public final int inactiveBg, inactiveColor;
    public final List<Tab> tabs;
    public final String[] classes;

    public TabView(int x, int y, int w, int h, int tabBarH,
                   int activeBg, int activeColor,
                   int inactiveBg, int inactiveColor,
                   List<Tab> tabs, String[] classes) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.tabBarH = tabBarH;
        this.activeBg = activeBg;
        this.activeColor = activeColor;
        this.inactiveBg = inactiveBg;
        this.inactiveColor = inactiveColor;
        this.tabs = tabs == null ? List.of() : List.copyOf(tabs);
        this.classes = classes == null ? new String[0] : classes;
    }

    @Override
    public void render(RenderContext u) {
        if (tabs.isEmpty() || w <= 0 || h <= 0) return;
        int activeIdx = TabState.getActiveIndex(this);
        int n = tabs.size();
        // Integer division leaves a remainder, which the last tab absorbs: w=100 and n=3 give
        // widths 33, 33 and 34.
        int tabW = w / n;
        boolean emissiveBuffers = u.hasRenderBuffers();

        // タブバー
        for (int i = 0; i < n; i++) {
            int bx = x + i * tabW;
            int bw = (i == n - 1) ? (w - i * tabW) : tabW;
            boolean isActive = i == activeIdx;
            int bg = isActive ? activeBg : inactiveBg;
            int fg = isActive ? activeColor : inactiveColor;
            Tab tab = tabs.get(i);

            if (emissiveBuffers) {
                RenderHelper.fillRect(u.poseStack, u.bufferSource, bx, y, bx + bw, y + tabBarH, 0.010f, bg, u.emissive);
                // The label is centred horizontally; a label wider than its tab gets a negative
                // offset and spills past the left edge.
                int tx = bx + (bw - tab.getLabelWidth(u.font)) / 2;
                // The label is centred vertically in the bar; for example tabBarH=20 and
                // lineHeight=9 give ty = y + 6.
                int ty = y + (tabBarH - u.font.lineHeight + 1) / 2;
                u.poseStack.pushPose();
                // The label is drawn at 0,0 after a translation to tx, ty with 0.030f, while the
                // background fill gets 0.010f.
                u.poseStack.translate(tx, ty, 0.030f);
                u.font.drawInBatch(tab.getLabelComponent(), 0, 0, fg, false,
                    u.poseStack.last().pose(), u.bufferSource,
                    net.minecraft.client.gui.Font.DisplayMode.NORMAL,
                    0, 0xF000F0);
                u.poseStack.popPose();
            } else {
                if (u.g != null) {
                    SmoothRenderer.fillRect(u.g, bx, y, bw, tabBarH, bg);
                } else {
                    u.surface.fillRect(bx, y, bw, tabBarH, bg);
                }
                int tx = bx + (bw - tab.getLabelWidth(u.font)) / 2;
                int ty = y + (tabBarH - u.font.lineHeight + 1) / 2;
                if (u.g != null) {
                    u.g.drawString(u.font, tab.getLabelComponent(), tx, ty, fg, false);
                } else {
                    u.surface.drawText(u.font, tab.getLabelComponent(), tx, ty, fg, false);
                }
            }
        }

        // アクティブタブのコンテンツを描画
        if (activeIdx >= 0 && activeIdx < tabs.size()) {
            Tab t = tabs.get(activeIdx);
            if (t.content != null) {
                t.content.render(u);
            }
        }

    }

    /**
     * マウス位置に対応する tab index を返す。タブバー範囲外なら -1。
     */
    public int tabAt(int mx, int my) {
        if (tabs.isEmpty()) return -1;
        // Only the header strip counts; points in the content area return -1.
        if (my < y || my >= y + tabBarH) return -1;
        if (mx < x || mx >= x + w) return -1;
        int n = tabs.size();
        int tabW = w / n;
        // The index uses the same tabW as render, and clamping maps the last tab's extra pixels to
        // it: x=0, w=100, n=3, mx=99 gives 3, clamped to 2.
        int i = (mx - x) / tabW;
        return Math.max(0, Math.min(n - 1, i));
    }

    /**
     * 再帰的に tree を歩いて、タブバーが (mx, my) を含む TabView を返す。
     * 各 TabView はアクティブタブの content 内も探す。見つからなければ null。
     * ScrollArea の y offset も考慮する。
     */
    public static TabView findTabsAt(RenderNode node, int mx, int my) {
        if (node == null) return null;
        TabView best = null;
        if (node instanceof TabView tv) {
            // A TabView whose bar contains the point is returned at once, before its active
            // content is searched.
            if (tv.tabAt(mx, my) >= 0) return tv;
        }
        if (node instanceof VisibleGroup g) {
            for (RenderNode c : g.children) {
                TabView hit = findTabsAt(c, mx, my);
                // Among siblings, the last child in list order that returns a TabView wins.
                if (hit != null) best = hit;
            }
        } else if (node instanceof AnimatedLayoutNode wrap) {
            return findTabsAt(wrap.child, mx, my);
        } else if (node instanceof ScrollArea sa && sa.contains(mx, my)) {
            int scroll = ScrollOffsets.getOffsetY(sa);
            for (RenderNode c : sa.children) {
                TabView hit = findTabsAt(c, mx, my + scroll);
                if (hit != null) best = hit;
            }
        } else if (node instanceof TabView active) {
            int idx = TabState.getActiveIndex(active);
            if (idx >= 0 && idx < active.tabs.size() && active.tabs.get(idx).content != null) {
                return findTabsAt(active.tabs.get(idx).content, mx, my);
            }
        }
        return best;
    }
}
