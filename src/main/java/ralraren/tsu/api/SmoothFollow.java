/*
 * Keeps a double-precision position that chases a block target frame by frame, using elapsed time
 * from FrameClock so the rate of convergence does not depend on frame rate; update returns that
 * position rounded to a block.
 */
package ralraren.tsu.api;

import ralraren.mcss3.anim.FrameClock;

import net.minecraft.core.BlockPos;

/**
 * 対象座標を毎フレーム滑らかに追従させる LERP ヘルパー。
 * 平滑化式は x += (target - x) × (1 - exp(-lerpSpeed × dt)) で、dt は 0.1 秒でクランプする。
 */
public final class SmoothFollow {

    /** 既定の追従速度。 */
    public static final float DEFAULT_LERP_SPEED = 12.0f;

    private final float lerpSpeed;
    private double x;
    private double y;
    private double z;
    private boolean initialized;
    /**
     * Set at construction; the first update still snaps regardless of how much time has passed.
     */
    private long lastNano = FrameClock.nanos();

    public SmoothFollow() {
        this(DEFAULT_LERP_SPEED);
    }

    public SmoothFollow(float lerpSpeed) {
        this.lerpSpeed = lerpSpeed;
    }

    /** 次回の update で目標座標へスナップさせる。 */
    public void reset() {
        this.initialized = false;
    }

    /**
     * 毎フレーム呼ぶ。目標座標へ向けて平滑化し、丸めた整数座標の BlockPos を返す。
     */
    public BlockPos update(BlockPos target) {
        long nowNano = FrameClock.nanos();
        // Clamping caps a single step after a stall: at the default speed 12, t is at most 1 -
        // e^-1.2 ≈ 0.70.
        float dt = Math.min((nowNano - this.lastNano) / 1_000_000_000.0f, 0.1f);
        this.lastNano = nowNano;
        double tx = target.getX();
        double ty = target.getY();
        double tz = target.getZ();
        if (!this.initialized) {
            this.x = tx;
            this.y = ty;
            this.z = tz;
            this.initialized = true;
        } else {
            // At 60 fps dt ≈ 0.0167, so t = 1 - e^-0.2 ≈ 0.18, and about 18% of the remaining gap
            // closes each frame.
            float t = 1.0f - (float) Math.exp(-this.lerpSpeed * dt);
            this.x += (tx - this.x) * t;
            this.y += (ty - this.y) * t;
            this.z += (tz - this.z) * t;
        }
        // Math.round rounds halves toward positive infinity, so 2.5 becomes 3 and -2.5 becomes -2.
        return new BlockPos((int) Math.round(this.x), (int) Math.round(this.y), (int) Math.round(this.z));
    }
}
