package com.ixleria.internal;

import java.util.List;
import java.util.Map;

/**
 * Spec for a single Manta component: its name, CSS classes, dynamic key
 * roles, animation and transition keys, and semantics.
 */
public record ComponentSpec(
        String name,
        List<String> cssClasses,
        Map<String, PropKind> dynamicKeyRoles,
        List<String> animationKeys,
        List<String> transitionKeys,
        Semantics semantics
) {
    /** Transition keys of the toggle component. */
    public static final List<String> TOGGLE_TRANSITION_KEYS = List.of("toggle-bg", "toggle-knob");

    public enum PropKind { STRING, NUMBER, COLOR, BOOL, CANVAS }

    /** The example layout given beside the semantics. */
    public ComponentSpec(String name, List<String> cssClasses, Map<String, PropKind> dynamicKeyRoles,
                         List<String> animationKeys, List<String> transitionKeys, Semantics semantics,
                         String exampleJson) {
        // Keeps every field of the given semantics except its example, which exampleJson replaces.
        // semantics must not be null.
        this(name, cssClasses, dynamicKeyRoles, animationKeys, transitionKeys,
                new Semantics(semantics.props(), semantics.states(), semantics.events(), semantics.slots(),
                        semantics.a11y(), exampleJson));
    }

    /**
     * Describes what a component takes in (props), its states, events and
     * slots, plus accessibility and an example. Null lists become empty.
     */
    public record Semantics(
            List<Prop> props,
            List<String> states,
            List<String> events,
            List<String> slots,
            Accessibility a11y,
            String exampleJson
    ) {
        /**
         * Null lists become empty. List.copyOf takes an unmodifiable snapshot, so later edits to
         * the caller's lists do not show here, and a null element throws NullPointerException.
         */
        public Semantics {
            props = props == null ? List.of() : List.copyOf(props);
            states = states == null ? List.of() : List.copyOf(states);
            events = events == null ? List.of() : List.copyOf(events);
            slots = slots == null ? List.of() : List.copyOf(slots);
        }

        /** Semantics whose example is given to the spec. */
        public Semantics(List<Prop> props, List<String> states, List<String> events, List<String> slots,
                         Accessibility a11y) {
            // exampleJson stays null here. The seven-argument spec constructor can fill it in.
            this(props, states, events, slots, a11y, null);
        }
    }

    /**
     * @param name        prop name
     * @param kind        declared value class
     * @param required    whether the prop is required
     * @param defaultText human-readable default
     * @param constraint  optional value constraint, "" if none
     */
    public record Prop(String name, PropKind kind, boolean required,
                       String defaultText, String constraint) {
        public Prop(String name, PropKind kind, boolean required, String defaultText) {
            // An empty constraint means the prop has none.
            this(name, kind, required, defaultText, "");
        }
    }

    public record Accessibility(boolean labelRequired, int minHitPx, String notes) {}

    /**
     * A spec is keyed by its name.
     */
    public String key() { return name; }
}
