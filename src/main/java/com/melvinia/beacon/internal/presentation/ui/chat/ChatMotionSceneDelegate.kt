/*
 * Maps each header state to a constraint set id of the chat MotionScene and animates the
 * MotionLayout there from wherever it stands.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import androidx.constraintlayout.motion.widget.MotionLayout
import com.melvinia.beacon.ui.R

/**
 * Moves the chat screen's MotionLayout between the header's states.
 */
internal class ChatMotionSceneDelegate(private val motionLayout: MotionLayout) {

    fun showAssignedAgent() = transitionTo(R.id.hs_beacon_header_assigned)

    /**
     * With agents still available, the header lists them; with none, it shows the waiting state.
     */
    fun showAgentLeft(hasAgents: Boolean) = if (hasAgents) showAgents() else showWaitingForAgent()

    fun showAgents() = transitionTo(R.id.hs_beacon_header_agents)

    fun showWaitingForAgent() = transitionTo(R.id.hs_beacon_header_waiting)

    fun showEnded() = transitionTo(R.id.hs_beacon_header_ended)

    fun dismiss() = transitionTo(R.id.hs_beacon_header_dismissed)

    private fun transitionTo(stateId: Int) {
        motionLayout.transitionToState(stateId)
    }
}
