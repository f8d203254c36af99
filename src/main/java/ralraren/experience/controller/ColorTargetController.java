package ralraren.experience.controller;

import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;

/**
 * 色対象 ({@code selectedIndex} で指す) を選ぶドロップダウンの状態機 + プリセット SWATCH・リセットボタンの解決をまとめたコントローラー。 色の読み書きはすべて {@code ColorOps}
 * に委譲する。
 *
 * <pre>
 * var ctrl = new ColorTargetController(
 *     "example-color",
 *     TARGET_KEYS, TARGET_LABELS, DEFAULT_HEXES, PRESET_HEXES,
 *     new ColorTargetController.ColorOps() {
 *       public void applyPreset(int idx, String key, int p, String hex) { ... }
 *       public void resetTarget(int idx, String key) { ... }
 *       public void resetAll() { ... }
 *       public String currentColor(String key, String fallbackHex) { return colors.getOrDefault(key, fallbackHex); }
 *     });
 * </pre>
 */
public final class ColorTargetController {

  // ── ColorTarget の DSL spec 登録 ─────────────────────────────────────────
  static {
    // Registered once at class initialisation. Class names here are unprefixed, but handleClick
    // compares against prefix + "-...".
    SpecRegistry.register(new ComponentSpec(
        "ColorTarget",
        List.of(
            "target-dropdown", "target-item",
            "reset-btn", "reset-all-btn"),
        Map.of(
            "visible", ComponentSpec.PropKind.BOOL,
            "count", ComponentSpec.PropKind.NUMBER,
            "bg", ComponentSpec.PropKind.COLOR),
        List.of(), List.of(),
        new ComponentSpec.Semantics(
            List.of(
                new ComponentSpec.Prop("prefix", ComponentSpec.PropKind.STRING, true, "",
                    "全 class 名の名前空間。**登録済み class 名は無印だが"
                        + " 実行時比較は prefix + \"-target-dropdown\" 等**"),
                new ComponentSpec.Prop("keys", ComponentSpec.PropKind.STRING, true, "",
                    "target 識別子。labels/defaults と同数 (違えば例外)"),
                new ComponentSpec.Prop("labels", ComponentSpec.PropKind.STRING, true, ""),
                new ComponentSpec.Prop("defaults", ComponentSpec.PropKind.STRING, true, "",
                    "target ごとの既定 hex"),
                new ComponentSpec.Prop("presets", ComponentSpec.PropKind.STRING, true, "",
                    "swatch の hex。**長さ検証は無い**"),
                new ComponentSpec.Prop("ops", ComponentSpec.PropKind.STRING, true, "",
                    "ColorOps。書き込みの委譲先")),
            List.of("open", "closed", "selected"),
            List.of("click"),
            List.of(),
            new ComponentSpec.Accessibility(false, 14,
                "caret と marker は **icon registry"
                    + " ID を返す** (表示 text ではない)"
                    + " ので layout 側は textKey ではなく iconKey"
                    + " で束ねること。 popup-close の click は"
                    + " false を返して screen 側の close"
                    + " も走らせる"),
            "{\"tag\":\"div\",\"classes\":[\"example-target-dropdown\"],"
                + "\"x\":0,\"y\":0,\"w\":136,\"h\":14,"
                + "\"bg\":\"rgba(0,0,0,0.3)\","
                + "\"color\":\"#4fc3f7\",\"borderColor\":\"#555\","
                + "\"borderWidth\":1,\"borderRadius\":3,"
                + "\"clickable\":true,"
                + "\"textKey\":\"example-target-dropdown\","
                + "\"children\":[{\"tag\":\"icon\","
                + "\"classes\":[\"example-target-caret\"],"
                + "\"x\":124,\"y\":3,\"w\":8,\"h\":8,"
                + "\"color\":\"#4fc3f7\","
                + "\"icon\":\"manta:chevron-down\","
                + "\"iconKey\":\"example-target-caret\"}]}")));
  }

  /** シーン側の色適用/リセット実装への境界 (Minecraft 非依存)。 */
  public interface ColorOps {

    /** プリセット {@code presetHex} (= presets[index]) を targets[targetIdx]={@code key} へ適用する。 */
    void applyPreset(int targetIdx, String key, int index, String presetHex);

