package ralraren.mcss3.anim;

import java.util.function.DoubleUnaryOperator;

/**
 * 進捗 0..1 を補間済みの進捗へ写す緩急曲線。
 * CSS のキーワード (ease-in / ease-out / ease-in-out) は CSS 仕様の cubic-bezier と同じ曲線。
 */
@FunctionalInterface
public interface Easing {

    Easing LINEAR = t -> t;
    Easing EASE_IN = custom(x -> EasingSolver.bezierY(x, 0.42, 0.0, 1.0, 1.0));
    Easing EASE_OUT = custom(x -> EasingSolver.bezierY(x, 0.0, 0.0, 0.58, 1.0));
    Easing EASE_IN_OUT = custom(x -> EasingSolver.bezierY(x, 0.42, 0.0, 0.58, 1.0));
    /** 強い減速。 */
    Easing EASE_OUT_CUBIC = t -> 1f - (1f - t) * (1f - t) * (1f - t);
    /** 行き過ぎて戻る。 */
    Easing EASE_OUT_BACK = t -> {
        // With this constant the curve maps 0 to 0 and 1 to 1, overshooting above 1 in between.
        float c1 = 1.70158f;
        float u = t - 1f;
        return 1f + (c1 + 1f) * u * u * u + c1 * u * u;
    };

    float apply(float t);

    /** 任意の曲線 (double 精度の関数) から作る。 */
    static Easing custom(DoubleUnaryOperator curve) {
        // The float input is widened to double and the result narrowed back to float.
        return t -> (float) curve.applyAsDouble(t);
    }
}
