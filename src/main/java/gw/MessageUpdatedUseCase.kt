package gw

import co.ChatDatastore
import com.melvinia.beacon.internal.data.remote.BeaconApiClient

/**
 * Fetches an edited message again and puts it in place of the old one.
 */
class MessageUpdatedUseCase(
    private val api: BeaconApiClient,
    private val chatDatastore: ChatDatastore
) {

    fun execute(eventId: String) {
        val chatId = chatDatastore.chat?.id ?: return
        chatDatastore.saveEvent(api.getChatEvent(chatId, eventId))
    }
}
