package com.ixleria.internal;

import com.google.gson.JsonObject;
import com.ixleria.api.anim.Animation;
import com.ixleria.api.screen.JsonLayoutEngine;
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
 * 자식 노드의 시각 출력에 시간 기반 합성 변환 + opacity 를 적용하는 wrapper.
 *
 * <h3>적용 변환</h3>
 * <ol>
 *   <li>translate = 자식 영역 중심 + translateX / translateY</li>
 *   <li>rotate 적용 (degrees)</li>
 *   <li>scaleX, scaleY 적용 — 축별 (uniform scale 과 곱)</li>
 *   <li>중심 translate 복원 — 중심 기준 대칭 변환</li>
 * </ol>
 *
 * <p>중심 기준 — 자식 영역(x,y,w,h) 의 정중앙이 변환의 pivot.
 *
 * <h3>1회 재생 정책</h3>
 * 자식이 처음 등장 시 {@code InstanceRegistry} 의 AnimState{startNano} 가 마킹.
 * 이후 {@code now - startNano} 로 진행도 계산 — 경과 시간은 durationMs 에서 멈춘다.
 */
public final class AnimatedNode implements AnimationNode {

    public final Binding animationBinding;
    public final String[] classes;
    public final int x, y, w, h;
    public final Binding xBinding, yBinding, wBinding, hBinding, visibleBinding;
    public final AnimationNode child;

    /** data bind key — animation overall spec. */
    static final String PROP_ANIM = "anim";

    /** Instance key — AnimatedNode + repeat index + property. */
    private static InstanceRegistry.InstanceKey animKey(AnimatedNode u, int repeatIndex) {
        // 같은 노드가 반복 row 에서 재사용될 때 row 별 독립 timeline 부여.
        return new InstanceRegistry.InstanceKey(u, repeatIndex, PROP_ANIM);
    }

    private float clipReveal = 1.0f;
    private List<PathNode> pathNodes;
    private float[]        pathProgressSaved;


    /** instance 별 애니메이션 상태. */
    static final class AnimState implements InstanceRegistry.Instance {
        long startNano;
        /** 마지막 렌더 시각 — dormant 감지용. */
        long lastRenderNano;
        /** animation spec 의 duration (ms → nano). */
        long durationNano;
        Animation lastAnim;
    }


    /**
     * 최근 100ms 내 진행 중인 애니메이션이 렌더됐는지.
     */
    private static volatile long LAST_ACTIVE_RENDER_NANO = 0L;
    private static final long ACTIVE_WINDOW_NANO = 100_000_000L;  // 100ms

    public static boolean isActiveRecently() {
        long last = LAST_ACTIVE_RENDER_NANO;
        if (last == 0L) return false;
        long now = FrameClock.currentNanos();
        return (now - last) < ACTIVE_WINDOW_NANO;
    }

    /** 이 시간 이상 렌더되지 않았던 instance 가 다시 렌더되면 애니메이션 restart. */
    private static final long DORMANT_GAP_NANO = 1_500_000_000L;

    /**
     * 이 시각까지 새로 관찰된 instance 의 애니메이션은 즉시 완료 상태로 처리.
     */
    private static volatile long COMPLETE_NEW_UNTIL_NANO = 0L;

    public static volatile boolean DIAG_LOG = false;
    private static final Logger DIAG = LoggerFactory.getLogger("Manta-Anim");

    public AnimatedNode(
            Binding animationBinding,
            String[] classes,
            int x, int y, int w, int h,
            Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
            Binding visibleBinding,
            AnimationNode child
    ) {
        this.animationBinding = animationBinding;
        this.classes = classes == null ? new String[0] : classes;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.xBinding = xBinding;
        this.yBinding = yBinding;
        this.wBinding = wBinding;
        this.hBinding = hBinding;
        this.visibleBinding = visibleBinding;
        this.child = child;
    }

