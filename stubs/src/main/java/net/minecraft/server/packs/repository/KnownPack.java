// Stand-in for Minecraft's KnownPack: a pack the game knows by namespace, id and version.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
