// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener that runs in one step.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) {
        // Runs at once, unlike Minecraft's barrier-and-executor version.
        onResourceManagerReload(manager);
    }
}