    @Override
    public void render(RenderContext2 ctx) {
        if (child == null) return;
        // visible bool — false 이면 자식 포함 render skip
        if (visibleBinding != null && ctx.handler != null) {
            Boolean v = ctx.handler.getDynamicBool(classes, visibleBinding.key(), true);
            if (v != null && !v) {
                return;
            }
        }
        // 등장 애니 억제 / animation 부재 = 변환 없이 자식만 render
        if (JsonLayoutEngine.isSuppressEntranceAnim()) {
            child.render(ctx);
            return;
        }
        if (animationBinding == null || ctx.handler == null) {
            child.render(ctx);
            return;
        }
        Animation anim = ctx.handler.getDynamicAnimation(classes, animationBinding.key());
        if (MotionControl.level != MotionControl.MotionLevel.FULL) {
            anim = MotionControl.adjustAnimation(anim);
        }
        if (anim == null || anim.durationMs() <= 0L) {
            child.render(ctx);
            return;
        }

        long now = FrameClock.currentNanos();
        // repeat idx — row 별 animation 독립 timeline
        int repeatIndex = JsonLayoutEngine.currentRepeatIndex();
        InstanceRegistry.InstanceKey key = animKey(this, repeatIndex);
        AnimState state = (AnimState) InstanceRegistry.get(key);
        boolean isNew = (state == null);
        long lastRender = isNew ? 0L : state.lastRenderNano;
        // dormant 감지 — 오래 렌더되지 않았던 instance
        boolean wasDormant = !isNew && (now - lastRender) > DORMANT_GAP_NANO;
        if (isNew) {
            state = new AnimState();
            InstanceRegistry.put(key, state);
        }
        // animation spec 변경 감지 — 이전 spec 과 다르면 restart
        Animation prevAnim = state.lastAnim;
        state.lastAnim = anim;
        boolean animSpecChanged = (prevAnim != null) && !prevAnim.equals(anim);
        state.lastRenderNano = now;
        state.durationNano = anim.durationMs() * 1_000_000L;

        if (wasDormant && now <= COMPLETE_NEW_UNTIL_NANO) {
            // suppress 구간 내 dormant — 기존 상태 유지
            if (DIAG_LOG) DIAG.info("[ANIM] dormant gap in suppress window -> preserve existing state");
        } else if (wasDormant) {
            // dormant restart
            state.startNano = now;
            if (DIAG_LOG) DIAG.info("[ANIM] dormant gap detected (lastRender {}ms ago) -> restart animation (anim={}, hash={}, repeatIdx={})",
                    (now - lastRender) / 1_000_000L, animationBinding, System.identityHashCode(this), repeatIndex);
        } else if (animSpecChanged) {
            // anim 구성 변경 = restart
            state.startNano = now;
            if (DIAG_LOG) DIAG.info("[ANIM] anim spec changed -> restart (anim={}, hash={}, repeatIdx={})",
                    animationBinding, System.identityHashCode(this), repeatIndex);
        } else if (isNew && now <= COMPLETE_NEW_UNTIL_NANO) {
            // suppress 구간 내 새 instance — 완료 상태로 마킹하고 변환 없이 자식만 render.
            state.startNano = now - anim.durationMs() * 1_000_000L;
            if (DIAG_LOG) DIAG.info("[ANIM] new instance observed in suppress window (live={}, anim={}, classes={}, repeatIdx={}) -> mark complete",
                    InstanceRegistry.size(), animationBinding, Arrays.toString(classes), repeatIndex);
            child.render(ctx);
            return;
        } else if (isNew) {
            state.startNano = now;
            if (DIAG_LOG) DIAG.info("[ANIM] new instance FIRST observed (live={}, anim={}, classes={}, hash={}, repeatIdx={}) -> animation start",
                    InstanceRegistry.size(), animationBinding, Arrays.toString(classes), System.identityHashCode(this), repeatIndex);
        }

        long elapsedMs = (now - state.startNano) / 1_000_000L;
        AnimationTiming timing = AnimationTiming.ofDuration(anim.durationMs() * 1_000_000L);
        boolean active = timing.sample(elapsedMs * 1_000_000L).isActive();
        elapsedMs = Math.min(elapsedMs, anim.durationMs());
        if (active) {
            LAST_ACTIVE_RENDER_NANO = now;
            AnimationStats.recordAnimation();
        }

        // 자식 영역 — pivot 계산용
        int cx = DefaultValuesHelper.resolveNumber(x, xBinding, classes, ctx.handler);
        int cy = DefaultValuesHelper.resolveNumber(y, yBinding, classes, ctx.handler);
        int cw = DefaultValuesHelper.resolveNumber(w, wBinding, classes, ctx.handler);
        int ch = DefaultValuesHelper.resolveNumber(h, hBinding, classes, ctx.handler);

        AnimationCurves curves = AnimationCurves.of(anim);
        Transform2D xf = computeTransform(curves, elapsedMs, cx, cy, cw, ch);
        float alpha = curves.getOpacity().valueAt(elapsedMs);
        float cx_ = xf.getPivotX();
        float cy_ = xf.getPivotY();
        // transform 비 identity 또는 alpha 비 1.0 = compositor 비용 기록.
        if (!xf.isIdentity() || alpha != 1f) {
            AnimationStats.recordTier(AnimatableProperty.CostTier.COMPOSITOR);
        }
        if (!ctx.isCompositing()) {
            // 비합성 경로에서만 변환 cache 기록.
            TransformCache.store(classes, JsonLayoutEngine.currentRepeatIndex(), xf);
        }

        PoseStack stack = null;
        if (ctx.isCompositing()) {
            stack = ctx.poseStack;
        } else {
            stack = ctx.getPoseStack();
        }
        // 변환 적용 → 자식 render 범위만 pushPose 안
        stack.pushPose();
        try {
            // centering: translate(cx + xf.tx, cy + xf.ty, 0) → rotate → scale → translate(-cx, -cy, 0)
            stack.translate(cx_ + xf.getTx(), cy_ + xf.getTy(), 0f);
            if (xf.getRotDeg() != 0f) {
                stack.mulPose(Axis.ZP.rotationDegrees(xf.getRotDeg()));
            }
            stack.scale(xf.getScaleX(), xf.getScaleY(), 1f);
            stack.translate(-cx_, -cy_, 0f);

            // opacity 를 자식 ctx 에 전달
            RenderContext2 childCtx = (alpha == 1f) ? ctx : ctx.withAlpha(alpha);

            // clipReveal / pathProgress — 선언된 경우에만 curve 사용
            float reveal = anim.declaresClipReveal() ? clamp01(curves.getClipReveal().valueAt(elapsedMs)) : this.clipReveal;
            boolean useClip = reveal < 1f && ctx.surface != null;
            if (useClip) {
                float revealedW = Math.max(0f, cw * reveal);
                ctx.surface.beginClip(cx, cy, revealedW, ch);
            }
            // pathProgress — 자식 안 PathNode 들에 push
            boolean pushedPathProgress = anim.declaresPathProgress();
            if (pushedPathProgress) setPathProgress(clamp01(curves.getPathProgress().valueAt(elapsedMs)));
            try {
                child.render(childCtx);
            } finally {
                if (pushedPathProgress) restorePathProgress();
                if (useClip) ctx.surface.endClip();
            }
        } finally {
            stack.popPose();
        }
    }

