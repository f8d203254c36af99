package com.ixleria.internal;

import java.util.List;
import java.util.Map;

/**
 * Spec d'un composant Manta — empreinte structurelle d'un composant.
 */
public record ComponentSpec(
        /** Nom du composant. */
        String name,
        /** Classes CSS du composant. */
        List<String> cssClasses,
        /** Clés dynamiques du JSON -> leur type. */
        Map<String, PropKind> dynamicKeyRoles,
        /** Noms d'animations exposées. */
        List<String> animationKeys,
        /** Noms de transitions exposées. */
        List<String> transitionKeys,
        /** Contrat sémantique structuré du composant. */
        ComponentSemantics semantics) {

    /** Nom sous lequel la spec est enregistrée. */
    public String getSpecName() {
        return name;
    }

    /**
     * Type de valeur d'une prop ou d'une clé dynamique.
     */
    public enum PropKind { STRING, NUMBER, COLOR, BOOL, CANVAS }

    /**
     * Contrat d'une prop : nom, type, caractère obligatoire, valeur par
     * défaut et contrainte.
     */
    public record PropSpec(
            String name,
            PropKind kind,
            boolean required,
            String defaultText,
            String constraint) {
        /** Constructeur sans contrainte (contrainte vide). */
        public PropSpec(String name, PropKind kind, boolean required, String defaultText) {
            this(name, kind, required, defaultText, "");
        }
    }

    /** Le contrat sémantique structuré d'un composant. Les listes nulles
     *  deviennent vides ; les autres sont copiées en listes immuables. */
    public record ComponentSemantics(List<PropSpec> props, List<String> states,
                                     List<String> events, List<String> slots,
                                     A11ySpec a11y, String exampleJson) {
        public ComponentSemantics { props = props == null ? List.of() : List.copyOf(props); states = states == null ? List.of() : List.copyOf(states); events = events == null ? List.of() : List.copyOf(events); slots = slots == null ? List.of() : List.copyOf(slots); }
    }

    /** Contrat d'accessibilité du composant. */
    public record A11ySpec(boolean labelRequired, int minHitPx, String notes) {}

    /**
     * Clés de transition des composants toggle.
     */
    public static final List<String> TOGGLE_TRANSITION_KEYS = List.of("toggle-bg", "toggle-knob");
}
