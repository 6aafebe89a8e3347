/*
 * Wraps an event callback so each event is delivered on a chosen executor and delivery can be
 * switched off later through SnapshotRegistration.
 */
package docquery

import java.util.concurrent.Executor

/**
 * Hands each event on to the listener through the executor, until it is muted.
 */
class AsyncEventListener<T>(private val executor: Executor, private val listener: (T?, Exception?) -> Unit) :
    (T?, Exception?) -> Unit {
    /**
     * The flag is volatile because mute can run on one thread while the executor reads it on
     * another.
     */
    @Volatile
    private var muted = false

    fun mute() {
        muted = true
    }

    override fun invoke(value: T?, error: Exception?) {
        // The flag is checked when the task runs, not when it is queued, so an event queued before
        // mute is dropped.
        executor.execute { if (!muted) listener(value, error) }
    }
}
