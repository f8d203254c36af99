package com.ixleria.internal;

import ralraren.mcss3.anim.Animation;
import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.anim.MotionGraph;
import ralraren.mcss3.anim.MotionPolicy;
import ralraren.mcss3.anim.MotionProperty;
import ralraren.mcss3.anim.MotionState;
import ralraren.mcss3.anim.MotionTiming;
import ralraren.mcss3.screen.JsonLayoutEngine;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 노드의 {@code anim} 바인딩이 돌려주는 {@link Animation} 을 시간축으로 샘플링해
 * 자식을 변형(translate·scale·rotate·opacity·clip reveal·path progress)해서 그리는 wrapper.
 *
 * <p>상태 인스턴스는 (노드, repeat index) 마다 {@link MotionGraph} 에 보관된다.
 * 오래 그려지지 않던 인스턴스가 다시 그려지거나 애니메이션 스펙이 바뀌면
 * 애니메이션을 처음부터 재시작한다.
 */
public final class AnimatedLayoutNode implements RenderNode {

    public final Binding animationBinding;
    /** 핸들러 lookup 키로 쓰이는 노드 클래스들. */
    public final String[] classes;
    /** 기본 위치/크기 (px). */
    public final int x, y, w, h;
    /** x/y/width/height dynamic Binding — null 이면 기본값 사용. */
    public final Binding xBinding, yBinding, wBinding, hBinding;
    /** false 로 평가되면 child 를 그리지 않는 가시성 Binding. */
    public final Binding visibleBinding;
    public final RenderNode child;

    /** anim lane 속성명 — {@link MotionGraph.Key#property()} 슬롯. */
    static final String PROP_ANIM = "anim";

    /**
     * Including the repeat index gives each repeated copy of a node its own timeline.
     */
    private static MotionGraph.Key animationKey(AnimatedLayoutNode owner, int iter) {
        return new MotionGraph.Key(owner, iter, PROP_ANIM);
    }

    /** dormancy gap — 이보다 오래 안 그려지던 인스턴스가 되살아나면 animation 재시작. */
    private static final long DORMANT_GAP_NANO = 1500L * 1_000_000L;

    /** 이 시각(FrameClock 기준)까지 처음 관측되는 애니메이션 인스턴스는
     *  "이미 끝난 상태" 로 표시된다. */
    private static volatile long COMPLETE_NEW_UNTIL_NANO = 0L;

    /** wrapper 가 실제 active motion frame 을 렌더한 최신 시각. */
    private static volatile long LAST_ACTIVE_RENDER_NANO = 0L;
    private static final long ACTIVE_WINDOW_NANO = 100L * 1_000_000L;

    /** 최근 {@link #ACTIVE_WINDOW_NANO} 안에 active motion frame 이 렌더되었는가. */
    public static boolean isRecentlyActive() {
        long last = LAST_ACTIVE_RENDER_NANO;
        // Zero means no active frame has been rendered yet.
        if (last == 0L) return false;
        return FrameClock.nanos() - last < ACTIVE_WINDOW_NANO;
    }

    /** 진단 로깅 토글. */
    public static volatile boolean DIAG_LOG = false;
    private static final Logger DIAG = LoggerFactory.getLogger("Manta-Anim");

    /** 스펙이 clipReveal 을 선언하지 않을 때 쓰는 clip reveal 비율. */
    private float clipReveal = 1.0f;
    /** PathShape children collected once for this anim wrapper. */
    private List<PathShape> pathNodes;
    /** Saved {@code pathProgress} values during anim composition — restored at end. */
    private float[] pathProgressSaved;

    /** (owner, repeat index) 별 애니메이션 실행 상태. */
    static final class AnimState implements MotionGraph.Instance {
        long startNano;
        long lastRenderNano;
        Animation lastAnim;
        long durationNano;

        @Override
        public boolean settled() {
            // True once the instance has gone more than 1.5 s without being rendered.
            return FrameClock.nanos() - lastRenderNano > DORMANT_GAP_NANO;
        }
    }

    public AnimatedLayoutNode(Binding animationBinding, String[] classes,
                              int x, int y, int w, int h,
                              Binding xBinding, Binding yBinding,
                              Binding wBinding, Binding hBinding,
                              Binding visibleBinding,
                              RenderNode child) {
        this.animationBinding = animationBinding;
        // Never null, so hasClass can loop without a check.
        this.classes = classes != null ? classes : new String[0];
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.xBinding = xBinding; this.yBinding = yBinding;
        this.wBinding = wBinding; this.hBinding = hBinding;
        this.visibleBinding = visibleBinding;
        this.child = child;
    }

