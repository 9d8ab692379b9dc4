/*
 * Feeds ChatHeaderReducer one action at a time under Robolectric and checks its view state and the
 * events it posts to its LiveData. The reducer's coroutines run on the main dispatcher, so each
 * action is followed by idling the main looper before the next action or assertion. An observer
 * registered at construction collects the events. Failures in async work are collected through the
 * CoroutineConfig handler.
 */
package com.melvinia.beacon.ui

import android.os.Bundle
import android.os.Looper
import chatheader.ChatHeaderStatus
import chatheader.ChatHeaderViewState
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderAction
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderEvent
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import domain.ChatAgent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import mvi.CoroutineConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.StringResolver

@RunWith(RobolectricTestRunner::class)
class ChatHeaderReducerTest {

    private val errors = mutableListOf<Pair<String, Throwable>>()
    private val config = CoroutineConfig(errorHandler = { name, _, e -> errors.add(name to e) })
    private val reducer = newReducer()
    private val events = mutableListOf<ChatHeaderEvent>()
    private val ada = ChatAgent("Ada")

    /**
     * Every reducer here, the restored one included, gets a scope on the main dispatcher, so its
     * work runs only when the test idles the main looper.
     */
    private fun newReducer() = ChatHeaderReducer(config, StringResolver(RuntimeEnvironment.getApplication()))
        .apply { attachScope(CoroutineScope(Dispatchers.Main)) }

    /**
     * Each action is reduced against the current view state, so later actions see the effect of
     * earlier ones. Idling after each one runs its posted main-thread work before the next action
     * arrives.
     */
    private fun dispatch(vararg actions: ChatHeaderAction) = actions.forEach {
        reducer.reduce(it, reducer.viewState as ChatHeaderViewState)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val state get() = reducer.viewState as ChatHeaderViewState

    init {
        reducer.liveData.observeForever { events.add(it) }
    }

    @Test
    fun `agents wait while one is assigned and the same agent is assigned once`() {
        // An empty agent list should give WaitingForAgent and the first assignment AgentAssigned.
        // The repeated assignment of the same agent and the later update should add no events.
        dispatch(ChatHeaderAction.UpdateAgents(emptyList()), ChatHeaderAction.AssignAgent(ada), ChatHeaderAction.AssignAgent(ada))
        dispatch(ChatHeaderAction.UpdateAgents(listOf(ChatAgent("Bob"))))
        assertEquals(listOf(ChatHeaderEvent.WaitingForAgent, ChatHeaderEvent.AgentAssigned), events)
        assertEquals(listOf(ChatAgent("Bob")), state.agents?.agents)
        assertEquals(ChatHeaderStatus.AGENTS, state.status)
    }

    @Test
    fun `an agent leaving counts only after an assignment`() {
        // Before any assignment, a leaving agent leaves the status INITIAL. After an assignment,
        // the same action clears the assigned agent even when a different agent is named.
        dispatch(ChatHeaderAction.AgentLeft(listOf(ada)))
        assertEquals(ChatHeaderStatus.INITIAL, state.status)
        dispatch(ChatHeaderAction.AssignAgent(ada), ChatHeaderAction.AgentLeft(listOf(ChatAgent("Bob"))))
        assertEquals(ChatHeaderEvent.AgentLeft(hasAgents = true), events.last())
        assertEquals(null to ChatHeaderStatus.AGENT_LEFT, state.assignedAgent to state.status)
    }

    @Test
    fun `ending without animation changes the title only`() {
        dispatch(ChatHeaderAction.End(shouldAnimate = false))
        assertEquals("This chat has ended" to ChatHeaderStatus.ENDED, state.title to state.status)
        assertEquals(emptyList<ChatHeaderEvent>(), events)
    }

    @Test
    fun `state is restored from a bundle and events sent unobserved arrive once`() {
        dispatch(ChatHeaderAction.AssignAgent(ada))
        val bundle = Bundle().also(reducer::saveState)
        val restored = newReducer().apply { restoreState(bundle) }
        assertEquals(state, restored.viewState)

        // Both events are sent before anything observes the restored reducer. They must reach the
        // first observer, in order, once the looper is idled.
        restored.handleViewEvent(ChatHeaderEvent.Ended)
        restored.handleViewEvent(ChatHeaderEvent.Dismiss)
        val received = mutableListOf<ChatHeaderEvent>()
        restored.liveData.observeForever { received.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ChatHeaderEvent.Ended, ChatHeaderEvent.Dismiss), received)
    }

    @Test
    fun `failures in the reducer's work reach the configured error handler`() {
        val failure = IllegalStateException("boom")
        // The handler is expected to receive the reducer's class name as the name, paired with the
        // very throwable that was thrown.
        reducer.runAsync { throw failure }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ChatHeaderReducer" to failure), errors)
    }
}
