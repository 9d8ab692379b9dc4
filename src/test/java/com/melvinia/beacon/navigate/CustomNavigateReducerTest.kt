/*
 * Tests that the custom navigation reducer turns screen selectors into events, or into Error or
 * Unavailable states. The first test uses the Koin-provided reducer. The other two build the
 * reducer by hand around a use case with docs turned off, or around one that throws.
 */
package com.melvinia.beacon.navigate

import actions.CustomNavigateAction
import android.content.Context
import com.melvinia.beacon.TestKoin
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateEvent
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateReducer
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateState
import com.melvinia.beacon.waitUntil
import customnavigate.CustomNavigateUseCase
import datastore.BeaconDataStore
import mvi.BeaconViewEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomNavigateReducerTest {

    @get:Rule
    val koin = TestKoin()

    /**
     * The argument defaults to empty for selectors that need none.
     */
    private fun navigate(reducer: CustomNavigateReducer, selector: BeaconScreenSelector, argument: String = "") {
        reducer.reduce(CustomNavigateAction.Navigate(selector, argument), reducer.getCurrentState())
    }

    @Test
    fun `navigation opens, starts, closes and opens with an argument`() {
        val reducer = GlobalContext.get().get<CustomNavigateReducer>()
        val events = mutableListOf<BeaconViewEvent>()
        reducer.viewEvents().observeForever { events.add(it) }
        navigate(reducer, BeaconScreenSelector.HOME)
        // Each wait lets one event arrive before the next action is sent, so the order of the
        // event list is fixed.
        waitUntil { events.size == 1 }
        navigate(reducer, BeaconScreenSelector.CHAT)
        waitUntil { events.size == 2 }
        navigate(reducer, BeaconScreenSelector.CLOSE)
        waitUntil { events.size == 3 }
        navigate(reducer, BeaconScreenSelector.ARTICLE, "a1")
        waitUntil { events.size == 4 }
        val expected = listOf(CustomNavigateEvent.Opened, CustomNavigateEvent.Started, CustomNavigateEvent.Closed, CustomNavigateEvent.OpenedWith("a1"))
        assertEquals(expected, events)

        // A blank article id is rejected, and the reducer's state becomes an Error holding an
        // IllegalArgumentException.
        navigate(reducer, BeaconScreenSelector.ARTICLE, " ")
        waitUntil { reducer.getCurrentState() is BeaconViewState.Error }
        assertTrue((reducer.getCurrentState() as BeaconViewState.Error).throwable is IllegalArgumentException)
    }

    @Test
    fun `docs turned off make docs screens unavailable`() {
        // The datastore is built with docs turned off, so screens that depend on docs report
        // Unavailable. HOME is checked through the use case directly.
        val useCase = CustomNavigateUseCase(BeaconDataStore(GlobalContext.get().get<Context>(), docsEnabled = false))
        assertEquals(CustomNavigateUseCase.Result.Unavailable, useCase.navigate(BeaconScreenSelector.HOME, ""))
        val reducer = CustomNavigateReducer(useCase)
        navigate(reducer, BeaconScreenSelector.ARTICLE, "a1")
        // Through the reducer, an unavailable article screen becomes the Unavailable state rather
        // than an event.
        waitUntil { reducer.getCurrentState() == CustomNavigateState.Unavailable }
    }

    @Test
    fun `a failure inside the use case becomes an error state`() {
        val failure = IllegalStateException("No screen")
        val reducer = CustomNavigateReducer(object : CustomNavigateUseCase(GlobalContext.get().get()) {
            // Every navigation through this use case throws the given exception.
            override fun navigate(selector: BeaconScreenSelector, argument: String) = throw failure
        })
        navigate(reducer, BeaconScreenSelector.HOME)
        // The wait compares the state with a new Error around the same exception, so it holds only
        // when the reducer wrapped that exact exception.
        waitUntil { reducer.getCurrentState() == BeaconViewState.Error(failure) }
    }
}
