/*
 * Maps lowercase element tag names to UI element kinds, falling back to DIV for null or
 * unrecognized names.
 */
package com.ixleria.internal;

/**
 * UI要素の種類を表す列挙型。
 */
public enum ElementType {
    DIV,
    SPAN,
    CANVAS,
    REPEAT,
    SCROLL,
    TABS,
    TAB,
    FLEX,
    VIDEO_TEXTURE,
    ICON,
    VECTOR;

    /**
     * 文字列から ElementType を解析する。
     * 
     * @param name 要素タイプの文字列
     * @return 対応する ElementType、見つからなければ DIV
     */
    public static ElementType parse(String name) {
        // Needed because a switch on a null String throws NullPointerException.
        if (name == null) {
            return DIV;
        }
        // Matching is case-sensitive, so "Span" yields DIV.
        return switch (name) {
            case "span" -> SPAN;
            case "canvas" -> CANVAS;
            case "repeat" -> REPEAT;
            case "scroll" -> SCROLL;
            case "tabs" -> TABS;
            case "tab" -> TAB;
            // Row and column aliases collapse into FLEX, so the original direction is lost here.
            case "flex", "row", "col", "column" -> FLEX;
            case "video" -> VIDEO_TEXTURE;
            case "icon" -> ICON;
            case "vector" -> VECTOR;
            default -> DIV;
        };
    }
}
