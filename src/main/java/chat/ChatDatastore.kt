/*
 * Keeps the chat in progress in memory, shared by classes that read and write it from any thread.
 * Setting the agent or the end reason signals observers; the typing flag and the events change
 * silently.
 */
package chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import java.util.concurrent.CopyOnWriteArrayList
import chatstate.ChatState

/**
 * The chat going on, in memory: the chat with its Pusher channels, its events, and its state.
 */
class ChatDatastore {

    @Volatile
    var chat: ChatApi? = null

    private val chatStateRelay = MutableLiveData<Unit>()

    /**
     * Posted on the main thread whenever the assigned agent or the end reason changes.
     */
    val chatStateChanges: LiveData<Unit> = chatStateRelay

    @Volatile
    var assignedAgent: UserApi? = null
        set(value) {
            field = value
            // postValue may be called off the main thread; quick successive posts reach observers
            // as one delivery.
            chatStateRelay.postValue(Unit)
        }

    @Volatile
    var isAgentTyping: Boolean = false

    @Volatile
    var endReason: ChatState.EndReason? = null
        set(value) {
            field = value
            chatStateRelay.postValue(Unit)
        }

    private val events = CopyOnWriteArrayList<ChatEventApi>()

    fun containsChat(chatId: String): Boolean = chat?.id == chatId

    /**
     * A copy, so callers never hold the live list.
     */
    fun events(): List<ChatEventApi> = events.toList()

    /**
     * Adds the event, or replaces the one with its id.
     */
    @Synchronized
    fun saveEvent(event: ChatEventApi) {
        // Holding one lock across the lookup and the write means two saves of one id never both
        // add it.
        val index = events.indexOfFirst { it.id == event.id }
        if (index >= 0) events[index] = event else events.add(event)
    }
}

/**
 * A chat and the Pusher channels that carry its events.
 */
data class ChatApi(
    val id: String,
    val envelope: ChatEnvelope
)

data class ChatEnvelope(
    val pusherPresence: String,
    val pusherPrivate: String
)
