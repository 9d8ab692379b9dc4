/*
 * Records in the shared chat store whether the agent is typing.
 */
package chatevents

import chat.ChatDatastore

class AgentTypingUseCase(private val chatDatastore: ChatDatastore) {

    fun execute(isTyping: Boolean) {
        chatDatastore.isAgentTyping = isTyping
    }
}
