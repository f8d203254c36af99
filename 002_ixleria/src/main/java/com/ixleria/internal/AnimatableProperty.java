package com.ixleria.internal;

/**
 * Canonical enumeration of all properties that can be animated in the Manta engine,
 * with per-property cost metadata.
 *
 * <p>Properties are classified into {@link CostTier}s:
 * <ul>
 *   <li>{@link CostTier#COMPOSITOR} — transforms with no layout cost</li>
 *   <li>{@link CostTier#PAINT} — triggers re-paint but no layout recalculation</li>
 *   <li>{@link CostTier#LAYOUT} — triggers full or partial layout recalculation</li>
 * </ul>
 */
public enum AnimatableProperty {

    /** Horizontal translation — compositor tier. */
    TRANSLATE_X(CostTier.COMPOSITOR),
    /** Vertical translation — compositor tier. */
    TRANSLATE_Y(CostTier.COMPOSITOR),
    /** Uniform scale — compositor tier. */
    SCALE(CostTier.COMPOSITOR),
    /** Horizontal-only scale — compositor tier. */
    SCALE_X(CostTier.COMPOSITOR),
    /** Vertical-only scale — compositor tier. */
    SCALE_Y(CostTier.COMPOSITOR),
    /** Rotation angle — compositor tier. */
    ROTATE(CostTier.COMPOSITOR),
    /** Alpha / opacity — compositor tier. */
    OPACITY(CostTier.COMPOSITOR),
    /** Clip/reveal extent — compositor tier. */
    CLIP(CostTier.COMPOSITOR),

    /** Element width — triggers layout recalculation. */
    WIDTH(CostTier.LAYOUT),
    /** Element height — triggers layout recalculation. */
    HEIGHT(CostTier.LAYOUT),
    /** Gap between children — triggers layout recalculation. */
    GAP(CostTier.LAYOUT),
    /** Padding — triggers layout recalculation. */
    PADDING(CostTier.LAYOUT),
    /** Font size — triggers layout recalculation. */
    FONT_SIZE(CostTier.LAYOUT),

    /** Background fill colour — triggers repaint only. */
    COLOR(CostTier.PAINT),
    /** Border stroke colour — triggers repaint only. */
    BORDER_COLOR(CostTier.PAINT),
    /** Border corner radius — triggers repaint only. */
    BORDER_RADIUS(CostTier.PAINT),
    /** Drop shadow parameters — triggers repaint only. */
    SHADOW(CostTier.PAINT),

    /** Path-trim progress — triggers repaint only. */
    PATH(CostTier.PAINT);

    /** Cost classification of an animatable property. */
    public enum CostTier {
        /** No layout or repaint cost. */
        COMPOSITOR(1),
        /** Triggers a repaint but no layout recalculation. */
        PAINT(4),
        /** Triggers a full or partial layout recalculation. */
        LAYOUT(10);

        private final int cost;
        CostTier(int cost)         { this.cost = cost; }
    }

    private final CostTier tier;

    AnimatableProperty(CostTier tier) {
        this.tier = tier;
    }

    /**
     * Returns the cost tier of this property.
     *
     * @return the cost tier
     */
    public CostTier getTier() {
        return tier;
    }

    /**
     * Returns true if this property is in the compositor tier.
     *
     * @return {@code true} for {@link CostTier#COMPOSITOR} properties
     */
    public boolean isCompositor() {
        return tier == CostTier.COMPOSITOR;
    }

    /** Cached reference to {@link #values()} to avoid repeated array allocations on hot paths. */
    public static final AnimatableProperty[] VALUES = values();
}
