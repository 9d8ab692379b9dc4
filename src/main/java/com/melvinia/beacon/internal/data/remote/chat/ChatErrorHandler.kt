/*
 * Tells whether a failure means the backend no longer has the chat, logging only that case.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import java.net.HttpURLConnection
import logging.Logger

/**
 * Tells a chat the backend no longer has from failures worth retrying.
 */
class ChatErrorHandler {

    /**
     * @return true when [exception] says the chat is missing; any other failure is ignored
     */
    fun handleChatMissingOrIgnore(exception: Throwable): Boolean {
        // Only an ApiException with a 404 counts; a timeout or a 500, for example, gives false.
        val chatMissing = (exception as? BeaconApiClient.ApiException)?.code == HttpURLConnection.HTTP_NOT_FOUND
        if (chatMissing) Logger.warn(exception, "The chat is missing")
        return chatMissing
    }
}
