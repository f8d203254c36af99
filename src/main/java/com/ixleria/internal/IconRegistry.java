/*
 * Loads icons from a JSON manifest plus either a precompiled binary bundle or per-icon SVG text,
 * and serves lookups, vector exports and rendering. loadAll reads the resources and picks
 * loadManifestWithBundle or loadManifest. Both go through parseManifest with a Resolver that
 * supplies each listed icon, falling back to compileSvg for raw XML. parseManifest builds new maps
 * and diagnostics locally, then publishes them to the volatile fields and rebuilds IconCache.
 * Readers such as getIcon, getPathOps and getInkBounds only read those published fields.
 */
package com.ixleria.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IconRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("Manta-Icons");
    public static final String MANIFEST_SCHEMA = "manta-icons/2";

    /**
     * Keys are "namespace:name". The map is replaced wholesale on each successful manifest load
     * and is not mutated in place.
     */
    private static volatile Map<String, SvgElement.Svg> icons = Collections.emptyMap();
    private static volatile Map<String, IconSpec> specs = Collections.emptyMap();
    /**
     * Diagnostics from the most recent load attempt, including one that failed.
     */
    private static volatile List<Diagnostic> lastDiagnostics = List.of();
    /**
     * Counts raw SVG parses during the current load; it is reset at the start of each load call.
     */
    private static volatile int lastXmlParseCount = 0;

    private static volatile Map<String, List<BundleFormat.DrawOp>> compiledDraws = Collections.emptyMap();

    public static List<BundleFormat.DrawOp> getDrawOps(String id) {
        return compiledDraws.get(id);
    }

    /**
     * The icon as one vector program for the lowering: per stroke or fill contour a MOVE_TO, its LINE_TOs and a
     * CLOSE when closed ({@link PathLowering} opcodes), in 1/64 units of the 24-unit icon box. Null when the icon is
     * not loaded, draws nothing, or mixes fills with strokes or stroke widths, which one stroke width cannot carry.
     */
    public static int[] getPathOps(String id) {
        // Captures at the same 24-unit size as IconCache; getStrokeWidth below converts the icon
        // again to check that a single width fits.
        List<BundleFormat.DrawOp> ops = DisplayScale.toDrawOps(getIcon(id), IconCache.CAPTURE, IconCache.CAPTURE);
        if (ops.isEmpty() || getStrokeWidth(id) < 0) {
            return null;
        }
        List<Integer> words = new ArrayList<>();
        for (BundleFormat.DrawOp op : ops) {
            if (op instanceof BundleFormat.StrokeOp stroke) {
                appendRing(words, stroke.getPoints(), stroke.isClosed());
            } else if (op instanceof BundleFormat.FillOp fill) {
                // Fill contours are passed as closed, whatever the contour itself holds.
                for (ContourPath.Contour contour : fill.getGeometry().getContours()) {
                    appendRing(words, contour.getPoints(), true);
                }
            }
        }
        return words.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The icon program's stroke width in 1/64 units: 0 for a fill-only icon, -1 when it has no single width. */
    public static int getStrokeWidth(String id) {
        // Widths are compared after rounding to fixed units, so strokes whose float widths differ
        // by less than half a unit count as one width; an icon with no ops returns 0.
        int width = 0;
        boolean fills = false;
        boolean strokes = false;
        for (BundleFormat.DrawOp op : DisplayScale.toDrawOps(getIcon(id), IconCache.CAPTURE, IconCache.CAPTURE)) {
            if (op instanceof BundleFormat.StrokeOp stroke) {
                int w = Math.round(stroke.getWidth() * PathLowering.FIXED);
                if (strokes && w != width) {
                    return -1;
                }
                width = w;
                strokes = true;
            } else {
                fills = true;
            }
        }
        return fills && strokes ? -1 : width;
    }

    /** The icon's ink bounds {@code [minX, minY, maxX, maxY]} in 1/64 units, or null when it has none. */
    public static int[] getInkBounds(String id) {
        // IconCache keeps them as fractions of the box.
        float[] bounds = IconCache.getBoundsById(id);
        if (bounds == null) {
            return null;
        }
        int[] fixed = new int[4];
        for (int i = 0; i < 4; i++) {
            // A fraction of 0.25 is 6 icon units, which is 384 in 1/64 units.
            fixed[i] = Math.round(bounds[i] * IconCache.CAPTURE * PathLowering.FIXED);
        }
        return fixed;
    }

    /**
     * Emits opcode, x, y triples: two points closed give MOVE_TO x y LINE_TO x y CLOSE, which is
     * seven words. Fewer than two values emit nothing, and an unpaired trailing value is dropped.
     */
    private static void appendRing(List<Integer> words, float[] points, boolean closed) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            words.add(i == 0 ? PathLowering.OP_MOVE_TO : PathLowering.OP_LINE_TO);
            words.add(Math.round(points[i] * PathLowering.FIXED));
            words.add(Math.round(points[i + 1] * PathLowering.FIXED));
        }
        if (closed && points.length >= 2) {
            words.add(PathLowering.OP_CLOSE);
        }
    }

    public static boolean hasIcons() {
        return !icons.isEmpty();
    }

    public static Set<String> getIconIds() {
        // The view wraps the key set of the map current at call time; a later load swaps the map,
        // so an old view keeps showing the old set.
        return Collections.unmodifiableSet(icons.keySet());
    }

    public static boolean hasIcon(String id) {
        return getIcon(id) != null;
    }

    public static SvgElement.Svg getIcon(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        // A bare name gets the default namespace; lookup is exact, so the id is not trimmed or
        // lowercased as IconId would do.
        String key = id.indexOf(58) >= 0 ? id : IconId.DEFAULT_NAMESPACE + ":" + id;
        return icons.get(key);
    }

    public static int loadManifest(String manifestJson, Function<String, String> svgFor) {
        lastXmlParseCount = 0;
        // svgFor maps a bare icon name to its SVG text; every listed icon is compiled from that
        // text.
        return parseManifest(manifestJson, (name, diags) -> compileSvg(name, svgFor, diags));
    }

    public static int loadManifestWithBundle(String manifestJson, byte[] bundleBytes, Function<String, String> svgFor) {
        lastXmlParseCount = 0;
        Map<String, SvgElement.Svg> bundle;
        try {
            // Any failure reading the bundle sends the whole manifest down the XML-only path,
            // which resets the parse counter again.
            bundle = SvgBinaryReader.readIconBundle(bundleBytes);
        } catch (RuntimeException e) {
            LOGGER.warn("[Icons] icon bundle unusable ({}) — falling back to raw XML parse", e.toString());
            return loadManifest(manifestJson, svgFor);
        }
        return parseManifest(manifestJson, (name, diags) -> {
            // Bundle entries are keyed under the default namespace. Names missing from the bundle
            // are compiled from raw SVG and reported as PARSE_FALLBACK.
            SvgElement.Svg svg = bundle.get(IconId.DEFAULT_NAMESPACE + ":" + name);
            if (svg != null) {
                return svg;
            }
            diags.add(new Diagnostic(DiagnosticCode.PARSE_FALLBACK, name + " (not in compiled bundle)"));
            LOGGER.warn("[Icons] '{}' not in compiled bundle — compile-on-load from raw svg", name);
            return compileSvg(name, svgFor, diags);
        });
    }

    /**
     * Returns null and records a diagnostic on each failure path, so a bad icon is skipped without
     * stopping the manifest. The safety check runs before parsing, and only texts that pass it are
     * counted as parsed.
     */
    private static SvgElement.Svg compileSvg(String name, Function<String, String> svgFor, List<Diagnostic> diags) {
        try {
            String svgText = svgFor == null ? null : svgFor.apply(name);
            if (svgText == null || svgText.isEmpty()) {
                diags.add(new Diagnostic(DiagnosticCode.MISSING_SVG, name));
                LOGGER.warn("[Icons] missing svg for '{}'", name);
                return null;
            }
            List<SvgSafetyChecker.SvgIssue> reasons = SvgSafetyChecker.validate(svgText);
            if (!reasons.isEmpty()) {
                diags.add(new Diagnostic(DiagnosticCode.IMPORT_REJECTED, name + " " + reasons));
                LOGGER.warn("[Icons] rejected '{}' by import policy: {}", name, reasons);
                return null;
            }
            lastXmlParseCount++;
            SvgElement.Svg parsed = SvgCompiler.compile(svgText);
            if (parsed != null) {
                return parsed;
            }
            diags.add(new Diagnostic(DiagnosticCode.PARSE_FAILED, name));
            LOGGER.warn("[Icons] parse returned null for '{}'", name);
            return null;
        } catch (Throwable e) {
            diags.add(new Diagnostic(DiagnosticCode.PARSE_FAILED, name + " " + e));
            LOGGER.warn("[Icons] failed to load '{}': {}", name, e.toString());
            return null;
        }
    }

    @FunctionalInterface
    interface Resolver {
        SvgElement.Svg resolve(String name, List<Diagnostic> diags);
    }

    /**
     * Returns the number of icons loaded. Everything is staged in local collections, and the
     * volatile fields change only after the whole manifest has been read without throwing.
     */
    private static int parseManifest(String manifestJson, Resolver resolver) {
        Map<String, SvgElement.Svg> iconMap = new LinkedHashMap<>();
        Map<String, IconSpec> specMap = new LinkedHashMap<>();
        List<Diagnostic> diags = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(manifestJson).getAsJsonObject();
            String schema = root.has("schema") ? root.get("schema").getAsString() : "?";
            boolean schemaOk = MANIFEST_SCHEMA.equals(schema);
            // A schema mismatch skips meta processing and the cross-checks below, but the icons[]
            // list is still loaded.
            if (!schemaOk) {
                diags.add(new Diagnostic(DiagnosticCode.UNSUPPORTED_SCHEMA,
                        "manifest schema " + schema + " (supported " + MANIFEST_SCHEMA + ")"));
                LOGGER.warn("[Icons] manifest schema mismatch: {} (expected {})", schema, MANIFEST_SCHEMA);
            }
            Set<String> metaIds = new LinkedHashSet<>();
            if (schemaOk && root.has("meta") && root.get("meta").isJsonArray()) {
                for (JsonElement metaElement : root.getAsJsonArray("meta")) {
                    if (!metaElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject meta = metaElement.getAsJsonObject();
                    IconId id = meta.has("id") ? IconId.parse(meta.get("id").getAsString()) : null;
                    if (id == null) {
                        diags.add(new Diagnostic(DiagnosticCode.MANIFEST_RESOURCE_MISMATCH, "meta entry without a valid id"));
                        continue;
                    }
                    String key = id.toKey();
                    String sha256 = meta.has("sha256") ? meta.get("sha256").getAsString() : null;
                    if (sha256 == null || sha256.isEmpty()) {
                        diags.add(new Diagnostic(DiagnosticCode.MISSING_HASH, key));
                    }
                    // metaIds holds bare names, so the same name under two namespaces counts as a
                    // duplicate; a repeated key replaces the earlier spec in specMap.
                    if (!metaIds.add(id.getName()) || specMap.containsKey(key)) {
                        diags.add(new Diagnostic(DiagnosticCode.DUPLICATE_ID, key));
                    }
                    List<String> aliases = new ArrayList<>();
                    if (meta.has("aliases") && meta.get("aliases").isJsonArray()) {
                        for (JsonElement alias : meta.getAsJsonArray("aliases")) {
                            try {
                                aliases.add(alias.getAsString());
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    IconSpec.Category category = parseCategory(meta.has("category") ? meta.get("category").getAsString() : null);
                    String v = meta.has("sourceVersion") ? meta.get("sourceVersion").getAsString() : null;
                    String spdx = meta.has("spdx") ? meta.get("spdx").getAsString() : null;
                    String deprecatedBy = meta.has("deprecatedBy") ? meta.get("deprecatedBy").getAsString() : null;
                    // A missing hash is stored as an empty string, and the source family is the
                    // same fixed value for every spec.
                    specMap.put(key, new IconSpec(id, category, aliases, "lucide", v, spdx, sha256 == null ? "" : sha256, deprecatedBy));
                }
            } else if (schemaOk) {
                diags.add(new Diagnostic(DiagnosticCode.MISSING_META, "supported schema but manifest has no meta[]"));
            }
            Set<String> iconNames = new LinkedHashSet<>();
            if (root.has("icons") && root.get("icons").isJsonArray()) {
                for (JsonElement nameElement : root.getAsJsonArray("icons")) {
                    String name;
                    try {
                        // Entries that cannot be read as a string, such as objects, arrays or JSON
                        // null, are skipped without a diagnostic.
                        name = nameElement.getAsString();
                    } catch (Throwable e) {
                        continue;
                    }
                    if (name == null || name.isEmpty()) {
                        continue;
                    }
                    iconNames.add(name);
                    SvgElement.Svg svgIcon = resolver.resolve(name, diags);
                    if (svgIcon != null) {
                        // Every listed icon is stored under the default namespace, whatever
                        // namespace its meta entry declares.
                        iconMap.put(IconId.DEFAULT_NAMESPACE + ":" + name, svgIcon);
                    }
                }
            }
            if (schemaOk) {
                // The cross-checks compare bare names in both directions and only add diagnostics;
                // they never remove icons or specs.
                for (String name : iconNames) {
                    if (!metaIds.contains(name)) {
                        diags.add(new Diagnostic(DiagnosticCode.MANIFEST_RESOURCE_MISMATCH, "icons[] '" + name + "' has no meta entry"));
                    }
                }
                for (String name : metaIds) {
                    if (!iconNames.contains(name)) {
                        diags.add(new Diagnostic(DiagnosticCode.MANIFEST_RESOURCE_MISMATCH, "meta '" + name + "' is not in icons[]"));
                    }
                }
            }
        } catch (Throwable e) {
            // On any failure the previous icons and specs stay published, but lastDiagnostics is
            // replaced, and neither the generation step nor the cache rebuild runs.
            LOGGER.error("[Icons] manifest parse failed: {}", e.toString());
            lastDiagnostics = List.of(new Diagnostic(DiagnosticCode.PARSE_FAILED, "manifest: " + e));
            return 0;
        }
        // The icon map is published before IconCache is rebuilt, so for a short window
        // getBoundsById can return bounds from the previous load while getIcon already returns the
        // new icons.
        icons = iconMap;
        specs = specMap;
        lastDiagnostics = List.copyOf(diags);
        GenerationCounter.next();
        IconCache.rebuildCache(iconMap);
        LOGGER.info("[Icons] loaded {} icon(s), {} spec(s), {} diagnostic(s)", iconMap.size(), specMap.size(), diags.size());
        return iconMap.size();
    }

    /**
     * Matches the enum name without regard to case; null, blank or unknown values give OTHER.
     */
    private static IconSpec.Category parseCategory(String raw) {
        if (raw == null) {
            return IconSpec.Category.OTHER;
        }
        try {
            return IconSpec.Category.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Throwable e) {
            return IconSpec.Category.OTHER;
        }
    }

    public static void loadAll(ResourceManager manager) {
        try {
            // Paths are resolved under the default namespace inside readBytes.
            String manifestJson = readText(manager, "icons/icons.json");
            if (manifestJson == null) {
                LOGGER.warn("[Icons] icons.json not found — icon registry empty");
                // Only the icon map is cleared here; specs, diagnostics and IconCache keep the
                // values from the previous load.
                icons = Collections.emptyMap();
                return;
            }
            byte[] bundle = readBytes(manager, "icons/icons.bin");
            if (bundle != null) {
                loadManifestWithBundle(manifestJson, bundle, name -> readText(manager, "icons/" + name + ".svg"));
            } else {
                LOGGER.warn("[Icons] icons.bin absent — parsing raw svg (no compiled bundle)");
                loadManifest(manifestJson, name -> readText(manager, "icons/" + name + ".svg"));
            }
        } catch (Throwable t) {
            LOGGER.error("[Icons] loadAll failed: {}", t.toString());
        }
    }

    private static String readText(ResourceManager manager, String path) {
        byte[] bytes = readBytes(manager, path);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Any failure, whether an absent resource or a read error, returns null, so callers cannot
     * tell an unreadable file from a missing one.
     */
    private static byte[] readBytes(ResourceManager manager, String path) {
        try {
            Optional<Resource> res = manager.getResource(
                    ResourceLocation.fromNamespaceAndPath(IconId.DEFAULT_NAMESPACE, path));
            if (res.isEmpty()) {
                return null;
            }
            try (InputStream in = res.get().open()) {
                return in.readAllBytes();
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    public enum DiagnosticCode {
        UNSUPPORTED_SCHEMA,
        MISSING_META,
        MISSING_HASH,
        DUPLICATE_ID,
        MANIFEST_RESOURCE_MISMATCH,
        MISSING_SVG,
        IMPORT_REJECTED,
        PARSE_FAILED,
        PARSE_FALLBACK
    }

    public record Diagnostic(DiagnosticCode code, String detail) {
    }

    /**
     * Draws nothing for an unknown id, null graphics or a non-positive size, and swallows any
     * exception from drawing, so a bad icon does not propagate an error to the caller.
     */
    public static void render(GuiGraphics gfx, String id, float x, float y, float w, float h, int colorArgb) {
        SvgElement.Svg svg = getIcon(id);
        if (svg == null || gfx == null || w <= 0.0f || h <= 0.0f) {
            return;
        }
        try {
            DisplayScale.render(gfx, svg, x, y, w, h, 1.0f, colorArgb);
        } catch (Throwable ignore) {
        }
    }
}
