/*
 * Adds nothing to GenerationStore beyond a package-private constructor.
 */
package com.ixleria.internal;

public final class ResourceHashDefaults extends GenerationStore {

    ResourceHashDefaults() { }
}
