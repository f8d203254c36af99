// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a player id falls back to.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        String name = NAMES[Math.floorMod(id.hashCode(), NAMES.length)];
        // This is always a wide skin; Minecraft's list also holds slim ones.
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/" + name + ".png"));
    }
}
