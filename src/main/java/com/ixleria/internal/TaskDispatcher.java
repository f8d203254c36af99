package com.ixleria.internal;

/**
 * Runs tasks on the thread that drives a data channel.
 */
@FunctionalInterface
public interface TaskDispatcher {
    /** Runs the task immediately on the caller thread. */
    TaskDispatcher DIRECT = Runnable::run;

    /** Runs the task on the driving thread, immediately or deferred depending on the dispatcher. */
    void run(Runnable task);
}
