/*
 * Gathers parsed plain rules, @media blocks and @keyframes definitions in three separate lists,
 * each in insertion order. The getters return the live lists, so a caller that modifies them
 * changes the stylesheet itself. A media rule pairs its query text with nested rules. A keyframe
 * step holds a percentage position and declarations keyed by string.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Feuille de styles CSS analysée.
 */
public class Stylesheet {
    private final List<Rule> rules = new ArrayList<>();
    private final List<MediaRule> mediaRules = new ArrayList<>();
    private final List<KeyframesRule> keyframesRules = new ArrayList<>();

    public void addRule(Rule rule) { rules.add(rule); }
    public void addMediaRule(MediaRule mediaRule) { mediaRules.add(mediaRule); }
    public void addKeyframes(KeyframesRule keyframes) { keyframesRules.add(keyframes); }

    public List<Rule> getRules() { return rules; }
    public List<MediaRule> getMediaRules() { return mediaRules; }
    public List<KeyframesRule> getKeyframesRules() { return keyframesRules; }

    /** Règle @media. */
    public record MediaRule(String query, List<Rule> rules) {}

    /** Règle @keyframes. */
    public record KeyframesRule(String name, List<KeyframeStep> steps) {}

    /** Une étape dans une animation @keyframes. */
    public record KeyframeStep(float percentage, Map<String, Declaration> declarations) {}
}
