package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import usecase.MessageCountCheckerUseCase

/**
 * Periodically runs the message count check regardless of Pusher status. Once it has run,
 * it calls [pusherRefreshCallback], which lets the user of this class decide what to do
 * (e.g. delegate to PusherService to evaluate the current state and then act accordingly).
 */
internal class MessageCountChecker(
    private val messageCountCheckerUseCase: MessageCountCheckerUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    ioContext: CoroutineContext = Dispatchers.IO,
    private var timer: Job = Job(),
    private val waitPeriodInMilli: Long = 30_000
) {

    /**
     * Logs exceptions that escape the check loop instead of letting them propagate further.
     */
    private val logExceptionHandler = CoroutineExceptionHandler { _, exception ->
        Logger.error(exception, "MessageCountChecker Coroutine ExceptionHandler Caught $exception")
    }
    private val backgroundScope = CoroutineScope(ioContext + logExceptionHandler)

    /**
     * Does nothing until start() supplies a callback.
     */
    private var pusherRefreshCallback: () -> Unit = {}

    private suspend fun recursiveMessageCountCheck() {
        // Once the use case has run, we call the callback, which lets
        // the user of this class decide what to do next.
        try {
            messageCountCheckerUseCase.execute()
            // Runs only after execute() succeeds, so a failed check never triggers a connection
            // refresh.
            pusherRefreshCallback()
        } catch (exception: Throwable) {
            if (chatErrorHandler.handleChatMissingOrIgnore(exception)) {
                // The chat is missing, so stop checking.
                stop()
            } else {
                Logger.debug("Ignoring Error checking the message count as we'll try again in soon. ${exception.message}")
            }
        }
        // The default wait of 30_000 ms is 30 seconds between checks. Once stop() has cancelled
        // this job, the delay throws and ends the loop.
        delay(waitPeriodInMilli)
        recursiveMessageCountCheck()
    }

    fun start(pusherRefresh: () -> Unit) {
        pusherRefreshCallback = pusherRefresh
        // Cancel any earlier loop first, so one instance never runs two check loops at once.
        timer.cancel()
        timer = backgroundScope.launch {
            recursiveMessageCountCheck()
        }
    }

    fun stop() {
        if (timer.isActive) {
            timer.cancel()
        }
    }
}
