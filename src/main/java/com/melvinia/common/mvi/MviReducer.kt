package com.melvinia.common.mvi

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import events.EventBus
import events.ReducerConfig
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import mvi.CoroutineConfig
import mvi.DefaultViewStateStore
import mvi.ViewState
import mvi.ViewStateStore

abstract class MviReducer<A, S : Parcelable, E>(
    coroutineConfig: CoroutineConfig,
    viewStateStore: ViewStateStore? = null,
) : ViewStateContract, DefaultLifecycleObserver {

    abstract val reducerName: String

    /**
     * Turns an action into new states and events, starting from [previousState].
     */
    abstract fun reduce(action: A, previousState: S)

    abstract fun initialState(): S

    override fun initialViewState(): Parcelable = initialState()

    /**
     * Publishes [state] so that the view renders it.
     */
    fun reduceState(state: S) {
        setViewState(state, true)
    }

    /**
     * Sends a one-off [event] to the view on [viewModelScope].
     */
    fun handleViewEvent(event: E) {
        dispatchViewEvent(event as Any, null)
    }

    /**
     * Catches all exceptions from this reducer's jobs and forwards them to the configured error handler.
     */
    private val exceptionHandler = coroutineConfig.errorHandler?.let { errorHandler ->
        CoroutineExceptionHandler { context, exception ->
            errorHandler.handleError(reducerName, context, exception)
        }
    }

    /**
     * Must be set through attachScope before dispatchViewEvent or runAsync without an explicit
     * scope; otherwise the lateinit read throws.
     */
    lateinit var viewModelScope: CoroutineScope

    /**
     * Lazy because reducerName is abstract and not yet initialized while this base constructor
     * runs.
     */
    private val viewStateStore: ViewStateStore by lazy {
        viewStateStore ?: DefaultViewStateStore(reducerName)
    }

    private val reducerConfig: ReducerConfig = coroutineConfig.reducerConfig

    /**
     * Lazy so that initialViewState() runs only after the subclass is fully constructed.
     */
    private val stateFlow: MutableStateFlow<ViewState> by lazy {
        MutableStateFlow(ViewState(initialViewState()))
    }

    val config: ReducerConfig
        get() = reducerConfig

    open val liveState: LiveData<ViewState> by lazy {
        stateFlow.asLiveData()
    }

    private val eventBus = EventBus<E>()

    /**
     * Eagerly built, so eventBus must be declared above this line to be initialized first.
     */
    open val liveData: LiveData<E> = eventBus.flow.asLiveData()

    /**
     * A MutableStateFlow's replay cache always holds exactly its current value, so last() never
     * finds it empty.
     */
    override val viewState: Parcelable
        get() = stateFlow.replayCache.last().viewState

    override fun setViewState(viewState: Parcelable, updateUi: Boolean) {
        stateFlow.update { ViewState(viewState, updateUi) }
    }

    /**
     * Saves the reducer's latest ViewState in a [Bundle].
     */
    fun saveState(bundle: Bundle) {
        viewStateStore.save(bundle, savedViewState)
    }

    /**
     * Tries to restore any previously saved ViewState from a [Bundle].
     */
    fun restoreState(bundle: Bundle) {
        viewStateStore.restore(bundle)?.let { viewState ->
            restoreViewState(viewState)
        }
    }

    /**
     * Attaches a [CoroutineScope] to the reducer, extended with the exception handler if one is configured.
     *
     * All operations dispatched by this reducer will happen on this scope by default.
     */
    fun attachScope(scope: CoroutineScope) {
        // Without a configured handler the given scope is used unchanged.
        viewModelScope = exceptionHandler?.let { scope.plus(it) } ?: scope
    }

    /**
     * Sends a view event to the event stream exposed by [liveData].
     *
     * @param coroutineScope Optional [CoroutineScope] to run this operation on; [viewModelScope] is used otherwise.
     */
    override fun dispatchViewEvent(viewEvent: Any, coroutineScope: CoroutineScope?) {
        val scope = coroutineScope ?: viewModelScope
        scope.launch {
            eventBus.send(viewEvent as E)
        }
    }

    /**
     * Runs a suspending function on a given [CoroutineScope].
     *
     * @param scope Optional [CoroutineScope] to run this operation on.
     * @param action The action to be executed on the coroutine scope.
     */
    fun runAsync(
        scope: CoroutineScope = viewModelScope,
        action: suspend () -> Unit
    ) {
        scope.launch {
            action()
        }
    }
}
