/*
 * A chain of compound selectors turned back into selector text, where each part's combinator is
 * printed before that part.
 */
package com.ixleria.internal;

import java.util.List;

public class ComplexSelector {
    private final List<CompoundSelector> parts;

    public ComplexSelector(List<CompoundSelector> parts) {
        this.parts = parts;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (CompoundSelector part : parts) {
            // The combinator belongs to the part that follows it, so parts a(NONE) and b(CHILD)
            // print as "a > b".
            if (part.getCombinator() == Combinator.CHILD) sb.append(" > ");
            else if (part.getCombinator() == Combinator.ADJACENT_SIBLING) sb.append(" + ");
            else if (part.getCombinator() == Combinator.GENERAL_SIBLING) sb.append(" ~ ");
            else if (part.getCombinator() == Combinator.DESCENDANT && sb.length() > 0) sb.append(" ");
            sb.append(part);
        }
        return sb.toString();
    }
}
