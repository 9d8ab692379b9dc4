/*
 * Keeps the view state and one-off view events in two relays that subclasses write and the UI
 * observes. getCurrentState reads the state relay's value and falls back to initialState,
 * BeaconViewState.Initial, until a state has been stored.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData

import livedata.EventLiveData

import mvi.BeaconViewEvent

abstract class BaseBeaconViewStateReducer : BeaconViewStateReducer, DefaultLifecycleObserver {
    private val viewStateRelay: MutableLiveData<BeaconViewState> = MutableLiveData()

    private val viewEventRelay: EventLiveData<BeaconViewEvent> = EventLiveData()

    override fun viewStates(): MutableLiveData<BeaconViewState> {
        return viewStateRelay
    }

    override fun viewEvents(): EventLiveData<BeaconViewEvent> {
        return viewEventRelay
    }

    override fun initialState(): BeaconViewState {
        return BeaconViewState.Initial
    }

    open fun getCurrentState(): BeaconViewState {
        return viewStateRelay.value ?: initialState()
    }

    override fun updateState(viewState: BeaconViewState) {
        // postValue hands the value to the main thread later, so getCurrentState can still return
        // the older state right after this call. setViewState below stores the value at once.
        viewStateRelay.postValue(viewState)
    }

    override fun postViewEvent(viewEvent: BeaconViewEvent) {
        viewEventRelay.post(viewEvent)
    }

    open fun setViewState(viewState: BeaconViewState) {
        viewStateRelay.value = viewState
    }

    open fun sendViewEvent(viewEvent: BeaconViewEvent) {
        viewEventRelay.send(viewEvent)
    }
}
