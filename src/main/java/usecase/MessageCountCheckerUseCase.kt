/*
 * Fetches the chat's events again when the backend reports more of them than the datastore holds.
 * It returns without a request when the datastore has no chat. Otherwise it compares the backend's
 * count with the local count, and it reloads only when the backend's count is higher.
 */
package usecase

import chat.ChatDatastore
import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi

/**
 * Compares the backend's count of the chat's events with the events held, and fetches the ones
 * missed. A failure is thrown to the caller.
 */
class MessageCountCheckerUseCase(
    private val api: BeaconApiClient,
    private val chatDatastore: ChatDatastore
) {

    fun execute() {
        val chatId = chatDatastore.chat?.id ?: return
        // Bot events are left out of the local count. For example, 4 non-bot events against a
        // backend count of 5 trigger a fetch.
        val localCount = chatDatastore.events().count { it.type != ChatEventApi.TYPE_BOT }
        if (api.getMessageCount(chatId) > localCount) {
            // The full event list is fetched, not only the missing events, and each event is
            // passed to saveEvent.
            api.getChatEvents(chatId).forEach(chatDatastore::saveEvent)
        }
    }
}
