/*
 * Tracks whether an observed lifecycle owner is between onResume and onPause by flipping a flag
 * that isForeground reads; the flag stays false until observe registers this observer and a resume
 * arrives.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import logging.Logger

/**
 * Helper component to detect if [ChatActivity] is in the foreground state
 */
class ChatActivityForegroundStatusMonitor : DefaultLifecycleObserver {

  private var foreground = false

  /**
   * Registering this observer is what makes the lifecycle callbacks below start updating the flag.
   */
  fun observe(lifecycleOwner: LifecycleOwner) {
    lifecycleOwner.lifecycle.addObserver(this)
  }

  fun isForeground() = foreground

  override fun onPause(owner: LifecycleOwner) {
    foreground = false
    Logger.debug("ChatActivity in background")
  }

  override fun onResume(owner: LifecycleOwner) {
    foreground = true
    Logger.debug("ChatActivity in foreground")
  }
}
