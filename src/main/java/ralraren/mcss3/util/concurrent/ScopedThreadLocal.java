package ralraren.mcss3.util.concurrent;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A re-entrant thread-scoped value that nests via a per-thread stack and restores the previous value on
 * close. Unlike a bare {@link ThreadLocal}, a nested scope does NOT clobber its outer scope's value on
 * close — only the outermost close removes the {@link ThreadLocal} entry from the current thread.
 * <p>
 * Use {@link #enterScope(Object)} in a try-with-resources block; the outermost {@link
 * Scope#close()} clears the {@link ThreadLocal} so a thread returned to a pool
 * does not leak the last scope's value:
 * <pre>{@code
 * try (var s = scoped.enterScope(x)) {
 *     // scoped.current() returns x here
 * }   // close() pops the stack; outermost close removes the entry
 * }</pre>
 *
 * @param <V> the per-scope value type
 */
public final class ScopedThreadLocal<V> {

    /* Per-thread stack of values. The ThreadLocal is the per-thread anchor; the ArrayDeque is the
       re-entrancy stack. ArrayDeque (NOT Stack) — Stack extends Vector and
       synchronizes on every push/pop, which is wasted work here because the per-thread ArrayDeque is
       never shared across threads. */
    final ThreadLocal<Deque<V>> stack = new ThreadLocal<>();

    /**
     * Pushes {@code target} onto the per-thread stack and returns a {@code Scope} that pops on close.
     * Nested {@code enterScope} calls layer values — closing a scope makes the enclosing scope's value
     * current again.
     */
    public ScopedThreadLocal<V>.Scope enterScope(V target) {
        Deque<V> d = stack.get();
        // The deque is created lazily on the first enterScope per thread, and again after an
        // outermost close has removed it.
        if (d == null) {
            // Nesting is expected to be shallow; start with a small backing array.
            d = new ArrayDeque<>(4);
            stack.set(d);
        }
        // ArrayDeque rejects null elements, so enterScope(null) throws NullPointerException. push
        // adds at the head, which is where peek in current() reads.
        d.push(target);
        return new Scope(d);
    }

    /**
     * Returns the value of the innermost active scope on the calling thread, or {@code null} when no
     * scope is active.
     */
    public V current() {
        Deque<V> d = stack.get();
        return (d == null || d.isEmpty()) ? null : d.peek();
    }

    /* AutoCloseable side of ScopedThreadLocal.enterScope — restores the previous value (or removes the entry
       when this scope was the outermost), making it safe to nest under try-with-resources. */
    public final class Scope implements AutoCloseable {

        // The deque the scope owns — bound at enterScope so close does not need to re-lookup
        // the ThreadLocal.
        private final Deque<V> owner;
        private boolean closed = false;

        Scope(Deque<V> owner) { this.owner = owner; }

        @Override
        public void close() {
            // The closed flag makes close idempotent; without it, a second close would pop the
            // enclosing scope's value.
            if (closed) return;
            closed = true;
            // Pop the top value; an already empty stack is left alone.
            if (!owner.isEmpty()) owner.pop();
            if (owner.isEmpty()) {
                // Outermost scope exited — clear the ThreadLocal entry so the thread is left clean.
                stack.remove();
            }
        }
    }
}
