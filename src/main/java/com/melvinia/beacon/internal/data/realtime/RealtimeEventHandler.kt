/*
 * Turns incoming realtime events into chat updates. The parser turns each named event into a typed
 * object, and a when dispatches it to one private handler per subtype. Every handler launches its
 * work on one background scope, so handle does not wait for that work to finish. The message,
 * agent-left and chat-ended handlers first check that the event's chat is known to the datastore
 * and drop the event otherwise. Launched work that throws is logged by a shared exception handler.
 */
package com.melvinia.beacon.internal.data.realtime

import startchat.StartChatUseCase
import chat.ChatDatastore
import chat.ChatRepository
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import logging.Logger
import chatevents.AgentTypingUseCase
import chatevents.MessageAddedUseCase
import chatevents.MessageUpdatedUseCase
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import chatstate.ChatState
import chatstate.HelpBot
import kotlin.coroutines.CoroutineContext

/**
 * Handles realtime events and updates the chat state accordingly.
 */
class RealtimeEventHandler(
    private val chatRepository: ChatRepository,
    private val parser: RealtimeEventParser,
    private val chatState: ChatState,
    private val helpBot: HelpBot,
    private val agentTypingUseCase: AgentTypingUseCase,
    private val messageAddedUseCase: MessageAddedUseCase,
    private val messageUpdatedUseCase: MessageUpdatedUseCase,
    private val chatDatastore: ChatDatastore,
    private val startChatUseCase: StartChatUseCase,
    ioContext: CoroutineContext = Dispatchers.IO
) {

    /**
     * With a supervisor job, one failed launch does not cancel the scope or the other running
     * handlers.
     */
    private val job = SupervisorJob()
    /**
     * Exceptions thrown inside launched blocks reach this handler, which only logs them, so the
     * event that caused them has no further effect.
     */
    private val logExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            Logger.error(
                throwable,
                " RealtimeEventHandler CoroutineExceptionHandler Caught ${throwable.message}"
            )
        }

    private val backgroundScope = CoroutineScope(ioContext + job + logExceptionHandler)

    /**
     * There is no chat-id check here, so every join event starts a chat with the joined agent.
     */
    private fun handleAgentAdded(agent: UserApi) {
        backgroundScope.launch {
            Logger.debug("Agent added $agent")
            startChatUseCase.execute(agent)
        }
    }

    private fun handleAgentLeftChat(chatId: String) {
        if (chatDatastore.containsChat(chatId)) {
            backgroundScope.launch {
                // A null leaving agent still notifies the help bot, with an empty display name.
                // The bot is told before the chat state is reset.
                val leavingAgent = chatRepository.getLeavingAgent()
                Logger.info("Agent left $leavingAgent")
                val displayName = leavingAgent?.displayName ?: ""
                helpBot.agentLeft(displayName)
                chatState.reset()
            }
        }
    }

    /**
     * Sends typing true; handleAgentTypingStopped below sends the matching false.
     */
    private fun handleAgentTyping(isNote: Boolean) {
        // Agent typing in notes is not shown
        if (isNote.not()) {
            backgroundScope.launch {
                agentTypingUseCase.execute(isTyping = true)
            }
        }
    }

    private fun handleAgentTypingStopped(isNote: Boolean) {
        // Agent typing in notes is not shown
        if (isNote.not()) {
            backgroundScope.launch {
                agentTypingUseCase.execute(isTyping = false)
            }
        }
    }

    private fun handleChatEnded(realtimeEventData: RealtimeEventData.EndChat) {
        if (chatDatastore.containsChat(realtimeEventData.chatId)) {
            backgroundScope.launch {
                // The event's reason is kept only while the chat is active. For example, an end
                // event for an inactive chat ends it with STALE_UNASSIGNED, whatever reason it
                // carried.
                val reason =
                    if (chatState.isChatActive()) realtimeEventData.reason else ChatState.EndReason.STALE_UNASSIGNED
                chatState.endChat(reason)
            }
        }
    }

    /**
     * Unlike the message handlers, this runs with no chat check, for any chat.
     */
    private fun handleInactivityCustomer() {
        backgroundScope.launch {
            helpBot.inactivityCustomer()
        }
    }

    private fun handleMessageUpdated(eventId: String, chatId: String) {
        if (chatDatastore.containsChat(chatId)) {
            backgroundScope.launch {
                messageUpdatedUseCase.execute(eventId)
            }
        }
    }

    /**
     * The chat id only filters the event; the use case receives just the event id.
     */
    private fun handleMessageAdded(eventId: String, chatId: String) {
        if (chatDatastore.containsChat(chatId)) {
            backgroundScope.launch {
                messageAddedUseCase.execute(eventId)
            }
        }
    }

    /**
     * Any parsed result that matches none of the listed subtypes is logged as a warning and
     * dropped.
     */
    fun handle(eventName: String, data: String) {
        val event = parser.parse(eventName, data)
        when (event) {
            is RealtimeEventData.AddMessage -> handleMessageAdded(event.eventId, event.chatId)
            is RealtimeEventData.UpdateMessage -> handleMessageUpdated(
                event.eventId,
                event.chatId
            )
            is RealtimeEventData.InactivityCustomer -> handleInactivityCustomer()
            is RealtimeEventData.AgentJoined -> handleAgentAdded(event.agent)
            is RealtimeEventData.EndChat -> handleChatEnded(event)
            is RealtimeEventData.AgentLeft -> handleAgentLeftChat(event.chatId)
            is RealtimeEventData.AgentTyping -> handleAgentTyping(event.isNote)
            is RealtimeEventData.AgentTypingStopped -> handleAgentTypingStopped(event.isNote)
            else -> Logger.warn("Ignoring realtime Event $event")
        }
    }
}
