/*
 * Screen events for the successful outcomes of CustomNavigateUseCase.Result; OpenedWith carries
 * the article id.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import mvi.BeaconViewEvent

sealed class CustomNavigateEvent : BeaconViewEvent {

    object Opened : CustomNavigateEvent()

    object Started : CustomNavigateEvent()

    object Closed : CustomNavigateEvent()

    data class OpenedWith(val value: String) : CustomNavigateEvent()
}
