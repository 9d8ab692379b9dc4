package co

import com.melvinia.beacon.internal.data.remote.chat.UserApi
import zs.DataSource

/**
 * Reads the chat going on.
 */
class ChatRepository(private val chatDatastore: ChatDatastore) {

    /**
     * @return the chat's Pusher channels, or null with no chat held
     */
    fun fetchChatEnvelope(source: DataSource): ChatEnvelope? = when (source) {
        DataSource.CACHE -> chatDatastore.chat?.envelope
    }

    /**
     * The agent who is leaving is the one still assigned.
     */
    fun getLeavingAgent(): UserApi? = chatDatastore.assignedAgent
}
