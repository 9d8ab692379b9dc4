/*
 * Asks for a move to one of the selectable screens, with an argument passed along as a string.
 */
package actions

import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import mvi.BeaconAction

sealed class CustomNavigateAction : BeaconAction {

    data class Navigate(val selector: BeaconScreenSelector, val argument: String) : CustomNavigateAction()
}
