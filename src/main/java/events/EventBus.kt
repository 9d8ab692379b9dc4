/*
 * Wraps a buffered channel as a flow that collectors share.
 */
package events

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Carries one-off events: each sent event is received once, by one collector, and events sent
 * while nobody collects wait in the buffer.
 */
class EventBus<E> {

    private val channel = Channel<E>(Channel.BUFFERED)

    val flow: Flow<E> = channel.receiveAsFlow()

    suspend fun send(event: E) {
        // Suspends while the buffer is full instead of dropping the event.
        channel.send(event)
    }
}
