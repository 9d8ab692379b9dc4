/*
 * Lists the header outcomes, which line up one to one with ChatMotionSceneDelegate's transitions;
 * AgentLeft carries the same hasAgents flag.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

internal sealed class ChatHeaderEvent {

    object AgentAssigned : ChatHeaderEvent()

    data class AgentLeft(val hasAgents: Boolean) : ChatHeaderEvent()

    object AgentsAvailable : ChatHeaderEvent()

    object WaitingForAgent : ChatHeaderEvent()

    object Ended : ChatHeaderEvent()

    object Dismiss : ChatHeaderEvent()
}
