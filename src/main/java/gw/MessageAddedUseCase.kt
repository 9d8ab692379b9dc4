package gw

import co.ChatDatastore
import com.melvinia.beacon.internal.data.remote.BeaconApiClient

/**
 * Fetches a message the backend announced and adds it to the chat.
 */
class MessageAddedUseCase(
    private val api: BeaconApiClient,
    private val chatDatastore: ChatDatastore
) {

    fun execute(eventId: String) {
        val chatId = chatDatastore.chat?.id ?: return
        chatDatastore.saveEvent(api.getChatEvent(chatId, eventId))
    }
}
