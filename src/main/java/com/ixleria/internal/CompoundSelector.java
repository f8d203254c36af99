/*
 * A mutable builder for one compound selector: an optional type and id, lists of classes,
 * attribute tests, pseudo-classes and pseudo-elements, and the combinator that links it to the
 * previous part. Each setter returns this, so the parser can chain calls while it reads tokens.
 * toString rebuilds the selector text in a fixed order (type, id, classes, attributes,
 * pseudo-classes, pseudo-elements), whatever order the pieces were added in.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

public class CompoundSelector {
    /**
     * A null type or id means absent and prints nothing; calling setId again replaces the earlier
     * id, while the lists keep every repeat.
     */
    private String type;
    private String id;
    private final List<String> classes = new ArrayList<>();
    private final List<AttributeSelector> attributes = new ArrayList<>();
    private final List<String> pseudoClasses = new ArrayList<>();
    private final List<String> pseudoElements = new ArrayList<>();
    private Combinator combinator = Combinator.NONE;

    public CompoundSelector setCombinator(Combinator c) {
        this.combinator = c;
        return this;
    }

    public CompoundSelector setType(String type) {
        this.type = type;
        return this;
    }

    public CompoundSelector setId(String id) {
        this.id = id;
        return this;
    }

    public CompoundSelector addClass(String cls) {
        this.classes.add(cls);
        return this;
    }

    public CompoundSelector addAttribute(AttributeSelector attr) {
        this.attributes.add(attr);
        return this;
    }

    public CompoundSelector addPseudoClass(String pseudo) {
        this.pseudoClasses.add(pseudo);
        return this;
    }

    public CompoundSelector addPseudoElement(String pseudo) {
        this.pseudoElements.add(pseudo);
        return this;
    }

    public Combinator getCombinator() {
        return combinator;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (type != null) sb.append(type);
        if (id != null) sb.append("#").append(id);
        for (String cls : classes) {
            sb.append(".").append(cls);
        }
        for (AttributeSelector attr : attributes) {
            sb.append("[").append(attr.attribute());
            // An EXISTS test has a null value and prints as a bare [name]. An operator with no
            // case of its own prints as "=", and the value is wrapped in double quotes, so
            // DASH_MATCH on lang with en prints [lang|="en"].
            if (attr.value() != null) {
                sb.append(switch (attr.operator()) {
                    case INCLUDES -> "~=";
                    case DASH_MATCH -> "|=";
                    case PREFIX -> "^=";
                    case SUFFIX -> "$=";
                    case SUBSTRING -> "*=";
                    default -> "=";
                }).append("\"").append(attr.value()).append("\"");
            }
            sb.append("]");
        }
        for (String pc : pseudoClasses) {
            sb.append(":").append(pc);
        }
        for (String pe : pseudoElements) {
            sb.append("::").append(pe);
        }
        return sb.toString();
    }
}
