/*
 * Draws one rectangle per frame from static values or bindings, with optional motion, hover
 * tinting and a focus ring. It first resolves position and size through DynamicValues and, when a
 * transition binding and handler exist, springs each of them through MotionAnimations, passing
 * itself plus a property name. Colors are then resolved and tweened the same way, blended toward
 * hover colors by HoverAnimator progress, and painted through the context's CanvasSink as a
 * rounded or square fill and border. While the mouse is inside a rect that has classes, those
 * classes are applied through RenderBridgeHolder before drawing.
 */
package com.ixleria.internal;

import ralraren.mcss3.anim.FocusState;
import ralraren.mcss3.screen.JsonLayoutEngine;

/** Rect with solid bg, corner radius, borders, and dynamic bindings. */
public final class RectBoundsNode implements RenderNode {
    /**
     * Static geometry; each value is only the fallback handed to DynamicValues with its matching
     * binding below.
     */
    public final int x, y, w, h;
    public final int bgArgb, borderArgb;
    public final int borderWidth, borderRadius;
    /** 0 = no hover bg override. */
    public final int hoverBgArgb;
    /** 0 = no hover border override. */
    public final int hoverBorderArgb;
    /** Enables hover blending and focus ring display. */
    public final boolean clickable;
    /**
     * Style classes passed to every dynamic lookup, the hover animator and the focus check; never
     * null after construction.
     */
    public final String[] classes;
    public final Binding bgBinding, borderColorBinding;
    public final Binding xBinding, yBinding, wBinding, hBinding;
    public final Binding transitionBinding;

