package ralraren.experience.controller;

import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.ControlFrames;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * ドラッグ&ドロップ状態管理コンポーネント DRAG_SOURCE → DROP_TARGET 間のドラッグペイロードを管理する 描画はゴーストラベルとしてオプション提供
 *
 * <pre>
 * // 使い方:
 * var palette = new DragDropPalette<String>()
 *     .onDrop((item, x, y) -> { board.add(item, x, y); return true; })
 *     .labelFn(s -> snippetNames.getOrDefault(s, s));
 *
 * // DRAG_SOURCE の dragKey="scratch-snippet"
 * // payload = "motor/setSpeed"
 *
 * palette.beginDrag("motor/setSpeed", startX, startY);
 *
 * // mouseDragged(x, y):
 * palette.update(x, y);
 *
 * // mouseReleased(x, y):
 * boolean ok = palette.release(x, y);
 *
 * // render(g) 最後に:
 * palette.drawGhost(g, font, palette.draggingLabel());
 * </pre>
 */
public final class DragDropPalette<T> {

  // ── DragDropPalette の DSL spec 登録 ─────────────────────────────────────
  static {
    // Registered once, at class initialisation.
    SpecRegistry.register(new ComponentSpec(
        "DragDropPalette",
        List.of("drag-source", "drag-ghost"),
        Map.of(
            "ghost", ComponentSpec.PropKind.CANVAS),
        List.of(), List.of(),
        new ComponentSpec.Semantics(
            List.of(
                new ComponentSpec.Prop("onDrop", ComponentSpec.PropKind.STRING, false, "何もしない",
                    "(payload, mouseX, mouseY) -> boolean。true で消費"),
                new ComponentSpec.Prop("labelFn", ComponentSpec.PropKind.STRING, false, "なし",
                    "payload -> 表示文字列。**無いと ghost が描画されない**")),
            List.of("idle", "dragging"),
            List.of("drag"),
            List.of(),
            new ComponentSpec.Accessibility(false, 0,
                "ghost は Z=700 に 80x16 で直接描く"
                    + " (JSON node ではない)。 **label が null"
                    + " / 空だと ghost 自体が出ない**ので、"
                    + " drag 中の視覚フィードバックには labelFn"
                    + " が事実上必須"),
            "{\"tag\":\"div\",\"classes\":[\"drag-source\"],\"x\":0,"
                + "\"y\":0,\"w\":60,\"h\":16,"
                + "\"bg\":\"rgba(0,0,0,0.2)\",\"borderRadius\":2,"
                + "\"dragKey\":\"example-drag\",\"children\":[{\"tag\":"
                + "\"canvas\",\"classes\":[\"drag-ghost\"],\"x\":0,"
                + "\"y\":0,\"w\":80,\"h\":16,"
                + "\"canvasKey\":\"example-drag-ghost\"}]}")));
  }

  /**
   * A non-null payload is the only signal that a drag is active. Beginning a drag with null leaves
   * the palette idle.
   */
  private T   payload   = null;
  private int mouseX    = 0;
  private int mouseY    = 0;
  private int dragStartX = 0;
  private int dragStartY = 0;
  private DropHandler<T>      onDrop;
  private Function<T, String> labelFn;

  // ── 公開 API ──────────────────────────────────────────────────────────────

  /**
   * ドロップ時コールバックを設定します
   *
   * @param h {@code (payload, mouseX, mouseY) -> boolean} 消費済みかどうかを返す
   */
  public DragDropPalette<T> onDrop(final DropHandler<T> h) {
    this.onDrop = h; return this;
  }

  /** ペイロードを表示ラベル文字列に変換します (draggingLabel に使用します) */
  public DragDropPalette<T> labelFn(final Function<T, String> fn) {
    this.labelFn = fn; return this;
  }

  // ── 状態アクセス ──────────────────────────────────────────────────────────

  public boolean isDragging()   { return payload != null; }
  public T       payload()      { return payload; }
  public int     mouseX()       { return mouseX; }
  public int     mouseY()       { return mouseY; }
  public int     dragStartX()   { return dragStartX; }
  public int     dragStartY()   { return dragStartY; }

