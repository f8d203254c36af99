package ralraren.mcss3.video.youtube.runtime.mcsschrome;

import static org.junit.jupiter.api.Assertions.*;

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

/** Of the browser runtime's .tar.bz2 only the libraries, data files and the English locale are unpacked. */
class CefArchiveTest {
    /** A pax archive of top/Release/{libcef.dll, libcef.lib, vulkan-1.dll}, top/Resources/{icudtl.dat, locales/*}, ... */
    private static final String ARCHIVE =
            "QlpoOTFBWSZTWRbzgJgAAjT/lM+YAAZAi//m//3fBH/v30AEACAACDhQAycFAL2DYSU0SCG1HqaaAANGRo0aGjymNEaPUDT1"
            + "DhppkYjCaYCGATTCMExMhpkaGgOGmmRiMJpgIYBNMIwTEyGmRoaARJBBI1E21T1GEPKPUAAGg0zUZANAElUAAAGgAAAAAAAA"
            + "CmSRicekstEzURZnM+KcqPr1fhgrgcKX2ko0lYQoJJyLKSv+F70iEsHjh74LaEgEadvpGulx5C6+J2MSdF6zfOKyVofwK9Cu"
            + "FS60Cuwr13jDaGxbarBUkLSiVsZFYCoQBXVXp8VK38MAMCuspWxJP3D3NxX2Dn/SRPL1Sfrw9ssdf3xva7aivmqrLIhIsukt"
            + "FsypIOIV6MK/IBFeH0eHv3BFIK9Oi8hXpFcAkIOu/kxlvFKTTEsmHJWrYtIfqeuYzRQLKSnSThCTl2CvgtaC1EOnvwVo7yj2"
            + "g0FseDk6Fp5e0xnGKCQHIrb/LJqK2rmvTzWnritW0vXB0ti4rVtjMvaYqTF7qN7XvhXANb6Ofw3UkIrWc6V5oS229U5k4uSr"
            + "dwV4226sVx3VLo8cCthW9SBwyqXFbit62aQDe3Wul9NF3VzAYXJW9s3FbLVtW3C7uK50wrNNtFS2Mis210hate1HGq5urv74"
            + "roK2Vxso8BXV1FcCvBRygdgr5ig85D9ON2AmaCyiU73ozvfVdjuVInSiTnCCcYz8pWeklgATcCEJYw6i5mwSTUDsNikksgl3"
            + "GBBuNB/Q2LEPQJ+YaK5Ow9OhHui2Cj8edkIyPpFfuF84HIftA3NBb3khCEG4nQPHgcjI6lCsDnCw2MgWHBgOc3Cl3DiK5NCg"
            + "7267gB3BLABwDumorzCbCnqDJJIESFgKEsK0dWorRzKxWMj0blB/PfSMDMw0GTGi9KQg7XtBYKS0IpElGR0lCEmKICR/F3JF"
            + "OFCQFvOAmA==";

    @Test
    void unpacksOnlyWhatTheBrowserLoads(@TempDir Path dir) throws IOException {
        File archive = dir.resolve("cef.tar.bz2").toFile();
        Files.write(archive.toPath(), Base64.getDecoder().decode(ARCHIVE));
        File target = dir.resolve("native").toFile();
        target.mkdirs();
        long extracts = RuntimeDebugCounters.getExtracts();
        long disk = RuntimeDebugCounters.getDiskBytes();

        MCSSChrome.extractCefArchive(archive, target);

        List<String> files;
        try (Stream<Path> walk = Files.walk(target.toPath())) {
            files = walk.filter(Files::isRegularFile)
                    .map(p -> target.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
                    .sorted().toList();
        }
        assertEquals(List.of("icudtl.dat", "libcef.dll", "locales/en-US.pak"), files);
        assertEquals("DLL", Files.readString(target.toPath().resolve("libcef.dll")));
        assertEquals(extracts + 1, RuntimeDebugCounters.getExtracts());
        assertEquals(disk + 8, RuntimeDebugCounters.getDiskBytes());
    }
}
