package com.ixleria.api.ir.compiler;

/** Accessibility checks: minimum target size, minimum contrast ratio and whether a label is required. */
public record A11yPolicy(int minTargetPx, double minContrastRatio, boolean requireLabel) {

    /** 16px targets, 4.5:1 contrast, labels required. */
    public static A11yPolicy wcagAa() { return new A11yPolicy(16, 4.5, true); }

    /** 24px targets, 4.5:1 contrast, labels required. */
    public static A11yPolicy belugaExperience() { return new A11yPolicy(24, 4.5, true); }

    /** Only enforces a minimum target size. */
    public static A11yPolicy targetOnly(int minTargetPx) { return new A11yPolicy(minTargetPx, 0, false); }
}
