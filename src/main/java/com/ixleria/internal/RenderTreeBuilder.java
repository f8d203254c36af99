/*
 * Converts an IR node tree into a tree of RenderNode objects and returns it as a BoundsTree
 * together with a running node counter. Each public entry point creates a fresh BuildContext,
 * optionally attaches caller-owned lookup maps, and calls convertNode on the root. convertNode
 * delegates to convertByTag, which picks a branch by the node's BlockKind and recurses into
 * children through convertNode again. It then wraps the result in an AnimatedLayoutNode when an
 * animation binding exists. Most branches build a list of primitives, sometimes led by a
 * RectBoundsNode background. The list collapses to a single node, or is wrapped in a VisibleGroup
 * that carries the visibility binding.
 */
package com.ixleria.internal;

import ralraren.mcss3.ir.IrNode;
import com.ixleria.internal.ButtonStyle;
import com.ixleria.internal.ValueSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * IR → BoundsTree 변환기.
 *
 * <p>IR 노드 트리를 렌더 트리(RenderNode)로 변환한다.
 * 태그별 노드 생성(SVG/컨테이너/위젯 등),
 * 애니메이션 바인딩 및 조건부 가시성 래핑을 수행한다.
 */
public final class RenderTreeBuilder {

    /** IR 루트 → BoundsTree 변환. */
    public static BoundsTree build(IrNode irRoot) {
        // Passing null means no TabView is recorded, and the context's scrollLookup stays null, so
        // no ScrollArea is recorded either.
        return buildWithTabs(irRoot, null);
    }

    /** IR 루트 → BoundsTree 변환. tabsLookup 이 주어지면 생성된 TabView 를 IR 노드별로 기록한다. */
    public static BoundsTree buildWithTabs(IrNode irRoot, Map<IrNode, TabView> tabsLookup) {
        // A new context per call makes nodeCount start at zero; the lookup maps are not copied and
        // are filled in place during conversion.
        BuildContext ctx = new BuildContext();
        ctx.tabsLookup = tabsLookup;
        // The root can come back null, for example when the root IR node is a VECTOR whose path
        // yields no shape.
        RenderNode root = convertNode(irRoot, ctx);
        return new BoundsTree(root, ctx.nodeCount);
    }

    // ========== Build context ==========

    static final class BuildContext {
        /**
         * Shared by the whole recursion; bumped once per IR node converted and again as wrapper or
         * primitive nodes are created.
         */
        int nodeCount = 0;
        /**
         * When non-null, each TABS IR node is mapped to the TabView built from it.
         */
        Map<IrNode, TabView> tabsLookup;
        /**
         * When non-null, SCROLL nodes and blocks with a scroll offset binding are mapped to the
         * ScrollArea built for them.
         */
        Map<IrNode, ScrollArea> scrollLookup;
    }

    // ========== Node conversion ==========

    private static RenderNode convertNode(IrNode n, BuildContext ctx) {
        // Recursion into children happens inside convertByTag, so nested animated nodes are
        // wrapped from the innermost outward.
        RenderNode result = convertByTag(n, ctx);
        // 애니메이션 바인딩이 있으면 결과를 AnimatedLayoutNode 로 래핑 (x/y/w/h/opacity override)
        if (n.animationBinding != null && result != null) {
            // The wrapper is counted as an extra node on top of the ones convertByTag already
            // counted.
            ctx.nodeCount++;
            // The wrapper receives the node's base box and min/max limits so the animation binding
            // can override x/y/w/h/opacity; it also receives the node's visible binding.
            return new AnimatedLayoutNode(n.animationBinding, classesOf(n),
                n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH(),
                n.visibleBinding, result);
        }
        // A null result, such as an empty vector, is returned as-is, even when an animation
        // binding is present.
        return result;
    }

