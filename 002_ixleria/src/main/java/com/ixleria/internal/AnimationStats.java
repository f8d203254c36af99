package com.ixleria.internal;

/** Per-frame animation counters, plus running totals of advance and redraw calls. */
public final class AnimationStats {
    private static int anims;
    private static int transitions;
    private static int svgAnims;
    private static volatile int lastAnims;
    private static volatile int lastTransitions;
    private static volatile int lastSvgAnims;

    /** Whether the most recently ended frame recorded no animations, transitions or SVG
     *  animations. */
    private static volatile boolean settled = true;
    private static volatile long settledFrames;   // frames that recorded no animation activity
    private static volatile long activeFrames;    // frames that recorded at least one

    /** Advance and redraw calls this frame and in total. The *WhileSettled counters count frames
     *  that were settled at begin and end yet still advanced or redrew. */
    private static int advances;
    private static int redraws;
    private static volatile int lastAdvances;
    private static volatile int lastRedraws;
    private static volatile long advancesTotal;
    private static volatile long redrawsTotal;
    private static volatile long advancesWhileSettled;
    private static volatile long redrawsWhileSettled;

    /** The settled state snapshotted at {@link #beginFrame}. */
    private static boolean wasSettledAtBegin = true;

    /** Advance touchpoints by motion-cost tier for the current frame, and their totals. */
    private static int composites;
    private static int paints;
    private static int layouts;
    private static volatile int lastComposites;
    private static volatile int lastPaints;
    private static volatile int lastLayouts;
    private static volatile long compositesTotal;
    private static volatile long paintsTotal;
    private static volatile long layoutsTotal;

    public static void beginFrame() { anims = 0; transitions = 0; svgAnims = 0;
                                      advances = 0; redraws = 0;
                                      composites = 0; paints = 0; layouts = 0;
                                      wasSettledAtBegin = settled; }
    public static void recordAnimation() { anims++; }
    public static void recordTransition() { transitions++; }
    public static void recordSvgAnimation() { svgAnims++; }
    /** Counts one advance call. */
    public static void recordAdvance() { advances++; advancesTotal++; }
    /** Counts one redraw request. */
    public static void recordRedraw() { redraws++; redrawsTotal++; }
    /** One advance touchpoint at motion-cost {@code tier}. */
    public static void recordTier(AnimatableProperty.CostTier tier) {
        if (tier == null) return;
        switch (tier) {
            case COMPOSITOR -> { composites++; compositesTotal++; }
            case PAINT -> { paints++; paintsTotal++; }
            case LAYOUT -> { layouts++; layoutsTotal++; }
        }
    }

    public static void endFrame() {
        lastAnims = anims; lastTransitions = transitions; lastSvgAnims = svgAnims;
        lastAdvances = advances; lastRedraws = redraws;
        lastComposites = composites; lastPaints = paints; lastLayouts = layouts;
        // Settled when no animation, transition or SVG animation was recorded this frame.
        boolean nowSettled = (anims + transitions + svgAnims) == 0;
        settled = nowSettled;
        if (nowSettled) settledFrames++; else activeFrames++;
        // Count settled frames that still advanced or redrew.
        if (wasSettledAtBegin && nowSettled) {
            if (advances > 0) advancesWhileSettled++;
            if (redraws > 0) redrawsWhileSettled++;
        }
    }

    public static long getAdvancesTotal() { return advancesTotal; }
    public static long getRedrawsTotal() { return redrawsTotal; }
    public static long getAdvancesWhileSettled() { return advancesWhileSettled; }
    public static long getRedrawsWhileSettled() { return redrawsWhileSettled; }
    public static int getLastComposites() { return lastComposites; }
    public static int getLastPaints() { return lastPaints; }
    public static int getLastLayouts() { return lastLayouts; }

    public static boolean isSettled() { return settled; }

    public static int getLastAnims() { return lastAnims; }
    public static int getLastTransitions() { return lastTransitions; }
    public static int getLastSvgAnims() { return lastSvgAnims; }
    public static long getSettledFrames() { return settledFrames; }
    public static long getActiveFrames() { return activeFrames; }
}