    private static float clamp01(float v) {
        if (Float.isNaN(v)) return 1f;
        return Math.max(0f, Math.min(1f, v));
    }

    /** 자식 트리에서 PathNode 들 수집 — 최초 1회 walk, 이후 cached 목록 사용. */
    private List<PathNode> collectPathNodes() {
        if (pathNodes != null) return pathNodes;
        ArrayList<PathNode> out = new ArrayList<>(2);
        NodeWalker.walk(child, n -> {
            if (n instanceof PathNode pn) out.add(pn);
        });
        pathNodes = List.copyOf(out);
        pathProgressSaved = new float[pathNodes.size()];
        return pathNodes;
    }

    private void setPathProgress(float p) {
        List<PathNode> nodes = collectPathNodes();
        for (int i = 0; i < nodes.size(); i++) {
            PathNode pn = nodes.get(i);
            pathProgressSaved[i] = pn.getProgress();
            pn.setProgress(p);
        }
    }

    private void restorePathProgress() {
        if (pathNodes == null) return;
        for (int i = 0; i < pathNodes.size(); i++) {
            pathNodes.get(i).setProgress(pathProgressSaved[i]);
        }
    }

    /**
     * curve 들을 경과 시간에서 샘플링해 {@link Transform2D} 1개로 합성한다.
     *
     * <p>pivot 은 자식 영역 중심, scale 은 uniform × 축별 값.
     */
    static Transform2D computeTransform(AnimationCurves curves, long elapsedMs,
                                        int cx, int cy, int cw, int ch) {
        float uniform = curves.getScale().valueAt(elapsedMs);
        float scx = curves.getScaleX().valueAt(elapsedMs);
        float scy = curves.getScaleY().valueAt(elapsedMs);
        float rotDeg = curves.getRotate().valueAt(elapsedMs);
        float tx = curves.getTranslateX().valueAt(elapsedMs);
        float ty = curves.getTranslateY().valueAt(elapsedMs);
        // pivot = 자식 영역 중심 — 회전·scale 이 그 점 기준 대칭
        float pivX = cx + cw / 2f;
        float pivY = cy + ch / 2f;

        return new Transform2D(pivX, pivY, tx, ty, uniform * scx, uniform * scy, rotDeg);
    }

