/*
 * Turns chat header actions into new header view states and one-off view events. reduce sends each
 * action to a handler that copies the previous state with a new status, titles and agent data, and
 * publishes it through reduceState. Depending on the case, the handler then emits an event through
 * handleViewEvent that the view turns into a transition. Several handlers return early when
 * nothing changed or no agent is assigned, and then neither a state nor an event is emitted.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import agentsui.toAgentsUi

import chatheader.ChatHeaderStatus
import chatheader.ChatHeaderViewState

import com.melvinia.common.mvi.MviReducer

import domain.ChatAgent

import mvi.CoroutineConfig

import resources.StringResolver

internal class ChatHeaderReducer(
  coroutineConfig: CoroutineConfig,
  private val stringResolver: StringResolver
) : MviReducer<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>(coroutineConfig) {

  override fun reduce(
    action: ChatHeaderAction,
    previousState: ChatHeaderViewState
  ) {
    when (action) {
      is ChatHeaderAction.UpdateAgents ->
        updateAgents(action.agents, previousState)
      is ChatHeaderAction.AssignAgent ->
        assignAgent(action.agent, previousState)
      is ChatHeaderAction.AgentLeft ->
        removeAgent(action.agents, previousState)
      is ChatHeaderAction.End ->
        endSession(previousState, action.shouldAnimate)
      is ChatHeaderAction.Dismiss ->
        dismiss()
    }
  }

  override fun initialState(): ChatHeaderViewState =
    ChatHeaderViewState(status = ChatHeaderStatus.INITIAL)

  override val reducerName: String = "ChatHeaderReducer"

  private fun assignAgent(
    assignedAgent: ChatAgent,
    previousState: ChatHeaderViewState
  ) {
    // Assigning the same agent again is ignored, so the AgentAssigned transition is not replayed.
    if (previousState.assignedAgent == assignedAgent) return

    reduceState(
      previousState.copy(
        status = ChatHeaderStatus.AGENT_ASSIGNED,
        assignedAgent = assignedAgent
      )
    )

    handleViewEvent(ChatHeaderEvent.AgentAssigned)
  }

  private fun removeAgent(
    beaconAgents: List<ChatAgent>,
    previousState: ChatHeaderViewState
  ) {
    // With no assigned agent there is nothing to remove, so the action is dropped entirely.
    if (previousState.assignedAgent == null) return

    val agents = beaconAgents.toAgentsUi()
    // Taken from the converted list so the event can tell the view whether other agents remain to
    // be shown.
    val hasAgents = !agents.agents.isEmpty()

    reduceState(
      previousState.copy(
        status = ChatHeaderStatus.AGENT_LEFT,
        title = stringResolver.chatHeaderTitle(),
        message = stringResolver.chatHeaderSubtitle(),
        agents = agents,
        assignedAgent = null
      )
    )

    handleViewEvent(ChatHeaderEvent.AgentLeft(hasAgents))
  }

  private fun updateAgents(
    beaconAgents: List<ChatAgent>,
    previousState: ChatHeaderViewState
  ) {
    val agents = beaconAgents.toAgentsUi()

    // The comparison runs after conversion, so an identical agent list produces no new state and
    // no event.
    if (previousState.agents == agents) return

    reduceState(
      previousState.copy(
        status = ChatHeaderStatus.AGENTS,
        title = stringResolver.chatHeaderTitle(),
        message = stringResolver.chatHeaderSubtitle(),
        agents = agents
      )
    )

    // The AGENTS state above is still stored; only the event is suppressed, so an assigned agent's
    // header stays in place.
    if (previousState.assignedAgent != null) return // Don't show agents if an agent has been assigned

    handleViewEvent(
      if (agents.agents.isEmpty()) {
        ChatHeaderEvent.WaitingForAgent
      } else {
        ChatHeaderEvent.AgentsAvailable
      }
    )
  }

  private fun endSession(
    previousState: ChatHeaderViewState,
    shouldAnimate: Boolean
  ) {
    reduceState(
      previousState.copy(
        status = ChatHeaderStatus.ENDED,
        title = stringResolver.chatEndedTitle()
      )
    )

    // The ENDED state is stored either way; only the animation event depends on the flag.
    if (shouldAnimate) {
      handleViewEvent(ChatHeaderEvent.Ended)
    }
  }

  private fun dismiss() {
    handleViewEvent(ChatHeaderEvent.Dismiss)
  }
}
