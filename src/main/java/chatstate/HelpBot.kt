/*
 * Writes bot lines into the chat's event list, taking the text from the string resolver.
 */
package chatstate

import chat.ChatDatastore
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import java.util.UUID
import resources.StringResolver

/**
 * Adds the bot's own lines to the chat.
 */
class HelpBot(
    private val chatDatastore: ChatDatastore,
    private val stringResolver: StringResolver
) {

    fun agentLeft(agentName: String) {
        say(stringResolver.agentLeftMessage(agentName))
    }

    fun inactivityCustomer() {
        say(stringResolver.inactivityMessage())
    }

    private fun say(text: String) {
        // A fresh random id makes each line a new event rather than a replacement for one already
        // held.
        chatDatastore.saveEvent(ChatEventApi(UUID.randomUUID().toString(), ChatEventApi.TYPE_BOT, text))
    }
}
