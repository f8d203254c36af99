package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutEngine;
import ralraren.mcss3.screen.JsonLayoutPlainScreen;

import net.minecraft.network.chat.Component;

/**
 * perf 計測専用 scene。layout は mod resource の
 * {@code layouts/perf-<sceneId>.json} から読み込む。
 *
 * <p>{@link #label()} は {@code "scene:" + sceneId} を返す。</p>
 *
 * <h3>dynamic text / number</h3>
 *
 * <ul>
 *   <li>{@code perf-badge-slow} — 秒単位の timestamp (1s 毎に変化)</li>
 *   <li>{@code perf-badge-live} — ms 単位の timestamp (毎回変化)</li>
 *   <li>{@code perf-row-text} — {@code JsonLayoutEngine.currentRepeatIndex()} による行番号</li>
 *   <li>{@code perf-row-count} — int (300)</li>
 *   <li>{@code perf-mixed-count} — int (100)</li>
 * </ul>
 */
public final class PerfSceneScreen extends JsonLayoutPlainScreen implements Labeled {

    /**
     * This is the same array object as ScenarioIds.IDS, so writes through either are seen by both.
     */
    public static final String[] SCENE_IDS = ScenarioIds.IDS;

    public static boolean isValidSceneId(String id) {
        return ScenarioIds.isKnownId(id);
    }

    private final String sceneId;
    private final String perfLabel;

    /**
     * Any string is accepted here. isValidSceneId is the separate check against known ids.
     */
    public PerfSceneScreen(String sceneId) {
        super(Component.literal("Manta Perf Scene: " + sceneId));
        this.sceneId = sceneId;
        this.perfLabel = "scene:" + sceneId;
    }

    @Override
    public String layoutJson() {
        return loadModResourceJson("manta", "layouts/perf-" + sceneId + ".json");
    }

    public String getSceneId() {
        return sceneId;
    }

    @Override
    public String label() {
        return perfLabel;
    }

    @Override
    public Integer getDynamicNumber(String[] classes, String id, int fallback) {
        // Any other id returns null, not fallback.
        if ("perf-row-count".equals(id)) return 300;
        if ("perf-mixed-count".equals(id)) return 100;
        return null;
    }

    /**
     * {@code classes} のうち最初に一致した perf-* class に対する動的 text を返す。
     * 一致が無ければ {@code null}。
     */
    @Override
    public String getDynamicText(String[] classes, String id) {
        // Classes are tried in order, so the first matching perf-* class on a node decides the
        // text.
        for (String cls : classes) {
            String text = switch (cls) {
                case "perf-badge-slow" ->
                    "s" + (System.currentTimeMillis() / 1000L % 1000L);
                case "perf-badge-live" -> {
                    // nanoTime has an arbitrary origin, so only the change matters. The text runs
                    // "L0" to "L99999" and wraps every 100 seconds.
                    long n = System.nanoTime() / 1_000_000L;
                    yield "L" + (n % 100_000L);
                }
                case "perf-row-text" ->
                    "item " + JsonLayoutEngine.currentRepeatIndex();
                default -> null;
            };
            if (text != null) return text;
        }
        return null;
    }
}
