/*
 * A GenerationStore subclass with no members, constructible only within this package.
 */
package com.ixleria.internal;

public final class LayoutDefaults extends GenerationStore {

    LayoutDefaults() { }
}
