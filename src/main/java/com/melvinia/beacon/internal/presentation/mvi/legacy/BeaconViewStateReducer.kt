/*
 * Defines the contract for a screen's reducer. The screen sends an action with the state it last
 * saw to reduce, and the results come back as new states through updateState and as one-off events
 * through postViewEvent.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LiveData
import livedata.EventLiveData
import mvi.BeaconAction
import mvi.BeaconViewEvent

/**
 * A screen's logic: actions go in through [reduce], states come out of [viewStates] and one-off
 * events out of [viewEvents].
 */
interface BeaconViewStateReducer {

    fun viewStates(): LiveData<BeaconViewState>

    fun viewEvents(): EventLiveData<BeaconViewEvent>

    fun initialState(): BeaconViewState

    fun updateState(viewState: BeaconViewState)

    fun postViewEvent(viewEvent: BeaconViewEvent)

    fun reduce(action: BeaconAction, previousState: BeaconViewState)
}