    /**
     * layout JSON 에 대응하는 render graph 안의 모든 AnimatedNode 의 애니메이션 상태를 폐기한다.
     */
    public static void clearForLayout(JsonObject json) {
        if (json == null) return;
        LayoutCache.CacheEntry entry = LayoutCache.getEntry(json);
        if (entry == null || entry.getRenderGraph() == null) {
            return;
        }
        Set<AnimatedNode> owners = Collections.newSetFromMap(new IdentityHashMap<>());
        collectAnimNodes(entry.getRenderGraph().root, owners);
        InstanceRegistry.removeMatching(k -> PROP_ANIM.equals(k.getProperty())
                && owners.contains(k.getOwner()));
        if (DIAG_LOG) DIAG.info("[ANIM] clearForLayout removed entries for {} nodes (layout#{})",
                owners.size(), System.identityHashCode(json));
    }

    /**
     * 지정 class 를 가진 모든 AnimatedNode 의 애니메이션 상태를 폐기한다.
     */
    public static void clearForClass(String className) {
        if (className == null) return;
        InstanceRegistry.removeMatching(k -> PROP_ANIM.equals(k.getProperty())
                && k.getOwner() instanceof AnimatedNode n && hasClass(n, className));
    }

    private static boolean hasClass(AnimatedNode n, String cls) {
        for (String c : n.classes) if (cls.equals(c)) return true;
        return false;
    }

    /** root 트리 안의 모든 AnimatedNode 수집. */
    private static void collectAnimNodes(AnimationNode root, Set<AnimatedNode> sink) {
        NodeWalker.walk(root, n -> {
            if (n instanceof AnimatedNode an) sink.add(an);
        });
    }

    /**
     * 지정 root 트리 안의 AnimatedNode 가 owner 인 애니메이션 상태를 모두 폐기한다.
     */
    public static void clearForTree(AnimationNode treeRoot) {
        if (treeRoot == null) return;
        Set<AnimatedNode> owners = Collections.newSetFromMap(new IdentityHashMap<>());
        collectAnimNodes(treeRoot, owners);
        if (owners.isEmpty()) return;
        InstanceRegistry.removeMatching(k -> PROP_ANIM.equals(k.getProperty())
                && owners.contains(k.getOwner()));
    }

    /**
     * 지금부터 durationMs 동안 새로 관찰되는 instance 의 애니메이션을 즉시 완료 상태로 처리한다.
     */
    public static void completeNewAnimationsFor(long durationMs) {
        if (durationMs <= 0) return;
        long until = FrameClock.currentNanos() + durationMs * 1_000_000L;
        if (until > COMPLETE_NEW_UNTIL_NANO) COMPLETE_NEW_UNTIL_NANO = until;
        if (DIAG_LOG) DIAG.info("[ANIM] completeNewAnimationsFor({}ms) — suppress until now+{}ms",
                durationMs, durationMs);
    }
}
