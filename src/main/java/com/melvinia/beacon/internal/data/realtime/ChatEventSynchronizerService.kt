package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

internal class ChatEventSynchronizerService(
    private val messageCountChecker: MessageCountChecker,
    private val pusherService: PusherService
) {

    fun start() {
        // Ensure we start the message count checker appropriately
        messageCountChecker.start {
            // Refresh the Pusher connection if needed
            pusherService.refreshConnectionIfNeeded()
        }
        pusherService.connect()
    }

    fun stop() {
        // Until the checker stops, a running check can still call refreshConnectionIfNeeded after
        // this disconnect.
        pusherService.disconnect()
        messageCountChecker.stop()
    }

}