  /** ラベル文字列を返します (labelFn が未設定または payload が null の場合は null) */
  public String draggingLabel() {
    // labelFn is applied on every call. The result is not cached.
    return labelFn != null && payload != null ? labelFn.apply(payload) : null;
  }

  // ── ドラッグライフサイクル ────────────────────────────────────────────────

  /** ドラッグを開始します (mouseClicked または DRAG_SOURCE mouseDown で呼び出します) */
  public void beginDrag(final T payload, final int startMx, final int startMy) {
    this.payload   = payload;
    this.dragStartX = startMx;
    this.dragStartY = startMy;
    // The cursor starts at the press point, so the ghost appears there before the first update.
    this.mouseX    = startMx;
    this.mouseY    = startMy;
  }

  /** ボタン押下時のペイロードを設定します (開始座標は更新しません) */
  public void onPress(final T payload) { this.payload = payload; }

  /** マウス座標を更新します (mouseDragged) */
  public void update(final int mx, final int my) {
    mouseX = mx;
    mouseY = my;
  }

  /**
   * リリースを処理します — ドロップコールバックを呼び出して状態をクリアします
   *
   * @return ドロップが消費された場合は true (処理が登録されていない場合は false)
   */
  public boolean release(final int mx, final int my) {
    if (payload == null) return false;
    final T saved = payload;
    // The payload is cleared before the handler runs. A nested release inside onDrop returns
    // false, and the state is already idle even if the handler throws.
    payload = null;
    // With no handler, the drop is dropped and reported as not consumed.
    return onDrop != null && onDrop.onDrop(saved, mx, my);
  }

  /** リリースを処理します — ドロップコールバックを呼ばずに状態をクリアします */
  public void onRelease() {
    payload = null;
  }

  /** 状態をクリアします */
  public void cancel() { payload = null; }

  // ── レンダリング ──────────────────────────────────────────────────────────

  /**
   * 現在カーソルに従うドラッグゴーストラベルを描画します payload または label が null / 空の場合は何もしません ラベル幅に基づいて幅を決定するのではなく、
   * 固定サイズ 80x16 (中央揃え) を使用します
   */
  public void drawGhost(final GuiGraphics g, final Font font, final String label) {
    // The label is passed in rather than read from labelFn, so callers usually pass
    // draggingLabel().
    if (payload == null || label == null || label.isEmpty()) return;
    final int w = 80, h = 16;
    // The ghost is centred on the cursor. For example, a cursor at (100,50) puts the box at
    // (60,42).
    final int gx = mouseX - w / 2;
    final int gy = mouseY - h / 2;
    g.pose().pushPose();
    // Z 700 lifts the ghost above content drawn at lower depth. The push/pop pair confines the
    // shift to the ghost.
    g.pose().translate(0, 0, 700);
    ControlFrames.drawRoundedFill(g, gx, gy, w, h, 0xCC1A3A4E, 0xFF80DEEA);
    // Text centring uses the measured width. A label wider than 80 starts left of the box.
    g.drawString(font, label, gx + (w - font.width(label)) / 2, gy + 4, 0xFFE0F7FA, false);
    g.pose().popPose();
  }

  /**
   * カスタムゴーストレンダラーを持つドラッグゴースト Z=700 translation で pushPose/popPose をラップします
   *
   * @param painter ゴーストを描画する処理
   */
  public void drawCustomGhost(final GuiGraphics g, final Runnable painter) {
    // The painter is not run at all while idle.
    if (payload == null) return;
    g.pose().pushPose();
    g.pose().translate(0, 0, 700);
    painter.run();
    g.pose().popPose();
  }

  // ── ドロップハンドラーインターフェース ───────────────────────────────────

  /**
   * ドロップイベントを処理するコールバックインターフェース
   *
   * <p>true を返すとドロップを消費したことを示します
   */
  @FunctionalInterface
  public interface DropHandler<T> {
    /**
     * Return true only if the drop was consumed. release passes this value back to its caller.
     */
    boolean onDrop(T payload, int mouseX, int mouseY);
  }

}
