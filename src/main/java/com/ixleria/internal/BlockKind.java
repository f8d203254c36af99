/*
 * Maps a layout tag string to a block kind, falling back to DIV for a null or unknown tag.
 */
package com.ixleria.internal;

public enum BlockKind {
    DIV, SPAN, CANVAS, REPEAT, SCROLL, TABS, TAB, FLEX,
    VIDEO_TEXTURE,
    ICON,
    VECTOR;

    public static BlockKind fromTag(String tag) {
        if (tag == null) return DIV;
        return switch (tag) {
            case "span" -> SPAN;
            case "canvas" -> CANVAS;
            case "repeat" -> REPEAT;
            case "scroll" -> SCROLL;
            case "tabs" -> TABS;
            case "tab" -> TAB;
            // Four spellings collapse into FLEX, so the kind alone cannot tell which tag was used;
            // matching is case-sensitive, so "Span" yields DIV.
            case "flex", "row", "col", "column" -> FLEX;
            case "video" -> VIDEO_TEXTURE;
            case "icon" -> ICON;
            case "vector" -> VECTOR;
            default -> DIV;
        };
    }
}
