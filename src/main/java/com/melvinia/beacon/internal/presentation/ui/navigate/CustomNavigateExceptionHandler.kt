/*
 * Logs any uncaught exception from CustomNavigateReducer's coroutines and hands the reducer a
 * BeaconViewState.Error that wraps it. Keying the handler by CoroutineExceptionHandler lets it be
 * added to a scope with +.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import logging.Logger

internal class CustomNavigateExceptionHandler(
    private val reducer: CustomNavigateReducer
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.error(exception, "CoRoutineExceptionHandler Caught $exception")

        reducer.updateState(BeaconViewState.Error(exception))
    }
}
