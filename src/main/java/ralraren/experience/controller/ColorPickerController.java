/*
 * Keeps one color as hue, saturation and value floats in 0..1 and converts to and from packed RGB
 * with its own arithmetic. Loading the class registers a ColorPicker component spec with
 * SpecRegistry. Each setter writes the HSV fields and then calls fire, which passes the recomputed
 * opaque ARGB to onChange if one is set. argb and the text getters recompute from HSV on every
 * call, so no RGB value is cached, and input alpha is always discarded.
 */
package ralraren.experience.controller;

import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * HSV カラーピッカーの状態コントローラー AWT 非依存の純粋計算ロジック。Minecraft GUI の座標系では SV パネル左上=(0,0) 輝度最大、Y が増えるほど黒に近づく反転で描画する想定——Java.awt
 * なしで rgbToHsv / hsvToRgb を実装した
 *
 * <pre>
 * var cp = new ColorPickerController(0xFF00FF00);
 * cp.setSvFromXY(x, y, 120, 80);   // SVパネルドラッグ
 * cp.setHueFromX(x, 14);            // Hueスライダードラッグ
 * int argb = cp.argb();             // 0xAARRGGBB
 * String hex = cp.hexText();        // "#00FF00"
 * </pre>
 */
public final class ColorPickerController {

  // ── ColorPicker の DSL spec 登録 ─────────────────────────────────────────
  static {
    // Runs once, when the class is first initialized, so the spec is registered before any
    // instance exists.
    SpecRegistry.register(new ComponentSpec(
        "ColorPicker",
        List.of("mc-cp-popup", "mc-cp-hue-bar", "mc-cp-sv-panel", "mc-cp-chip"),
        Map.of(
            "hex", ComponentSpec.PropKind.STRING,
            "rgb", ComponentSpec.PropKind.STRING,
            "hsv", ComponentSpec.PropKind.STRING,
            "current", ComponentSpec.PropKind.COLOR),
        List.of(), List.of(),
        new ComponentSpec.Semantics(
            List.of(
                new ComponentSpec.Prop("initialArgb", ComponentSpec.PropKind.COLOR, false,
                    "0xFFFF0000 (不透明な赤)", ""),
                new ComponentSpec.Prop("onChange", ComponentSpec.PropKind.COLOR, false, "通知しない",
                    "全 setter が発火する。ARGB int を受ける"),
                new ComponentSpec.Prop("hue", ComponentSpec.PropKind.NUMBER, false, "initialArgb から算出",
                    "0..1 に clamp"),
                new ComponentSpec.Prop("saturation", ComponentSpec.PropKind.NUMBER, false, "initialArgb から算出",
                    "0..1 に clamp"),
                new ComponentSpec.Prop("value", ComponentSpec.PropKind.NUMBER, false, "initialArgb から算出",
                    "0..1 に clamp。SV panel では Y 反転 (下が 0)")),
            List.of("default"),
            List.of("drag"),
            List.of(),
            new ComponentSpec.Accessibility(false, 0,
                "hex/rgb/hsv の text 表現を持つので数値での確認・入力が可能。"
                    + " ただし setHex は 6 桁/8 桁 hex のみ受け、3 桁短縮や"
                    + " 部分入力は**黙って拒否**する"),
            "{\"tag\":\"div\",\"classes\":[\"mc-cp-popup\"],\"x\":0,\"y\":0,\"w\":120,\"h\":100,"
                + "\"bg\":\"#1a1a2e\",\"borderColor\":\"#4fc3f7\",\"borderWidth\":1,\"borderRadius\":4,"
                + "\"children\":[{\"tag\":\"canvas\",\"classes\":[\"mc-cp-sv-panel\"],"
                + "\"x\":6,\"y\":6,\"w\":80,\"h\":60,\"canvasKey\":\"example-cp-sv\"},"
                + "{\"tag\":\"canvas\",\"classes\":[\"mc-cp-hue-bar\"],"
                + "\"x\":92,\"y\":6,\"w\":12,\"h\":60,\"canvasKey\":\"example-cp-hue\"},"
                + "{\"tag\":\"span\",\"classes\":[\"mc-cp-chip\"],"
                + "\"x\":6,\"y\":72,\"w\":98,\"h\":11,\"color\":\"#e0e0e0\","
                + "\"textKey\":\"example-cp-hex\"}]}")));
  }

  // ── フィールド ────────────────────────────────────────────────────────────
  private float hue;        // 0..1
  private float saturation; // 0..1
  private float value;      // 0..1

  /**
   * Stays null until onChange(...) is called; fire checks for null, so having no listener is
   * allowed.
   */
  private Consumer<Integer> onChange;

  // ── 公開 API ──────────────────────────────────────────────────────────────

  /** 初期色 0xFFFF0000 で構築します */
  public ColorPickerController() { this(0xFFFF0000); } // 不透明な赤

  /**
   * setArgb runs before any callback can be attached, so construction notifies nobody.
   */
  public ColorPickerController(final int initialArgb) { setArgb(initialArgb); }

  public ColorPickerController onChange(final Consumer<Integer> cb) {
    this.onChange = cb; return this;
  }

  public float hue()        { return hue; }
  public float saturation() { return saturation; }
  public float value()      { return value; }
  /**
   * hsvToRgb returns only 24 bits, so the alpha byte is forced to 0xFF here.
   */
  public int   argb()       { return 0xFF000000 | hsvToRgb(hue, saturation, value); }

