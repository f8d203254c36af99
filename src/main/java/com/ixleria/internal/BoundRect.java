package com.ixleria.internal;

/**
 * Rectangle whose components each carry a {@link Binding} alongside the
 * literal value.
 */
public record BoundRect(int x, int y, int w, int h,
                        Binding xBinding, Binding yBinding,
                        Binding wBinding, Binding hBinding) {

    // The same four values and their bindings under the names the render tree and the binding index read.
    public int baseX() { return x; }
    public int baseY() { return y; }
    public int baseW() { return w; }
    public int baseH() { return h; }
    public int width() { return w; }
    public int height() { return h; }

    /**
     * minW, minH, maxW and maxH return the x, y, w and h bindings unchanged.
     */
    public Binding minW() { return xBinding; }
    public Binding minH() { return yBinding; }
    public Binding maxW() { return wBinding; }
    public Binding maxH() { return hBinding; }

    /**
     * right() and bottom() return w and h themselves, not x + w or y + h.
     */
    public int left() { return x; }
    public int top() { return y; }
    public int right() { return w; }
    public int bottom() { return h; }

    public Binding leftBinding() { return xBinding; }
    public Binding topBinding() { return yBinding; }
    public Binding rightBinding() { return wBinding; }
    public Binding bottomBinding() { return hBinding; }
}