    @Override
    public void render(RenderContext ctx) {
        if (child == null) return;
        // visibleBinding 이 false 면 child 자체를 render 안 함.
        if (visibleBinding != null && ctx.handler != null) {
            Boolean vis = ctx.handler.getDynamicBool(classes,
                    visibleBinding.getKey(), true);
            // A null result counts as visible.
            if (vis != null && !vis) return;
        }
        // 등장 애니메이션 억제 중에는 변형 없이 child 그대로 render.
        if (JsonLayoutEngine.isSuppressEntranceAnim()) {
            child.render(ctx);
            return;
        }
        if (animationBinding == null || ctx.handler == null) {
            child.render(ctx);
            return;
        }
        Animation anim = ctx.handler.getDynamicAnimation(classes, animationBinding.getKey());
        // 정책이 FULL 이 아니면 MotionPolicy 로 애니메이션을 조정한다.
        if (MotionPolicy.level != MotionPolicy.Level.FULL) {
            // The policy may return null or a zero duration, and both are handled below.
            anim = MotionPolicy.apply(anim);
        }
        // anim 없거나 duration=0 은 「animation 안 함」 — child 그대로 render.
        if (anim == null || anim.durationMs() <= 0L) {
            child.render(ctx);
            return;
        }
        long now = FrameClock.nanos();
        // 인스턴스 key = (owner box, repeat iteration).
        final int iter = JsonLayoutEngine.currentRepeatIndex();
        final MotionGraph.Key stateKey = animationKey(this, iter);
        AnimState state = (AnimState) MotionGraph.get(stateKey);
        boolean isNew = (state == null);
        // dormancy gap 검출 — 이전 render 이후 DORMANT_GAP_NANO 보다 오래 지났는가.
        final long lastRenderAtEntry = isNew ? 0L : state.lastRenderNano;
        final boolean dormancyGap = !isNew
                && (now - lastRenderAtEntry) > DORMANT_GAP_NANO;
        if (isNew) {
            state = new AnimState();
            MotionGraph.put(stateKey, state);
        }
        // 내용(anim spec) 변경 감지.
        Animation prevAnim = state.lastAnim;
        state.lastAnim = anim;
        // On the first frame prevAnim is null, so a new instance is never counted as a spec
        // change.
        boolean specChanged = prevAnim != null && !prevAnim.equals(anim);
        state.lastRenderNano = now;
        state.durationNano = anim.durationMs() * 1_000_000L;
        // Branch order matters. A dormancy gap outranks a spec change, and inside the suppress
        // window a gap keeps startNano as it is instead of restarting.
        if (dormancyGap && now <= COMPLETE_NEW_UNTIL_NANO) {
            // suppress 윈도우 안 dormancy gap — 기존 상태 유지.
            if (DIAG_LOG) DIAG.info("[ANIM] dormant gap in suppress window -> preserve existing state");
        } else if (dormancyGap) {
            state.startNano = now;
            if (DIAG_LOG) DIAG.info("[ANIM] dormant gap detected (lastRender {}ms ago) -> restart animation (anim={}, hash={}, repeatIdx={})",
                    (now - lastRenderAtEntry) / 1_000_000L, animationBinding,
                    System.identityHashCode(this), iter);
        } else if (specChanged) {
            state.startNano = now;
            if (DIAG_LOG) DIAG.info("[ANIM] anim spec changed -> restart (anim={}, hash={}, repeatIdx={})",
                    animationBinding, System.identityHashCode(this), iter);
        } else if (isNew && now <= COMPLETE_NEW_UNTIL_NANO) {
            // suppress 윈도우 안 새 인스턴스 첫 등장 — 완료 상태로 표시하고
            // 이번 frame 은 변형 없이 child 그대로 render.
            state.startNano = now - anim.durationMs() * 1_000_000L;
            if (DIAG_LOG) DIAG.info("[ANIM] new instance observed in suppress window (live={}, anim={}, classes={}, repeatIdx={}) -> mark complete",
                    MotionGraph.liveCount(), animationBinding, Arrays.toString(classes), iter);
            child.render(ctx);
            return;
        } else if (isNew) {
            // 윈도우 바깥 새 등장 — 애니메이션 시작.
            state.startNano = now;
            if (DIAG_LOG) DIAG.info("[ANIM] new instance FIRST observed (live={}, anim={}, classes={}, hash={}, repeatIdx={}) -> animation start",
                    MotionGraph.liveCount(), animationBinding, Arrays.toString(classes),
                    System.identityHashCode(this), iter);
        }
        // Truncated to whole milliseconds, and the same value feeds both the activity check and
        // sampling.
        final long elapsedMs = (now - state.startNano) / 1_000_000L;
        final boolean animActive = MotionTiming.of(anim.durationMs() * 1_000_000L)
                .sample(elapsedMs * 1_000_000L).active();
        // 샘플 시각은 duration 에서 멈춘다.
        long animMs = Math.min(elapsedMs, anim.durationMs());
        if (animActive) {
            // Feeds isRecentlyActive.
            LAST_ACTIVE_RENDER_NANO = now;
            MotionState.animActive();
        }

        // 동적 baseline 해석 — binding 이 없으면 기본값 그대로.
        int bx = DynamicValues.resolveNumber(x, xBinding, classes, ctx.handler);
        int by = DynamicValues.resolveNumber(y, yBinding, classes, ctx.handler);
        int bw = DynamicValues.resolveNumber(w, wBinding, classes, ctx.handler);
        int bh = DynamicValues.resolveNumber(h, hBinding, classes, ctx.handler);

        AnimationCurves motion = AnimationCurves.of(anim);
        // The baseline comes from the bindings first, so the pivot follows a moving or resizing
        // box.
        Transform2D ct = computeTransform(motion, animMs, bx, by, bw, bh);
        float opacityMul = motion.opacity().sample(animMs);

        float pivotX = ct.pivotX();
        float pivotY = ct.pivotY();
        // 트랜스폼/불투명도를 실제로 적용하면 COMPOSITOR tier 작업으로 집계.
        if (!ct.isIdentity() || opacityMul != 1.0f) {
            MotionState.tierWork(MotionProperty.Tier.COMPOSITOR);
        }
        // render buffer 가 없는 경로에서만 transform 을 공유 레지스트리에 게시.
        if (!ctx.hasRenderBuffers()) {
            TransformCache.store(classes, JsonLayoutEngine.currentRepeatIndex(), ct);
        }
        PoseStack poseStack = ctx.hasRenderBuffers() ? ctx.poseStack : ctx.getPoseStack();
        poseStack.pushPose();
        try {
            // 1) box 중심(pivot) 으로 이동하면서 translate 적용
            poseStack.translate(pivotX + ct.tx(), pivotY + ct.ty(), 0f);
            // 2) rotate (Z 축, deg)
            if (ct.rotDeg() != 0f) {
                poseStack.mulPose(Axis.ZP.rotationDegrees(ct.rotDeg()));
            }
            // 3) scale
            poseStack.scale(ct.scaleX(), ct.scaleY(), 1.0f);
            // 4) pivot 복귀
            poseStack.translate(-pivotX, -pivotY, 0f);

            // child render — alpha 가 1 이면 그대로, 아니면 alpha 곱 wrapping.
            RenderContext childCtx = (opacityMul != 1.0f)
                    ? ctx.withAlpha(opacityMul)
                    : ctx;
            // This local shadows the field. The field is always 1.0, so a spec with no clipReveal
            // draws unclipped.
            float clipReveal = anim.declaresClipReveal()
                    ? clampUnit(motion.clipReveal().sample(animMs)) : this.clipReveal;
            boolean clipped = clipReveal < 1.0f && ctx.surface != null;
            if (clipped) {
                // Reveals from the left edge at bx. Example: bw 200 with reveal 0.25 gives a
                // scissor 50 px wide.
                ctx.surface.enableScissor(bx, by,
                        Math.max(0f, bw * clipReveal), bh);
            }
            // `pathProgress` keyframes drive every PathShape child's visible
            // extent; the values are saved/restored around this child render.
            boolean progressHooked = anim.declaresPathProgress();
            if (progressHooked) {
                float progress = clampUnit(motion.pathProgress().sample(animMs));
                applyPathProgress(progress);
            }
            // The inner finally restores path progress and the scissor before the outer one pops
            // the pose, undoing steps in reverse order even if the child throws.
            try {
                child.render(childCtx);
            } finally {
                if (progressHooked) restorePathProgress();
                if (clipped) {
                    ctx.surface.disableScissor();
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    private static float clampUnit(float progress) {
        // NaN counts as fully revealed.
        if (Float.isNaN(progress)) return 1.0f;
        return Math.max(0.0f, Math.min(1.0f, progress));
    }

    /**
     * PathShape children of {@link #child}, collected once and cached.
     */
    private List<PathShape> collectPathNodes() {
        // Collected on first use only, so PathShapes added to the child subtree later are not
        // seen. pathProgressSaved is sized to match the list.
        List<PathShape> cached = pathNodes;
        if (cached != null) return cached;
        ArrayList<PathShape> collected = new ArrayList<>(2);
        RenderNodeWalker.forEachNode(child, n -> {
            if (n instanceof PathShape ps) collected.add(ps);
        });
        cached = List.copyOf(collected);
        pathNodes = cached;
        pathProgressSaved = new float[cached.size()];
        return cached;
    }

    /** Apply {@code progress} to every PathShape child. Captures each
     *  child's pre-anim setting so {@link #restorePathProgress()} can put
     *  them back at scope exit. */
    private void applyPathProgress(float progress) {
        List<PathShape> paths = collectPathNodes();
        for (int i = 0; i < paths.size(); i++) {
            PathShape ps = paths.get(i);
            // Saved every frame, so values set outside the animation between frames are restored
            // too.
            pathProgressSaved[i] = ps.getPathProgress();
            ps.setPathProgress(progress);
        }
    }

    private void restorePathProgress() {
        List<PathShape> paths = pathNodes;
        // Nothing was changed if the list was never built.
        if (paths == null) return;
        for (int i = 0; i < paths.size(); i++) {
            paths.get(i).setPathProgress(pathProgressSaved[i]);
        }
    }

    /** Per-frame fold of animation keyframes into a {@link Transform2D}.
     *  Pivot at box center. {@code scale} and axis pairs compound multiplicatively. */
    static Transform2D computeTransform(AnimationCurves motion, long animMs,
                                                int bx, int by, int bw, int bh) {
        // The pivot is the box center and may be fractional. Example: bx 10, bw 5 gives 12.5.
        float pivotX = bx + bw / 2f;
        float pivotY = by + bh / 2f;
        float s = motion.scale().sample(animMs);
        float sx = motion.scaleX().sample(animMs);
        float sy = motion.scaleY().sample(animMs);
        float rotDeg = motion.rotate().sample(animMs);
        float tx = motion.translateX().sample(animMs);
        float ty = motion.translateY().sample(animMs);
        // Uniform and per-axis scales multiply. Example: scale 2 with scaleX 1.5 gives 3 on x.
        return new Transform2D(pivotX, pivotY, tx, ty, s * sx, s * sy, rotDeg);
    }

    /** Removes animation state for every wrapper in the layout resolved from
     *  {@code layoutObj}. */
    public static void clearForLayout(JsonObject layoutObj) {
        if (layoutObj == null) return;
        LayoutCache.CacheEntry resolved = LayoutCache.getEntry(layoutObj);
        if (resolved == null || resolved.renderGraph() == null) return;
        // Identity set, so nodes are matched by instance, not by equals.
        Set<AnimatedLayoutNode> nodes = Collections.newSetFromMap(new IdentityHashMap<>());
        collectNodes(resolved.renderGraph().root, nodes);
        // Only the anim lane is removed. Other properties owned by the same nodes stay.
        MotionGraph.removeKeys(key -> PROP_ANIM.equals(key.property()) && nodes.contains(key.owner()));
        if (DIAG_LOG) DIAG.info("[ANIM] clearForLayout removed entries for {} nodes (layout#{})",
                nodes.size(), System.identityHashCode(layoutObj));
    }

    /** 클래스 {@code className} 을 가진 모든 wrapper 의 애니메이션 상태를 제거한다. */
    public static void clearForClass(String className) {
        if (className == null) return;
        MotionGraph.removeKeys(key -> PROP_ANIM.equals(key.property())
                && key.owner() instanceof AnimatedLayoutNode n && hasClass(n, className));
    }

    private static boolean hasClass(AnimatedLayoutNode n, String className) {
        String[] cls = n.classes;
        for (int k = 0, m = cls.length; k < m; k++) {
            if (className.equals(cls[k])) return true;
        }
        return false;
    }

    /** subtree 의 모든 AnimatedLayoutNode 수집. */
    private static void collectNodes(RenderNode root, Set<AnimatedLayoutNode> out) {
        RenderNodeWalker.forEachNode(root, n -> {
            if (n instanceof AnimatedLayoutNode pr) out.add(pr);
        });
    }

    /** subtree 안 모든 wrapper 의 애니메이션 상태를 제거한다. */
    public static void clearForTree(RenderNode root) {
        if (root == null) return;
        Set<AnimatedLayoutNode> nodes = Collections.newSetFromMap(new IdentityHashMap<>());
        collectNodes(root, nodes);
        // An empty subtree skips the scan of the whole graph.
        if (nodes.isEmpty()) return;
        MotionGraph.removeKeys(key -> PROP_ANIM.equals(key.property()) && nodes.contains(key.owner()));
    }

    /** 지금부터 {@code minWindowMs} 동안 처음 관측되는 애니메이션 인스턴스를
     *  완료 상태로 표시한다. 기존 윈도우가 더 길면 유지하고, 0 이하는 무시한다. */
    public static void completeNewAnimationsFor(long minWindowMs) {
        if (minWindowMs <= 0) return;
        // Example: 300 ms sets the end to now + 300 ms.
        long end = FrameClock.nanos() + minWindowMs * 1_000_000L;
        // Only extends the window. A shorter request never cuts an existing one short.
        if (end > COMPLETE_NEW_UNTIL_NANO) COMPLETE_NEW_UNTIL_NANO = end;
        if (DIAG_LOG) DIAG.info("[ANIM] completeNewAnimationsFor({}ms) — suppress until now+{}ms",
                minWindowMs, minWindowMs);
    }
}