  public String hexText() {
    final int rgb = hsvToRgb(hue, saturation, value);
    // For example, hue 1/3 with saturation 1 and value 1 gives 0x00FF00, which formats as
    // "#00FF00".
    return String.format("#%02X%02X%02X", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
  }

  public String rgbText() {
    final int rgb = hsvToRgb(hue, saturation, value);
    return String.format("rgb(%d,%d,%d)", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
  }

  public String hsvText() {
    // Hue is scaled to degrees and rounded, so hue 0.5 prints 180 and hue 1.0 prints 360.
    return String.format("hsv(%d,%d%%,%d%%)",
        Math.round(hue * 360), Math.round(saturation * 100), Math.round(value * 100));
  }

  // ── 状態更新 ──────────────────────────────────────────────────────────────

  public void setHsv(final float h, final float s, final float v) {
    hue = clamp01(h); saturation = clamp01(s); value = clamp01(v);
    fire();
  }

  /** ARGB int から更新します (0xFFRRGGBB 形式) */
  public void setArgb(final int argb) {
    final int r = (argb >> 16) & 0xFF;
    final int g = (argb >> 8)  & 0xFF;
    final int b =  argb        & 0xFF;
    final float[] hsv = rgbToHsv(r, g, b);
    // rgbToHsv already returns values within 0..1, so no clamping is applied here.
    hue = hsv[0]; saturation = hsv[1]; value = hsv[2];
    fire();
  }

  /** "#RRGGBB" / "RRGGBB" / "#AARRGGBB" / "AARRGGBB" を受け付けます */
  public void setHex(final String raw) {
    if (raw == null) return;
    final String s = raw.startsWith("#") ? raw.substring(1) : raw;
    // Other lengths, such as 3-digit shorthand, return without changing state or firing.
    if (s.length() != 6 && s.length() != 8) return;
    try {
      // Parsed as a long because 8-digit values such as FF00FF00 exceed the positive int range.
      long v = Long.parseLong(s, 16);
      if (s.length() == 6) v |= 0xFF000000L;
      // The cast keeps the low 32 bits, and setArgb reads only the low 24 bits (RGB).
      setArgb((int) v);
    } catch (final NumberFormatException ignore) { /* 不正値は無視 */ }
  }

  public void setHueFromX(final int x, final int width) {
    // Guards against dividing by zero; nothing changes and nothing fires.
    if (width <= 0) return;
    // With x=7 and width=14, hue is 0.5 (cyan); an x past the bar clamps to 1, which hsvToRgb
    // shows as red, the same as 0.
    hue = clamp01((float) x / width);
    fire();
  }

  public void setSvFromXY(final int x, final int y, final int width, final int height) {
    if (width <= 0 || height <= 0) return;
    saturation = clamp01((float) x / width);
    // Y is inverted, so y=0 is the brightest value; with y=20 and height=80, value is 1 - 0.25 =
    // 0.75.
    value      = clamp01(1.0f - (float) y / height);
    fire();
  }

  // ── 色変換 (Java.awt / java.awt.Color 非依存) ────────────────────────────

  /** HSV (0..1 each) → RGB int (0xRRGGBB, alpha なし)。awt 非依存の純粋算術です */
  public static int hsvToRgb(final float h, final float s, final float v) {
    float r = 0, g = 0, b = 0;
    // The sector index is 0..5; % 6 folds h=1 (sector 6) back to sector 0, so hue 1 matches hue 0.
    final int   i = (int) Math.floor(h * 6) % 6;
    final float f = h * 6 - (float) Math.floor(h * 6);
    // p is the lowest channel level, q falls and t rises across the sector; for h=0.5, s=1, v=1:
    // i=3, f=0, so p=0, q=1, giving 0x00FFFF.
    final float p = v * (1 - s);
    final float q = v * (1 - f * s);
    final float t = v * (1 - (1 - f) * s);
    switch (i) {
      case 0 -> { r = v; g = t; b = p; }
      case 1 -> { r = q; g = v; b = p; }
      case 2 -> { r = p; g = v; b = t; }
      case 3 -> { r = p; g = q; b = v; }
      case 4 -> { r = t; g = p; b = v; }
      case 5 -> { r = v; g = p; b = q; }
      // A negative hue gives a negative i and lands here, leaving r, g and b at 0 (black).
      default -> { }
    }
    return (Math.round(r * 255) << 16)
         | (Math.round(g * 255) << 8)
         |  Math.round(b * 255);
  }

  /** RGB (0..255 each) → HSV 配列 {h, s, v} (0..1 each)。awt 非依存の純粋算術です */
  public static float[] rgbToHsv(final int r, final int g, final int b) {
    final float rf = r / 255f, gf = g / 255f, bf = b / 255f;
    final float max = Math.max(rf, Math.max(gf, bf));
    final float min = Math.min(rf, Math.min(gf, bf));
    final float d   = max - min;
    final float v   = max;
    // Black (max 0) gets saturation 0 rather than a division by zero.
    final float s   = (max == 0) ? 0 : d / max;
    float h;
    // Grays have no defined hue, so 0 is used.
    if (d == 0) {
      h = 0;
    } else if (max == rf) {
      h = ((gf - bf) / d) % 6;
    } else if (max == gf) {
      // For (0,255,0): max is green, d=1, so h=0+2=2, which becomes 1/3 after division by 6.
      h = (bf - rf) / d + 2;
    } else {
      h = (rf - gf) / d + 4;
    }
    h /= 6f;
    // The red sector can give a negative hue; for (255,0,128), h is about -0.084, which wraps to
    // about 0.916.
    if (h < 0) h += 1f;
    return new float[]{h, s, v};
  }

  // ── 内部 ──────────────────────────────────────────────────────────────────

  private void fire() {
    // The callback runs synchronously after the fields are updated, so it can read hue() and the
    // other getters.
    if (onChange != null) onChange.accept(argb());
  }

  private static float clamp01(final float v) {
    return Math.max(0f, Math.min(1f, v));
  }
}
