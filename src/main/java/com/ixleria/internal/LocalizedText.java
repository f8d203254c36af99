package com.ixleria.internal;

import java.util.Locale;
import java.util.Map;

/**
 * Picks the text for a locale out of a video manifest's per-locale strings (keys are Minecraft locale codes,
 * e.g. {@code en_us}).
 */
public final class LocalizedText {
    private static final String DEFAULT_LOCALE = "en_us";

    private LocalizedText() {}

    /**
     * The text for {@code locale}, else the {@code en_us} one, else {@code fallback}. Blank texts count as
     * absent.
     */
    public static String localize(Map<String, String> texts, String locale, String fallback) {
        if (texts == null || texts.isEmpty()) return fallback;
        // Only the requested locale is lowercased, with Locale.ROOT, so "EN_US" finds "en_us". Map
        // keys are used as given, so they must be stored lowercase.
        String text = locale == null ? null : texts.get(locale.toLowerCase(Locale.ROOT));
        // A missing or blank locale text falls back to en_us before falling back to the caller's
        // text.
        if (text == null || text.isBlank()) text = texts.get(DEFAULT_LOCALE);
        return text == null || text.isBlank() ? fallback : text;
    }

    /** The text a viewer in {@code locale} sees; the same rule as {@link #localize}. */
    public static String resolve(Map<String, String> texts, String locale, String fallback) {
        // This delegates, so both entry points always agree.
        return localize(texts, locale, fallback);
    }
}
