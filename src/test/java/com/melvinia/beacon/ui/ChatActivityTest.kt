package com.melvinia.beacon.ui

import android.widget.TextView
import com.melvinia.beacon.TestKoin
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.waitUntil
import domain.ChatAgent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    @get:Rule
    val koin = TestKoin()

    @Test
    fun `the chat header shows the agents`() {
        val activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()

        activity.chatHeaderView.updateAgents(listOf(ChatAgent("Ada Lovelace"), ChatAgent("Alan Turing")))
        waitUntil { activity.findViewById<TextView>(R.id.title).text.isNotEmpty() }

        assertEquals("Chat with us", activity.findViewById<TextView>(R.id.title).text)
        assertEquals(R.id.hs_beacon_header_agents, activity.binding.chatMotionLayout.endState)
    }
}
