/*
 * Forwards every event on a channel to the realtime handler as its name and raw data, and tracks
 * whether the channel's auth failed. It is open so the presence listener can reuse this
 * forwarding.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import logging.Logger

/**
 * Passes the chat's channel events on to the [RealtimeEventHandler].
 */
internal open class PusherPrivateChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    /**
     * Set when the channel's auth was refused, until it subscribes again.
     */
    @Volatile
    var authError = false

    override fun onEvent(event: PusherEvent) {
        // No filtering happens here: unknown names reach the handler too.
        realtimeEventHandler.handle(event.eventName, event.data)
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        authError = false
        Logger.debug("Subscribed to $channelName")
    }

    override fun onAuthenticationFailure(message: String?, exception: Exception?) {
        authError = true
        Logger.warn(exception, "Channel auth failed: $message")
    }
}