    private static RenderNode convertByTag(IrNode n, BuildContext ctx) {
        // Counts the IR node itself once, before any branch adds counts for the nodes it creates.
        ctx.nodeCount++;

        String[] classes = classesOf(n);

        // ───── REPEAT (카운터 N개 반복 배치) ─────
        if (n.tag == BlockKind.REPEAT) {
            // Only the first child becomes the template, and any further children are not
            // converted. With no children the template stays null, and RepeatNode.render then
            // draws nothing.
            RenderNode template = null;
            if (!n.children.isEmpty()) template = convertNode(n.children.get(0), ctx);
            // staticCount is 0 here, so if the handler resolves no dynamic number, RepeatNode
            // draws zero instances.
            RepeatNode rn = new RepeatNode(
                template, n.repeatCountBinding, 0, classes,
                n.repeatStride, n.repeatCols, n.repeatColStride, n.repeatRowStride);
            // REPEAT 자체에도 visibleBinding 적용 (외곽 wrapper)
            return n.visibleBinding == null
                ? rn
                : new VisibleGroup(List.of(rn), classes, n.visibleBinding);
        }

        // ───── CANVAS ─────
        if (n.tag == BlockKind.CANVAS) {
            // The optional background goes first in the list, ahead of the canvas node.
            List<RenderNode> cxs = new ArrayList<>();
            if (hasVisibleStyle(n)) { cxs.add(buildStyle(n, classes)); ctx.nodeCount++; }
            cxs.add(new CanvasNode(n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                classes, n.canvasBinding,
                n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH()));
            ctx.nodeCount++;
            // Collapses only when the list holds one node and there is no visibility binding. A
            // styled canvas gives two entries, so it becomes a VisibleGroup with a null binding.
            return cxs.size() == 1 && n.visibleBinding == null ? cxs.get(0)
                : new VisibleGroup(cxs, classes, n.visibleBinding);
        }

        // ───── ICON (SVG 프리미티브) ─────
        if (n.tag == BlockKind.ICON) {
            List<RenderNode> ics = new ArrayList<>();
            if (hasVisibleStyle(n)) { ics.add(buildStyle(n, classes)); ctx.nodeCount++; }
            // SVG 가져오기 — 두 경로:
            //  (a) 정적 (iconId)            → IconRegistry 의 svg + draw ops
            //  (b) 동적 바인딩 (iconBinding) → 렌더링 시 바인딩으로 해석
            SvgElement.Svg svg = IconRegistry.getIcon(n.iconId);
            boolean dyn = (n.iconBinding != null);
            // With no registered icon and no binding, no SvgIcon is added. The result is then the
            // style node alone, or an empty VisibleGroup.
            if (svg != null || dyn) {
                // A color of exactly 0 falls back to opaque white 0xFFFFFFFF. Any other value,
                // including one with alpha 0 such as 0x00FF0000, is used unchanged.
                int ia = n.style.getColorArgb() != 0 ? n.style.getColorArgb() : 0xFFFFFFFF;
                // The dynamic form keeps iconId and a possibly null svg for resolution at render
                // time. The static form takes the registry's precomputed draw ops.
                SvgIcon ico = (n.iconBinding != null)
                    ? new SvgIcon(svg, n.iconBinding, n.iconId,
                        n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                        classes, 1f, ia, n.style.getColorBinding())
                    : new SvgIcon(svg, IconRegistry.getDrawOps(n.iconId),
                        n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                        classes, 1f, ia, n.style.getColorBinding());
                // hover 색과 IconCache 의 ink bounds 를 적용
                ics.add(ico.setHoverColorArgb(n.style.getHoverColorArgb())
                    .setInkBounds(IconCache.getBoundsById(n.iconId)));
                ctx.nodeCount++;
            }
            return ics.size() == 1 && n.visibleBinding == null ? ics.get(0)
                : new VisibleGroup(ics, classes, n.visibleBinding);
        }

        // ───── VECTOR (<path d="..."> primitive) ─────
        if (n.tag == BlockKind.VECTOR) {
            // Null is returned for an empty or unparsable d, or when there is neither a visible
            // fill nor a visible stroke. Parents that collect children drop null results.
            PathShape shape = buildVector(n);
            if (shape == null) return null; // 빈 d / 파싱 실패 / 채움·선 모두 없음
            ctx.nodeCount++;
            return n.visibleBinding == null ? shape
                : new VisibleGroup(List.of(shape), classes, n.visibleBinding);
        }

        // ───── FLEX ─────
        if (n.tag == BlockKind.FLEX) {
            // Each child is placed using its own box, flex weight and max limits plus the parent's
            // direction; children that convert to null get no item.
            List<FlexBox.FlexItem> items = new ArrayList<>();
            for (IrNode c : n.children) {
                RenderNode child = convertNode(c, ctx);
                if (child != null) {
                    items.add(FlexBox.createItem(child,
                        c.box.baseX(), c.box.baseY(), c.box.baseW(), c.box.baseH(),
                        c.flexWeight, n.flexDirection,
                        c.box.maxW(), c.box.maxH()));
                }
            }
            ctx.nodeCount++;
            FlexBox fc = new FlexBox(
                n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH(),
                n.flexDirection, n.flexGap, n.flexPadding,
                n.flexJustify, n.flexAlign,
                items, classes
            );
            RenderNode result = fc;
            // With scissor set, the FlexBox is wrapped in a ClipBox using the same box and limits,
            // and that ClipBox is counted.
            if (n.scissor) {
                ctx.nodeCount++;
                result = new ClipBox(n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                    classes, n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH(),
                    List.of(fc));
            }
            return n.visibleBinding == null ? result
                : new VisibleGroup(List.of(result), classes, n.visibleBinding);
        }

        // ───── TABS ─────
        if (n.tag == BlockKind.TABS) {
            List<TabView.Tab> tabs = new ArrayList<>();
            for (IrNode c : n.children) {
                // Only TAB children become tabs; children of any other tag are skipped without
                // conversion.
                if (c.tag != BlockKind.TAB) continue;
                List<RenderNode> contentNodes = new ArrayList<>();
                for (IrNode t : c.children) {
                    RenderNode tn = convertNode(t, ctx);
                    if (tn != null) contentNodes.add(tn);
                }
                // No content gives a null tab body, and one node is used directly. Several nodes
                // get a VisibleGroup with the tab's classes, which is not added to nodeCount.
                RenderNode content = contentNodes.isEmpty() ? null
                    : contentNodes.size() == 1 ? contentNodes.get(0)
                    : new VisibleGroup(contentNodes, classesOf(c), null);
                tabs.add(new TabView.Tab(c.tabLabel, content));
            }
            ctx.nodeCount++;
            TabView tv = new TabView(
                n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                n.tabBarH, n.tabActiveBgArgb, n.tabActiveColorArgb,
                n.tabInactiveBgArgb, n.tabInactiveColorArgb,
                tabs, classes
            );
            // The bare TabView is recorded, not any VisibleGroup wrapping it.
            if (ctx.tabsLookup != null) ctx.tabsLookup.put(n, tv);
            return n.visibleBinding == null ? tv
                : new VisibleGroup(List.of(tv), classes, n.visibleBinding);
        }

        // ───── SCROLL (배경 스타일 + 자식을 담은 ScrollArea) ─────
        if (n.tag == BlockKind.SCROLL) {
            List<RenderNode> scrs = new ArrayList<>();
            if (hasVisibleStyle(n)) { scrs.add(buildStyle(n, classes)); ctx.nodeCount++; }
            List<RenderNode> childList = new ArrayList<>();
            for (IrNode c : n.children) {
                RenderNode child = convertNode(c, ctx);
                if (child != null) childList.add(child);
            }
            // 콘텐츠 높이: scrollAreaH 가 지정되면 그 값, 아니면 자식 하단 최대값.
            int contentH = n.scrollAreaH > 0 ? n.scrollAreaH : maxChildExtent(n);
            ScrollArea scrollNode = new ScrollArea(
                n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                contentH,
                n.scrollbar,
                classes, childList
            );
            // The ScrollArea is recorded before it is appended, so the map holds it even when it
            // ends up inside a VisibleGroup.
            if (ctx.scrollLookup != null) ctx.scrollLookup.put(n, scrollNode);
            scrs.add(scrollNode);
            ctx.nodeCount++;
            return scrs.size() == 1 && n.visibleBinding == null ? scrs.get(0)
                : new VisibleGroup(scrs, classes, n.visibleBinding);
        }

        // ───── VIDEO_TEXTURE ─────
        if (n.tag == BlockKind.VIDEO_TEXTURE) {
            List<RenderNode> ivxs = new ArrayList<>();
            // Unlike CANVAS and ICON, the background here also requires hasSize, so a styled but
            // sizeless video node gets no RectBoundsNode.
            if (hasVisibleStyle(n) && hasSize(n)) { ivxs.add(buildStyle(n, classes)); ctx.nodeCount++; }
            ivxs.add(new VideoPlacement(
                n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                classes, n.videoId, n.videoIdBinding,
                n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH()));
            ctx.nodeCount++;
            return ivxs.size() == 1 && n.visibleBinding == null ? ivxs.get(0)
                : new VisibleGroup(ivxs, classes, n.visibleBinding);
        }

        // 일반 블록: 스타일, 배경 이미지, 이미지, 슬롯 하이라이트, 라벨, 자식 순으로 구성
        List<RenderNode> extras = new ArrayList<>();
        // A background needs both a visible style and a width and height from either base size or
        // max size.
        if (hasVisibleStyle(n) && hasSize(n)) {
            extras.add(buildStyle(n, classes));
            ctx.nodeCount++;
        }
        // background-image 경로 → TextureNode
        if (n.bgImagePath != null && !n.bgImagePath.isEmpty()) {
            try {
                // A path containing ':' is parsed as namespace:path; otherwise it is placed in the
                // default namespace.
                ResourceLocation bgRl = n.bgImagePath.contains(":")
                    ? ResourceLocation.parse(n.bgImagePath)
                    : ResourceLocation.withDefaultNamespace(n.bgImagePath);
                // Drawn fully opaque at scale 1 over the node's base box, using the static
                // bgImageFit.
                extras.add(new TextureNode(
                    bgRl, n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                    255 /* alpha */, n.bgImageFit, 1.0f /* scale */));
                ctx.nodeCount++;
            } catch (Exception e) {
                // 잘못된 경로 (ResourceLocation.parse 실패) — 배경 이미지 없이 진행
            }
        }
        // 이미지 바인딩 → ImageNode
        if (n.imageBinding != null) {
            // The fit binding is null here, so the image uses only the static imageFit.
            extras.add(new ImageNode(
                n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                classes, n.imageBinding, n.imageFit,
                null /* fitBinding */,
                n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH()));
            ctx.nodeCount++;
        }
        // background-image 바인딩 — image binding 이 없을 때만 ImageNode 로 생성 + fit 바인딩 반영.
        if (n.bgImageBinding != null && n.imageBinding == null) {
            // This branch is skipped when imageBinding exists. A static bgImagePath TextureNode
            // can still sit alongside this bound image.
            extras.add(new ImageNode(
                n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                classes, n.bgImageBinding, n.bgImageFit,
                n.bgImageFitBinding,
                n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH()));
            ctx.nodeCount++;
        }
        // 슬롯: 크기가 있을 때만 hover 하이라이트 추가
        if (n.isSlot && n.box.baseW() > 0 && n.box.baseH() > 0) {
            // 기본 색 = 반투명 흰색 (0x40FFFFFF)
            extras.add(new HoverHighlight(n.box.baseX(), n.box.baseY(),
                n.box.baseW(), n.box.baseH(), classes, n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH(), 0x40FFFFFF));
            ctx.nodeCount++;
        }
        // 라벨 — 텍스트가 없어도 클래스가 있으면 빈 텍스트로 생성
        Component label = toComponent(n.text);
        // Any node with at least one class gets a LabelWidget, even with no text, in which case
        // Component.empty() is used.
        if (label != null || classes.length > 0) {
            extras.add(new LabelWidget(
                n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                label != null ? label : Component.empty(),
                n.style.getColorArgb(), n.style.getHoverColorArgb(),
                n.clickable,
                n.style.isFontBold(),
                toTextAlign(n.style.getTextAlign()),
                classes, n.style.getColorBinding(),
                n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH(),
                n.style.getBorderWidth(),
                n.transitionBinding,
                n.shrinkText, n.textPad, n.fontScale, LabelWidget.TextStyle.DEFAULT, null,
                n.fontScaleBinding,
                AutoSize.create(n.autoW, n.autoH, n.minW, n.maxW, n.minH, n.maxH)
            ));
            ctx.nodeCount++;
        }

        // children drain
        List<RenderNode> children = new ArrayList<>();
        // Converted children are appended after the background, images, highlight and label in the
        // extras list.
        for (IrNode c : n.children) {
            RenderNode child = convertNode(c, ctx);
            if (child != null) children.add(child);
        }
        // scrollOffsetBinding 이 있으면 ScrollArea, scissor 면 ClipBox 로 자식을 감싼다.
        if (n.scrollOffsetBinding != null && !children.isEmpty()) {
            // The extent uses every IR child, including ones that converted to null. Children at
            // y=0 h=50 and y=60 h=40 give 100.
            int childMaxRow = 0;
            for (IrNode c : n.children) {
                childMaxRow = Math.max(childMaxRow, c.box.baseY() + c.box.baseH());
            }
            // This scroll container is built without a scrollbar and scrolls by the node's
            // scrollOffsetBinding.
            ScrollArea sa = new ScrollArea(
                n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                childMaxRow, false, classes, children, n.scrollOffsetBinding);
            if (ctx.scrollLookup != null) ctx.scrollLookup.put(n, sa);
            ctx.nodeCount++;
            extras.add(sa);
        } else if (n.scissor && !children.isEmpty()) {
            // scissor only applies when there is no scroll offset binding and at least one
            // converted child.
            ClipBox clip = new ClipBox(n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
                classes, n.box.minW(), n.box.minH(), n.box.maxW(), n.box.maxH(), children);
            ctx.nodeCount++;
            extras.add(clip);
        } else {
            extras.addAll(children);
        }

        // A general block never returns null; with nothing to draw it still yields an empty
        // VisibleGroup holding its classes and binding.
        if (extras.isEmpty()) {
            return new VisibleGroup(List.of(), classes, n.visibleBinding);
        }
        if (extras.size() == 1 && n.visibleBinding == null) {
            return extras.get(0);
        }
        return new VisibleGroup(extras, classes, n.visibleBinding);
    }

