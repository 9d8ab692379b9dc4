/*
 * Maps a screen selector to a navigation result. Home and article depend on docs being enabled,
 * while chat and close always succeed.
 */
package customnavigate

import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import datastore.BeaconDataStore

/**
 * Decides what a host app's navigation request leads to, from the selector, its argument and the
 * Beacon settings.
 */
open class CustomNavigateUseCase(private val beaconDataStore: BeaconDataStore) {

    sealed class Result {
        object Opened : Result()
        object Started : Result()
        object Closed : Result()
        data class OpenedWith(val value: String) : Result()
        object Unavailable : Result()
        data class Failed(val error: Throwable) : Result()
    }

    /**
     * @param argument the article id for [BeaconScreenSelector.ARTICLE]; the others take none
     */
    open fun navigate(selector: BeaconScreenSelector, argument: String): Result = when (selector) {
        BeaconScreenSelector.HOME -> if (beaconDataStore.isDocsEnabled()) Result.Opened else Result.Unavailable
        // Docs are checked before the argument, so with docs off even a blank id gives
        // Unavailable. With docs on, "  " fails and "42" yields OpenedWith("42").
        BeaconScreenSelector.ARTICLE -> when {
            !beaconDataStore.isDocsEnabled() -> Result.Unavailable
            argument.isBlank() -> Result.Failed(IllegalArgumentException("An article id is needed"))
            else -> Result.OpenedWith(argument)
        }
        // The when has no else branch, so a new selector value fails to compile until it gets a
        // branch.
        BeaconScreenSelector.CHAT -> Result.Started
        BeaconScreenSelector.CLOSE -> Result.Closed
    }
}
