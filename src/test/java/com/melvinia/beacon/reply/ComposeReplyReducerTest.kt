/*
 * Drives the compose-reply reducer through drafts, attachments and sending against the API stub.
 * Each test takes the reducer from Koin, sends actions through send, and checks the Form state,
 * the collected view events, or the replies the stub received.
 */
package com.melvinia.beacon.reply

import actions.ComposeReplyAction
import android.net.Uri
import com.melvinia.beacon.TestKoin
import com.melvinia.beacon.internal.domain.model.InvalidFileLocation
import com.melvinia.beacon.internal.presentation.mvi.legacy.BeaconViewState
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyEvent
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyReducer
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyState
import com.melvinia.beacon.waitUntil
import drafts.DraftsProvider
import java.io.File
import mvi.BeaconAction
import mvi.BeaconViewEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComposeReplyReducerTest {

    @get:Rule
    val koin = TestKoin()

    private lateinit var reducer: ComposeReplyReducer
    private val events = mutableListOf<BeaconViewEvent>()
    /**
     * Most actions leave a Form state, and this getter assumes one.
     */
    private val form get() = reducer.getCurrentState() as ComposeReplyState.Form

    @Before
    fun setUp() {
        reducer = GlobalContext.get().get()
        reducer.viewEvents().observeForever { events.add(it) }
    }

    private fun send(action: BeaconAction, done: () -> Boolean = { true }) {
        reducer.reduce(action, reducer.getCurrentState())
        waitUntil(condition = done)
    }

    /**
     * The helper writes a file named after its content into the cache directory and returns its
     * file Uri.
     */
    private fun file(name: String) = Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText(name) })

    @Test
    fun `a reply is written from its draft, gets attachments and is sent`() {
        DraftsProvider(RuntimeEnvironment.getApplication()).saveDraft("c1", "Hello")
        // Loading a saved draft shows it as the placeholder and allows sending.
        send(ComposeReplyAction.LoadDraft("c1"))
        assertEquals("Hello" to true, form.draftPlaceholder to form.canSend)

        send(ComposeReplyAction.UploadAttachment(file("log.txt"))) { form.attachments.isNotEmpty() }
        send(ComposeReplyAction.UpdateMessage("It crashes"))
        // The message and attachments are taken from the current form. The API receives the text
        // and the attachment's file name.
        send(ComposeReplyAction.SendReply("c1", form.message, form.attachments.values.toList())) {
            reducer.getCurrentState() == ComposeReplyState.ReplySent
        }
        assertEquals("It crashes" to listOf("log.txt"), koin.api.replies.single().let { it.message to it.attachments })
    }

    @Test
    fun `attachments fill up at three and a bad file is refused`() {
        // Before any draft is loaded there is no form, so updating the message sets the Invalid
        // state.
        send(ComposeReplyAction.UpdateMessage("x"))
        assertEquals(BeaconViewState.Invalid, reducer.getCurrentState())
        send(ComposeReplyAction.LoadDraft("c2"))
        // A conversation without a draft starts with an empty form that cannot be sent.
        assertEquals(false, form.canSend)
        // Attachments are keyed by file name, so each wait checks that this name has been added.
        listOf("a", "b", "c").forEach { name -> send(ComposeReplyAction.UploadAttachment(file(name))) { name in form.attachments } }
        // A request at three attachments emits AttachmentsFull. After one is removed, the next
        // request emits AttachmentsAvailable.
        send(ComposeReplyAction.AttachmentRequested)
        send(ComposeReplyAction.RemoveAttachment("a"))
        send(ComposeReplyAction.AttachmentRequested)
        // A Uri with no file behind it emits AttachmentUploadFailed holding InvalidFileLocation,
        // which is the third event.
        send(ComposeReplyAction.UploadAttachment(Uri.parse("file:///no/such/file"))) { events.size == 3 }
        assertEquals(listOf(ComposeReplyEvent.AttachmentsFull, ComposeReplyEvent.AttachmentsAvailable), events.take(2))
        assertTrue((events[2] as ComposeReplyEvent.AttachmentUploadFailed).exception is InvalidFileLocation)
        send(ComposeReplyAction.UpdateMessage("kept"))
        // Loading the same conversation's draft again keeps the current message and attachments.
        send(ComposeReplyAction.LoadDraft("c2"))
        assertEquals("kept" to setOf("b", "c"), form.message to form.attachments.keys)
    }

    @Test
    fun `drafts are saved unless sending, and sends that cannot go or fail are told`() {
        send(ComposeReplyAction.SaveDraft("c3", "Later"))
        // A blank draft is not saved and emits DraftSaved(false), while "Later" is saved and emits
        // DraftSaved(true).
        send(ComposeReplyAction.SaveDraft("c4", " "))
        assertEquals("Later", DraftsProvider(RuntimeEnvironment.getApplication()).getDraft("c3"))
        // A blank message with no attachments is not sent. Instead, a CannotSend event is emitted.
        send(ComposeReplyAction.SendReply("c3", "  ", emptyList()))
        assertEquals(listOf(ComposeReplyEvent.DraftSaved(true), ComposeReplyEvent.DraftSaved(false), ComposeReplyEvent.CannotSend), events)

        koin.api.refuseReplies = true
        // A reply the API refuses sets an Error state, and saving drafts still works after that.
        send(ComposeReplyAction.SendReply("c3", "Now", emptyList())) { reducer.getCurrentState() is BeaconViewState.Error }
        send(ComposeReplyAction.SaveDraft("c3", "Again"))
        assertEquals(ComposeReplyEvent.DraftSaved(true), events.last())
        // While sending, a draft save is not made, and the state becomes Sending.
        reducer.setSending(true)
        send(ComposeReplyAction.SaveDraft("c3", "Again"))
        assertEquals(ComposeReplyState.Sending, reducer.getCurrentState())
        // An action this reducer does not know sets UnsupportedAction.
        send(object : BeaconAction {})
        assertEquals(BeaconViewState.UnsupportedAction, reducer.getCurrentState())
    }
}
