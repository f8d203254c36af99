package ralraren.mcss3.util.math;

/**
 * Integer arithmetic that saturates instead of overflowing.
 */
public final class SafeMath {

    private SafeMath() {}

    /** {@code a * b}, clamped to the int range. */
    public static int saturatingMul(int a, int b) {
        // Any int product fits in a long, so the clamp is exact: 65536 * 65536 gives
        // Integer.MAX_VALUE.
        long r = (long) a * b;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, r));
    }
}
