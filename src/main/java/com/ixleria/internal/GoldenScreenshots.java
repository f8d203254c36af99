/*
 * Captures the open GUI to a PNG, then either stores it as an approved baseline or compares it
 * against one. captureScreenshot renders the current screen through GuiScreenCapture with overlays
 * suppressed and writes it under the golden output directory. approve copies that capture into an
 * "approved" subfolder, names it with a key built from the name plus environment metadata, and
 * writes a sibling meta.json. check captures again, finds the baseline (keyed name first, plain
 * name as fallback), and gates on pixel similarity, SSIM, edge shift, size and metadata, writing a
 * diff PNG when it fails. captureMatrix repeats approve across several GUI scales by changing the
 * game option and resizing the display, then restores the original scale.
 */
package com.ixleria.internal;

import ralraren.mcss3.debug.GuiScreenCapture;
import ralraren.mcss3.screen.JsonLayoutEngine;
import ralraren.mcss3.screen.JsonLayoutPlainScreen;
import ralraren.mcss3.screen.JsonLayoutScreen;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Golden screenshot 子系统：采集当前屏、生成差异图、
 * 与 approved 基线比对、按多个 guiScale 采集。所有截帧委派 {@link GuiScreenCapture}。
 */
public final class GoldenScreenshots {

    /**
     * Logger shared by the methods here; failures are reported to callers only as null returns or
     * failing results, so details live in this log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Manta-Golden");
    /** 截图工作目录，相对于 MC gameDir。 */
    private static final String OUTPUT_SUBDIR = "screenshots/manta-golden";

    /**
     * 截取当前打开的屏幕：JsonLayout 屏幕按其对话框尺寸 (lr × lb)，其他屏幕按屏幕尺寸 (上限 1024)，
     * 写入 {@code screenshots/manta-golden/<scene>__<name>.png}。
     * 返回输出路径；无屏幕、采集失败或保存失败返回 null。
     */
    public static Path captureScreenshot(String name) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        if (screen == null) {
            LOGGER.warn("[Golden] no screen open");
            return null;
        }

        // lr and lb are the capture canvas width and height in pixels; layout screens supply their
        // dialog size instead of the full screen size.
        int lr;
        int lb;
        if (screen instanceof JsonLayoutPlainScreen p) {
            lr = p.getDialogW();
            lb = p.getDialogH();
        } else if (screen instanceof JsonLayoutScreen j) {
            lr = j.getDialogW();
            lb = j.getDialogH();
        } else {
            // Other screens use their own size clamped to [1, 1024] per axis, e.g. a 1920×0 screen
            // gives a 1024×1 canvas.
            lr = Math.min(1024, Math.max(1, screen.width));
            lb = Math.min(1024, Math.max(1, screen.height));
        }

        String sceneName = currentScreenName();
        String sceneSlug = sceneName != null ? sceneName : screen.getClass().getSimpleName();
        // Lower-cases the name and replaces every character outside a-z, 0-9, '.', '_' and '-'
        // with '-', e.g. "scene:Main Menu" becomes "scene-main-menu".
        sceneSlug = sceneSlug.toLowerCase().replaceAll("[^a-z0-9._-]", "-");

        // 当前 guiScale 取整并夹到 [1, 4]
        int gScale = Math.max(1, Math.min(4, (int) mc.getWindow().getGuiScale()));

