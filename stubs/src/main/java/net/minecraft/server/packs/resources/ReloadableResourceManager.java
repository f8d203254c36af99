// Stand-in for Minecraft's ReloadableResourceManager: serves assets/<ns>/<path> from the class path (the game's
// client resources and the loaded mod's jar) and runs the registered reload listeners in order.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = Thread.currentThread().getContextClassLoader()
                .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        if (url == null) return Optional.empty();
        // Every resource here reports the fixed pack id mod_resources, whichever jar or folder it
        // came from, where the game gives the id of the pack that holds it.
        return Optional.of(new Resource("mod_resources", url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        try {
            for (URL root : Collections.list(Thread.currentThread().getContextClassLoader().getResources("assets"))) {
                Path assets = toPath(root.toURI());
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path ns : (Iterable<Path>) namespaces::iterator) {
                        Path dir = ns.resolve(path);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            files.filter(Files::isRegularFile).forEach(file -> {
                                String rel = ns.relativize(file).toString().replace('\\', '/');
                                ResourceLocation loc = ResourceLocation.tryParse(ns.getFileName().toString().replace("/", "") + ":" + rel);
                                if (loc != null && filter.test(loc)) found.putIfAbsent(loc, new Resource("mod_resources", () -> Files.newInputStream(file)));
                            });
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new UncheckedIOException(new IOException(e));
        }
        return found;
    }

    /** A folder on disk, or the folder inside a jar. */
    private static Path toPath(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        FileSystem fs;
        try {
            fs = FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            fs = FileSystems.getFileSystem(uri);
        }
        return fs.provider().getPath(uri);
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public void reload() {
        // The game reloads its listeners asynchronously, through a preparation barrier and
        // executors, while this stub calls each listener in turn on the calling thread.
        for (PreparableReloadListener listener : List.copyOf(listeners)) listener.reload(this);
    }
}
