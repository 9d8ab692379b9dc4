package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.remote.chat.UserApi

/**
 * The data of a realtime event about a user: an agent who joined or types, or the customer typing.
 */
data class RealTimeEventWithUserApiWrapper(
    val event: RealTimeEventUserWrapper
)

/**
 * @param isNote true when the agent types a note, which the customer doesn't see
 */
data class RealTimeEventUserWrapper(
    val user: UserApi,
    val isNote: Boolean = false
)

/**
 * The data of a realtime event about the chat's messages and state.
 */
internal data class RealTimeChatEventApi(
    val chatId: String,
    val eventId: String = "",
    val type: String = "",
    val reason: String = ""
)
