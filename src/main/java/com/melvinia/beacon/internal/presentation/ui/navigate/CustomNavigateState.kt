/*
 * The navigation screen's states; only Unavailable is defined, matching
 * CustomNavigateUseCase.Result.Unavailable.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate

import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState

sealed class CustomNavigateState : BeaconViewState() {

    /**
     * The screen asked for is turned off in the Beacon settings.
     */
    object Unavailable : CustomNavigateState()
}
