/*
 * The shapes the backend's chat event replies parse into: one event, a list of events, and a
 * count.
 */
package com.melvinia.beacon.internal.data.remote.chat

/**
 * One event of a chat: a message, or a line the help bot adds.
 */
data class ChatEventApi(
    val id: String,
    val type: String,
    val body: String
) {
    companion object {
        /**
         * Marks the lines the help bot adds locally.
         */
        const val TYPE_BOT = "bot"
    }
}

data class ChatEventsApi(val events: List<ChatEventApi>)

data class MessageCountApi(val count: Int)
