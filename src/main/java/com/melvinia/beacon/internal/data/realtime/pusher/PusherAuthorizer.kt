/*
 * Gets the signed auth for a channel subscription from the backend and keeps a flag that any
 * failure sets.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.ChannelAuthorizer

/**
 * Asks the Beacon backend to sign the Pusher client's channel subscriptions, and remembers a
 * refusal until [resetAuthErrorFlags].
 */
internal class PusherAuthorizer(private val api: BeaconApiClient) : ChannelAuthorizer {

    @Volatile
    private var authErrorOccurred = false

    override fun authorize(channelName: String, socketId: String): String = try {
        api.authorizePusherChannel(socketId, channelName)
    } catch (e: Exception) {
        // Set before the rethrow and left set until resetAuthErrorFlags; a later successful auth
        // does not clear it.
        authErrorOccurred = true
        throw AuthorizationFailureException("Auth for $channelName failed", e)
    }

    fun hasAuthErrorOccurred(): Boolean = authErrorOccurred

    fun resetAuthErrorFlags() {
        authErrorOccurred = false
    }
}
