/*
 * Holds optional auto-sizing flags plus min and max bounds for width and height, where a bound of
 * zero or less means no bound.
 */
package com.ixleria.internal;

public record AutoSize(boolean autoW, boolean autoH, int minW, int maxW, int minH, int maxH) {
	public static final AutoSize NONE = new AutoSize(false, false, 0, 0, 0, 0);
    public static AutoSize create(boolean autoW, boolean autoH, int minW, int maxW, int minH, int maxH) {
        // Returns the shared NONE whenever every flag is off and every bound is non-positive,
        // which is exactly when isActive() would be false.
        if (!autoW && !autoH && minW <= 0 && maxW <= 0 && minH <= 0 && maxH <= 0) return NONE;
        return new AutoSize(autoW, autoH, minW, maxW, minH, maxH);
    }
    public boolean isActive() { return autoW || autoH || minW > 0 || maxW > 0 || minH > 0 || maxH > 0; }
    /**
     * The minimum is applied before the maximum, so conflicting bounds resolve to the max: with
     * minW 50, maxW 30 and w 10, w becomes 50 and then 30.
     */
    public int clampWidth(int w) { if (minW > 0 && w < minW) w = minW; if (maxW > 0 && w > maxW) w = maxW; return w; }
    public int clampHeight(int h) { if (minH > 0 && h < minH) h = minH; if (maxH > 0 && h > maxH) h = maxH; return h; }
    public boolean isAutoWidth() { return autoW; }
    public boolean isAutoHeight() { return autoH; }
}
