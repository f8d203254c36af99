// Stand-in for NeoForge's IModInfo: a mod's id, version and display name as its neoforge.mods.toml gives them.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getVersion();

    String getDisplayName();
}
