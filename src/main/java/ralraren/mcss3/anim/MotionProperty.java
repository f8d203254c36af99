package ralraren.mcss3.anim;

/**
 * A vocabulary of animatable properties, each tagged with a cost {@link Tier}, so callers can reason about which
 * properties a spec touches and how expensive each is to reproduce per frame.
 *
 * <p>The {@link #cost()} numbers are relative weights encoding an ordering (compositor &lt; paint &lt; layout), not
 * measured costs.
 */
public enum MotionProperty {
    TRANSLATE_X(Tier.COMPOSITOR),
    TRANSLATE_Y(Tier.COMPOSITOR),
    SCALE(Tier.COMPOSITOR),
    SCALE_X(Tier.COMPOSITOR),
    SCALE_Y(Tier.COMPOSITOR),
    ROTATE(Tier.COMPOSITOR),
    OPACITY(Tier.COMPOSITOR),
    CLIP(Tier.COMPOSITOR),
    WIDTH(Tier.LAYOUT),
    HEIGHT(Tier.LAYOUT),
    GAP(Tier.LAYOUT),
    PADDING(Tier.LAYOUT),
    FONT_SIZE(Tier.LAYOUT),
    COLOR(Tier.PAINT),
    BORDER_COLOR(Tier.PAINT),
    BORDER_RADIUS(Tier.PAINT),
    SHADOW(Tier.PAINT),
    /**
     * Each property's cost comes from its tier, so changing a tier changes every totalCost that
     * includes that property.
     */
    PATH(Tier.PAINT);

    /** Relative cost tiers, ordered cheapest to most expensive. */
    public enum Tier {
        COMPOSITOR(1),   // a matrix/alpha tweak.
        PAINT(4),        // repaints the affected area; no relayout.
        LAYOUT(10);      // requires a layout pass.

        private final int cost;

        Tier(final int cost) {
            this.cost = cost;
        }

        /** Relative (non-measured) per-frame cost weight of this tier. */
        public int cost() {
            return this.cost;
        }
    }

    private final Tier tier;

    MotionProperty(final Tier tier) {
        this.tier = tier;
    }

    public Tier tier() {
        return this.tier;
    }

    /** Relative (non-measured) per-frame cost weight of this property. */
    public int cost() {
        return this.tier.cost();
    }

    /** True only for the cheap matrix/alpha properties. */
    public boolean isCompositorOnly() {
        return this.tier == Tier.COMPOSITOR;
    }

    /** Pure: sum of the relative {@link #cost()} weights of the given properties (nulls ignored). */
    public static int totalCost(final MotionProperty... properties) {
        // A null array yields 0, and null elements are skipped below. Example: TRANSLATE_X, COLOR
        // and WIDTH sum to 1 + 4 + 10 = 15.
        if (properties == null) return 0;
        int total = 0;
        for (final MotionProperty p : properties) {
            if (p != null) total += p.cost();
        }
        return total;
    }

    /**
     * Cached once because values() returns a fresh array on every call.
     */
    public static final MotionProperty[] VALUES = values();
}
