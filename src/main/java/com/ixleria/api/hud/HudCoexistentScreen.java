package com.ixleria.api.hud;

/**
 * Marker interface for screens that coexist with the in-game HUD.
 */
public interface HudCoexistentScreen {
}
