package com.ixleria.internal;

import java.util.List;
import java.util.Set;

/**
 * The class names the state dependency index keeps: the classes the runtime itself reacts to. Every other class
 * is left to the handler and gets no dependency entry.
 */
final class RetainedNames {

    /**
     * Holds constants only and is never instantiated.
     */
    private RetainedNames() {}

    /** Classes kept by their exact name. */
    static final Set<String> EXACT = Set.of("wiki-btn", "mc-popup-close", "mc-dropdown");

    /** Classes kept by a leading part of their name. */
    static final List<String> PREFIX = List.of("perf-");

    /** Classes kept by a trailing part of their name. */
    static final List<String> SUFFIX = List.of("-dropdown-menu");
}
