/*
 * Maps event names, as received, to the types the parser handles.
 */
package com.melvinia.beacon.internal.data.realtime

/**
 * The realtime chat events, by their name on the wire. Events that one Pusher client triggers for
 * the others on a channel are client events, whose names start with `client-`.
 */
enum class EventType(val eventName: String) {
    MESSAGE_ADDED("message-added"),
    MESSAGE_UPDATED("message-updated"),
    EVENT_ADDED("event-added"),
    CHAT_ENDED("chat-ended"),
    CUSTOMER_INACTIVE("customer-inactive"),
    AGENT_JOINED("agent-joined"),
    USER_TYPING("client-user-typing"),
    USER_STOPPED_TYPING("client-user-stopped-typing");

    /**
     * Gives the wire name, so string templates print the event as received.
     */
    override fun toString(): String = eventName

    companion object {
        /**
         * An unknown name gives null, which the parser treats as unsupported; matching is exact
         * and case-sensitive.
         */
        fun fromEventName(eventName: String): EventType? = entries.firstOrNull { it.eventName == eventName }
    }
}
