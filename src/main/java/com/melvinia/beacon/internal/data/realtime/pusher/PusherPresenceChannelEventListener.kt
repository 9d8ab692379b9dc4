/*
 * Listens on the presence channel. Events and subscription results go through the private-channel
 * listener it extends, and member changes are only logged.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.User
import logging.Logger

/**
 * Passes the chat's presence channel events on to the [RealtimeEventHandler], and logs who is on
 * the channel.
 */
internal class PusherPresenceChannelEventListener(
    realtimeEventHandler: RealtimeEventHandler
) : PusherPrivateChannelEventListener(realtimeEventHandler), PresenceChannelEventListener {

    /**
     * Only the number of users is logged; the set itself is not kept.
     */
    override fun onUsersInformationReceived(channelName: String, users: MutableSet<User>) {
        Logger.debug("${users.size} users on $channelName")
    }

    override fun userSubscribed(channelName: String, user: User) {
        // Joins and leaves change no chat state.
        Logger.debug("${user.id} joined $channelName")
    }

    override fun userUnsubscribed(channelName: String, user: User) {
        Logger.debug("${user.id} left $channelName")
    }
}
