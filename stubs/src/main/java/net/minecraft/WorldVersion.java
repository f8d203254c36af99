// Stand-in for Minecraft's WorldVersion: the game version's pack formats.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public interface WorldVersion {
    int getPackVersion(PackType type);
}