    public RectBoundsNode(int x, int y, int w, int h,
                          int bgArgb, int borderArgb, int borderWidth, int borderRadius,
                          int hoverBgArgb, int hoverBorderArgb,
                          boolean clickable,
                          String[] classes,
                          Binding bgBinding, Binding borderColorBinding,
                          Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                          Binding transitionBinding) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.bgArgb = bgArgb; this.borderArgb = borderArgb;
        this.borderWidth = borderWidth; this.borderRadius = borderRadius;
        this.hoverBgArgb = hoverBgArgb; this.hoverBorderArgb = hoverBorderArgb;
        this.clickable = clickable;
        // A null array becomes empty so render can test classes.length and pass the array on
        // without null checks.
        this.classes = classes != null ? classes : new String[0];
        this.bgBinding = bgBinding; this.borderColorBinding = borderColorBinding;
        this.xBinding = xBinding; this.yBinding = yBinding;
        this.wBinding = wBinding; this.hBinding = hBinding;
        this.transitionBinding = transitionBinding;
    }

    @Override public void render(RenderContext c) {
        // Despite the names, rw holds the resolved x and rw2 the resolved width; ry and rh are y
        // and height.
        int rw = DynamicValues.resolveNumber(x, xBinding, classes, c.handler);
        int ry = DynamicValues.resolveNumber(y, yBinding, classes, c.handler);
        int rw2 = DynamicValues.resolveNumber(w, wBinding, classes, c.handler);
        int rh = DynamicValues.resolveNumber(h, hBinding, classes, c.handler);
        // Springs run only with both a transition binding and a handler; each of x, y, w and h is
        // animated under its own property name so their motion stays separate.
        if (transitionBinding != null && c.handler != null) {
            rw = MotionAnimations.animateSpring(this, "x", rw, transitionBinding, classes, c.handler);
            ry = MotionAnimations.animateSpring(this, "y", ry, transitionBinding, classes, c.handler);
            rw2 = MotionAnimations.animateSpring(this, "w", rw2, transitionBinding, classes, c.handler);
            rh = MotionAnimations.animateSpring(this, "h", rh, transitionBinding, classes, c.handler);
        }
        // A width or height of zero or less after animation ends the frame here: nothing is drawn,
        // no classes are applied and hover progress is not advanced.
        if (rw2 <= 0 || rh <= 0) return;

        // The hit test is half-open: with rw=10 and rw2=20, mouseX 10 through 29 counts as inside
        // and 30 does not.
        if (classes.length > 0
                && c.mouseX >= rw && c.mouseX < rw + rw2
                && c.mouseY >= ry && c.mouseY < ry + rh) {
            RenderBridgeHolder.get().applyClasses(classes);
        }

        // Colors are resolved after geometry and animated with tweens rather than springs.
        int bg = DynamicValues.resolveColor(bgArgb, bgBinding, classes, c.handler);
        int border = DynamicValues.resolveColor(borderArgb, borderColorBinding, classes, c.handler);
        if (transitionBinding != null && c.handler != null) {
            bg = MotionAnimations.animateTween(this, "bg", bg, transitionBinding, classes, c.handler);
            border = MotionAnimations.animateTween(this, "border", border, transitionBinding, classes, c.handler);
        }

        // Hover color blend.
        if (clickable && (hoverBgArgb >>> 24 != 0 || hoverBorderArgb >>> 24 != 0)) {
            // An override counts as present only when its alpha byte is nonzero, so any color like
            // 0x00FF0000 is treated as no override.
            boolean hovered = c.mouseX >= rw && c.mouseX < rw + rw2
                           && c.mouseY >= ry && c.mouseY < ry + rh;
            // Progress is queried on every frame, hovered or not, so the helper can ease both
            // toward and away from the hover color.
            float hv = HoverAnimator.hoverProgress(this, classes, hovered);
            // Near-zero progress skips the lerp, leaving the resolved colors untouched.
            if (hv > 0.001f) {
                if (hoverBgArgb >>> 24 != 0)
                    bg = MotionAnimations.lerpColor(bg, hoverBgArgb, hv);
                if (hoverBorderArgb >>> 24 != 0)
                    border = MotionAnimations.lerpColor(border, hoverBorderArgb, hv);
            }
        }

        // Each fill or stroke is skipped when its color's alpha byte is zero, and a border also
        // needs a positive width.
        if (borderRadius > 0) {
            if ((bg >>> 24) != 0)
                c.surface.fillRoundedRect(rw, ry, rw2, rh, borderRadius, bg);
            if (borderWidth > 0 && (border >>> 24) != 0)
                c.surface.strokeRoundedRect(rw, ry, rw2, rh, borderRadius, borderWidth, border);
        } else {
            if ((bg >>> 24) != 0) c.surface.fillRect(rw, ry, rw2, rh, bg);
            if (borderWidth > 0 && (border >>> 24) != 0) {
                // The top and bottom strips span the full width while the side strips fill only
                // the height between them, so corners are painted once; with ry=0, rh=20 and bw=2
                // the sides start at y=2 and are 16 tall.
                int bw = borderWidth;
                c.surface.fillRect(rw, ry, rw2, bw, border); // top
                c.surface.fillRect(rw, ry + rh - bw, rw2, bw, border); // bottom
                c.surface.fillRect(rw, ry + bw, bw, rh - 2 * bw, border); // left
                c.surface.fillRect(rw + rw2 - bw, ry + bw, bw, rh - 2 * bw, border); // right
            }
        }

        // Focus ring — only for clickable rects.
        if (clickable && rw2 > 4 && rh > 4
                && FocusState.isFocusRingVisible(classes, JsonLayoutEngine.currentRepeatIndex())) {
            // Visibility is asked of FocusState with the classes and JsonLayoutEngine's current
            // repeat index, not the context's repeatIndex; rects of width or height 4 or less get
            // no ring.
            int fc = 0xFF4FC3F7; // blue accent
            // The ring is inset one pixel on each side: rw=10 with rw2=20 gives fx=11 and fw=18,
            // covering columns 11 through 28.
            int fx = rw + 1, fy = ry + 1, fw = rw2 - 2, fh = rh - 2;
            if (borderRadius > 0) {
                // The radius shrinks by one to follow the inset, clamped so a radius of 1 becomes
                // 0 rather than negative.
                c.surface.strokeRoundedRect(fx, fy, fw, fh,
                        Math.max(0, borderRadius - 1), 1.0f, fc);
            } else {
                // Four one-pixel strips; the side strips start one row below the top and are fh-2
                // tall so they don't overlap the top and bottom strips.
                c.surface.fillRect(fx, fy, fw, 1.0f, fc);
                c.surface.fillRect(fx, fy + fh - 1, fw, 1.0f, fc);
                c.surface.fillRect(fx, fy + 1, 1.0f, fh - 2, fc);
                c.surface.fillRect(fx + fw - 1, fy + 1, 1.0f, fh - 2, fc);
            }
        }
    }
}
