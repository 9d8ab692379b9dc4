/*
 * The parsed forms of realtime events that the handler acts on. Each carries only the fields its
 * handling needs, and anything unreadable becomes Unsupported with its raw name and data kept.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.remote.chat.UserApi
import chatstate.ChatState

/**
 * A realtime chat event, read from its name and data.
 */
sealed class RealtimeEventData {

    data class AddMessage(val chatId: String, val eventId: String) : RealtimeEventData()

    data class UpdateMessage(val chatId: String, val eventId: String) : RealtimeEventData()

    /**
     * Has no data; the parser builds it without reading the payload.
     */
    object InactivityCustomer : RealtimeEventData()

    data class AgentJoined(val agent: UserApi) : RealtimeEventData()

    data class EndChat(val chatId: String, val reason: ChatState.EndReason) : RealtimeEventData()

    /**
     * Carries only the chat id; which agent left is read from the chat store.
     */
    data class AgentLeft(val chatId: String) : RealtimeEventData()

    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()

    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()

    /**
     * An event with no handler, or whose data could not be read.
     */
    data class Unsupported(val eventName: String, val data: String) : RealtimeEventData()
}
