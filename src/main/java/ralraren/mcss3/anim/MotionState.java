package ralraren.mcss3.anim;

/**
 * Per-frame publish slot for whether any continuous motion is active, and at what tier.
 *
 * <p>It carries two kinds of instrumentation for the settled-idle contract:
 * <ul>
 *   <li>{@link #animActive}/{@link #transitionActive}/{@link #svgAnimActive} count a frame as active ONLY when
 *       something is genuinely animating. A frame with zero activity is <b>settled</b>.</li>
 *   <li>{@link #advanced} / {@link #redrawRequested} are TRIPWIRE TALLIES — they record real compute/render work,
 *       so work done while the frame reports settled shows up as a climbing leak count.</li>
 * </ul>
 */
public final class MotionState {
    /**
     * Static-only holder; never instantiated.
     */
    private MotionState() {}

    /**
     * Per-frame activity counters, zeroed by frameBegin() and copied into the last* fields by
     * frameEnd().
     */
    private static int anims;
    private static int transitions;
    private static int svgAnims;

    // -- Publication of the LAST completed frame. Settled/active are DERIVED from the per-frame counters
    // -- (zero animation activity this frame == settled). Volatile so they can be read cross-thread.
    private static volatile int lastAnims;
    private static volatile int lastTransitions;
    private static volatile int lastSvgAnims;
    /** True if the last completed frame had zero active work. */
    private static volatile boolean settled = true;
    /** Cumulative frames that ended settled (idle), and frames that had any animation. Monotonic counters. */
    private static volatile long settledFrames;
    private static volatile long activeFrames;

    // -- Real-work TRIPWIRE counters, cleared per frame by frameBegin(). --
    private static int advances;
    private static int redraws;
    private static volatile int lastAdvances;
    private static volatile int lastRedraws;

    // -- Monotonic cumulative tripwire totals, and the leak count: frames that began and ended settled yet still
    // -- had real advances / redraw-requests.
    private static volatile long advancesTotal;
    private static volatile long redrawsTotal;
    private static volatile long advancesWhileSettled;
    private static volatile long redrawsWhileSettled;
    /**
     * Starts true so the leak detector treats the first frame as having begun settled.
     */
    private static boolean wasSettledAtBegin = true;

    // -- Perf-tier work tally (per-frame + cumulative). Diagnostic/introspection only. --
    private static int composites;
    private static int paints;
    private static int layouts;
    private static volatile int lastComposites;
    private static volatile int lastPaints;
    private static volatile int lastLayouts;
    private static volatile long compositesTotal;
    private static volatile long paintsTotal;
    private static volatile long layoutsTotal;

    /** Open a frame: clear the per-frame counters (anim activity + real-work tripwires + perf-tier work). */
    public static void frameBegin() {
        // frameBegin must run before any publisher or tripwire call of the frame; anything counted
        // earlier is wiped here.
        anims = 0;
        transitions = 0;
        svgAnims = 0;
        advances = 0;
        redraws = 0;
        composites = 0;
        paints = 0;
        layouts = 0;
        // Must be read before frameEnd() overwrites settled. Because of this, the last frame of an
        // animation, whose advance settles a spring and publishes no activity, is not counted as a
        // leak.
        wasSettledAtBegin = settled; // the PRIOR frame's settled state, for the leak detector
    }

    // -- Active-work publishers. Call ONLY when something genuinely animates this frame.
    public static void animActive()      { anims++; }
    public static void transitionActive(){ transitions++; }
    public static void svgAnimActive()   { svgAnims++; }

    // -- Real-work tripwires. Call wherever real compute / a real render happens. --
    /** Real animation compute: a sampled style/effect or a settling spring advanced. */
    public static void advanced()        { advances++; advancesTotal++; }
    /** A real render was requested. */
    public static void redrawRequested() { redraws++;  redrawsTotal++; }

    /** Perf-tier work tally: call once per property actually sampled this frame, by its {@link MotionProperty.Tier}.
     *  Null is ignored. Diagnostic/introspection only. */
    public static void tierWork(final MotionProperty.Tier tier) {
        if (tier == null) return;
        switch (tier) {
            // Covers every Tier constant; a tier added without a case here is silently not
            // tallied.
            case COMPOSITOR -> { composites++; compositesTotal++; }
            case PAINT      -> { paints++;     paintsTotal++; }
            case LAYOUT     -> { layouts++;    layoutsTotal++; }
        }
    }

    /** Close a frame: roll the per-frame counters into the last-frame values, classify the frame settled/active,
     *  then run the leak detector (a real advance/redraw on a frame that began and ended settled). */
    public static void frameEnd() {
        lastAnims = anims;
        lastTransitions = transitions;
        lastSvgAnims = svgAnims;
        lastAdvances = advances;
        lastRedraws = redraws;
        lastComposites = composites;
        lastPaints = paints;
        lastLayouts = layouts;
        // Only the three activity counters decide settledness; advances, redraws and tier work
        // never do.
        final boolean isSettled = (anims + transitions + svgAnims) == 0;
        settled = isSettled;
        if (isSettled) settledFrames++; else activeFrames++;
        // Leak: real work that occurred while settled. Uses the PRIOR settled state (captured at frameBegin)
        // together with this frame's state.
        if (wasSettledAtBegin && isSettled) {
            if (advances > 0) advancesWhileSettled++;
            if (redraws > 0) redrawsWhileSettled++;
        }
    }

    // -- Tripwire read-side. --
    public static int  lastAdvances()            { return lastAdvances; }
    public static int  lastRedrawRequests()      { return lastRedraws; }
    public static long advancesTotal()           { return advancesTotal; }
    public static long redrawRequestsTotal()     { return redrawsTotal; }
    public static long advancesWhileSettled()    { return advancesWhileSettled; }
    public static long redrawsWhileSettled()     { return redrawsWhileSettled; }

    // -- Perf-tier tally read-side. --
    public static int  lastComposites()          { return lastComposites; }
    public static int  lastPaints()              { return lastPaints; }
    public static int  lastLayouts()             { return lastLayouts; }
    public static long compositesTotal()         { return compositesTotal; }
    public static long paintsTotal()             { return paintsTotal; }
    public static long layoutsTotal()            { return layoutsTotal; }

    /** Reset every counter + cumulative for deterministic tests. TEST-ONLY. */
    public static void resetForTest() {
        // Every counter, including the cumulative totals, must be listed here, or its value
        // carries over between tests.
        anims = transitions = svgAnims = 0;
        lastAnims = lastTransitions = lastSvgAnims = 0;
        lastAdvances = lastRedraws = 0;
        advances = redraws = 0;
        settled = true;
        wasSettledAtBegin = true;
        activeFrames = settledFrames = 0L;
        advancesTotal = redrawsTotal = 0L;
        advancesWhileSettled = redrawsWhileSettled = 0L;
        composites = paints = layouts = 0;
        lastComposites = lastPaints = lastLayouts = 0;
        compositesTotal = paintsTotal = layoutsTotal = 0L;
    }

    public static boolean isSettled()       { return settled; }
    public static int lastActiveAnims()     { return lastAnims; }
    public static int lastActiveTransitions(){ return lastTransitions; }
    public static int lastActiveSvgAnims()  { return lastSvgAnims; }
    public static long settledFrames()      { return settledFrames; }
    public static long activeFrames()       { return activeFrames; }
}
