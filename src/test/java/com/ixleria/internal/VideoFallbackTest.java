/*
 * Follows a video through the fallback path: the registry's current runtime, the manifest the
 * factory builds, locale lookup of its texts, and the IR cards shown in place of playback.
 * collectTexts walks the card tree depth-first in child order, so each expected text list is in
 * tree order.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.ir.IrNode;

/**
 * Without the browser runtime a video stays a card: the registry holds the no-op runtime, the embed's manifest is
 * made from the page's id and title, and the card says why it can't play.
 */
class VideoFallbackTest {
    private static final String ID = "dQw4w9WgXcQ";

    @Test
    void theRegistryFallsBackToARuntimeThatCannotPlay() {
        WebVideoRuntime runtime = WebVideoRuntimeRegistry.getCurrent();
        assertEquals(RuntimeStatus.NOT_INSTALLED, runtime.getStatus());
        assertFalse(runtime.isAvailable());
        assertThrows(UnsupportedOperationException.class,
                () -> runtime.createSurface(new SurfaceRequest(0L, "youtube:" + ID + "-1")));
        // A no-op runtime can't be built with the AVAILABLE status, so it never reports that it
        // can play.
        assertThrows(IllegalArgumentException.class, () -> new NoopWebVideoRuntime(RuntimeStatus.AVAILABLE));
    }

    @Test
    void aPageVideoGetsAManifestKeyedByItsIdWithThePageTitleForEveryLocale() {
        VideoManifest manifest = ManifestFactory.create(ID, "Trailer", "16:9");
        assertEquals(ID, manifest.getId());
        assertEquals("Trailer", LocalizedText.localize(manifest.getTitle(), "ja_jp", ""));
        // The first URL in the manifest's thumbnail fallback order is the id's maxresdefault
        // image.
        assertEquals("https://i.ytimg.com/vi/" + ID + "/maxresdefault.jpg",
                ThumbnailUrls.thumbnailUrls(ID, manifest.getThumbnail().getFallbackOrder()).get(0));
        // A null title and a null aspect still make a manifest, and its title resolves to empty
        // text.
        assertEquals("", LocalizedText.localize(ManifestFactory.create(ID, null, null).getTitle(), "en_us", ""));
        assertThrows(IllegalArgumentException.class, () -> ManifestFactory.create("not-an-id", null, null));
    }

    @Test
    void localizedTextPrefersTheLocaleThenEnglishThenTheFallback() {
        Map<String, String> texts = Map.of("en_us", "Hello", "ja_jp", "こんにちは", "de_de", " ");
        // The lookup finds "ja_jp" when asked for "JA_JP", so the case of the requested locale
        // doesn't matter here.
        assertEquals("こんにちは", LocalizedText.localize(texts, "JA_JP", "?"));
        // "fr_fr" has no text, so "en_us" is used.
        assertEquals("Hello", LocalizedText.resolve(texts, "fr_fr", "?"));
        assertEquals("Hello", LocalizedText.localize(texts, "de_de", "?"), "a blank text counts as absent");
        // If neither the locale nor "en_us" has a text, the fallback is returned; the "ja_jp" text
        // is not used in its place.
        assertEquals("?", LocalizedText.localize(Map.of("ja_jp", "x"), "fr_fr", "?"));
        assertEquals("?", LocalizedText.localize(null, "en_us", "?"));
    }

    @Test
    void theCardsShowTheirTextsInAColourOnABackground() {
        IrNode card = VideoCards.unavailableCard(ManifestFactory.create(ID, "Trailer", null), "en_us",
                RuntimeStatus.NOT_INSTALLED);
        List<String> texts = new ArrayList<>();
        collectTexts(card, texts);
        assertTrue(card.classes.contains("mcss3-video-card"));
        // The order is the service label, then the title, then the reason, which carries the
        // status enum's name.
        assertEquals(List.of("YouTube", "Trailer", "Video playback unavailable (NOT_INSTALLED)"), texts);
        IrNode error = VideoCards.errorCard("");
        texts.clear();
        collectTexts(error, texts);
        // An empty id is shown as "?".
        assertEquals(List.of("Video not found:", "?"), texts);
        // >>> 24 keeps only the alpha byte: 0x80000000 >>> 24 is 0x80. Any nonzero alpha means the
        // card draws a background.
        assertNotEquals(0, card.style.getBgArgb() >>> 24);
        assertNotEquals(0, error.style.getBgArgb() >>> 24);
    }

    /** Collects the texts; each is drawn in an opaque colour (no stylesheet gives IR nodes one). */
    private static void collectTexts(IrNode node, List<String> out) {
        // Only literal sources are collected. Nodes with other kinds of source are skipped, but
        // their children are still walked.
        if (node.text instanceof ValueSource.Literal literal) {
            out.add(literal.text());
            // The alpha must be exactly 0xFF. The text is the assertion message, so a failure
            // names the node it came from.
            assertEquals(0xFF, node.style.getColorArgb() >>> 24, literal.text());
        }
        for (IrNode child : node.children) collectTexts(child, out);
    }
}
