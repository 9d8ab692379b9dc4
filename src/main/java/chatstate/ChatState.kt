/*
 * Reads and changes the chat's status through the shared chat store. Ending a chat records the
 * reason before it clears the agent.
 */
package chatstate

import chat.ChatDatastore

/**
 * The state of the chat going on: whether an agent serves it, and how it ended.
 */
class ChatState(private val chatDatastore: ChatDatastore) {

    enum class EndReason {
        AGENT_ENDED,
        CUSTOMER_ENDED,
        CUSTOMER_INACTIVE,

        /**
         * The chat ended while no agent served it.
         */
        STALE_UNASSIGNED
    }

    /**
     * Active while a chat is held, an agent serves it and it has not ended.
     */
    fun isChatActive(): Boolean =
        chatDatastore.chat != null && chatDatastore.assignedAgent != null && chatDatastore.endReason == null

    /**
     * Drops the agent and the typing state, so the chat waits for an agent again.
     */
    fun reset() {
        chatDatastore.assignedAgent = null
        chatDatastore.isAgentTyping = false
    }

    fun endChat(reason: EndReason) {
        chatDatastore.endReason = reason
        // The end reason is set first, so observers woken by clearing the agent already see the
        // reason.
        reset()
    }
}
