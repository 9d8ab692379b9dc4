/*
 * The base for screen states, with the states every screen can be in declared inside it.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

/**
 * What a screen shows. The states every screen shares are here; each screen adds its own.
 */
abstract class BeaconViewState {

    /**
     * Each shared state without data is a single object.
     */
    object Initial : BeaconViewState()

    data class Error(val throwable: Throwable) : BeaconViewState()

    object Unsupported : BeaconViewState()

    object UnsupportedAction : BeaconViewState()

    object Invalid : BeaconViewState()
}
