package com.ixleria.internal;

/**
 * Rectangle whose components each carry a {@link Binding} alongside the
 * literal value.
 */
public record BoundRect(int x, int y, int w, int h,
                        Binding xBinding, Binding yBinding,
                        Binding wBinding, Binding hBinding) {
}
