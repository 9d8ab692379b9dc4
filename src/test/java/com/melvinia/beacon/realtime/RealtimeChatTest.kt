/*
 * Runs the realtime chat path against the stubs: Pusher events update the chat datastore, outgoing
 * typing events are collapsed, channel auth is retried, and the message count checker fetches
 * missed messages. Before each test, the chat c1 is held both by the API stub and by the
 * datastore, with its presence and private channel names.
 */
package com.melvinia.beacon.realtime

import chat.ChatApi
import chat.ChatDatastore
import chat.ChatEnvelope
import com.melvinia.beacon.TestKoin
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.realtime.MessageCountChecker
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.waitUntil
import com.pusher.client.Pusher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import stubs.BeaconApiStub
import usecase.MessageCountCheckerUseCase
import chatstate.ChatState

@RunWith(RobolectricTestRunner::class)
class RealtimeChatTest {

    @get:Rule
    val koin = TestKoin()

    private val datastore get() = GlobalContext.get().get<ChatDatastore>()
    /**
     * The first channel is the presence channel and the second the private one, matching the
     * envelope built in holdChat.
     */
    private val channels = listOf("presence-chat-c1", "private-chat-c1")
    /**
     * bodies() lists the text of every event in the datastore, so the tests can wait on message
     * content.
     */
    private fun bodies() = datastore.events().map { it.body }

    @Before
    fun holdChat() {
        koin.api.putChat("c1")
        datastore.chat = ChatApi("c1", ChatEnvelope(channels[0], channels[1]))
    }

    @Test
    fun `chat events pushed by the server reach the chat, and typing goes out once`() {
        val synchronizer = GlobalContext.get().get<ChatEventSynchronizerService>()
        synchronizer.start()
        // The synchronizer subscribes to both of the chat's channels, and events are pushed only
        // after that.
        waitUntil { koin.pusher.subscribed.containsAll(channels) }

        koin.api.agentJoins("c1", BeaconApiStub.AGENT)
        waitUntil { datastore.assignedAgent?.displayName == "Ada Agent" }
        koin.api.agentSends("c1", "e1", "Hello")
        waitUntil { bodies() == listOf("Hello") }
        // A second message with the same event id replaces the first body instead of adding one.
        koin.api.agentSends("c1", "e1", "Hello there")
        waitUntil { bodies() == listOf("Hello there") }
        koin.api.agentTypes("c1", typing = true)
        waitUntil { datastore.isAgentTyping }
        koin.api.agentTypes("c1", typing = false)
        waitUntil { !datastore.isAgentTyping }

        val pusherService = GlobalContext.get().get<PusherService>()
        val customer = UserApi("customer", "Cleo Customer")
        // Three typing calls in a row lead to one client event. The sleep below gives any later
        // event time to arrive before single() checks for it.
        repeat(3) { pusherService.sendUserTyping(customer, true) }
        waitUntil { koin.pusher.clientEvents.isNotEmpty() }
        Thread.sleep(300)
        val typing = koin.pusher.clientEvents.single()
        // Typing goes out on the presence channel as a client event. The payload marks it as not a
        // note.
        assertEquals("client-user-typing" to channels[0], typing.event to typing.channel)
        assertEquals("""{"event":{"user":{"id":"customer","displayName":"Cleo Customer"},"isNote":false}}""", typing.data)

        // The agent leaving and the customer going inactive each add a message to the chat.
        koin.api.agentLeaves("c1")
        waitUntil { "Ada Agent has left the chat" in bodies() }
        koin.api.customerInactive("c1")
        waitUntil { "Are you still there? This chat will end soon." in bodies() }
        // The server sends AGENT_ENDED, but the agent has left, so the datastore records
        // STALE_UNASSIGNED. Compare the next test, where the agent is still assigned.
        koin.api.endChat("c1", "AGENT_ENDED")
        waitUntil { datastore.endReason == ChatState.EndReason.STALE_UNASSIGNED }

        synchronizer.stop()
        // Stopping the synchronizer leaves the presence channels not ready.
        assertFalse(pusherService.isPresenceChannelsReady())
    }

    @Test
    fun `events for other chats, notes and unknown events change nothing, and an active chat ends with its reason`() {
        val handler = GlobalContext.get().get<RealtimeEventHandler>()
        // Events go straight to the handler with no connection. An agent-joined event assigns the
        // agent without naming a chat.
        handler.handle("agent-joined", """{"event":{"user":{"id":"a","displayName":"Ada"}}}""")
        // A message for another chat triggers no request, which the e9 check below confirms.
        handler.handle("message-added", """{"chatId":"other","eventId":"e9"}""")
        // A typing event marked as a note does not set the agent's typing flag, and the unknown
        // event is ignored.
        handler.handle("client-user-typing", """{"event":{"user":{"id":"a","displayName":"Ada"},"isNote":true}}""")
        handler.handle("agent-waved", "{}")
        waitUntil { datastore.assignedAgent != null }
        // With an agent assigned, AGENT_ENDED is kept as the end reason.
        handler.handle("chat-ended", """{"chatId":"c1","reason":"AGENT_ENDED"}""")
        waitUntil { datastore.endReason != null }
        assertEquals(ChatState.EndReason.AGENT_ENDED, datastore.endReason)
        assertEquals(listOf(false, false), listOf(datastore.isAgentTyping, koin.api.requests.any { "e9" in it }))
    }

    @Test
    fun `a refused channel auth is retried on the next refresh`() {
        koin.api.refuseAuth = true
        val pusherService = GlobalContext.get().get<PusherService>()
        pusherService.connect()
        val pusher = GlobalContext.get().get<Pusher>()
        // One auth request is made per channel. After both are refused, neither channel exists on
        // the client.
        waitUntil {
            koin.api.requests.count { it == "POST /pusher/auth" } == 2 &&
                pusher.getPresenceChannel(channels[0]) == null && pusher.getPrivateChannel(channels[1]) == null
        }
        koin.api.refuseAuth = false
        // Once auth is allowed again, a refresh subscribes both channels.
        pusherService.refreshConnectionIfNeeded()
        waitUntil { koin.pusher.subscribed.containsAll(channels) }
        waitUntil { pusherService.isPresenceChannelsReady() }
        pusherService.disconnect()
    }

    @Test
    fun `the count check fetches missed messages and stops once the chat is missing`() {
        // The message is stored by the stub but never pushed, so only the count check can find it.
        koin.api.addSilentMessage("c1", "e1", "Missed")
        var refreshes = 0
        val checker = MessageCountChecker(
            MessageCountCheckerUseCase(GlobalContext.get().get(), datastore), ChatErrorHandler(), waitPeriodInMilli = 50
        )
        checker.start { refreshes++ }
        waitUntil { bodies() == listOf("Missed") && refreshes > 0 }
        // After the chat is removed, a count request must still happen, so the checker meets the
        // missing chat before the stop is checked.
        koin.api.removeChat("c1")
        val counted = { koin.api.requests.count { it.endsWith("/count") } }
        val before = counted()
        waitUntil { counted() > before }
        // Requests already in flight get 100 ms to settle. Then no count request may come in 300
        // ms, a span in which a running checker would make several.
        Thread.sleep(100)
        val stoppedAt = counted()
        Thread.sleep(300)
        assertEquals(stoppedAt, counted())
    }
}
