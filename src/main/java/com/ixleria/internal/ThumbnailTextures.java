package com.ixleria.internal;

import ralraren.mcss3.util.concurrent.ClientCacheRegistry;
import ralraren.mcss3.util.concurrent.StaticCacheRegistry;

import com.ixleria.api.image.MantaImage;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Thumbnail texture registration helper.
 *
 * <p>Decodes thumbnail bytes into a Minecraft {@link DynamicTexture} and registers it with the
 * client texture manager under {@code manta:youtube_thumbnail/<videoId>}. Every registered
 * {@link ResourceLocation} is tracked so {@link #releaseAll()} can release them again.</p>
 *
 * @see ThumbnailUrls
 * @see ThumbnailFetcher
 * @see ThumbnailService
 */
public final class ThumbnailTextures {
    private static final String NAMESPACE = "manta";
    private static final String PATH_PREFIX = "youtube_thumbnail/";

    /** Registered locations; guarded by the class lock. */
    private static final Set<ResourceLocation> REGISTERED = new LinkedHashSet<>();

    static {
        // Release all tracked textures when either cache registry is cleared.
        StaticCacheRegistry.register((Runnable) ThumbnailTextures::releaseAll, "ThumbnailTexture");
        // Both registries call releaseAll. Registration happens once, when the class is first
        // initialised.
        ClientCacheRegistry.register(ThumbnailTextures::releaseAll, "ThumbnailTexture");
    }

    /**
     * Decodes {@code jpegOrPngBytes} and registers it with the Minecraft texture manager as a
     * {@link DynamicTexture}. The returned {@link ResourceLocation} is derived from {@code videoId}.
     *
     * @param videoId non-null manifest video id (used in the resource path)
     * @param jpegOrPngBytes non-null image byte array; 0-length is rejected
     * @return registered {@link ResourceLocation}
     * @throws IllegalArgumentException if {@code videoId} is null or {@code jpegOrPngBytes} is null/empty
     * @throws RuntimeException if the bytes cannot be decoded
     */
    public static ResourceLocation registerTexture(String videoId, byte[] jpegOrPngBytes) {
        if (videoId == null) {
            throw new IllegalArgumentException("videoId must not be null");
        }
        if (jpegOrPngBytes == null || jpegOrPngBytes.length == 0) {
            throw new IllegalArgumentException("bytes must not be null or empty");
        }

        // Decoding first means a decode failure registers and tracks nothing.
        NativeImage image = decodeImage(videoId, jpegOrPngBytes);
        DynamicTexture texture = new DynamicTexture(image);

        // Resource paths must be lowercase.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                NAMESPACE,
                PATH_PREFIX + videoId.toLowerCase(Locale.ROOT));
        Minecraft mc = Minecraft.getInstance();
        mc.getTextureManager().register(location, texture);
        // Tracked only after register returns, so a failed registration is never released later.
        trackLocation(location);
        return location;
    }

    /**
     * Decodes thumbnail bytes via {@link MantaImage#decode(byte[])}. Decode failures are rethrown
     * as a {@link RuntimeException} whose message includes {@code MantaImage.magic} of the bytes.
     */
    private static NativeImage decodeImage(String videoId, byte[] jpegOrPngBytes) {
        try {
            return MantaImage.decode(jpegOrPngBytes);
        } catch (IOException ex) {
            throw new RuntimeException(
                    "Failed to decode thumbnail bytes for videoId=" + videoId
                            + " (magic=" + MantaImage.magic(jpegOrPngBytes) + ")",
                    ex);
        }
    }

    /**
     * Releases every texture this class previously registered and clears the tracking set.
     * Idempotent — a second call sees an empty set and returns 0.
     *
     * @return the number of tracked locations that were cleared
     */
    public static synchronized int releaseAll() {
        if (REGISTERED.isEmpty()) {
            return 0;
        }
        // The copy is taken and the set cleared before any release call. The set ends up empty
        // even if releases fail, and trackLocation waits on the class lock until this method
        // finishes.
        List<ResourceLocation> snapshot = List.copyOf(REGISTERED);
        REGISTERED.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            // No client instance; the set is cleared anyway.
            return snapshot.size();
        }
        for (ResourceLocation location : snapshot) {
            try {
                // Catching Throwable per location means one failed release does not skip the rest.
                mc.getTextureManager().release(location);
            } catch (Throwable ignored) {
                // Release failures are ignored.
            }
        }
        // The count covers every tracked location, including those whose release failed.
        return snapshot.size();
    }

    /**
     * Tracks a registered {@link ResourceLocation} in the internal {@link #REGISTERED} set;
     * {@code null} is ignored.
     */
    static synchronized void trackLocation(ResourceLocation location) {
        if (location != null) {
            REGISTERED.add(location);
        }
    }

}
