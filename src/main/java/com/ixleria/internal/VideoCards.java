package com.ixleria.internal;

import ralraren.mcss3.ir.IrBuilder;
import ralraren.mcss3.ir.IrNode;

/**
 * Builders for MCSS3 IR cards representing a video, constructed with
 * {@link ralraren.mcss3.ir.IrBuilder}.
 *
 * <p>Class names follow MCSS3's {@code video-card} convention.</p>
 */
public final class VideoCards {
    /**
     * Layout in pixels. The error card is 36 px tall (4*3 + 12*2). The playable-area card is 216
     * px tall (180 + 36).
     */
    private static final int CARD_W = 320;
    private static final int THUMB_H = 180;
    private static final int LINE_H = 12;
    private static final int PAD = 4;
    private static final int BUTTON_H = 16;
    private static final int BUTTON_W = 96;

    private static final String CLS_CARD = "mcss3-video-card";
    private static final String CLS_THUMB = "mcss3-video-card-thumb";
    private static final String CLS_TITLE = "mcss3-video-card-title";
    private static final String CLS_DESCRIPTION = "mcss3-video-card-description";
    private static final String CLS_DURATION = "mcss3-video-card-duration";
    private static final String CLS_LABEL_YT = "mcss3-video-card-youtube-label";
    private static final String CLS_ACTIONS = "mcss3-video-card-actions";
    private static final String CLS_PLAY = "mcss3-video-card-play";
    private static final String CLS_PIP = "mcss3-video-card-pip";
    private static final String CLS_ERROR = "mcss3-video-card-error";

    /**
     * Renders an error-state card echoing the original input. A {@code null} or empty input is
     * shown as {@code "?"}.
     *
     * @param originalInput the raw input string to echo
     * @return MCSS3 IR node for the error card
     */
    public static IrNode errorCard(String originalInput) {
        String echo = originalInput == null || originalInput.isEmpty() ? "?" : originalInput;
        // The height leaves a 4 px gap above the title, between the two lines and below the echo
        // line. The title sits at y=4 and the echo at y=20.
        return IrBuilder.div()
                .addClass(CLS_CARD).addClass(CLS_ERROR).bgColor(ThemeColors.bgPanel())
                .rect(0, 0, CARD_W, PAD * 3 + LINE_H * 2)
                .child(IrBuilder.div()
                        .addClass(CLS_TITLE).textColor(ThemeColors.alertCaution())
                        .rect(PAD, PAD, CARD_W - PAD * 2, LINE_H)
                        .text("Video not found:"),
                        IrBuilder.div()
                        .addClass(CLS_DESCRIPTION).textColor(ThemeColors.textPrimary())
                        .rect(PAD, PAD * 2 + LINE_H, CARD_W - PAD * 2, LINE_H)
                        .text(echo))
                .build();
    }

    /**
     * Renders the card of a video no runtime can play here: the thumbnail area with the YouTube label and
     * the duration, the title in {@code locale}, and a line naming the runtime's status.
     *
     * @param manifest the video
     * @param locale   the client locale the title is shown in
     * @param status   why the runtime can't play it
     * @return MCSS3 IR node for the card
     */
    public static IrNode unavailableCard(VideoManifest manifest, String locale, RuntimeStatus status) {
        // The label is half a button wide, 48 px, and sits in the top-left corner of the 320x180
        // thumbnail area.
        IrBuilder thumb = IrBuilder.div()
                .addClass(CLS_THUMB).bgColor(ThemeColors.bgHeader())
                .rect(0, 0, CARD_W, THUMB_H)
                .child(IrBuilder.div()
                        .addClass(CLS_LABEL_YT).textColor(ThemeColors.alertCaution())
                        .rect(PAD, PAD, BUTTON_W / 2, LINE_H)
                        .text("YouTube"));
        // The duration is drawn only when the manifest has one. Its x is 320 - 4 - 48 = 268, so it
        // ends 4 px from the right edge.
        if (manifest.getDurationSeconds().isPresent()) {
            thumb.child(IrBuilder.div()
                    .addClass(CLS_DURATION).textColor(ThemeColors.textSecondary())
                    .rect(CARD_W - PAD - BUTTON_W / 2, PAD, BUTTON_W / 2, LINE_H)
                    .text(formatDuration(manifest.getDurationSeconds().getAsInt())));
        }
        String title = LocalizedText.localize(manifest.getTitle(), locale, manifest.getYoutubeId());
        // The thumbnail takes the first 180 px. The title goes at y=184 and the status line at
        // y=200, which fills the 216 px height.
        return IrBuilder.div()
                .addClass(CLS_CARD).bgColor(ThemeColors.bgPanel())
                .rect(0, 0, CARD_W, THUMB_H + PAD * 3 + LINE_H * 2)
                .child(thumb,
                        IrBuilder.div()
                        .addClass(CLS_TITLE).textColor(ThemeColors.textPrimary())
                        .rect(PAD, THUMB_H + PAD, CARD_W - PAD * 2, LINE_H)
                        .text(title),
                        IrBuilder.div()
                        .addClass(CLS_DESCRIPTION).textColor(ThemeColors.textMuted())
                        .rect(PAD, THUMB_H + PAD * 2 + LINE_H, CARD_W - PAD * 2, LINE_H)
                        .text("Video playback unavailable (" + status + ")"))
                .build();
    }

    /**
     * Formats {@code seconds} as {@code M:SS} (no zero padding on the left). Negative durations
     * are clamped to zero.
     *
     * @param seconds duration in seconds
     * @return human-readable {@code M:SS} string
     */
    static String formatDuration(int seconds) {
        // Examples: 75 gives "1:15", 5 gives "0:05", -3 gives "0:00". Minutes never roll into
        // hours, so 3600 gives "60:00".
        int s = Math.max(0, seconds);
        int minutes = s / 60;
        int rem = s % 60;
        return minutes + ":" + (rem < 10 ? ("0" + rem) : Integer.toString(rem));
    }
}
