/*
 * Immutable typed CSS value, created only through the static factories. Each factory sets the type
 * and the fields its kind needs, and leaves the others at zero, "" or null. raw is the text
 * returned by toString. raw, type and the argument list are the only fields that decide equality.
 */
package com.ixleria.internal;

import java.util.List;
import java.util.Objects;

/**
 * Valeur CSS typée — représente toutes les formes de valeur CSS.
 */
public class CssValue {

    /**
     * Types de valeur CSS supportés.
     */
    public enum ValueType {
        KEYWORD,      // block, flex, etc.
        NUMBER,       // 42
        DIMENSION,    // 16px, 2em, 1.5rem
        PERCENTAGE,   // 50%
        COLOR,        // #fff, red
        STRING,       // "hello"
        FUNCTION,     // calc(...)
        LIST,
        URL,
        // Mots-clés globaux CSS
        INHERIT,
        INITIAL,
        UNSET,
        AUTO,
        NONE
    }

    private final ValueType type;
    private final String raw;
    private final float numericValue;
    private final String unit;
    private final RgbaColor color;
    private final String functionName;
    private final List<CssValue> arguments;

    private CssValue(ValueType type, String raw, float numericValue, String unit,
                     RgbaColor color, String functionName, List<CssValue> arguments) {
        this.type = type;
        this.raw = raw;
        this.numericValue = numericValue;
        this.unit = unit;
        this.color = color;
        this.functionName = functionName;
        this.arguments = arguments;
    }

    public static CssValue fromKeyword(String keyword) {
        // Gérer les mots-clés globaux
        return switch (keyword.toLowerCase()) {
            case "inherit" -> new CssValue(ValueType.INHERIT, keyword, 0, "", null, null, null);
            case "initial" -> new CssValue(ValueType.INITIAL, keyword, 0, "", null, null, null);
            case "unset" -> new CssValue(ValueType.UNSET, keyword, 0, "", null, null, null);
            case "auto" -> new CssValue(ValueType.AUTO, keyword, 0, "", null, null, null);
            case "none" -> new CssValue(ValueType.NONE, keyword, 0, "", null, null, null);
            default -> new CssValue(ValueType.KEYWORD, keyword, 0, "", null, null, null);
        };
    }

    public static CssValue fromNumber(float value) {
        return new CssValue(ValueType.NUMBER, String.valueOf(value), value, "", null, null, null);
    }

    public static CssValue fromDimension(float value, String unit) {
        // raw comes from float concatenation, so fromDimension(16, "px") gives "16.0px", not
        // "16px"; fromNumber and fromPercentage likewise give "42.0" and "50.0%".
        return new CssValue(ValueType.DIMENSION, value + unit, value, unit, null, null, null);
    }

    public static CssValue fromPercentage(float value) {
        return new CssValue(ValueType.PERCENTAGE, value + "%", value, "%", null, null, null);
    }

    public static CssValue fromColor(RgbaColor color) {
        // raw is the colour's CSS text, so two colours that print the same compare equal. A null
        // color throws here.
        return new CssValue(ValueType.COLOR, color.toString(), 0, "", color, null, null);
    }

    /** Crée une valeur couleur depuis une représentation texte non validée. */
    public static CssValue fromColorText(String raw) {
        // Text that RgbaColor.parse can't read becomes black rather than an error, e.g. "#zz"
        // yields BLACK.
        return fromColor(RgbaColor.parse(raw));
    }

    public static CssValue fromString(String value) {
        return new CssValue(ValueType.STRING, value, 0, "", null, null, null);
    }

    public static CssValue fromFunction(String name, List<CssValue> arguments) {
        // Représentation texte abrégée : les arguments ne sont pas détaillés
        String argsText = "...";
        // Every function's raw is name plus "(...)", so calls with the same name differ under
        // equals only through the arguments list.
        return new CssValue(ValueType.FUNCTION, name + "(" + argsText + ")", 0, "", null, name, arguments);
    }

    public static CssValue fromUrl(String url) {
        return new CssValue(ValueType.URL, url, 0, "", null, null, null);
    }

    public static CssValue fromList(List<CssValue> values) {
        // raw is the List's toString, which joins each element's raw, e.g. "[16.0px, 50.0%]"; the
        // list is also kept as arguments.
        return new CssValue(ValueType.LIST, values.toString(), 0, "", null, null, values);
    }

    public ValueType getType() { return type; }
    public float getNumericValue() { return numericValue; }

    @Override
    public String toString() { return raw; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CssValue other)) return false;
        // numericValue, unit, color and functionName are left out, and hashCode hashes the same
        // three fields as equals so the two stay consistent.
        return type == other.type && Objects.equals(raw, other.raw)
                && Objects.equals(arguments, other.arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, raw, arguments);
    }
}
