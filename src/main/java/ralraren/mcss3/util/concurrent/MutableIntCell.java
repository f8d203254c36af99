package ralraren.mcss3.util.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A mutable {@code int} shared between threads, backed by an {@link AtomicInteger} rather than a bare
 * {@code volatile int}: a bare field lets a caller do a non-atomic read-modify-write (a {@code ++} or a
 * {@code max} / {@code min} in an {@code if}) and clobber a concurrent writer's value. {@link #add} uses
 * {@link AtomicInteger#addAndGet} and {@link #addSaturating} uses a compare-and-set loop, so neither
 * loses a concurrent update.
 * <p>
 * A {@link #set} by one thread and a later {@link #get} by any other thread observe the new value.
 * Use {@link #addSaturating(int, int, int)} when the caller needs a bounded add {@code [min, max]}.
 */
public final class MutableIntCell {

    private final AtomicInteger ref;

    /**
     * Constructs a fresh cell with the given initial value.
     *
     * @param initial the value the first {@link #get} observes before any {@link #set} or {@link #add}
     */
    public MutableIntCell(int initial) {
        this.ref = new AtomicInteger(initial);
    }

    /** Returns the current value, or {@code initial} if never written. */
    public int get() {
        return ref.get();
    }

    /**
     * Stores a new value, returning the value it replaced, so a caller can tell whether the value
     * changed without a separate {@link #get}.
     *
     * @param value the new value
     * @return the previous value
     */
    public int set(int value) {
        // getAndSet swaps and reads in one atomic step, so the returned value is exactly the one
        // this call replaced.
        return ref.getAndSet(value);
    }

    /**
     * Adds {@code delta} and returns the resulting value. Composes through {@link AtomicInteger#addAndGet},
     * so a concurrent {@link #set} from another thread cannot be lost.
     *
     * @param delta the amount to add (negative for subtraction)
     * @return the value after the add
     */
    public int add(int delta) {
        // Plain int arithmetic, so it wraps on overflow: MAX_VALUE + 1 gives MIN_VALUE. Use
        // addSaturating for a bounded result.
        return ref.addAndGet(delta);
    }

    /**
     * Adds {@code delta} and clamps the result to {@code [min, max]}. Uses a compare-and-set loop that
     * retries when another thread changed the cell in between.
     *
     * @param delta the amount to add (negative allowed)
     * @param min the lower clamp (inclusive); must be {@code <= max}
     * @param max the upper clamp (inclusive)
     * @return the delta APPLIED — {@code clamped(oldValue + delta, min, max) - oldValue}
     * @throws IllegalArgumentException if {@code min > max}
     */
    public int addSaturating(int delta, int min, int max) {
        // Checked once before the loop, so a bad range throws without touching the cell.
        if (min > max) throw new IllegalArgumentException("min > max");
        while (true) {
            int current = ref.get();
            // The sum is widened to long so it cannot wrap before clamping. Example: current
            // MAX_VALUE - 1, delta 5, max MAX_VALUE gives MAX_VALUE, not a negative value.
            // Example: current 8, delta 5, range [0, 10] gives next 10, applied 2.
            int next = (int) Math.max(min, Math.min(max, (long) current + delta));
            int applied = next - current;
            // The clamp left the value unchanged (already at the bound, or delta 0), so no write
            // is attempted and 0 is returned.
            if (applied == 0) return 0;
            // Fails if another thread changed the cell after the read; the loop then re-reads and
            // recomputes the clamp against the new value.
            if (ref.compareAndSet(current, next)) return applied;
        }
    }

    /**
     * Compare-and-set: sets the cell to {@code update} if it currently holds {@code expect}.
     * Composes through {@link AtomicInteger#compareAndSet}.
     *
     * @param expect the value the caller observed the cell held last
     * @param update the value to install if {@code get()} still returns {@code expect}
     * @return {@code true} if the swap happened, {@code false} otherwise
     */
    public boolean compareAndSet(int expect, int update) {
        return ref.compareAndSet(expect, update);
    }
}
