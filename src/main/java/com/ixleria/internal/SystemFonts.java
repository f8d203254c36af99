package com.ixleria.internal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks the Windows system fonts that should back the UI.
 *
 * <p>Everything here is Windows-only and never throws: no matching file
 * simply means no system font.
 *
 * <p>Faces are kept per script rather than merged into one font; the
 * language picks the script order.
 */
public final class SystemFonts {

    /** One fallback slot: a stable id (the resource name) and candidate files in preference order. */
    record FontSpec(String script, String id, List<String> files) {}

    /**
     * List order does not set priority; scriptFallbacks does. Within a spec the files are in
     * preference order, and the first one present wins.
     */
    static final List<FontSpec> WINDOWS = List.of(
            new FontSpec("ja", "yugothic", List.of("YuGothM.ttc", "YuGothR.ttc", "meiryo.ttc")),
            new FontSpec("zh_cn", "yahei", List.of("msyh.ttc", "msyhl.ttc")),
            new FontSpec("zh_tw", "jhenghei", List.of("msjh.ttc", "msjhl.ttc")),
            new FontSpec("ko", "malgun", List.of("malgun.ttf")),
            new FontSpec("latin", "segoeui", List.of("SegUIVar.ttf", "segoeui.ttf")));

    /** The Bold companions of {@link #WINDOWS}, one slot per script. */
    static final List<FontSpec> WINDOWS_BOLD = List.of(
            new FontSpec("ja", "yugothic-bold", List.of("YuGothB.ttc", "meiryob.ttc")),
            new FontSpec("zh_cn", "yahei-bold", List.of("msyhbd.ttc")),
            new FontSpec("zh_tw", "jhenghei-bold", List.of("msjhbd.ttc")),
            new FontSpec("ko", "malgun-bold", List.of("malgunbd.ttf")),
            new FontSpec("latin", "segoeui-bold", List.of("segoeuib.ttf")));

    /** This machine's font root, or null off-Windows. Honours %WINDIR%. */
    public static Path windowsFontDir() {
        String os = System.getProperty("os.name", "");
        if (!os.toLowerCase(Locale.ROOT).contains("win")) return null;
        String windir = System.getenv("WINDIR");
        // Falls back to the default install path when WINDIR is unset or empty.
        if (windir == null || windir.isEmpty()) windir = "C:\\Windows";
        return Path.of(windir, "Fonts");
    }

    /** Script preference order for a Minecraft language code. */
    public static List<String> scriptFallbacks(String language) {
        // A null language is treated as empty and gets the Latin-first order.
        String lang = language == null ? "" : language.toLowerCase(Locale.ROOT);
        if (lang.startsWith("ja")) {
            return List.of("ja", "zh_cn", "zh_tw", "ko");
        }
        // zh_cn, zh_sg and zh_hans* put simplified Chinese first. Any other zh code, such as
        // zh_tw, puts traditional first.
        if (lang.equals("zh_cn") || lang.equals("zh_sg") || lang.startsWith("zh_hans")) {
            return List.of("zh_cn", "ja", "zh_tw", "ko");
        }
        if (lang.startsWith("zh")) {
            return List.of("zh_tw", "zh_cn", "ja", "ko");
        }
        if (lang.startsWith("ko")) {
            // Hangul leads.
            return List.of("ko", "ja", "zh_cn", "zh_tw");
        }
        // Latin face first; the CJK faces stay behind it for glyphs it lacks.
        return List.of("latin", "ja", "zh_cn", "zh_tw", "ko");
    }

    /**
     * Resolves the language's fallback faces present in {@code dir}, in
     * preference order. Empty when {@code dir} is null or nothing matches.
     */
    public static List<FontFace> findFaces(String language, Path dir) {
        return findFaces(language, dir, false);
    }

    /**
     * As {@link #findFaces(String, Path)}, but selecting the BOLD candidate
     * files rather than the regulars when {@code bold} is set.
     */
    public static List<FontFace> findFaces(String language, Path dir, boolean bold) {
        List<FontFace> found = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) return found;
        // The outer loop over scripts sets the result order, with at most one face per spec. For
        // example, en_us with only segoeui.ttf and msyh.ttc present gives [segoeui, yahei].
        for (String script : scriptFallbacks(language)) {
            for (FontSpec spec : (bold ? WINDOWS_BOLD : WINDOWS)) {
                if (!spec.script().equals(script)) continue;
                for (String file : spec.files()) {
                    Path path = dir.resolve(file);
                    if (Files.isRegularFile(path)) {
                        found.add(new FontFace(spec.id(), path));
                        break;
                    }
                }
            }
        }
        return found;
    }

    /** The provider/resource id and face file for one face in a fallback list. */
    public record FontFace(String id, Path file) {
        /** Resource extension: the file's own, or "ttf" when it has none. */
        public String extension() {
            String name = file.getFileName().toString();
            int dot = name.lastIndexOf('.');
            // For example, "YuGothM.ttc" gives "ttc" and "FOO.TTF" gives "ttf".
            return dot < 0 ? "ttf" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        }

        public String resourceName() {
            // For example, id yugothic with YuGothM.ttc gives "yugothic.ttc". The same id maps to
            // one name whichever .ttc candidate was found.
            return id + "." + extension();
        }
    }
}
