/*
 * The repository fetches the event again and replaces the stored one that has the same id.
 */
package chatevents

import chat.ChatRepository

/**
 * Fetches an edited message again and puts it in place of the old one.
 */
class MessageUpdatedUseCase(private val chatRepository: ChatRepository) {

    fun execute(eventId: String) {
        chatRepository.fetchEvent(eventId)
    }
}
