/*
 * Turns a realtime event's name and JSON payload into an event value, choosing by name and reading
 * the payload with one of two parsers. Any exception, from unreadable JSON to an unknown end
 * reason, is logged and yields Unsupported, so callers get a value rather than an exception.
 */
package com.melvinia.beacon.internal.data.realtime

import json.ParserFactory
import logging.Logger
import chatstate.ChatState

/**
 * Reads a realtime event from its name and JSON data.
 */
class RealtimeEventParser(parserFactory: ParserFactory) {

    /**
     * Each parser is built once per instance, not once per event.
     */
    private val chatEventParser = parserFactory.create(RealTimeChatEventApi::class.java)
    private val userEventParser = parserFactory.create(RealTimeEventWithUserApiWrapper::class.java)

    fun parse(eventName: String, data: String): RealtimeEventData = try {
        when (EventType.fromEventName(eventName)) {
            EventType.MESSAGE_ADDED -> chatEvent(data).let { RealtimeEventData.AddMessage(it.chatId, it.eventId) }
            EventType.MESSAGE_UPDATED -> chatEvent(data).let { RealtimeEventData.UpdateMessage(it.chatId, it.eventId) }
            // Only an added event of type agent-left is handled; any other type gives Unsupported
            // with the raw payload.
            EventType.EVENT_ADDED -> chatEvent(data).let {
                if (it.type == AGENT_LEFT) RealtimeEventData.AgentLeft(it.chatId) else RealtimeEventData.Unsupported(eventName, data)
            }
            EventType.CHAT_ENDED -> chatEvent(data).let {
                // valueOf needs the reason to match an EndReason name exactly, for example
                // CUSTOMER_ENDED; anything else throws and ends as Unsupported.
                RealtimeEventData.EndChat(it.chatId, ChatState.EndReason.valueOf(it.reason))
            }
            EventType.CUSTOMER_INACTIVE -> RealtimeEventData.InactivityCustomer
            EventType.AGENT_JOINED -> RealtimeEventData.AgentJoined(userEvent(data).user)
            EventType.USER_TYPING -> RealtimeEventData.AgentTyping(userEvent(data).isNote)
            EventType.USER_STOPPED_TYPING -> RealtimeEventData.AgentTypingStopped(userEvent(data).isNote)
            null -> RealtimeEventData.Unsupported(eventName, data)
        }
    } catch (e: Exception) {
        Logger.warn(e, "Unreadable realtime event $eventName")
        RealtimeEventData.Unsupported(eventName, data)
    }

    /**
     * A payload that parses to null fails this check and also becomes Unsupported.
     */
    private fun chatEvent(data: String) = checkNotNull(chatEventParser.fromJson(data))

    private fun userEvent(data: String) = checkNotNull(userEventParser.fromJson(data)).event

    private companion object {
        /**
         * The type of an added chat event that tells the assigned agent left.
         */
        const val AGENT_LEFT = "agent-left"
    }
}
