/*
 * Defines how a reducer's state is held and replaced. setViewState swaps the state and says
 * whether to render it, while saving and restoring go through savedViewState and restoreViewState.
 */
package com.melvinia.common.mvi

import android.os.Parcelable
import kotlinx.coroutines.CoroutineScope

/**
 * What a reducer offers its view: the current state, a way to replace it and a way to send one-off
 * events.
 */
interface ViewStateContract {

    val viewState: Parcelable

    /**
     * The state that is saved in a Bundle; the current one unless a reducer says otherwise.
     */
    val savedViewState: Parcelable
        get() = viewState

    fun setViewState(viewState: Parcelable, updateUi: Boolean)

    fun dispatchViewEvent(viewEvent: Any, coroutineScope: CoroutineScope?)

    fun initialViewState(): Parcelable

    /**
     * Puts back a state read from a Bundle and renders it.
     */
    fun restoreViewState(viewState: Parcelable) {
        // Passes true so a restored state is rendered, not only stored.
        setViewState(viewState, true)
    }
}
