/*
 * Binds the chat header widgets inside the chat MotionLayout to an injected MVI presenter. Public
 * methods dispatch header actions, render writes the resulting state into the title, subtitle and
 * avatar views, and handleEvent maps one-off events to motion scene transitions. Instances come
 * from create, which takes the activity's motion layout and binds the lifecycle. On init the view
 * themes the header, wires the back and exit buttons to replaceable listeners, and dispatches
 * Dismiss if the activity is already closing or whenever the visibility listener reports it shown.
 * Presenter state can be saved to and restored from a Bundle.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleObserver

import chatheader.ChatHeaderStatus
import chatheader.ChatHeaderViewState

import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatMotionSceneDelegate
import com.melvinia.beacon.ui.R

import databinding.ChatHeaderBinding


import domain.ChatAgent

import extensions.applyColors
import extensions.isClosing
import extensions.setTintedDrawable

import logging.Logger

import mvi.MviPresenter
import mvi.MviView

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import org.koin.core.qualifier.named

import resources.ColorPalette
import resources.StringResolver

import visibility.setVisibilityListener

internal class ChatHeaderView private constructor(
  private val containerView: MotionLayout,
  private val motionSceneDelegate: ChatMotionSceneDelegate
) : MviView<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent>, KoinComponent,
  LifecycleObserver {
  companion object {
    fun create(
      chatActivity: ChatActivity,
      motionSceneDelegate: ChatMotionSceneDelegate
    ): ChatHeaderView {
      // The header widgets are bound from the activity's whole chat motion layout, not from a
      // dedicated header container.
      val motionLayout = chatActivity.binding.chatMotionLayout

      return ChatHeaderView(motionLayout, motionSceneDelegate).apply {
        bindLifecycle(chatActivity)
      }
    }
  }

  private val binding = ChatHeaderBinding.bind(containerView)

  /**
   * The qualifier selects which registered presenter Koin injects, so changing the string changes
   * which binding is resolved.
   */
  private val qualifier = named("CV_CHAT_HEADER")
  override val presenter: MviPresenter<ChatHeaderAction, ChatHeaderViewState, ChatHeaderEvent> by inject(qualifier)
  private val theme: ColorPalette by inject()
  private val stringResolver: StringResolver by inject()

  private val context = containerView.context

  /**
   * These are kept in fields so callers can swap or clear them after init has set the buttons' own
   * click handlers; while null, a click does nothing.
   */
  private var exitClickListener: ((View) -> Unit)? = null
  private var backClickListener: ((View) -> Unit)? = null

  init {
    binding.btnBack.apply {
      contentDescription = stringResolver.headerButtonContentDescription()
      setOnClickListener(::handleBackClick)
    }

    binding.btnExit.apply {
      contentDescription = stringResolver.headerButtonContentDescription()
      setOnClickListener(::handleExitClick)
    }

    binding.headerAvatars.setConfig(AgentsView.Config.AdaptiveMode.HEADER)

    applyTheme()
    observeVisibility()
    closeIfFinishing()
  }

  private fun dispatchClose() {
    presenter.dispatch(ChatHeaderAction.Dismiss)
  }

  private fun closeIfFinishing() {
    // If the context is not an Activity, this returns silently, and the same holds for visibility
    // observation, so neither the closing check nor the visibility dismissal happens.
    val activity = context as? Activity ?: return
    if (activity.isClosing()) {
      dispatchClose()
    }
  }

  private fun observeVisibility() {
    val activity = context as? Activity ?: return
    activity.setVisibilityListener { isShown -> handleVisibilityChange(isShown) }
  }

  private fun handleBackClick(v: View) {
    backClickListener?.invoke(v)
  }

  private fun handleExitClick(v: View) {
    exitClickListener?.invoke(v)
  }

  /**
   * Only a change to shown dismisses the header; becoming hidden is ignored.
   */
  private fun handleVisibilityChange(isShown: Boolean) {
    if (isShown) dispatchClose()
  }

  private fun applyTheme() {
    binding.title.applyColors(theme)
    binding.subtitle1.applyColors(theme)
    binding.assignedAgentName.applyColors(theme)

    binding.headerBackground.setBackgroundColor(theme.primaryColor())
    binding.agentsBackground.setBackgroundColor(theme.primaryColor())
    DrawableCompat.setTint(binding.tintedBackground.background, theme.primaryColor())

    binding.btnBack.setTintedDrawable(R.drawable.hs_beacon_ic_back, theme.contrastColor())
    binding.btnExit.setTintedDrawable(R.drawable.hs_beacon_ic_exit, theme.contrastColor())
  }

  fun updateAgents(agents: List<ChatAgent>) {
    presenter.dispatch(ChatHeaderAction.UpdateAgents(agents))
  }

  /**
   * Each one-shot event maps to exactly one motion scene call, while the text and avatars come
   * separately from render.
   */
  override fun handleEvent(event: ChatHeaderEvent) {
    when (event) {
      ChatHeaderEvent.AgentAssigned ->
        motionSceneDelegate.showAssignedAgent()
      is ChatHeaderEvent.AgentLeft ->
        motionSceneDelegate.showAgentLeft(event.hasAgents)
      ChatHeaderEvent.AgentsAvailable ->
        motionSceneDelegate.showAgents()
      ChatHeaderEvent.WaitingForAgent ->
        motionSceneDelegate.showWaitingForAgent()
      ChatHeaderEvent.Ended ->
        motionSceneDelegate.showEnded()
      ChatHeaderEvent.Dismiss ->
        motionSceneDelegate.dismiss()
    }
  }

  override fun render(state: ChatHeaderViewState) {
    // An invalid state is dropped with a warning, so the previous rendering stays on screen.
    if (state.isInvalid) {
      Logger.warn("ChatHeaderViewState ignored as it was invalid")
      return
    }

    // Each status updates only its own widgets; statuses without a branch, such as INITIAL, leave
    // the views unchanged.
    when (state.status) {
      ChatHeaderStatus.AGENTS,
      ChatHeaderStatus.AGENT_LEFT -> {
        binding.title.text = state.title
        binding.subtitle1.text = state.message

        state.agents?.let { binding.headerAvatars.renderAgents(it) }
      }
      ChatHeaderStatus.AGENT_ASSIGNED -> {
        binding.assignedAgentName.text = state.assignedAgentName

        // The avatar is drawn only when the state actually holds an assigned agent.
        state.assignedAgent?.let {
          binding.assignedAgentAvatar.renderAvatarOrInitials(
            it.photoUrl,
            it.name
          )
        }
      }
      ChatHeaderStatus.ENDED -> {
        binding.title.text = state.title
      }
      else -> { }
    }
  }

  fun assignAgent(assignedAgent: ChatAgent) {
    presenter.dispatch(ChatHeaderAction.AssignAgent(assignedAgent))
  }

  /**
   * This dispatches AgentLeft, so the agent list is shown only after an assigned agent is cleared;
   * with no agent assigned, the reducer drops the action.
   */
  fun showAgents(agents: List<ChatAgent>) {
    presenter.dispatch(ChatHeaderAction.AgentLeft(agents))
  }

  /**
   * Animation is the default; passing false records the ended state without emitting the Ended
   * transition event.
   */
  fun end(shouldAnimate: Boolean = true) {
    presenter.dispatch(ChatHeaderAction.End(shouldAnimate))
  }

  fun setOnExitClickListener(listener: ((View) -> Unit)?) {
    exitClickListener = listener
  }

  fun setOnBackClickListener(listener: ((View) -> Unit)?) {
    backClickListener = listener
  }

  /**
   * The Bundle is handed straight to the presenter; the click listeners are not saved and have to
   * be set again after recreation.
   */
  fun saveState(outState: Bundle) {
    presenter.saveState(outState)
  }

  fun restoreState(savedState: Bundle) {
    presenter.restoreState(savedState)
  }
}
