/*
 * The inputs a reply screen sends its reducer: editing the text, adding and removing attachments,
 * sending, and loading or saving a draft for one conversation.
 */
package actions

import android.net.Uri
import attachments.Attachment
import mvi.BeaconAction

sealed class ComposeReplyAction : BeaconAction {

    data class UpdateMessage(val message: String) : ComposeReplyAction()

    data class RemoveAttachment(val filename: String) : ComposeReplyAction()

    data class UploadAttachment(val uri: Uri) : ComposeReplyAction()

    data class SendReply(
        val conversationId: String,
        val message: String,
        val attachments: List<Attachment>
    ) : ComposeReplyAction()

    data class LoadDraft(val conversationId: String) : ComposeReplyAction()

    /**
     * Has no data, so every request is the same object.
     */
    object AttachmentRequested : ComposeReplyAction()

    data class SaveDraft(val conversationId: String, val draft: String) : ComposeReplyAction()
}
