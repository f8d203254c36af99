/*
 * Registers the "youtube" wiki embed and builds its card. buildEmbed takes the manifest from a
 * registered id, then a raw videoId, then a link, and returns an error card when the chosen source
 * is bad or none is given. When neither the video runtime nor the browser library is available it
 * returns an unavailable card. Otherwise it shares one session per video id through VideoCounters,
 * wires a card renderer and a click handler that opens a picture-in-picture panel, and adds an IR
 * layer carrying the video element.
 */
package com.ixleria.internal;

import ralraren.mcss3.ir.IrBuilder;
import ralraren.mcss3.ir.IrNode;
import ralraren.mcss3.video.youtube.runtime.mcsschrome.MCSSChrome;
import ralraren.mcss3.wiki.WikiEmbedRegistry;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.LanguageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class YoutubeEmbed
{
    public static final String EMBED_ID = "youtube";

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Video");

    private static final String DEFAULT_LOCALE = "en_us";

    private static final String MISSING_SOURCE_PLACEHOLDER =
        "(missing id / videoId / url)";

    private static final int CARD_PREFERRED_HEIGHT = 180;

    /**
     * Until this runs, the wiki embed registry has no builder under "youtube".
     */
    public static void register()
    {
        WikiEmbedRegistry.register(EMBED_ID, YoutubeEmbed::buildEmbed);
    }

    private static WikiEmbedRegistry.EmbedBuilder.Result buildEmbed(WikiEmbedRegistry.EmbedContext ctx)
    {
        String locale = currentLocale();
        // Missing options default to empty and are trimmed, so whitespace-only values count as
        // absent.
        String id = ctx.option("id", "").trim();
        String videoId = ctx.option("videoId", "").trim();
        String urlOpt = ctx.option("url", "").trim();
        String title = ctx.option("title", "").trim();
        String ratio = ctx.option("ratio", "").trim();

        VideoManifest manifest = null;
        // An id takes precedence, and an unknown id returns an error card instead of falling back
        // to videoId or url.
        if (!id.isEmpty()) {
            Optional<VideoManifest> found = VideoManifestRegistry.getInstance().findById(id);
            if (found.isEmpty()) {
                return WikiEmbedRegistry.EmbedBuilder.Result.ir(VideoCards.errorCard(id), null, null);
            }
            manifest = found.get();
        }
        // Blank title and ratio are passed as null so the factory can apply its own defaults.
        if (manifest == null && !videoId.isEmpty()) {
            if (!VideoIds.isValidVideoId(videoId)) {
                return WikiEmbedRegistry.EmbedBuilder.Result.ir(VideoCards.errorCard("invalid videoId: " + videoId), null, null);
            }
            manifest = ManifestFactory.create(videoId, title.isEmpty() ? null : title,
                                              ratio.isEmpty() ? null : ratio);
        }
        // A link is used only when neither id nor videoId was given; only links that yield a
        // well-formed id are accepted.
        if (manifest == null && !urlOpt.isEmpty()) {
            Optional<String> extracted = VideoIdParser.extractVideoId(urlOpt);
            if (extracted.isEmpty() || !VideoIds.isValidVideoId(extracted.get())) {
                return WikiEmbedRegistry.EmbedBuilder.Result.ir(VideoCards.errorCard("unrecognized URL: " + urlOpt), null, null);
            }
            manifest = ManifestFactory.create(extracted.get(), title.isEmpty() ? null : title,
                                              ratio.isEmpty() ? null : ratio);
        }

        if (manifest == null) {
            return WikiEmbedRegistry.EmbedBuilder.Result.ir(VideoCards.errorCard(MISSING_SOURCE_PLACEHOLDER), null, null);
        }

        // The unavailable card appears only when the runtime is not AVAILABLE and the library is
        // also not loaded; either one lets the card render.
        RuntimeStatus runtimeStatus = WebVideoRuntimeRegistry.getStatus();
        // Without a usable runtime or the MCSSChrome library, show the unavailable card instead.
        if (runtimeStatus != RuntimeStatus.AVAILABLE && !MCSSChrome.isLibraryLoaded()) {
            return WikiEmbedRegistry.EmbedBuilder.Result.ir(
                VideoCards.unavailableCard(manifest, locale, runtimeStatus), null, null);
        }

        // Embeds of the same video id share this session, and creating one can evict the least
        // recently used session.
        VideoSession session = VideoCounters.getOrCreateSession(manifest);

        // manifest is reassigned above and so cannot be captured by the lambda; this final copy
        // can.
        final VideoManifest capturedManifest = manifest;
        VideoCardRenderer cardRenderer = new VideoCardRenderer(session, locale);

        // Opens the panel and closes the current screen so the panel is visible over gameplay; a
        // failure in setScreen is ignored and the panel stays open.
        Runnable openPanel = () -> {
            PipPanelManager.getInstance().openPanel(capturedManifest, locale, 0L);
            try {
                Minecraft mc = Minecraft.getInstance();
                mc.setScreen(null);
            } catch (Throwable ignored) {
            }
        };
        PipClickHandler clickHandler = new PipClickHandler(session, openPanel);

        int renderWidth = ctx.renderWidth();
        int resolvedHeight = WikiEmbedRegistry.resolveEmbedHeight(ctx.options(),
            CARD_PREFERRED_HEIGHT, renderWidth);
        // A non-positive resolved height falls back to the 180-pixel card height, so the layer
        // always has some height.
        if (resolvedHeight <= 0) {
            resolvedHeight = CARD_PREFERRED_HEIGHT;
        }

        // The video area is placed within a card rooted at 0,0 with the render width and resolved
        // height.
        VideoLayout.Rect videoRect = VideoLayout.contentArea(0, 0, renderWidth, resolvedHeight);

        IrNode videoLayer = IrBuilder.div()
            .addClass("mcss3-video-card-layer")
            .rect(0, 0, renderWidth, resolvedHeight)
            .child(
                IrBuilder.video()
                    .videoId(capturedManifest.getYoutubeId())
                    .addClass("mcss3-video-card-video")
                    .rect(videoRect.getX(), videoRect.getY(),
                          videoRect.getWidth(), videoRect.getHeight())
            )
            .build();

        return new WikiEmbedRegistry.EmbedBuilder.Result(cardRenderer::render, clickHandler::handleClick, CARD_PREFERRED_HEIGHT, videoLayer, null);
    }

    /**
     * Falls back to en_us when the client or language manager is null, the code is blank, or any
     * lookup throws.
     */
    private static String currentLocale()
    {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return DEFAULT_LOCALE;
            LanguageManager lm = mc.getLanguageManager();
            if (lm == null) return DEFAULT_LOCALE;
            String code = lm.getSelected();
            return code == null || code.isBlank() ? DEFAULT_LOCALE : code;
        } catch (Throwable t) {
            return DEFAULT_LOCALE;
        }
    }
}
