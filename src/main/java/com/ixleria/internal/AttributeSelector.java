/*
 * One attribute test: the attribute name, an operator, and a value that is null for EXISTS.
 */
package com.ixleria.internal;

public record AttributeSelector(String attribute, Operator operator, String value) {
    public enum Operator { EXISTS, EQUALS, INCLUDES, DASH_MATCH, PREFIX, SUFFIX, SUBSTRING }
}
