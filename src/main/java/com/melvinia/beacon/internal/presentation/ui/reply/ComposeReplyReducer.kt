/*
 * Holds the reply form for one conversation and turns view actions into form state, view events,
 * draft storage and background sends. Most form actions need loadDraft to have run first, because
 * it creates form and originalDraft and the later changes read form. Attachment loading and
 * sending run in coroutines on a scope that carries ComposeReplyExceptionHandler and switch
 * between the UI and IO contexts. While isSending is set around a send, draft saves report Sending
 * instead of writing.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import actions.ComposeReplyAction
import android.net.Uri
import attachments.Attachment
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import datastore.BeaconDataStore
import drafts.DraftsProvider
import helpers.AttachmentHelper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import mvi.BeaconAction
import sendreply.SendReplyUseCase

internal class ComposeReplyReducer(
    private val sendReplyUseCase: SendReplyUseCase,
    private val datastore: BeaconDataStore,
    private val draftsProvider: DraftsProvider,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Created only by loadDraft and then replaced by a copy on every message or attachment change.
     */
    private lateinit var form: ComposeReplyState.Form

    /*
        Snapshot of what the draft was when the draft was initially loaded
        for the screen.
     */
    private lateinit var originalDraft: String
    /**
     * Used as the form's draft placeholder both when the form is built and on each message update.
     */
    private val draftPlaceholder = ""

    private val exceptionHandler = ComposeReplyExceptionHandler(this)
    /**
     * Uncaught exceptions from coroutines launched here go to the handler, which sets an Error
     * state.
     */
    private val scope = GlobalScope + exceptionHandler

    /**
     * [Boolean] flag to tell us if we're already sending a request
     * to send a new reply or not.
     *
     * We use this mainly to prevent us from updating the draft when there's
     * an active request that's running.
     */
    private var isSending: Boolean = false

    /**
     * Handles incoming actions from the View.
     *
     * @param action from the View layer
     * @param previousState of the View
     */
    override fun reduce(action: BeaconAction, previousState: BeaconViewState) {
        // Actions not listed here set UnsupportedAction, and AttachmentRequested only reports
        // again whether more attachments fit.
        when (action) {
            is ComposeReplyAction.UpdateMessage -> updateMessage(action.message)
            is ComposeReplyAction.RemoveAttachment -> removeAttachment(action.filename)
            is ComposeReplyAction.UploadAttachment -> uploadAttachment(action.uri)
            is ComposeReplyAction.SendReply -> sendReply(action.conversationId, action.message, action.attachments)
            is ComposeReplyAction.LoadDraft -> loadDraft(action.conversationId)
            is ComposeReplyAction.AttachmentRequested -> refreshSubmitState()
            is ComposeReplyAction.SaveDraft -> handleSaveDraft(action.conversationId, action.draft)
            else -> setViewState(BeaconViewState.UnsupportedAction)
        }
    }

    private fun handleSaveDraft(conversationId: String, newDraftStr: String) {
        // While a send is running, the draft is left alone and the view is told the reply is
        // sending.
        if (isSending) {
            setViewState(ComposeReplyState.Sending)
        } else {
            saveDraft(conversationId, newDraftStr)
        }
    }

    private fun saveDraft(conversationId: String, newDraftStr: String) {
        draftsProvider.saveDraft(conversationId, newDraftStr)

        // The flag is true only when the saved text has a non-whitespace character, so "  " is
        // saved but reported as false.
        sendViewEvent(
            ComposeReplyEvent.DraftSaved(!newDraftStr.isBlank())
        )
    }

    private fun loadDraft(conversationId: String) {
        // Reloading keeps the edited form, so the message and attachments survive a second
        // LoadDraft and the stored draft is read only once.
        if (::form.isInitialized) {
            setViewState(form)
        } else {
            val formAttributes = datastore.contactFormConfig()
            originalDraft = draftsProvider.getDraft(conversationId)

            // hasDraft is true for any non-empty stored draft, even one that is only whitespace,
            // and the form starts with no attachments.
            val hasDraft = originalDraft.isNotEmpty()
            val freshForm = ComposeReplyState.Form(formAttributes, draftPlaceholder, emptyMap(), hasDraft, originalDraft)
            form = freshForm
            setViewState(freshForm)
        }
    }

    private fun refreshSubmitState() {
        // Exactly three attachments count as full, so with two loaded the view gets
        // AttachmentsAvailable.
        val newState = if (isFormComplete()) {
            ComposeReplyEvent.AttachmentsFull
        } else {
            ComposeReplyEvent.AttachmentsAvailable
        }
        sendViewEvent(newState)
    }

    private fun updateMessage(message: String) {
        // Before loadDraft there is no form to edit, so the view gets Invalid.
        if (::form.isInitialized) {
            form = form.copy(
                message = message,
                canSend = canSend(message, form.attachments.values.toList()),
                draftPlaceholder = draftPlaceholder
            )

            setViewState(form)
        } else {
            setViewState(BeaconViewState.Invalid)
        }
    }

    /**
     * Reads form, so loadDraft must have run first.
     */
    private fun isFormComplete() = (form.attachments.size == 3)

    private fun sendReply(conversationId: String, message: String, attachments: List<Attachment>) {
        // The check uses the message and attachments carried by the action, not the form's.
        if (canSend(message, attachments)) {
            scope.launch(uiContext) {
                // isSending is raised before Sending is shown, so a SaveDraft that arrives during
                // the send skips writing.
                setSending(true)
                setViewState(ComposeReplyState.Sending)
                withContext(ioContext) {
                    // The use case's result goes straight to updateState, and isSending is cleared
                    // just before that.
                    val result = sendReplyUseCase.sendReply(conversationId, message, attachments)
                    setSending(false)
                    updateState(result)
                }
            }
        } else {
            sendViewEvent(ComposeReplyEvent.CannotSend)
        }
    }

    private fun uploadAttachment(attachmentUri: Uri) {
        // Loading starts on the IO context, and an AttachmentUploadException becomes an
        // AttachmentUploadFailed event while other exceptions reach the handler.
        scope.launch(ioContext) {
            try {
                val loadedAttachment = attachmentHelper.loadAttachment(attachmentUri)
                // Added on uiContext, where the other form changes run, so none is lost.
                withContext(uiContext) { addAttachment(loadedAttachment) }
            } catch (e: AttachmentUploadException) {
                sendViewEvent(ComposeReplyEvent.AttachmentUploadFailed(e))
            }
        }
    }

    private fun addAttachment(uploadedAttachment: Attachment) {
        form.run {
            // The map is keyed by filename, so a file whose name is already attached replaces the
            // earlier entry.
            val attachmentsMap = attachments.toMutableMap().also { map ->
                map[uploadedAttachment.filename] = uploadedAttachment
            }

            // canSend is computed again from the new map, so an empty message with one attachment
            // becomes sendable.
            form = copy(
                attachments = attachmentsMap,
                canSend = canSend(message, attachmentsMap.values.toList())
            )

            updateState(form)
        }
    }

    private fun removeAttachment(filename: String) {
        form.run {
            // Removing a filename that is not attached leaves the map as it was, but the form is
            // still copied and emitted again.
            val attachmentsMap = attachments.toMutableMap().also { map ->
                map.remove(filename)
            }

            form = copy(
                attachments = attachmentsMap,
                canSend = canSend(message, attachmentsMap.values.toList())
            )

            setViewState(form)
        }
    }

    /**
     * A reply needs at least one attachment or a message with a non-whitespace character, so "  "
     * with no attachments cannot be sent.
     */
    private fun canSend(message: String, attachments: List<Attachment>): Boolean {
        return attachments.isNotEmpty() || message.isNotBlank()
    }

    /**
     * sendReply sets this to true before sending and back to false after the use case returns.
     */
    fun setSending(isSending: Boolean) {
        this.isSending = isSending
    }
}
