package com.ixleria.internal;

/**
 * A CSS property-value pair.
 */
public record CssDeclaration(String property, CssTerm value, boolean important) {

    /**
     * @return the property name
     */
    public String getProperty() {
        return property;
    }
}