        // The file is named <slug>__<name>.png, so approve and check write separate files for the
        // same screen ("__approve" vs "__check"), and a later capture with the same name
        // overwrites the earlier one.
        Path out = Paths.get(mc.gameDirectory.getPath(), OUTPUT_SUBDIR, sceneSlug + "__" + name + ".png");
        // Capture runs with overlays suppressed; the lambda reads lr, lb and gScale, which is why
        // each is assigned exactly once.
        NativeImage img = OverlaySuppressor.runWithoutOverlays(() ->
                GuiScreenCapture.capture(screen, lr, lb, gScale));
        if (img == null) {
            LOGGER.warn("[Golden] capture returned null for {}", sceneSlug);
            return null;
        }
        // The output directory is created on every save in case it does not exist yet; any
        // exception from here on gives null instead of propagating.
        try {
            Files.createDirectories(out.getParent());
            GuiScreenCapture.savePng(img, out);
            LOGGER.info("[Golden] captured {}x{} -> {}", lr, lb, out);
            return out;
        } catch (Throwable t) {
            LOGGER.error("[Golden] save failed: {}", t.toString());
            return null;
        } finally {
            // The native image is closed whether or not saving succeeded; close errors are
            // swallowed so they cannot replace the return value.
            try { img.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * 逐像素差异图 PNG 保存到 baselinePath 同目录下的 {@code <scene>__diff.png}。
     * 返回输出路径；null 输入或失败返回 null。
     */
    public static Path saveDiffPng(Path baselinePath, Path currentPath) {
        // Both paths must be non-null and exist on disk; otherwise the method returns null without
        // logging.
        if (baselinePath == null || currentPath == null) return null;
        if (!Files.exists(baselinePath) || !Files.exists(currentPath)) return null;
        NativeImage a = null;
        NativeImage b = null;
        NativeImage diff = null;
        try {
            a = loadPng(baselinePath);
            b = loadPng(currentPath);
            // loadPng has already logged any read failure, so this returns null without logging
            // again.
            if (a == null || b == null) return null;
            diff = ImageDiff.diffImage(a, b, ImageDiff.DEFAULT_TOLERANCE);
            if (diff == null) return null;

            String baseName = baselinePath.getFileName().toString();
            // The diff name uses the part of the baseline file name before the first "__", or the
            // whole name minus ".png" when there is none, e.g. "menu.png" gives "menu__diff.png"
            // beside the baseline.
            String scene = baseName.contains("__") ? baseName.substring(0, baseName.indexOf("__")) : baseName.replace(".png", "");
            Path out = baselinePath.getParent().resolve(scene + "__diff.png");
            GuiScreenCapture.savePng(diff, out);
            diff = null; // 保存后不在 finally 中关闭
            return out;
        } catch (Throwable t) {
            LOGGER.error("[Golden] saveDiffPng failed: {}", t.toString());
            return null;
        } finally {
            if (a != null) try { a.close(); } catch (Throwable ignored) {}
            if (b != null) try { b.close(); } catch (Throwable ignored) {}
            if (diff != null) try { diff.close(); } catch (Throwable ignored) {}
        }
    }

    /** 读取 PNG 文件为 NativeImage。读失败返回 null 并记录错误。 */
    private static NativeImage loadPng(Path path) {
        // try-with-resources closes the stream after NativeImage.read; any throwable, including a
        // malformed PNG, turns into null.
        try (InputStream in = Files.newInputStream(path)) {
            return NativeImage.read(in);
        } catch (Throwable t) {
            LOGGER.error("[Golden] loadPng {} failed: {}", path, t.toString());
            return null;
        }
    }

    /** 当前屏是否是 JsonLayout 屏幕 (含 PlainScreen)。用于 golden 前置校验。 */
    public static boolean isLayoutScreen() {
        Screen screen = Minecraft.getInstance().screen;
        // A null screen fails both instanceof tests, so having no screen open reports false.
        return screen instanceof JsonLayoutPlainScreen || screen instanceof JsonLayoutScreen;
    }

    /** 当前 GUI 是否是 golden 命令想采集的场景：有效 sceneId 时必须是同 id 的场景屏，否则须为 layout 屏。 */
    public static boolean matchesScene(String sceneId) {
        Screen screen = Minecraft.getInstance().screen;
        // 聊天屏不算目标场景
        if (screen == null || screen instanceof ChatScreen) return false;
        // A valid scene id limits the match to a PerfSceneScreen with exactly that id; any other
        // sceneId value falls back to the layout-screen test.
        if (PerfSceneScreen.isValidSceneId(sceneId)) {
            return screen instanceof PerfSceneScreen ps && sceneId.equals(ps.getSceneId());
        }
        return isLayoutScreen();
    }

    private static String currentScreenName() {
        Screen s = Minecraft.getInstance().screen;
        if (s == null) return null;
        // Scene screens are named "scene:" plus their id, so one screen class yields a different
        // name per scene; this name feeds both the capture slug and the metadata screen id.
        if (s instanceof PerfSceneScreen ps) return "scene:" + ps.getSceneId();
        return s.getClass().getSimpleName();
    }

    /** 采当前屏的环境信息拍成 {@link GoldenMeta}。viewport = 本次 capture 的画布尺寸。 */
    private static GoldenMeta buildMetadata(int viewportW, int viewportH) {
        String screenId = currentScreenName();
        // With no open screen there is no metadata, and cellKey then falls back to the bare name.
        if (screenId == null) return null;
        Minecraft mc = Minecraft.getInstance();
        // Missing options or a missing language code become an empty locale rather than null.
        String locale = mc.options != null && mc.options.languageCode != null
                ? mc.options.languageCode : "";
        int guiScaledW = mc.getWindow().getGuiScaledWidth();
        int guiScaledH = mc.getWindow().getGuiScaledHeight();
        // engineVersion 固定为 "vector2"；state 留空串；resourceGen 取自 {@link GenerationCounter}。
        return new GoldenMeta(screenId, viewportW, viewportH, mc.getWindow().getGuiScale(),
                locale, "", guiScaledW, guiScaledH, "vector2", GenerationCounter.current());
    }

    /**
     * 同一屏按多个 guiScale 依次执行 {@link #approve}，返回成功写出的 approved 文件名 (去掉 .png) 列表。
     *
     * <p>实现是就地切 {@code mc.options.guiScale} + {@link net.minecraft.client.Minecraft#resizeDisplay()}，
     * 结束后恢复原值。
     */
    public static List<String> captureMatrix(String name, int... guiScales) {
        // keys collects only successful cells; a refused run returns an empty list and a partly
        // failed run a partial one, never null.
        List<String> keys = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || !isLayoutScreen()) {
            LOGGER.warn("[Golden] matrix '{}' refused — current screen is not a Manta layout screen", name);
            return keys;
        }
        // The original option value is read before the loop so the finally block can restore it
        // even if approve or resizeDisplay throws.
        int original = mc.options.guiScale().get();
        try {
            for (int scale : guiScales) {
                // Each scale is written to the option and applied with resizeDisplay before
                // approve, so both the capture and its metadata see the new GUI scale.
                mc.options.guiScale().set(scale);
                mc.resizeDisplay();
                Path p = approve(name);
                if (p != null) {
                    String raw = p.getFileName().toString();
                    // The stored key is the approved file name without ".png", i.e. the cellKey
                    // that approve used for this scale.
                    keys.add(raw.substring(0, raw.length() - ".png".length()));
                } else {
                    LOGGER.warn("[Golden] matrix '{}' scale {} capture failed", name, scale);
                }
            }
        } finally {
            // Restoring the option and resizing again returns the window to its prior scale after
            // success, failure or an exception.
            mc.options.guiScale().set(original);
            mc.resizeDisplay();
        }
        LOGGER.info("[Golden] matrix '{}' wrote {} cell(s): {}", name, keys.size(), keys);
        return keys;
    }

    /**
     * 生成 matrix cell key——approved PNG 和 meta.json 共用的文件名前缀，由 name 与 meta 各字段拼成。
     * 无 meta 时直接用 name。
     */
    static String cellKey(String name, GoldenMeta meta) {
        // With metadata, GoldenMeta.buildKey combines name, locale, GUI scale, viewport, state,
        // engine version and resource generation, with an empty final argument, so a change in any
        // of these selects a different baseline file.
        return meta == null ? name : GoldenMeta.buildKey(name, meta.getLocale(), meta.getGuiScale(),
                meta.getViewportW(), meta.getViewportH(), meta.getState(), meta.getEngineVersion(),
                meta.getResourceGen(), "");
    }

    /** meta json 文件路径：<png 同目录>/<pngBasename>.meta.json。 */
    private static Path metaPathFor(Path pngPath) {
        // Expects the file name to end in ".png", e.g. "a.png" maps to "a.meta.json" in the same
        // directory.
        String base = pngPath.getFileName().toString();
        String baseNoExt = base.substring(0, base.length() - ".png".length());
        return pngPath.resolveSibling(baseNoExt + ".meta.json");
    }

    private static GoldenMeta readMeta(Path pngPath) {
        Path metaPath = metaPathFor(pngPath);
        // A baseline without a meta file reads as null; malformed JSON or a root that is not an
        // object also gives null, with a warning.
        if (!Files.exists(metaPath)) return null;
        try {
            JsonObject obj = JsonParser.parseString(
                    Files.readString(metaPath, StandardCharsets.UTF_8)).getAsJsonObject();
            return GoldenMeta.fromJson(obj);
        } catch (Throwable t) {
            LOGGER.warn("[Golden] meta read failed for {}: {}", metaPath, t.toString());
            return null;
        }
    }

    /**
     * 采当前 layout 屏并把结果提交为 approved 基线
     * {@code <golden>/approved/<cellKey>.png}，并在旁边写同名 {@code .meta.json}。
     */
    public static Path approve(String name) {
        // Only layout screens can be approved; any other screen is refused, and the warning names
        // the current screen.
        if (!isLayoutScreen()) {
            LOGGER.warn("[Golden] approve '{}' refused — current screen is not a Manta layout screen ({})",
                    name, currentScreenName());
            return null;
        }
        // Entrance-animation suppression stays on for the whole capture, and the finally block
        // switches it off on every exit, including the early null return.
        JsonLayoutEngine.setSuppressEntranceAnim(true);
        try {
            Path captured = captureScreenshot("approve");
            if (captured == null) return null;
            // imageSize gives {0, 0} when the PNG cannot be reread, and that size then goes into
            // the metadata viewport.
            int[] dims = imageSize(captured);
            GoldenMeta m = buildMetadata(dims[0], dims[1]);
            // The baseline is placed in an "approved" folder beside the capture and named by
            // cellKey; REPLACE_EXISTING lets a re-approve overwrite the previous baseline.
            Path approved = captured.getParent().resolve("approved").resolve(cellKey(name, m) + ".png");
            Files.createDirectories(approved.getParent());
            Files.copy(captured, approved,
                    StandardCopyOption.REPLACE_EXISTING);
            // meta.json 写在 approved 位置，viewport 取 approved 图自身尺寸。
            int[] adims = imageSize(approved);
            // Metadata is rebuilt from the approved copy's own size; when no screen is open, the
            // meta file is skipped and the baseline has no meta.
            GoldenMeta am = buildMetadata(adims[0], adims[1]);
            if (am != null) {
                Files.writeString(metaPathFor(approved),
                        new GsonBuilder().setPrettyPrinting().create().toJson(am.toJson()),
                        StandardCharsets.UTF_8);
            }
            // A null am only changes the logged screen id to "?".
            LOGGER.info("[Golden] approved '{}' ({}) -> {}", name, am == null ? "?" : am.getScreenId(), approved);
            return approved;
        } catch (Throwable t) {
            LOGGER.error("[Golden] approve '{}' failed: {}", name, t.toString());
            return null;
        } finally {
            JsonLayoutEngine.setSuppressEntranceAnim(false);
        }
    }

    /**
     * Decodes the whole PNG just to read its size and closes it at once; an unreadable file
     * reports 0 × 0.
     */
    private static int[] imageSize(Path pngPath) {
        NativeImage img = loadPng(pngPath);
        if (img == null) return new int[] {0, 0};
        try { return new int[] {img.getWidth(), img.getHeight()}; }
        finally { try { img.close(); } catch (Throwable ignored) {} }
    }

    /** 像素相似度通过阈值。 */
    public static final double CHECK_PASS_SIMILARITY = 0.999;
    /** 结构相似度 (SSIM) 通过阈值。 */
    public static final double CHECK_PASS_SSIM = 0.995;
    /** Sobel 边缘最大迁移阈值 (px)。 */
    public static final double CHECK_MAX_EDGE_PX = 1.0;

    /**
     * 采当前 layout 屏并与 {@code <golden>/approved/<cellKey>.png} (不存在时回退到 {@code <name>.png}) 比对。
     * 基线缺失时 warn 并返回 similarity = -1 的结果。
     * 未通过时在基线同目录写 {@code <...>__diff.png}；pass 时 diff 路径为 null。
     */
    public static CheckResult check(String name) {
        // Returns null, not a CheckResult, when refused, when capture fails or on any exception,
        // so callers must handle null apart from a failing result.
        if (!isLayoutScreen()) {
            LOGGER.warn("[Golden] check '{}' refused — current screen is not a Manta layout screen ({})",
                    name, currentScreenName());
            return null;
        }
        JsonLayoutEngine.setSuppressEntranceAnim(true);
        try {
            Path current = captureScreenshot("check");
            if (current == null) return null;
            int[] dims = imageSize(current);
            Path approvedDir = current.getParent().resolve("approved");
            // The lookup key is built from the fresh capture's size and the current environment,
            // the same way approve named the baseline.
            Path approved = approvedDir.resolve(cellKey(name, buildMetadata(dims[0], dims[1])) + ".png");
            // cellKey 基线不存在时回退到旧的 <name>.png 基线。
            if (!java.nio.file.Files.exists(approved)) {
                Path fallback = approvedDir.resolve(name + ".png");
                if (java.nio.file.Files.exists(fallback)) {
                    LOGGER.info("[Golden] check '{}' falling back to legacy baseline {} (cellKey baseline not approved yet)",
                            name, fallback.getFileName());
                    approved = fallback;
                }
            }
            if (!java.nio.file.Files.exists(approved)) {
                LOGGER.warn("[Golden] no approved baseline for '{}' — run /manta golden approve {} first",
                        name, name);
                // With no baseline the result has similarity -1, pass false and no diff; approved
                // holds the keyed path that was not found.
                return new CheckResult(name, -1.0, false, false, current, approved, null, null);
            }

            NativeImage baseImg = null;
            NativeImage currImg = null;
            try {
                baseImg = loadPng(approved);
                currImg = loadPng(current);
                if (baseImg == null || currImg == null) {
                    return new CheckResult(name, -1.0, false, false, current, approved, null, null);
                }
                // Sizes must match exactly, because the similarity metrics only cover the shared
                // top-left region and cannot detect extra rows or columns.
                boolean dimMatch = baseImg.getWidth() == currImg.getWidth()
                        && baseImg.getHeight() == currImg.getHeight();
                ImageDiff.PixelDiffStats stats = ImageDiff.diffStats(baseImg, currImg, ImageDiff.DEFAULT_TOLERANCE);
                ImageDiff.SimilarityReport sim = ImageDiff.compare(baseImg, currImg);
                // 三重门禁：像素相似度 + SSIM + 边缘；基线 meta 不匹配也算 fail。
                String mismatch = GoldenMeta.describeMismatch(
                        readMeta(approved), buildMetadata(currImg.getWidth(), currImg.getHeight()));
                // All five conditions must hold, e.g. similarity 0.9985 fails even with perfect
                // SSIM, and an edge shift of exactly 1.0 px still passes.
                boolean pass = mismatch == null && dimMatch
                        && stats.getSimilarity() >= CHECK_PASS_SIMILARITY
                        && sim.getSsimMean() >= CHECK_PASS_SSIM
                        && sim.getEdgeMaxPx() <= CHECK_MAX_EDGE_PX;
                // A diff PNG is written only on failure, and saveDiffPng may itself return null.
                Path diff = pass ? null : saveDiffPng(approved, current);
                return new CheckResult(name, stats.getSimilarity(), dimMatch, pass, current, approved, diff,
                        mismatch, sim.getSsimMean(),
                        sim.getEdgeMaxPx(), sim.getEdgeCoverageDelta());
            } finally {
                // Both images are closed here on every path, including the early return for an
                // unreadable PNG.
                if (baseImg != null) try { baseImg.close(); } catch (Throwable ignored) {}
                if (currImg != null) try { currImg.close(); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            LOGGER.error("[Golden] check '{}' failed: {}", name, t.toString());
            return null;
        } finally {
            JsonLayoutEngine.setSuppressEntranceAnim(false);
        }
    }

    /**
     * @param pass 三重门禁都过：像素相似度 + SSIM + 边缘 (见 CHECK_* 常量)，且尺寸与 meta 一致。
     * @param ssim 结构相似度均值。
     * @param edgeMaxPx 最大 Sobel 边缘迁移量 (px)。
     */
    public record CheckResult(String scene, double similarity, boolean dimensionMatch,
                               boolean pass, Path current, Path approved, Path diff, String mismatch,
                               double ssim, double edgeMaxPx, double edgeCoverageDelta) {
        /** 无 SSIM/边缘数据时的构造器，三项填 -1。 */
        public CheckResult(String scene, double similarity, boolean dimensionMatch,
                           boolean pass, Path current, Path approved, Path diff, String mismatch) {
            // check uses this form for the missing-baseline and unreadable-image results, where no
            // metrics were computed.
            this(scene, similarity, dimensionMatch, pass, current, approved, diff, mismatch, -1, -1, -1);
        }
        public double getSimilarity() { return similarity; }
        public boolean isDimensionMatch() { return dimensionMatch; }
        public boolean isPass() { return pass; }
        public Path getDiff() { return diff; }
        public String getMismatch() { return mismatch; }
        public double getSsim() { return ssim; }
        public double getEdgeMaxPx() { return edgeMaxPx; }
        public double getEdgeCoverageDelta() { return edgeCoverageDelta; }
    }
}
