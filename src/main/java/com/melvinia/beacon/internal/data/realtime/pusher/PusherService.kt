/*
 * Keeps a Pusher connection subscribed to one presence channel and one private chat channel, and
 * sends the customer's typing events. connect registers a listener, and each time the connection
 * reaches CONNECTED a background coroutine reads the chat envelope from the cache. It stores the
 * envelope's two channel names and subscribes each channel the client does not already hold.
 * disconnect clears those names and the auth-error flags kept by the authorizer and both
 * listeners, while refreshConnectionIfNeeded reads the same flags to decide whether to resubscribe
 * or reconnect. Typing events go out on the stored presence channel through triggerThrottler.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import chat.ChatRepository
import com.melvinia.beacon.internal.data.realtime.EventType.AGENT_JOINED
import com.melvinia.beacon.internal.data.realtime.EventType.CHAT_ENDED
import com.melvinia.beacon.internal.data.realtime.EventType.CUSTOMER_INACTIVE
import com.melvinia.beacon.internal.data.realtime.EventType.EVENT_ADDED
import com.melvinia.beacon.internal.data.realtime.EventType.MESSAGE_ADDED
import com.melvinia.beacon.internal.data.realtime.EventType.MESSAGE_UPDATED
import com.melvinia.beacon.internal.data.realtime.EventType.USER_STOPPED_TYPING
import com.melvinia.beacon.internal.data.realtime.EventType.USER_TYPING
import com.melvinia.beacon.internal.data.realtime.RealTimeEventUserWrapper
import com.melvinia.beacon.internal.data.realtime.RealTimeEventWithUserApiWrapper
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionState.ALL
import com.pusher.client.connection.ConnectionStateChange
import logging.Logger
import json.ParserFactory
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import throttle.Throttler
import datasource.DataSource

internal class PusherService(
    private val chatRepository: ChatRepository,
    private val presenceListener: PusherPresenceChannelEventListener,
    private val privateListener: PusherPrivateChannelEventListener,
    private val pusherAuthorizer: PusherAuthorizer,
    private val pusher: Pusher,
    parser: ParserFactory,
    ioContext: CoroutineContext = Dispatchers.IO,
    job: Job = SupervisorJob(),
    private val triggerThrottler: Throttler = Throttler(100L)
) {

    /**
     * Built once and reused by sendUserTyping to turn each typing event into the JSON payload.
     */
    private val realTimeUserParser = parser.create(RealTimeEventWithUserApiWrapper::class.java)

    /**
     * Coroutines launched in backgroundScope have no caller to rethrow to, so a failure while
     * fetching the envelope or subscribing is logged here instead of escaping.
     */
    private val logExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        val message = "PusherService CoroutineExceptionHandler Caught $throwable"
        Logger.error(exception = throwable, message = message)
    }

    /**
     * With the default SupervisorJob, one failed subscription coroutine does not cancel the scope,
     * so later connect events can still launch new ones.
     */
    private val backgroundScope: CoroutineScope = CoroutineScope(
        ioContext +
                logExceptionHandler +
                job
    )

    /**
     * These are the channels that our Beacon Mobile App will subscribe and receive events from.
     * For example, the app subscribes to a presence and private channel. It will receive events
     * when a user is typing or has joined the room by listening to the presence events.
     */
    internal var presenceChannelName: String = ""
    /**
     * An empty name means no channel is known yet. Both names are set from the envelope and reset
     * to empty by disconnect.
     */
    private var privateChannelName: String = ""

    /**
     * Spread into subscribePrivate as the event names bound to privateListener. presenceChatEvents
     * below does the same for presenceListener.
     */
    private val privateChatEvents = arrayOf(
        MESSAGE_ADDED.toString(), MESSAGE_UPDATED.toString(),
        EVENT_ADDED.toString(), CHAT_ENDED.toString(), CUSTOMER_INACTIVE.toString()
    )

    private val presenceChatEvents = arrayOf(
        AGENT_JOINED.toString(),
        USER_TYPING.toString(),
        USER_STOPPED_TYPING.toString()
    )

    /**
     * Only CONNECTED counts, so CONNECTING, DISCONNECTING and the other states all read as not
     * connected.
     */
    private val isConnected: Boolean
        get() = pusher.connection.state == ConnectionState.CONNECTED

    private val connectionEventListener = object : ConnectionEventListener {
        override fun onConnectionStateChange(connectionStateChange: ConnectionStateChange) {
            val currentState = connectionStateChange.currentState
            val previousState = connectionStateChange.previousState
            Logger.debug("State changed to $currentState from $previousState")
            // Only CONNECTED starts a subscription, so every reconnect re-runs it. The per-channel
            // checks then skip channels the client already holds.
            when (connectionStateChange.currentState) {
                ConnectionState.CONNECTED -> onConnected()
                ConnectionState.DISCONNECTED -> Logger.debug("Pusher Disconnected")
                else -> Logger.debug("Pusher IN_FLIGHT")
            }
        }

        override fun onError(message: String?, code: String?, exception: Exception?) {
            Logger.warn(exception, "There was a problem connecting! $code : $message")
        }
    }

    private fun onConnected() {
        Logger.info("Pusher Connected. Next: authenticate and subscribe to private and presence channels")
        requestAuthTokensAndSubscribe()
    }

    private fun requestAuthTokensAndSubscribe() {
        // If the cache has no envelope, nothing is subscribed and both names keep their previous
        // values.
        backgroundScope.launch {
            chatRepository.fetchChatEnvelope(DataSource.CACHE)?.let { chatEnvelope ->
                presenceChannelName = chatEnvelope.pusherPresence
                privateChannelName = chatEnvelope.pusherPrivate
                subscribeToPresenceChannel(presenceChannelName)
                subscribeToPrivateChannel(privateChannelName)
            }
        }
    }

    private fun resetAuthAndListenerErrors() {
        pusherAuthorizer.resetAuthErrorFlags()
        presenceListener.authError = false
        privateListener.authError = false
    }

    private fun subscribeToPresenceChannel(channelName: String) {
        val channel = pusher.getPresenceChannel(channelName)
        // Subscribes only when the client holds no presence channel of this name. Otherwise it
        // just logs the channel's state, so repeated CONNECTED events do not subscribe twice.
        if (channel == null) {
            pusher.subscribePresence(
                    channelName,
                    presenceListener, *presenceChatEvents
            )
        } else {
            Logger.debug("presenceChannel $channelName isSubscribed? ${channel.isSubscribed}")
        }
    }

    private fun subscribeToPrivateChannel(channelName: String) {
        val channel = pusher.getPrivateChannel(channelName)
        if (channel == null) {
            pusher.subscribePrivate(
                    channelName,
                    privateListener, *privateChatEvents
            )
        } else {
            Logger.debug("privateChannel $channelName isSubscribed? ${channel.isSubscribed}")
        }
    }

    fun connect() {
        // ALL makes the listener receive every state change; onConnectionStateChange filters them.
        pusher.connect(connectionEventListener, ALL)
    }

    fun disconnect() {
        pusher.disconnect()

        // Clearing the names makes isPresenceChannelsReady return false until the next
        // subscription stores them again.
        presenceChannelName = ""
        privateChannelName = ""

        // With the flags reset, a later refreshConnectionIfNeeded call will not reconnect just
        // because of auth errors from before this disconnect.
        resetAuthAndListenerErrors()
    }

    fun isPresenceChannelsReady(): Boolean {
        // The name check comes first, so no lookup is made with an empty name. All four conditions
        // must hold, including a live connection.
        return presenceChannelName.isNotEmpty() &&
                pusher.getPresenceChannel(presenceChannelName) != null &&
                pusher.getPresenceChannel(presenceChannelName).isSubscribed &&
                isConnected
    }

    /**
     * This will detect if we have any auth errors. If any auth errors are found, we
     * request new auth tokens and resubscribe to the channels. If we are currently not connected
     * we can make a single request to [connect].
     */
    internal fun refreshConnectionIfNeeded() {
        // The flags are not cleared here. If connected, the envelope is fetched and subscriptions
        // retried. If not, connect leads to the same subscription step once CONNECTED arrives.
        if (
            pusherAuthorizer.hasAuthErrorOccurred() ||
            presenceListener.authError ||
            privateListener.authError
        ) {
            Logger.debug("Re-Auth Pusher due to auth error")
            if (isConnected) {
                requestAuthTokensAndSubscribe()
            } else {
                connect()
            }
        }
    }

    fun sendUserTyping(customer: UserApi, isTyping: Boolean) {
        triggerThrottler.throttle {
            // The channel is looked up when the throttled block runs, using whatever presence name
            // is stored at that moment.
            val channelToSubmitTo = pusher.getPresenceChannel(presenceChannelName)

            // For example, isTyping = true sends USER_TYPING.eventName, and false sends
            // USER_STOPPED_TYPING.eventName.
            val event = if (isTyping) {
                USER_TYPING.eventName
            } else {
                USER_STOPPED_TYPING.eventName
            }
            // The customer is wrapped in RealTimeEventUserWrapper and serialized with
            // realTimeUserParser, so the payload carries the customer's details.
            val triggerJson = RealTimeEventWithUserApiWrapper(
                event = RealTimeEventUserWrapper(customer)
            ).let { realTimeUserParser.toJson(it) }
            channelToSubmitTo.trigger(event, triggerJson)
        }
    }
}
