/*
 * Serves chat data to other classes, reading the in-memory store and, for a single event, the
 * backend.
 */
package chat

import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import datasource.DataSource

/**
 * Reads the chat going on, from memory or the backend.
 */
class ChatRepository(
    private val chatDatastore: ChatDatastore,
    private val api: BeaconApiClient
) {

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

    /**
     * Fetches the held chat's event [eventId] and adds it, or puts it in place of the one held.
     */
    fun fetchEvent(eventId: String) {
        // With no chat held, the event id is dropped without a backend call.
        val chatId = chatDatastore.chat?.id ?: return
        // A backend failure throws out to the caller, and nothing is saved then.
        chatDatastore.saveEvent(api.getChatEvent(chatId, eventId))
    }
}