    // ========== Helpers ==========

    private static boolean hasVisibleStyle(IrNode n) {
        // >>> 24 isolates the alpha byte, so 0x80000000 counts as visible and 0x00FFFFFF does not.
        // A border counts only with a positive width.
        boolean hasBg = (n.style.getBgArgb() >>> 24) != 0
            || ((n.style.getBorderColorArgb() >>> 24) != 0 && n.style.getBorderWidth() > 0);
        boolean hasBgBinding = n.style.getBgBinding() != null || n.style.getBorderColorBinding() != null;
        // hover 배경/테두리는 클릭 가능한 노드에서만 의미가 있다.
        boolean hasHover = (n.style.getHoverBgArgb() >>> 24) != 0
                        || (n.style.getHoverBorderColorArgb() >>> 24) != 0;
        // Hover colors alone make the style visible only on clickable nodes.
        return hasBg || hasBgBinding || (n.clickable && hasHover);
    }

    /**
     * Width and height are checked separately. baseW=0 with maxW=null fails even when the height
     * is set.
     */
    private static boolean hasSize(IrNode n) {
        // 고정 크기가 없어도 maxW/maxH 가 지정되어 있으면 크기가 있는 것으로 본다.
        return (n.box.baseW() > 0 || n.box.maxW() != null) && (n.box.baseH() > 0 || n.box.maxH() != null);
    }

