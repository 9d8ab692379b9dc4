/*
 * Turns navigation actions from the view into a background call to CustomNavigateUseCase, then
 * maps the result onto view events or view state. reduce passes each Navigate action to navigate.
 * navigate launches on the UI context, switches to the IO context for the use case, and returns to
 * the UI context to post the outcome. The launches go through a scope that carries
 * CustomNavigateExceptionHandler, so an exception thrown there becomes an Error state.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import actions.CustomNavigateAction
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import customnavigate.CustomNavigateUseCase
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import mvi.BeaconAction

internal class CustomNavigateReducer(
    private val customNavigateUseCase: CustomNavigateUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Built with this reducer so that the handler can push an Error state back through
     * updateState.
     */
    private val exceptionHandler = CustomNavigateExceptionHandler(this)
    /**
     * GlobalScope has no parent job, and adding the handler routes uncaught exceptions from these
     * launches to it.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * Handles incoming actions from the View.
     *
     * @param action from the View layer
     * @param previousState of the View
     */
    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        // Only Navigate is matched, so any other action is ignored and the state does not change.
        when (action) {
            is CustomNavigateAction.Navigate -> navigate(action.selector, action.argument)
        }
    }

    private fun navigate(selector: BeaconScreenSelector, argument: String) {
        scope.launch(uiContext) {
            val result = withContext(ioContext) {
                customNavigateUseCase.navigate(selector, argument)
            }
            // Four outcomes are posted as view events, while Unavailable and Failed go through
            // updateState.
            when (result) {
                is CustomNavigateUseCase.Result.Opened -> postViewEvent(CustomNavigateEvent.Opened)
                CustomNavigateUseCase.Result.Started -> postViewEvent(CustomNavigateEvent.Started)
                CustomNavigateUseCase.Result.Closed -> postViewEvent(CustomNavigateEvent.Closed)
                is CustomNavigateUseCase.Result.OpenedWith -> postViewEvent(CustomNavigateEvent.OpenedWith(result.value))
                CustomNavigateUseCase.Result.Unavailable -> updateState(CustomNavigateState.Unavailable)
                is CustomNavigateUseCase.Result.Failed -> updateState(BeaconViewState.Error(result.error))
            }
        }
    }
}
