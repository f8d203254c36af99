package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The browser runtime arrives as a .tar.bz2: bzip2 decoding and tar reading, on streams made with the bzip2 and
 * GNU tar tools.
 */
public class RuntimeArchiveTest {
    /** bzip2 -1 of {@link #cycles()}: three 100k blocks. */
    private static final String MULTI_BLOCK =
            "QlpoMTFBWSZTWf+r0i8AJopBgHwQPAAAQDAAuGIBppoE1UhiNApUg0xOQpRcAip9QieYlQiagRU1QibIiZKUq+IiZoRNUIm6"
            + "ETgEVPYUoskRMRVVDApSwkiGEkQ/MUFZJlNZ0a1nhQBho0GAfBA8AABAMAC4YgGmmgTVSGI0ClKA002ilFsCKnoEVNARU0RE"
            + "+IidxKVeUIme0ImiInxETYEVOkUovKETFCJmIpRZKlLCSIYSRD8xQVkmU1lCBqjaAB48QYB8EDwAAEAgAJVCapQ0aAUqg00e"
            + "phFQxABtAB6gBbFR6KjrQkl2KjwVG6hX1QrrKADRFQ3UDKQqZUoyiSWUSS/F3JFOFCQH/MvbgA==";
    /** bzip2 of 1000 'z', "end", 300 zero bytes, 'q': runs past the 4-byte run-length limit. */
    private static final String RUNS =
            "QlpoOTFBWSZTWWxuAVQAAAhRgcAAACAGASAQAIAACCAAIj1A00IMmId0GtJHMg6TxdyRThQkGxuAVQA=";
    /** Two streams one after the other: "hello " and "world". */
    private static final String CONCATENATED =
            "QlpoOTFBWSZTWXZp4NQAAAERAEAAAkSgADDNAMNGKZcXckU4UJB2aeDUQlpoOTFBWSZTWVnOe8sAAAIBgAQEkIAgADDNAMGk"
            + "wHF3JFOFCQWc57yw";
    /** The same tree as GNU (long name entries), pax (path records) and ustar (name prefix) archives. */
    private static final String GNU_TAR_BZ2 =
            "QlpoOTFBWSZTWfbMtqYAA0H/gM2AAIBAg/+Af/2fBH/t/2AEOEABzixYQkkp6mRqYCZPUYGgQYnpGmyRpgBHqCCk000AMTEZ"
            + "AGQaGgGExzAJpgEyGAAJgmAAACSJNCGKaekMjTTQ0NAaGjEwjR6nbw/Db/yuftaiMvItAMGcamWEAyIoMcGDTAIWX1yZZFWg"
            + "AVWHpHxnQPAkxySQllEXksCQmGSjhGEmCWced2HmaKAnEkhkITcaA2IB0BzM2o/TAc9OlZtOqncQNubwBxKISRUBx1F+ECLR"
            + "6FJCEbkRpJwJAVTZJ9a9hQlnmJqLzAhCkAUN5QXHuAPbVFIR8SKitv+eacyVWREdagM0WG4qjAQno1l3V6NEiByxKlUEmoDu"
            + "gjAQBICG5AUKQqTmBXbCHlKygkEUpOdEoCkJIUJhshG2Y+HPJXOU9ge+FsxMfOKnC1VBrcE92KAgyJKVGU+lo0IDvDXsvgpw"
            + "c2qEGzozkfaP2ONP7sMvgKl5hNCDDBBFKtq1FSq+VkSRXZgkU0xRQOFwjLSXUxbCguICpEUBQXrSApRbAcGQ6AffMgKt3IWG"
            + "t3Zzf/QLGqrOKytFiAjuXBJLuLuSKcKEh7ZltTA=";
    /** Also the browser runtime archive of CefArchiveTest. */
    public static final String PAX_TAR_BZ2 =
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
    private static final String USTAR_TAR_BZ2 =
            "QlpoOTFBWSZTWViFJZMAA3L/kMmAAgDAg/+EP/2fRH/t30AEAAA4QAG8AAc0xMACYAJgABMAATDmmJgATABMAAJgACYc0xMA"
            + "CYAJgABMAATBFETSnkTI0mmg009Iwho2hNojammnqY7fdO6r3mvZqm7XDWLLxLBkRxTTz8nVUQPn0c3TV4AAXJx8pOn4zFCu"
            + "mnLeeSuhHADgWQAxV4wxxJxmCS+5XAFLyFVlRCFD9Htw8H8eHjpw2FTYjSaNCSWKK9AHjjw6LkEamdWitARTt49XX2lNfhrN"
            + "d3Zq3UfyjCsEABm+CuilICkLvAERBp027O6tgaxZWZvY9d7Eq4XTGERcwWigXXTNQLoVqV3LXgXK0VqgXcS0WlbQrzLOE0ri"
            + "BNrVqswAayPQ9kdx9Zqdcy+NKWzffkvtHahqk8eLGiB8kLPOft8NavSHls4R3MlD+Nax3p3F2y7zJIw1QQ94Z3qC+lIICiZn"
            + "HC5s6CeCDfvCraxlykujKWvzG/kDIrnSiuUvVypuASEJKs+lld3z9RtPKZidERtplzm/t3k2q8PBiqv/F3JFOFCQWIUlkw==";
    private static final String LONG_DIR = "top/" + "a".repeat(52) + "/" + "b".repeat(74) + "/";

