/*
 * One-off events of the reply form: a draft was saved, the attachment limit was reached or freed
 * again, sending is not possible, or an upload failed with its exception.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import mvi.BeaconViewEvent

internal sealed class ComposeReplyEvent : BeaconViewEvent {

    /**
     * @param hasDraft false when the saved draft is blank
     */
    data class DraftSaved(val hasDraft: Boolean) : ComposeReplyEvent()

    object AttachmentsFull : ComposeReplyEvent()

    object AttachmentsAvailable : ComposeReplyEvent()

    object CannotSend : ComposeReplyEvent()

    data class AttachmentUploadFailed(val exception: AttachmentUploadException) : ComposeReplyEvent()
}
