/*
 * Pairs a CSS rule's selector list with its declarations keyed by string, storing both references
 * exactly as passed, without copying.
 */
package com.ixleria.internal;

import java.util.List;
import java.util.Map;

/**
 * Une règle CSS : ensemble de sélecteurs + déclarations.
 */
public class Rule {
    private final List<ComplexSelector> selectors;
    private final Map<String, Declaration> declarations;

    public Rule(List<ComplexSelector> selectors, Map<String, Declaration> declarations) {
        this.selectors = selectors;
        this.declarations = declarations;
    }
}
