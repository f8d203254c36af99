package com.ixleria.internal;

/**
 * Parameters for creating a new {@link VideoSurface}.
 *
 * @param minecraftWindowHandle opaque Minecraft window handle forwarded to the runtime
 * @param surfaceId             caller-assigned unique id for this surface
 */
public record SurfaceRequest(long minecraftWindowHandle, String surfaceId) {

    public SurfaceRequest {
        // Null, empty and whitespace-only ids are rejected at construction, so every request
        // carries a non-blank id.
        if (surfaceId == null || surfaceId.isBlank()) {
            throw new IllegalArgumentException("surfaceId must be non-blank");
        }
    }

    public String getSurfaceId() {
        return surfaceId;
    }
}
