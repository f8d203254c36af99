package com.ixleria.api.anim;

import com.ixleria.internal.AnimatedLayoutNode;

/**
 * Façade publique de l'orchestration des animations.
 */
public final class MantaAnim {

    private MantaAnim() {}

    /**
     * Complète les nouvelles animations pour l'instant donné.
     *
     * @param time instant transmis à l'orchestrateur d'animations
     */
    public static void completeNewAnimations(long time) {
        // Forwards the time unchanged to the internal orchestrator; this façade keeps no state of
        // its own.
        AnimatedLayoutNode.completeNewAnimationsFor(time);
    }
}