    /** targets[targetIdx]={@code key} を既定色へ戻す。 */
    void resetTarget(int targetIdx, String key);

    /** 全対象を既定化する。 */
    void resetAll();

    /** {@code key} の現在色 hex ("#RRGGBB") を返す ("current-hex" 表示用)。 現在値が無ければ {@code fallbackHex} を返す。 */
    String currentColor(String key, String fallbackHex);
  }

  /**
   * Every class name this controller matches is built as prefix + "-name", so the same layout can
   * host several instances with different prefixes.
   */
  private final String   prefix;
  /**
   * The arrays are stored by reference, not copied, so a caller's later changes to them are
   * visible here.
   */
  private final String[] keys;
  private final String[] labels;
  private final String[] defaults;
  private final String[] presets;
  private final ColorOps ops;

  /**
   * The first target is selected initially. The index is only changed through a dropdown item
   * click.
   */
  private int     selectedIndex   = 0;
  private boolean dropdownOpen    = false;

  public ColorTargetController(final String prefix,
                               final String[] keys,
                               final String[] labels,
                               final String[] defaults,
                               final String[] presets,
                               final ColorOps ops) {
    // Keys, labels and defaults are indexed by the same selectedIndex, so their lengths must
    // match. The presets array is independent and is not checked.
    if (keys.length != labels.length || keys.length != defaults.length) {
      throw new IllegalArgumentException("Color popup arrays must be same length: "
          + "keys=" + keys.length + " labels=" + labels.length + " defaults=" + defaults.length);
    }
    this.prefix   = prefix;
    this.keys     = keys;
    this.labels   = labels;
    this.defaults = defaults;
    this.presets  = presets;
    this.ops      = ops;
  }

  public int getSelectedIndex() { return selectedIndex; }

  public boolean isDropdownOpen() { return dropdownOpen; }

  /** ポップアップを閉じた瞬間に transient 状態を落とす。 */
  public void resetTransientState() {
    dropdownOpen = false;
  }

  /** dropdown を閉じる。 */
  public void closeDropdown() {
    dropdownOpen = false;
  }

  /**
   * dropdown / reset / preset のクリックを処理する。 適用・リセットは {@link ColorOps} 経由でシーン側の状態へ書き込む。 処理した場合は {@code true}
   * を返す。
   *
   * @param hitClasses      クリック地点に存在する layout 解決済み class 名
   * @param prevDropdownIdx ドロップダウン開閉中なら ITEM_CLASS の項目インデックス、 それ以外は -1
   */
  public boolean handleClick(final String[] hitClasses, final int prevDropdownIdx) {
    // ドロップダウン項目の選択
    if (dropdownOpen && prevDropdownIdx >= 0) {
      // Item selection is checked before the other classes, so a click on an open item never also
      // toggles or resets.
      for (final var cls : hitClasses) {
        // A stale row index that is past the key count falls through to the ordinary class checks.
        if ((prefix + "-target-item").equals(cls) && prevDropdownIdx < keys.length) {
          selectedIndex = prevDropdownIdx;
          dropdownOpen  = false;
          return true;
        }
      }
    }
    // The first class in hitClasses that matches any rule decides the outcome.
    for (final var cls : hitClasses) {
      if ((prefix + "-popup-close").equals(cls) || "mc-popup-close".equals(cls)) {
        // クローズ時にも transient 状態を落とす
        resetTransientState();
        // Returning false leaves the click unhandled, so the screen also runs its own close.
        return false; // screen 側で close() も動く
      }
      if ((prefix + "-target-dropdown").equals(cls)) {
        // Clicking the trigger while open closes it again.
        dropdownOpen = !dropdownOpen;
        return true;
      }
      if ((prefix + "-reset-btn").equals(cls) && selectedIndex >= 0 && selectedIndex < keys.length) {
        ops.resetTarget(selectedIndex, keys[selectedIndex]);
        return true;
      }
      if ((prefix + "-reset-all-btn").equals(cls)) {
        ops.resetAll();
        return true;
      }
      if (cls.startsWith(prefix + "-preset-")) {
        try {
          final int idx = Integer.parseInt(cls.substring((prefix + "-preset-").length()));
          // An out-of-range or unparsable preset index applies nothing.
          if (idx >= 0 && idx < presets.length && selectedIndex >= 0 && selectedIndex < keys.length) {
            ops.applyPreset(selectedIndex, keys[selectedIndex], idx, presets[idx]);
          }
        } catch (final NumberFormatException ignore) {
        }
        // The click is still reported as handled even when no preset was applied.
        return true;
      }
    }
    return false;
  }

