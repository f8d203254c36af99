package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A virtual client-resource pack that serves the system font definitions.
 *
 * <p>Each face is its own provider and {@code minecraft:default} rides along
 * as a {@code reference} provider, so the font is a fallback chain with
 * provider order as priority and vanilla's fonts kept at the end.
 *
 * <p>The pack is injected through {@link AddPackFindersEvent} as a
 * built-in pack. The font JSON is held in memory; face files are read from
 * disk when requested.
 */
public final class SystemFontPack implements PackResources {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Font");

    public static final String PACK_ID = "manta/system-font";
    public static final String NAMESPACE = "manta";
    /** The UI font, reached via {@code "font": "manta:ui"}. */
    public static final ResourceLocation UI_FONT = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "ui");
    /** The Bold font set, reached via {@code "font": "manta:ui_bold"}. */
    public static final ResourceLocation UI_BOLD_FONT =
            ResourceLocation.fromNamespaceAndPath(NAMESPACE, "ui_bold");

    /** UI font size, written as every provider's "size". */
    public static final float SIZE = 9f;

    /**
     * Written by the repository source and read from other threads. They are reset at the start of
     * each scan.
     */
    private static volatile ResourceLocation active;
    /** The Bold font, or null when no bold face was found. */
    private static volatile ResourceLocation activeBold;
    private static volatile List<SystemFonts.FontFace> activeFaces = List.of();
    private static volatile List<SystemFonts.FontFace> activeBoldFaces = List.of();

    private final PackLocationInfo location;
    private final List<SystemFonts.FontFace> faces;
    private final List<SystemFonts.FontFace> boldFaces;
    private final byte[] fontJson;
    private final byte[] boldFontJson;
    private final byte[] mcmeta;
    private final int packFormat;

    /**
     * @param faces the Medium providers (drive UI).
     * @param boldFaces the Bold faces for the UI_BOLD font-set; the Medium
     *     faces follow them as fallbacks.
     */
    public SystemFontPack(PackLocationInfo location, List<SystemFonts.FontFace> faces,
                          List<SystemFonts.FontFace> boldFaces, float oversample, int packFormat) {
        this.location = location;
        // Copies are taken so the served resources cannot change with the caller's lists.
        this.faces = List.copyOf(faces);
        this.boldFaces = List.copyOf(boldFaces);
        this.packFormat = packFormat;
        // The font JSON is built once here, so later oversample or face changes need a new
        // instance.
        this.fontJson = providersJson(this.faces, oversample).getBytes(StandardCharsets.UTF_8);
        // Always built. With no bold faces it holds just the Medium faces plus the vanilla
        // fallback.
        this.boldFontJson = boldProvidersJson(this.boldFaces, this.faces, oversample).getBytes(StandardCharsets.UTF_8);

        JsonObject pack = new JsonObject();
        pack.addProperty("description", "Manta system font");
        pack.addProperty("pack_format", packFormat);
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        this.mcmeta = root.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The active UI font once registered, or null when the vanilla font is in use. */
    public static ResourceLocation getActiveFont() {
        return active;
    }

    /** The active Medium faces (priority order), or empty when the vanilla font is in use. */
    public static List<SystemFonts.FontFace> getActiveFaces() {
        return activeFaces;
    }

    /** The active Bold faces (priority order), or empty when none is available. */
    public static List<SystemFonts.FontFace> getActiveBoldFaces() {
        return activeBoldFaces;
    }

    /** The Bold font, or null when no bold face was found. */
    public static ResourceLocation getActiveBoldFont() {
        return activeBold;
    }

    /** Faces in, provider JSON out: priority-ordered ttf providers plus a vanilla fallback. */
    public static String providersJson(List<SystemFonts.FontFace> faces, float oversample) {
        return buildProvidersJson(faces, oversample, "minecraft:default");
    }

    /** Provider JSON for the bold faces, followed by the regular faces and the vanilla fallback. */
    public static String boldProvidersJson(List<SystemFonts.FontFace> boldFaces,
                                           List<SystemFonts.FontFace> regularFaces, float oversample) {
        // Bold faces come first so they win. The Medium faces then cover glyphs the bold set
        // lacks.
        List<SystemFonts.FontFace> all = new ArrayList<>(boldFaces.size() + regularFaces.size());
        all.addAll(boldFaces);
        all.addAll(regularFaces);
        return buildProvidersJson(all, oversample, "minecraft:default");
    }

    private static String buildProvidersJson(List<SystemFonts.FontFace> faces, float oversample, String fallbackFont) {
        JsonArray providers = new JsonArray();
        for (SystemFonts.FontFace face : faces) {
            JsonObject ttf = new JsonObject();
            ttf.addProperty("type", "ttf");
            // getResource serves this file at font/<resourceName>, so both places must use
            // resourceName().
            ttf.addProperty("file", NAMESPACE + ":" + face.resourceName());
            ttf.addProperty("size", SIZE);
            ttf.addProperty("oversample", FontConfig.clampOversample(oversample));
            JsonArray shift = new JsonArray();
            shift.add(0f);
            shift.add(0f);
            ttf.add("shift", shift);
            ttf.addProperty("skip", "");
            providers.add(ttf);
        }
        // The vanilla reference comes last, so its glyphs are used only when no system face has
        // the glyph.
        JsonObject reference = new JsonObject();
        reference.addProperty("type", "reference");
        reference.addProperty("id", fallbackFont);
        providers.add(reference);
        JsonObject root = new JsonObject();
        root.add("providers", providers);
        return root.toString();
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        // pack.mcmeta is the only root resource.
        if (path.length == 1 && "pack.mcmeta".equals(path[0])) {
            return () -> new ByteArrayInputStream(mcmeta);
        }
        return null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        if (type != PackType.CLIENT_RESOURCES || !NAMESPACE.equals(location.getNamespace())) return null;
        String path = location.getPath();
        if (path.equals("font/ui.json")) {
            return () -> new ByteArrayInputStream(fontJson);
        }
        if (path.equals("font/ui_bold.json")) {
            return () -> new ByteArrayInputStream(boldFontJson);
        }
        if (!path.startsWith("font/")) return null;
        String fileName = path.substring("font/".length());
        // Face files are matched by resourceName across both sets, Medium first. The file is
        // opened anew from disk on each request, and any I/O error surfaces from the supplier.
        for (List<SystemFonts.FontFace> set : List.of(faces, boldFaces)) {
            for (SystemFonts.FontFace face : set) {
                if (face.resourceName().equals(fileName)) {
                    Path file = face.file();
                    return () -> Files.newInputStream(file);
                }
            }
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String directory, ResourceOutput output) {
        if (type != PackType.CLIENT_RESOURCES || !NAMESPACE.equals(namespace)) return;
        // Listing offers only the two font JSON files; face files are reachable only by direct
        // lookup.
        if ("font".equals(directory) || "font/".startsWith(directory + "/") || directory.isEmpty()) {
            output.accept(ResourceLocation.fromNamespaceAndPath(NAMESPACE, "font/ui.json"), () -> new ByteArrayInputStream(fontJson));
            output.accept(ResourceLocation.fromNamespaceAndPath(NAMESPACE, "font/ui_bold.json"), () -> new ByteArrayInputStream(boldFontJson));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        return type == PackType.CLIENT_RESOURCES ? Set.of(NAMESPACE) : Set.of();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) {
        if ("pack".equals(serializer.getMetadataSectionName())) {
            // Built from packFormat directly, matching the mcmeta bytes without parsing them.
            return (T) new PackMetadataSection(Component.literal("Manta system font"), packFormat);
        }
        return null;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public void close() {
        // nothing to release
    }

    public static void onAddPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // Runs on every scan of the client repository, so config, language and installed faces are
        // re-read each time.
        event.addRepositorySource(consumer -> {
            // Reset first so a skipped rebuild leaves no stale faces behind.
            active = null;
            activeBold = null;
            activeFaces = List.of();
            activeBoldFaces = List.of();
            if (!FontConfig.isEnabled()) {
                LOG.info("[Font] system font off (config); vanilla font in use");
                return;
            }
            String language = getSelectedLanguage();
            List<SystemFonts.FontFace> found = SystemFonts.findFaces(language, SystemFonts.windowsFontDir());
            // Without a Medium face there is no pack; bold faces alone are never used.
            if (found.isEmpty()) {
                LOG.info("[Font] no system face found for {}; vanilla font in use", language);
                return;
            }
            // Bold faces are resolved independently and may be absent.
            List<SystemFonts.FontFace> foundBold = SystemFonts.findFaces(language, SystemFonts.windowsFontDir(), true);
            float oversample = FontConfig.getOversample();
            // Uses the running game's pack format, so the pack always matches the current version.
            int packFormat = SharedConstants.getCurrentVersion().getPackVersion(PackType.CLIENT_RESOURCES);
            Pack pack = Pack.readMetaAndCreate(
                    new PackLocationInfo(PACK_ID, Component.literal("Manta system font"), PackSource.BUILT_IN, Optional.empty()),
                    new Pack.ResourcesSupplier() {
                        @Override
                        public PackResources openPrimary(PackLocationInfo info) {
                            // Both open paths build identical instances from the captured lists.
                            return new SystemFontPack(info, found, foundBold, oversample, packFormat);
                        }

                        @Override
                        public PackResources openFull(PackLocationInfo info, Pack.Metadata metadata) {
                            return new SystemFontPack(info, found, foundBold, oversample, packFormat);
                        }
                    },
                    PackType.CLIENT_RESOURCES,
                    new PackSelectionConfig(true, Pack.Position.TOP, true));
            // The statics stay reset, so callers see the vanilla font.
            if (pack == null) {
                LOG.warn("[Font] the system font pack refused its own metadata; vanilla font in use");
                return;
            }
            consumer.accept(pack);
            // The Bold font is only offered when bold faces were found.
            active = UI_FONT;
            activeBold = foundBold.isEmpty() ? null : UI_BOLD_FONT;
            activeFaces = found;
            activeBoldFaces = foundBold;
            StringBuilder names = new StringBuilder();
            for (SystemFonts.FontFace face : found) {
                names.append(face.file().getFileName()).append(' ');
            }
            StringBuilder boldNames = new StringBuilder();
            for (SystemFonts.FontFace face : foundBold) {
                boldNames.append(face.file().getFileName()).append(' ');
            }
            LOG.info("[Font] system font on for {} (oversample {}): {} | bold: {}", language,
                    oversample, names.toString().trim(), boldNames.length() == 0 ? "(none, double-draw)" : boldNames.toString().trim());
        });
    }

    private static String getSelectedLanguage() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            // en_us leads to the Latin-first script order.
            if (minecraft == null || minecraft.getLanguageManager() == null) return "en_us";
            return minecraft.getLanguageManager().getSelected();
        } catch (Throwable ignored) {
            return "en_us";
        }
    }
}
