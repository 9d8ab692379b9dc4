/*
 * Marks a chat as started by the agent who joined it, in the shared chat datastore.
 */
package startchat

import chat.ChatDatastore
import com.melvinia.beacon.internal.data.remote.chat.UserApi

/**
 * Starts the chat with the agent who joined it.
 */
class StartChatUseCase(private val chatDatastore: ChatDatastore) {

    fun execute(agent: UserApi) {
        // The end reason is cleared before the agent is stored, so the chat no longer counts as
        // ended once it has an agent.
        chatDatastore.endReason = null
        chatDatastore.assignedAgent = agent
    }
}
