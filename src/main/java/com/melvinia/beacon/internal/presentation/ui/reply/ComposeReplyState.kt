/*
 * States of the reply form: editing with its config, text, attachments and send flag, then
 * sending, then sent.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import attachments.Attachment
import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import datastore.ContactFormConfig

/**
 * Extends BeaconViewState, so these states can flow out of a BeaconViewStateReducer's viewStates.
 */
sealed class ComposeReplyState : BeaconViewState() {

    /**
     * @param attachments keyed by file name
     * @param draftPlaceholder the stored draft, offered in the empty message field
     */
    data class Form(
        val formAttributes: ContactFormConfig,
        val message: String,
        val attachments: Map<String, Attachment>,
        val canSend: Boolean,
        val draftPlaceholder: String
    ) : ComposeReplyState()

    object Sending : ComposeReplyState()

    /**
     * The backend has the reply.
     */
    object ReplySent : ComposeReplyState()
}