    /** <path d="..."> IR → PathShape (채움 윤곽 + 선 폴리라인 구성). */
    private static PathShape buildVector(IrNode n) {
        // An empty or missing d gives no shape, so the VECTOR node disappears from the tree.
        if (n.vectorD == null || n.vectorD.isEmpty()) return null;
        List<SvgElement.Path.Subpath> subs;
        try {
            // A RuntimeException from the parser is caught and treated as no shape rather than
            // failing the whole build.
            subs = PathParser.parsePath(n.vectorD);
        } catch (RuntimeException e) {
            return null;
        }
        float dx = n.box.baseX();
        float dy = n.box.baseY();
        List<ContourPath.Contour> contours = new ArrayList<>();
        List<float[]> flatPolys = new ArrayList<>();
        List<Boolean> flatClosed = new ArrayList<>();
        for (var sp : subs) {
            float[] pts = sp.getPoints();
            // Points are flat x,y pairs, so fewer than 4 floats means fewer than two points, and
            // the subpath is skipped.
            if (pts.length < 4) continue;
            float[] shifted = new float[pts.length];
            // Shifts every point by the node's base origin, so path coordinates are relative to
            // the box.
            for (int i = 0; i < pts.length; i += 2) {
                shifted[i] = pts[i] + dx;
                shifted[i + 1] = pts[i + 1] + dy;
            }
            flatPolys.add(shifted);
            flatClosed.add(sp.isClosed());
            // A fill contour needs a closed subpath with at least three points, which is 6 floats.
            if (sp.isClosed() && pts.length >= 6) {
                contours.add(ContourPath.Contour.fromPoints(shifted, true));
            }
        }
        int fill = n.style.getColorArgb();
        int stroke = n.style.getBorderColorArgb();
        // The fill is used only when some contour exists and the fill color's alpha is non-zero.
        boolean fillable = !contours.isEmpty() && (fill >>> 24) != 0;
        // Stroking needs a positive border width and a non-transparent border color; it uses round
        // caps and joins with a miter limit of 4.
        PathShape.StrokeStyle ss = ((n.style.getBorderWidth() > 0) && ((stroke >>> 24) != 0))
            ? new PathShape.StrokeStyle(n.style.getBorderWidth(),
                SvgElement.LineCap.ROUND,
                SvgElement.LineJoin.ROUND, 4f,
                null, 0f)
            : null;
        if (!fillable && ss == null) return null;
        ContourPath cp = fillable
            ? new ContourPath(contours, n.vectorEvenOdd
                ? ContourPath.FillRule.EVENODD : ContourPath.FillRule.NONZERO)
            : null;
        boolean[] flatIsClosed = new boolean[flatClosed.size()];
        for (int i = 0; i < flatIsClosed.length; i++) flatIsClosed[i] = flatClosed.get(i);
        // Polylines are passed only when stroking; without a fill, cp stays null.
        return new PathShape(cp, fill, ss != null ? flatPolys : null,
            flatIsClosed, stroke, ss, 1f);
    }