  /**
   * prefix された class ID に対する textKey / iconKey の動的ラベル解決。 caret と marker は icon registry ID を返す。 このポップアップが
   * スコープとしない class は null を返す。
   *
   * @param classes   ノード (もしくはマッチしたセレクタ) の class 名
   * @param dropdownF 展開ドロップダウンのフラット行インデックス。 展開していない場合は -1
   */
  public String resolveText(final String[] classes, final int dropdownF) {
    for (final var cls : classes) {
      // iconKey 参照ノード
      if ((prefix + "-target-caret").equals(cls)) {
        // Returns an icon registry ID, so the node must bind it via iconKey, not textKey.
        return dropdownOpen ? "manta:chevron-up" : "manta:chevron-down";
      }
      if ((prefix + "-target-dropdown").equals(cls)) {
        // "?" is shown only if selectedIndex is out of range.
        return selectedIndex >= 0 && selectedIndex < labels.length ? labels[selectedIndex] : "?";
      }
      if ((prefix + "-current-hex").equals(cls)) {
        // defaults[selectedIndex] is in range here because the constructor requires defaults to be
        // the same length as keys.
        return (selectedIndex >= 0 && selectedIndex < keys.length)
            ? ops.currentColor(keys[selectedIndex], defaults[selectedIndex])
            : "#000000";
      }
    }
    // ドロップダウンフラット行
    if (dropdownOpen && dropdownF >= 0) {
      // Row-specific classes resolve only while the dropdown is open and a row index is supplied.
      for (final var cls : classes) {
        if ((prefix + "-target-marker").equals(cls) && dropdownF < labels.length) {
          return dropdownF == selectedIndex ? "manta:circle-dot" : "manta:circle";
        }
        if ((prefix + "-target-item").equals(cls) && dropdownF < labels.length) {
          return labels[dropdownF];
        }
      }
    }
    // Null means the class is outside this controller's scope, so the caller can try another
    // resolver.
    return null;
  }

  /** 現在の target 色スウォッチを ARGB に解決する。 ポップアップが解決しない class は null。 */
  public Integer resolveColor(final String cls) {
    if ((prefix + "-current-bg").equals(cls)) {
      return selectedIndex >= 0 && selectedIndex < keys.length
          ? parseHex(ops.currentColor(keys[selectedIndex], defaults[selectedIndex]), 0xFF555555)
          : null;
    }
    return null;
  }

  /** 動的 target 数の解決 ({@code target-count})。ポップアップのスコープ外なら null。 */
  public Integer resolveNumber(final String cls) {
    if ((prefix + "-target-count").equals(cls)) {
      // The count is 0 while closed, so the dropdown rows have nothing to show.
      return dropdownOpen ? keys.length : 0;
    }
    return null;
  }

  /** ドロップダウンの開閉で可視性を切り替える ({@code target-visible})。ポップアップのスコープ外なら null。 */
  public Boolean resolveBool(final String cls) {
    if ((prefix + "-target-visible").equals(cls)) {
      return dropdownOpen;
    }
    return null;
  }

  private static int parseHex(final String raw, final int fallback) {
    if (raw == null) return fallback;
    final String s = raw.startsWith("#") ? raw.substring(1) : raw;
    // Accepts the same forms as the colour picker's setHex. An 8-digit value keeps its own alpha
    // byte.
    if (s.length() != 6 && s.length() != 8) return fallback;
    try {
      long v = Long.parseLong(s, 16);
      // Six-digit input is made opaque. For example, "#336699" becomes 0xFF336699.
      if (s.length() == 6) v |= 0xFF000000L;
      // The cast keeps the low 32 bits, so values with an alpha of 0x80 or above become negative
      // ints.
      return (int) v;
    } catch (final NumberFormatException ignore) {
      return fallback;
    }
  }
}