    private static byte[] cycles() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; out.size() < 250_000; i++) {
            out.writeBytes(("ab" + "x".repeat(i % 9) + "cd\n").getBytes(StandardCharsets.US_ASCII));
        }
        return Arrays.copyOf(out.toByteArray(), 250_000);
    }

    private static byte[] inflate(String base64) throws IOException {
        try (Bzip2Input in = new Bzip2Input(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return in.readAllBytes();
        }
    }

    @Test
    void decodesBlocksRunsAndConcatenatedStreams() throws IOException {
        assertArrayEquals(cycles(), inflate(MULTI_BLOCK));

        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        runs.writeBytes("z".repeat(1000).getBytes(StandardCharsets.US_ASCII));
        runs.writeBytes("end".getBytes(StandardCharsets.US_ASCII));
        runs.writeBytes(new byte[300]);
        runs.write('q');
        assertArrayEquals(runs.toByteArray(), inflate(RUNS));

        assertEquals("hello world", new String(inflate(CONCATENATED), StandardCharsets.US_ASCII));
    }

    @Test
    void refusesDamagedAndForeignStreams() {
        byte[] damaged = Base64.getDecoder().decode(MULTI_BLOCK);
        damaged[damaged.length / 2] ^= 0x10;
        assertThrows(IOException.class, () -> new Bzip2Input(new ByteArrayInputStream(damaged)).readAllBytes());

        byte[] cut = Arrays.copyOf(Base64.getDecoder().decode(MULTI_BLOCK), 200);
        assertThrows(EOFException.class, () -> new Bzip2Input(new ByteArrayInputStream(cut)).readAllBytes());

        assertThrows(IOException.class, () -> new Bzip2Input(new ByteArrayInputStream(
                "PK\u0003\u0004 not bzip2".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    void readsEveryEntryOfEachTarFormatWithLongNamesJoined() throws IOException {
        List<String> expected = List.of(
                "D top/", "D top/Release/", "F top/Release/libcef.dll=DLL", "F top/Release/libcef.lib=LIB",
                "F top/Release/vulkan-1.dll=VK", "D top/Resources/", "F top/Resources/icudtl.dat=ICU",
                "D top/Resources/locales/", "F top/Resources/locales/de.pak=DE",
                "F top/Resources/locales/en-US.pak=EN", "D top/" + "a".repeat(52) + "/", "D " + LONG_DIR,
                "F " + LONG_DIR + "long.txt=LONG", "D top/include/", "F top/include/cef.h=H");
        for (String archive : List.of(GNU_TAR_BZ2, PAX_TAR_BZ2, USTAR_TAR_BZ2)) {
            assertEquals(expected, list(archive));
        }
    }

    @Test
    void skipsUnreadContentAndRefusesATruncatedArchive() throws IOException {
        byte[] tar = inflate(PAX_TAR_BZ2);
        try (TarReader reader = new TarReader(new ByteArrayInputStream(tar))) {
            int files = 0;
            for (TarItem item; (item = reader.nextItem()) != null; ) if (!item.isDirectory()) files++;
            assertEquals(8, files);
        }
        TarReader truncated = new TarReader(new ByteArrayInputStream(Arrays.copyOf(tar, 2048 + 100)));
        assertThrows(IOException.class, () -> {
            while (truncated.nextItem() != null) { }
        });
    }

    private static List<String> list(String archive) throws IOException {
        List<String> out = new ArrayList<>();
        try (TarReader reader = new TarReader(
                new Bzip2Input(new ByteArrayInputStream(Base64.getDecoder().decode(archive))))) {
            byte[] buf = new byte[3];
            for (TarItem item; (item = reader.nextItem()) != null; ) {
                if (item.isDirectory()) {
                    out.add("D " + item.getName());
                    continue;
                }
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                for (int n; (n = reader.read(buf)) > 0; ) content.write(buf, 0, n);
                out.add("F " + item.getName() + "=" + content.toString(StandardCharsets.US_ASCII));
            }
        }
        return out;
    }
}
