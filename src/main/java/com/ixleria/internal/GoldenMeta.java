/*
 * Holds the capture context of one golden screenshot as an immutable value that is written to and
 * read from a JSON sidecar. buildKey builds a file-name-safe cell key from the same kind of
 * fields. describeMismatch compares a stored baseline's meta with the current capture's meta,
 * field by field in a fixed order, and reports the first difference. toJson and fromJson use the
 * same property names, so a meta written by one reads back through the other. A null state is
 * written as JSON null and comes back as the empty string.
 */
package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * Golden screenshot 的 meta sidecar ({@code <cellKey>.meta.json})：采集时的屏幕 id、画布尺寸、
 * guiScale、语言、状态、引擎版本与资源代数。{@link GoldenScreenshots} 用它拼 cell key，
 * 并在 check 时判定基线与当前屏是否是同一目标。
 */
public final class GoldenMeta {

    private final String screenId;
    private final int viewportW;
    private final int viewportH;
    private final double guiScale;
    private final String locale;
    private final String state;
    /**
     * guiScaledW and guiScaledH are stored and serialized, but they have no getter and take no
     * part in describeMismatch.
     */
    private final int guiScaledW;
    private final int guiScaledH;
    private final String engineVersion;
    /**
     * resourceGen goes into the cell key and the sidecar, but describeMismatch never compares it.
     */
    private final long resourceGen;

    public GoldenMeta(String screenId, int viewportW, int viewportH, double guiScale, String locale,
                      String state, int guiScaledW, int guiScaledH, String engineVersion, long resourceGen) {
        this.screenId = screenId;
        this.viewportW = viewportW;
        this.viewportH = viewportH;
        this.guiScale = guiScale;
        this.locale = locale;
        this.state = state;
        this.guiScaledW = guiScaledW;
        this.guiScaledH = guiScaledH;
        this.engineVersion = engineVersion;
        this.resourceGen = resourceGen;
    }

    public String getScreenId() { return screenId; }
    public int getViewportW() { return viewportW; }
    public int getViewportH() { return viewportH; }
    public double getGuiScale() { return guiScale; }
    public String getLocale() { return locale; }
    public String getState() { return state; }
    public String getEngineVersion() { return engineVersion; }
    public long getResourceGen() { return resourceGen; }

    /**
     * cell key：{@code name__locale__s<guiScale>__<w>x<h>[__state]__engine__g<resourceGen>[__suffix]}，
     * 文件名不安全的字符换成 {@code -}。
     */
    public static String buildKey(String name, String locale, double guiScale, int viewportW, int viewportH,
                                  String state, String engineVersion, long resourceGen, String suffix) {
        // A whole scale is written without a fraction: 2.0 gives s2 and 1.5 gives s1.5. For
        // example, name inv, locale en_us, scale 2.0, viewport 320x240, empty state, resourceGen 7
        // and no suffix give inv__en_us__s2__320x240__<engine>__g7.
        StringBuilder sb = new StringBuilder(name)
                .append("__").append(locale)
                .append("__s").append(guiScale == Math.rint(guiScale) ? String.valueOf((long) guiScale) : String.valueOf(guiScale))
                .append("__").append(viewportW).append('x').append(viewportH);
        // A null or empty state or suffix drops its whole segment, separator included, so such
        // keys have one segment fewer.
        if (state != null && !state.isEmpty()) sb.append("__").append(state);
        sb.append("__").append(engineVersion).append("__g").append(resourceGen);
        if (suffix != null && !suffix.isEmpty()) sb.append("__").append(suffix);
        // The whole joined key is sanitized. Any character other than a letter, digit, dot,
        // underscore or hyphen, in any part, becomes a hyphen; for example, a:b turns into a-b.
        // Inputs that differ only in such characters therefore map to the same key.
        return sb.toString().replaceAll("[^A-Za-z0-9._-]", "-");
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("screenId", screenId);
        o.addProperty("viewportW", viewportW);
        o.addProperty("viewportH", viewportH);
        o.addProperty("guiScale", guiScale);
        o.addProperty("locale", locale);
        // Gson's addProperty stores a null state as JSON null.
        o.addProperty("state", state);
        o.addProperty("guiScaledW", guiScaledW);
        o.addProperty("guiScaledH", guiScaledH);
        o.addProperty("engineVersion", engineVersion);
        o.addProperty("resourceGen", resourceGen);
        return o;
    }

    public static GoldenMeta fromJson(JsonObject o) {
        // Every property must be present. A missing key makes get return null, and the chained
        // getter call then throws. A JSON null state reads back as the empty string, which
        // buildKey treats like null.
        return new GoldenMeta(o.get("screenId").getAsString(),
                o.get("viewportW").getAsInt(), o.get("viewportH").getAsInt(),
                o.get("guiScale").getAsDouble(), o.get("locale").getAsString(),
                o.get("state").isJsonNull() ? "" : o.get("state").getAsString(),
                o.get("guiScaledW").getAsInt(), o.get("guiScaledH").getAsInt(),
                o.get("engineVersion").getAsString(), o.get("resourceGen").getAsLong());
    }

    /**
     * 基线与当前采集是否同一目标：屏幕 id、画布尺寸、guiScale、语言、状态、引擎版本逐项比较，
     * 返回第一个不一致项的说明；一致或任一方没有 meta 时返回 null。
     */
    public static String describeMismatch(GoldenMeta approved, GoldenMeta current) {
        // A missing meta on either side counts as no mismatch, so an absent sidecar never fails
        // the check here.
        if (approved == null || current == null) return null;
        if (!Objects.equals(approved.screenId, current.screenId)) {
            return "screen approved=" + approved.screenId + " current=" + current.screenId;
        }
        if (approved.viewportW != current.viewportW || approved.viewportH != current.viewportH) {
            return "viewport approved=" + approved.viewportW + "x" + approved.viewportH
                    + " current=" + current.viewportW + "x" + current.viewportH;
        }
        // The scale is compared with exact double equality.
        if (approved.guiScale != current.guiScale) {
            return "guiScale approved=" + approved.guiScale + " current=" + current.guiScale;
        }
        if (!Objects.equals(approved.locale, current.locale)) {
            return "locale approved=" + approved.locale + " current=" + current.locale;
        }
        if (!Objects.equals(approved.state, current.state)) {
            return "state approved=" + approved.state + " current=" + current.state;
        }
        if (!Objects.equals(approved.engineVersion, current.engineVersion)) {
            return "engine approved=" + approved.engineVersion + " current=" + current.engineVersion;
        }
        // guiScaledW, guiScaledH and resourceGen are not compared, so metas that differ only in
        // those fields return null.
        return null;
    }
}
