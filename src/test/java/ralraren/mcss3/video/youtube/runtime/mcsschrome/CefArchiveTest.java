/*
 * Writes a fixture archive to a temp folder, extracts it and lists the regular files that result.
 * The archive's top/Release and top/Resources prefixes are dropped, and unneeded libraries and
 * other locales are skipped. The debug counters must grow by one extract and 8 bytes.
 */
package ralraren.mcss3.video.youtube.runtime.mcsschrome;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.RuntimeArchiveTest;
import com.ixleria.internal.RuntimeDebugCounters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Of the browser runtime's .tar.bz2 (top/Release/{libcef.dll, libcef.lib, vulkan-1.dll}, top/Resources/{icudtl.dat,
 * locales/*}, ...) only the libraries, data files and the English locale are unpacked.
 */
class CefArchiveTest {
    @Test
    void unpacksOnlyWhatTheBrowserLoads(@TempDir Path dir) throws IOException {
        File archive = dir.resolve("cef.tar.bz2").toFile();
        // The fixture is kept as Base64 and decoded into a real file for the extractor.
        Files.write(archive.toPath(), Base64.getDecoder().decode(RuntimeArchiveTest.PAX_TAR_BZ2));
        File target = dir.resolve("native").toFile();
        target.mkdirs();
        // The counters are global, so they are read first and only the change is asserted.
        long extracts = RuntimeDebugCounters.getExtracts();
        long disk = RuntimeDebugCounters.getDiskBytes();

        MCSSChrome.extractCefArchive(archive, target);

        List<String> files;
        try (Stream<Path> walk = Files.walk(target.toPath())) {
            // Paths are made relative, use '/' and are sorted, so the list compares the same on
            // any OS.
            files = walk.filter(Files::isRegularFile)
                    .map(p -> target.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
                    .sorted().toList();
        }
        // libcef.lib and vulkan-1.dll are absent, and the locale keeps its locales/ subfolder.
        assertEquals(List.of("icudtl.dat", "libcef.dll", "locales/en-US.pak"), files);
        assertEquals("DLL", Files.readString(target.toPath().resolve("libcef.dll")));
        assertEquals(extracts + 1, RuntimeDebugCounters.getExtracts());
        assertEquals(disk + 8, RuntimeDebugCounters.getDiskBytes());
    }
}
