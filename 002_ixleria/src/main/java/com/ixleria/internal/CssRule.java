/*
 * Pairs a rule's selector list with its string-keyed declaration map; the constructor keeps the
 * caller's list and map, not copies.
 */
package com.ixleria.internal;

import java.util.List;
import java.util.Map;

/**
 * A complete CSS rule-set: selectors and their declarations.
 */
public class CssRule {
    private final List<Selector> selectors;
    private final Map<String, CssDeclaration> declarations;

    public CssRule(List<Selector> selectors, Map<String, CssDeclaration> declarations) {
        this.selectors = selectors;
        this.declarations = declarations;
    }

}
