/*
 * Drives one SpringState from a table of target values per UiState: each state change retargets
 * the spring to that state's value, or to defaultTarget when none is set, and the caller steps it
 * with advance each tick. apply folds boolean input flags into a single state by priority before
 * transitioning, and settled reports completion only once back at IDLE.
 */
package ralraren.mcss3.anim;

import java.util.EnumMap;
import java.util.Map;

/**
 * 状態→目標値表を {@link SpringState} に接続する状態機械。
 *
 * <p>状態変化で対応する目標値へ spring を再ターゲットする。優先度で優勢状態を機械的に
 * 選ぶ時は {@link #apply(boolean, boolean, boolean, boolean)} でフラグを合成する。
 * 目標値が未登録の状態では {@code defaultTarget} を使う。
 */
public final class UiStateMachine implements MotionGraph.Instance {

    /**
     * A state missing from this map falls back to defaultTarget through targetFor.
     */
    private final Map<UiState, Float> targets = new EnumMap<>(UiState.class);
    private final SpringState spring;
    private final float defaultTarget;
    private UiState state;

    public UiStateMachine(Spring spring, UiState initial, float defaultTarget) {
        this.state = initial == null ? UiState.IDLE : initial;
        this.defaultTarget = defaultTarget;
        // The spring starts at defaultTarget even if the initial state has its own value; a later
        // target call for that same state retargets it.
        this.spring = new SpringState(spring, defaultTarget);
    }

    /** 状態に目標値を対応づける。現在の状態なら即座に再ターゲットする。 */
    public UiStateMachine target(UiState state, float value) {
        if (state != null) {
            targets.put(state, value);
        }
        // state is never null, since the constructor defaults to IDLE and transitionTo refuses
        // null, so a null argument neither stores nor retargets.
        if (state == this.state) {
            spring.retarget(value);
        }
        return this;
    }

    /**
     * 指定状態へ遷移し、その状態の目標値へ spring を再ターゲットする。
     *
     * @return 状態が変わった場合 true
     */
    public boolean transitionTo(UiState next) {
        // Re-entering the current state returns false without retargeting, so repeated apply calls
        // with unchanged flags leave the spring alone.
        if (next == null || next == state) {
            return false;
        }
        state = next;
        spring.retarget(targetFor(next));
        return true;
    }

    /** 既定合成規則: disabled > pressed > hover > focused > idle。 */
    public boolean apply(boolean disabled, boolean pressed, boolean hover, boolean focused) {
        return apply(disabled, pressed, hover, focused, false, false);
    }

    public boolean apply(boolean disabled, boolean pressed, boolean hover, boolean focused,
                         boolean opening, boolean completing) {
        // Worked: pressed and hover together give PRESSED, as priority 3 beats 2; adding disabled
        // gives DISABLED at 6.
        UiState candidate = UiState.IDLE;
        if (focused) {
            candidate = UiState.dominant(candidate, UiState.FOCUSED);
        }
        if (hover) {
            candidate = UiState.dominant(candidate, UiState.HOVER);
        }
        if (pressed) {
            candidate = UiState.dominant(candidate, UiState.PRESSED);
        }
        if (disabled) {
            candidate = UiState.dominant(candidate, UiState.DISABLED);
        }
        // 表出状態はポインタ/DISABLED より優勢（completing=CLOSING が OPENING に優越）。
        if (opening) {
            candidate = UiState.OPENING;
        }
        if (completing) {
            candidate = UiState.CLOSING;
        }
        return transitionTo(candidate);
    }

    /** 1tick 積分してスカラーを返す。 */
    public float advance() {
        return spring.advance();
    }

    public float value() {
        return spring.value();
    }

    public float velocity() {
        return spring.velocity();
    }

    public UiState state() {
        return state;
    }

    public boolean isSettled() {
        return spring.isSettled();
    }

    /**
     * 決着判断。状態が IDLE で、かつ spring 自身が収束している場合のみ成立する。
     */
    @Override
    public boolean settled() {
        return state == UiState.IDLE && spring.isSettled();
    }

    /**
     * 過渡遷移の決着判断。状態が過渡（OPENING/CLOSING）の間のみ spring 収束で成立し、
     * IDLE を経由しない要素でも終端を判定できる。
     */
    public boolean onTransientSettled() {
        return state.isTransient() && spring.isSettled();
    }

    /** 現在の目標値へ即座にスナップする。 */
    public void snap() {
        spring.snapToTarget();
    }

    private float targetFor(UiState s) {
        Float value = targets.get(s);
        return value != null ? value : defaultTarget;
    }
}
