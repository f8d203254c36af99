package com.ixleria.internal;

import com.ixleria.api.screen.JsonLayoutHandler;

/**
 * Binding 값 해석 도구.
 * <p>Resolves a binding against the bind provider first; falls back to
 * {@link DefaultValues} when the bind returns {@code null}.
 */
public final class DefaultValuesHelper {

    /**
     * bind provider 의 dynamic_number 결과가 null 이면 default 로 fall back.
     */
    public static int resolveNumber(int nodeValue, Binding binding,
                                    String[] classes, JsonLayoutHandler handler) {
        if (binding == null || handler == null) return nodeValue;
        Integer v = handler.getDynamicNumber(classes, binding.key(), nodeValue);
        if (v == null) {
            v = DefaultValues.instance().getNumber(binding.key(), nodeValue);
        }
        return v != null ? v : nodeValue;
    }

    /**
     * bind provider 의 dynamic_color 결과가 null 이면 default 로 fall back.
     */
    public static int resolveColor(int nodeValue, Binding binding,
                                   String[] classes, JsonLayoutHandler handler) {
        if (binding == null || handler == null) return nodeValue;
        Integer v = handler.getDynamicColor(classes, binding.key(), nodeValue);
        if (v == null) {
            v = DefaultValues.instance().getColor(binding.key());
        }
        return v != null ? v : nodeValue;
    }
}
