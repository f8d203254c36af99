package com.ixleria.internal;

import java.util.List;

/**
 * Modèle d'animation SVG.
 */
public sealed interface SvgAnimation permits SvgAnimation.ValuesAnimation, SvgAnimation.TransformAnimation, SvgAnimation.SetAnimation {

    /**
     * Paramètres temporels partagés par toutes les animations SVG.
     *
     * @param beginSec   délai avant le premier cycle (secondes)
     * @param durSec     durée d'un cycle (secondes)
     * @param repeatCount nombre de répétitions
     * @param freeze     {@code true} si l'état final est maintenu après la fin du cycle
     */
    record Timing(
        float beginSec,
        float durSec,
        float repeatCount,
        boolean freeze
    ) {
        /**
         * Positive infinity compares greater than any finite count or duration.
         */
        public static final float INDEFINITE = Float.POSITIVE_INFINITY;

        public float getBeginSec() {
            return beginSec;
        }

        public float getDurSec() {
            return durSec;
        }

        public float getRepeatCount() {
            return repeatCount;
        }

        public boolean isFreeze() {
            return freeze;
        }
    }

    /** Mode d'interpolation des keyframes. */
    enum CalcMode {
        LINEAR,
        DISCRETE,
        PACED,
        SPLINE
    }

    /**
     * Animation d'un attribut SVG par valeurs clés.
     *
     * @param attributeName nom de l'attribut SVG animé (ex. "opacity", "r")
     * @param values        liste ordonnée des valeurs clés
     * @param keyTimes      temps clés correspondant à chaque valeur, ou {@code null}
     * @param timing        paramètres temporels partagés
     * @param calcMode      mode d'interpolation
     */
    record ValuesAnimation(
        String attributeName,
        List<String> values,
        float[] keyTimes,
        Timing timing,
        CalcMode calcMode
    ) implements SvgAnimation {

        public ValuesAnimation {
            // A null list becomes empty, and the stored list is unmodifiable, so later changes to
            // the caller's list never show.
            values = values == null ? List.of() : List.copyOf(values);
            // Cloned on the way in, so writes to the caller's array after construction don't reach
            // this record. A null array stays null.
            keyTimes = keyTimes == null ? null : keyTimes.clone();
        }

        public String getAttributeName() {
            return attributeName;
        }

        public List<String> getValues() {
            return values;
        }

        public float[] getKeyTimes() {
            return keyTimes;
        }

        /**
         * Satisfies the interface's getTiming alongside the record accessor timing().
         */
        @Override
        public Timing getTiming() {
            return timing;
        }

        public CalcMode getCalcMode() {
            return calcMode;
        }
    }

    /** Type de transformation SVG supporté. */
    enum TransformType {
        TRANSLATE,
        SCALE,
        ROTATE,
        SKEW_X,
        SKEW_Y
    }

    /**
     * Animation d'une composante de transformation SVG.
     *
     * @param type      type de transformation (translate, scale, rotate…)
     * @param values    valeurs clés sous forme de chaînes (ex. "100 200", "45 50 50")
     * @param keyTimes  temps clés, ou {@code null}
     * @param timing    paramètres temporels partagés
     * @param calcMode  mode d'interpolation
     * @param additive  {@code true} si l'animation est additive
     */
    record TransformAnimation(
        TransformType type,
        List<String> values,
        float[] keyTimes,
        Timing timing,
        CalcMode calcMode,
        boolean additive
    ) implements SvgAnimation {

        public TransformAnimation {
            // Same rules as ValuesAnimation: null values become an empty unmodifiable list, and
            // keyTimes is cloned unless null.
            values = values == null ? List.of() : List.copyOf(values);
            keyTimes = keyTimes == null ? null : keyTimes.clone();
        }

        public TransformType getType() {
            return type;
        }

        public List<String> getValues() {
            return values;
        }

        public float[] getKeyTimes() {
            return keyTimes;
        }

        @Override
        public Timing getTiming() {
            return timing;
        }

        public boolean isAdditive() {
            return additive;
        }
    }

    /**
     * Animation qui applique une valeur fixe à un attribut.
     *
     * @param attributeName nom de l'attribut SVG ciblé
     * @param to            valeur à appliquer (chaîne SVG brute)
     * @param timing        paramètres temporels
     */
    record SetAnimation(
        String attributeName,
        String to,
        Timing timing
    ) implements SvgAnimation {

        public String getAttributeName() {
            return attributeName;
        }

        public String getTo() {
            return to;
        }

        @Override
        public Timing getTiming() {
            return timing;
        }
    }

    /** Retourne les paramètres de timing de cette animation. */
    Timing getTiming();
}
