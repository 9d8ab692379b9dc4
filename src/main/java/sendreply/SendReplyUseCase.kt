/*
 * Sends a reply's text and its attachments' file names through the API client and turns the
 * outcome into a view state. On success it returns the reply-sent state; an I/O failure returns an
 * Error state holding the exception.
 */
package sendreply

import attachments.Attachment
import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyState
import java.io.IOException

/**
 * Sends a reply to a conversation. A failed request is answered with an Error state.
 */
class SendReplyUseCase(private val api: BeaconApiClient) {

    fun sendReply(conversationId: String, message: String, attachments: List<Attachment>): BeaconViewState =
        try {
            // Only each attachment's file name goes to the API, not the file itself. Any exception
            // other than an IOException is not caught here and reaches the caller.
            api.sendReply(conversationId, message, attachments.map { it.filename })
            ComposeReplyState.ReplySent
        } catch (e: IOException) {
            BeaconViewState.Error(e)
        }
}
