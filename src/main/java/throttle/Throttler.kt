/*
 * Collapses a burst of calls into one run of the last action given. The first call in a quiet
 * period starts a delayed coroutine, and later calls in that period only replace the pending
 * action. When the delay ends, the coroutine takes and clears the pending action under the same
 * lock, so the next call starts a new period.
 */
package throttle

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Runs at most one action per [intervalMillis]: the last one asked for in that time, at its end.
 */
class Throttler(private val intervalMillis: Long) {

    /**
     * The SupervisorJob keeps one failed action from cancelling the scope, so later launches still
     * run. The handler logs the failure.
     */
    private val scope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            Logger.error(throwable, "Throttled action failed")
        }
    )
    private var pendingAction: (() -> Unit)? = null

    @Synchronized
    fun throttle(action: () -> Unit) {
        // A non-null pending action means a coroutine is already waiting. For example, with an
        // interval of 300, calls at 0, 100 and 200 launch one coroutine, and only the action given
        // at 200 runs, at about 300.
        val scheduled = pendingAction != null
        pendingAction = action
        if (!scheduled) {
            scope.launch {
                delay(intervalMillis)
                // The action runs outside the lock, so a slow action does not block callers of
                // throttle. It is cleared before it runs, so a call made during the action starts
                // a new period.
                takePendingAction()?.invoke()
            }
        }
    }

    @Synchronized
    private fun takePendingAction(): (() -> Unit)? = pendingAction.also { pendingAction = null }
}
