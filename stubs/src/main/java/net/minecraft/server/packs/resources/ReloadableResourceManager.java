// Stand-in for Minecraft's ReloadableResourceManager: serves assets/<ns>/<path> from the class path (the game's
// client resources and the loaded mod's jar) and runs the registered reload listeners in order.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = Thread.currentThread().getContextClassLoader()
                .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        if (url == null) return Optional.empty();
        return Optional.of(new Resource("mod_resources", url::openStream));
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public void reload() {
        for (PreparableReloadListener listener : List.copyOf(listeners)) listener.reload(this);
    }
}
