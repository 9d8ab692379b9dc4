/*
 * Passes an announced event id to the repository, which fetches and stores the event.
 */
package chatevents

import chat.ChatRepository

/**
 * Fetches a message the backend announced and adds it to the chat.
 */
class MessageAddedUseCase(private val chatRepository: ChatRepository) {

    fun execute(eventId: String) {
        chatRepository.fetchEvent(eventId)
    }
}
