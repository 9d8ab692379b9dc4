/*
 * Bundles the optional coroutine error handler with the reducer settings, and both have defaults.
 */
package mvi

import events.ReducerConfig
import kotlin.coroutines.CoroutineContext

/**
 * What every MviReducer needs for its coroutines: an optional handler for their uncaught errors and
 * the reducer settings.
 */
class CoroutineConfig(
    val errorHandler: ErrorHandler? = null,
    val reducerConfig: ReducerConfig = ReducerConfig()
) {

    /**
     * As a fun interface, it accepts a lambda taking the reducer's name, the coroutine context and
     * the exception as the handler.
     */
    fun interface ErrorHandler {
        fun handleError(reducerName: String, context: CoroutineContext, exception: Throwable)
    }
}
