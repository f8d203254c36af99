// Stand-in for Minecraft's SharedConstants: the game version (1.21.1: resource pack format 34, data 48).
package net.minecraft;

import net.minecraft.server.packs.PackType;

public class SharedConstants {
    private static final WorldVersion CURRENT = type -> type == PackType.CLIENT_RESOURCES ? 34 : 48;

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
