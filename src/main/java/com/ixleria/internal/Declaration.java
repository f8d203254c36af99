package com.ixleria.internal;

/**
 * Déclaration de style — paire propriété/valeur.
 */
public record Declaration(
        String property,
        CssValue value,
        boolean important
) {
    /**
     * Retourne le nom de propriété (ex: "color", "margin-left").
     */
    public String propertyName() { return property; }
}
