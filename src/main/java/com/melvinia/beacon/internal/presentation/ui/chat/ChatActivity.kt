/*
 * Hosts the chat screen. onCreate inflates the MotionLayout, builds the header on it and keeps the
 * header in step with the chat datastore, while the realtime synchronizer runs only between
 * onStart and onStop. The header's own state is written to the instance Bundle and read back from
 * it.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import chat.ChatDatastore
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView
import databinding.ChatActivityBinding
import domain.ChatAgent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The chat screen: its header, which follows the chat's agent and end, and the realtime chat events
 * while it is started.
 */
class ChatActivity : AppCompatActivity(), KoinComponent {

    /**
     * Lateinit, so reading it before onCreate throws.
     */
    lateinit var binding: ChatActivityBinding
        private set

    internal lateinit var chatHeaderView: ChatHeaderView
        private set

    /**
     * Each dependency is resolved through Koin on its first use, not when the activity is
     * constructed.
     */
    private val foregroundStatusMonitor: ChatActivityForegroundStatusMonitor by inject()
    private val chatEventSynchronizer: ChatEventSynchronizerService by inject()
    private val chatDatastore: ChatDatastore by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The header delegate is built on binding.chatMotionLayout, so the binding is inflated
        // before anything else.
        binding = ChatActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        foregroundStatusMonitor.observe(this)

        chatHeaderView = ChatHeaderView.create(this, ChatMotionSceneDelegate(binding.chatMotionLayout))
        chatHeaderView.setOnBackClickListener { onBackPressedDispatcher.onBackPressed() }
        chatHeaderView.setOnExitClickListener { finish() }
        // Only a recreated activity has a Bundle, so a fresh start keeps the header's initial
        // state.
        savedInstanceState?.let(chatHeaderView::restoreState)
        // Each change re-renders the header from the datastore's current values, not from anything
        // the change carries.
        chatDatastore.chatStateChanges.observe(this) { showChatState() }
    }

    /**
     * An ended chat stays ended in the header, though ending it also drops the assigned agent.
     */
    private fun showChatState() {
        val agent = chatDatastore.assignedAgent
        // An ended chat with no agent goes to end(). An open chat with an agent gets a ChatAgent
        // built from that agent's display name and photo URL. An open chat without an agent shows
        // an empty agent list.
        when {
            chatDatastore.endReason != null -> chatHeaderView.end()
            agent != null -> chatHeaderView.assignAgent(ChatAgent(agent.displayName, agent.photoUrl))
            else -> chatHeaderView.showAgents(emptyList())
        }
    }

    override fun onStart() {
        super.onStart()
        chatEventSynchronizer.start()
    }

    override fun onStop() {
        // Stopped before super.onStop, mirroring the start after super.onStart, so events sync
        // only while the screen is visible.
        chatEventSynchronizer.stop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        chatHeaderView.saveState(outState)
    }
}
