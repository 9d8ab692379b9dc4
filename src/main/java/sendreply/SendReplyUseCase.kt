package sendreply

import attachments.Attachment
import com.melvinia.beacon.internal.data.remote.BeaconApiClient
import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyState

/**
 * Sends a reply to a conversation. A failure is thrown to the caller.
 */
class SendReplyUseCase(private val api: BeaconApiClient) {

    fun sendReply(conversationId: String, message: String, attachments: List<Attachment>): BeaconViewState {
        api.sendReply(conversationId, message, attachments.map { it.filename })
        return ComposeReplyState.ReplySent
    }
}
