/*
 * Runs the chat activity under Robolectric and checks that its header follows agent changes, the
 * keyboard, realtime events and recreation. It also checks that the foreground monitor tracks
 * resume and pause. Helpers read texts by view id and the motion layout's end state, and they run
 * posted main-thread work.
 */
package com.melvinia.beacon.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import chat.ChatApi
import chat.ChatDatastore
import chat.ChatEnvelope
import com.melvinia.beacon.TestKoin
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityForegroundStatusMonitor
import com.melvinia.beacon.waitUntil
import domain.ChatAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BeaconApiStub

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    @get:Rule
    val koin = TestKoin()

    /**
     * The activity is built lazily, on first use, so a test can prepare the datastore before the
     * activity starts.
     */
    private val controller by lazy { Robolectric.buildActivity(ChatActivity::class.java).setup() }
    private val activity get() = controller.get()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun endState() = activity.binding.chatMotionLayout.endState
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun `the chat header follows the agents`() {
        activity.chatHeaderView.updateAgents(listOf(ChatAgent("Ada Lovelace"), ChatAgent("Alan Turing")))
        waitUntil { text(R.id.title).isNotEmpty() }
        assertEquals("Chat with us" to "An agent will be with you shortly", text(R.id.title) to text(R.id.subtitle1))
        val avatars = activity.findViewById<AgentsView>(R.id.headerAvatars)
        // Each avatar shows the first letters of an agent's two name parts, in the order the
        // agents are listed.
        assertEquals(listOf("AL", "AT"), (0 until avatars.childCount).map {
            ((avatars.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString()
        })
        assertEquals(R.id.hs_beacon_header_agents, endState())

        activity.chatHeaderView.assignAgent(ChatAgent("Grace Hopper"))
        idle()
        assertEquals("Grace Hopper", text(R.id.assignedAgentName))
        assertEquals(R.id.hs_beacon_header_assigned, endState())

        // An empty agent list moves the header to its waiting state.
        activity.chatHeaderView.showAgents(emptyList())
        idle()
        assertEquals(R.id.hs_beacon_header_waiting, endState())

        activity.chatHeaderView.end()
        idle()
        assertEquals("This chat has ended", text(R.id.title))
        assertEquals(R.id.hs_beacon_header_ended, endState())

        // Insets that mark the keyboard as visible are dispatched to the content view, and the
        // header moves to its dismissed state.
        val insets = WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), true).build()
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(android.R.id.content), insets)
        idle()
        assertEquals(R.id.hs_beacon_header_dismissed, endState())
    }

    @Test
    fun `the header follows the realtime chat, from agent joined to chat ended`() {
        koin.api.putChat("c1")
        GlobalContext.get().get<ChatDatastore>().chat = ChatApi("c1", ChatEnvelope("presence-chat-c1", "private-chat-c1"))
        // Reading the property starts the activity after the chat is in place, so it connects to
        // that chat's channels.
        activity
        waitUntil { koin.pusher.subscribed.containsAll(listOf("presence-chat-c1", "private-chat-c1")) }
        koin.api.agentJoins("c1", BeaconApiStub.AGENT)
        waitUntil { text(R.id.assignedAgentName) == "Ada Agent" }
        koin.api.endChat("c1", "AGENT_ENDED")
        waitUntil { text(R.id.title) == "This chat has ended" }
        assertEquals(R.id.hs_beacon_header_ended, endState())
        // The activity is paused and stopped before the test ends.
        controller.pause().stop()
    }

    @Test
    fun `the header survives recreation and its buttons reach the activity`() {
        activity.chatHeaderView.updateAgents(listOf(ChatAgent("Ada Lovelace")))
        idle()
        // After recreation, the header still shows the title it had before.
        controller.recreate()
        idle()
        assertEquals("Chat with us", text(R.id.title))

        // Clicking the exit button finishes the activity.
        activity.findViewById<View>(R.id.btnExit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `the foreground monitor follows resume and pause`() {
        controller.resume()
        // The monitor comes from Koin and reflects the activity's resumed state.
        val monitor = GlobalContext.get().get<ChatActivityForegroundStatusMonitor>()
        assertTrue(monitor.isForeground())
        controller.pause()
        assertFalse(monitor.isForeground())
    }
}
