/*
 * Lists the inputs to the chat header: new agent lists, an assignment, an agent leaving, the chat
 * ending with or without animation, and dismissal.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import domain.ChatAgent

internal sealed class ChatHeaderAction {

    data class UpdateAgents(val agents: List<ChatAgent>) : ChatHeaderAction()

    data class AssignAgent(val agent: ChatAgent) : ChatHeaderAction()

    /**
     * The assigned agent left; [agents] are the ones still available.
     */
    data class AgentLeft(val agents: List<ChatAgent>) : ChatHeaderAction()

    data class End(val shouldAnimate: Boolean) : ChatHeaderAction()

    object Dismiss : ChatHeaderAction()
}
