package ralraren.tsu.api;

/**
 * 所有者トグル（プレイヤー顔＋赤/緑フチ＋クリックでトグル）の色定数・ボタン ID・クリック対象判定を
 * 1 箇所にまとめたヘルパー。顔の描画は {@link OwnerFacePainter} に委譲する。
 */
public final class OwnerAccess {

    /** 所有者トグル用のボタン ID。 */
    public static final int TOGGLE_BUTTON = 9000;

    /** トグルのフチ色。 */
    public static final int RING_PUBLIC  = 0xFF66BB6A; // 公開状態＝緑
    public static final int RING_PRIVATE = 0xFFEF5350; // 非公開状態＝赤

    private OwnerAccess() {}

    /** true なら {@link #RING_PRIVATE}、false なら {@link #RING_PUBLIC}。 */
    public static int ringColor(boolean owner) {
        return owner ? RING_PRIVATE : RING_PUBLIC;
    }

    /**
     * 渡された widget 名のいずれかが所有者の顔枠（owner-face-box / owner-face-canvas / owner-face）なら true。
     * null なら false。
     */
    public static boolean isFaceClick(String[] widgets) {
        if (widgets == null) return false;
        for (String w : widgets) {
            if ("owner-face-box".equals(w) || "owner-face-canvas".equals(w) || "owner-face".equals(w)) return true;
        }
        return false;
    }
}