    /**
     * Builds the background/border rectangle from the node's box, colors, hover colors, bindings
     * and limits.
     */
    private static RectBoundsNode buildStyle(IrNode n, String[] classes) {
        return new RectBoundsNode(
            n.box.baseX(), n.box.baseY(), n.box.baseW(), n.box.baseH(),
            n.style.getBgArgb(), n.style.getBorderColorArgb(), n.style.getBorderWidth(),
            n.style.getBorderRadius(),
            n.style.getHoverBgArgb(),
            n.style.getHoverBorderColorArgb(),
            n.clickable,
            classes,
            n.style.getBgBinding(),
            n.style.getBorderColorBinding(),
            n.box.minW(), n.box.minH(),
            n.box.maxW(), n.box.maxH(),
            n.transitionBinding
        );
    }

    private static String[] classesOf(IrNode n) {
        return n.classesArray();
    }

    /**
     * Returns 0 when there are no children.
     */
    private static int maxChildExtent(IrNode n) {
        int mx = 0;
        for (IrNode c : n.children) {
            int ext = c.box.baseY() + c.box.baseH();
            if (ext > mx) mx = ext;
        }
        return mx;
    }

    /** IR {@link ValueSource} → MC {@link Component}.
     *  비어 있지 않은 Literal(text) 은 literal, Translatable(key) 은 translatable 로 변환하고,
     *  그 외에는 null 을 반환한다. */
    private static Component toComponent(ValueSource src) {
        // A Lookup key becomes a translatable component; a non-empty Literal becomes literal text.
        if (src instanceof ValueSource.Literal l && !l.text().isEmpty()) {
            return Component.literal(l.text());
        }
        if (src instanceof ValueSource.Lookup t) {
            return Component.translatable(t.key());
        }
        return null;
    }

    private static LabelWidget.TextAlign toTextAlign(ButtonStyle.TextAlign a) {
        // The switch covers all three constants; a null argument throws NullPointerException.
        return switch (a) {
            case CENTER -> LabelWidget.TextAlign.CENTER;
            case RIGHT -> LabelWidget.TextAlign.RIGHT;
            case LEFT -> LabelWidget.TextAlign.LEFT;
        };
    }

    /** IR 루트 → BoundsTree 변환. 생성된 TabView / ScrollArea 를 각 lookup 맵에 기록한다. */
    public static BoundsTree buildWithLookups(IrNode irRoot,
                                                Map<IrNode, TabView> tabsLookup,
                                                Map<IrNode, ScrollArea> scrollLookup) {
        // Same as buildWithTabs, but also sets scrollLookup, so ScrollArea nodes are recorded as
        // well.
        BuildContext ctx = new BuildContext();
        ctx.tabsLookup = tabsLookup;
        ctx.scrollLookup = scrollLookup;
        RenderNode root = convertNode(irRoot, ctx);
        return new BoundsTree(root, ctx.nodeCount);
    }
}
