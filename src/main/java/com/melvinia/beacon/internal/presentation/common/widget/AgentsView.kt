/*
 * Shows agents as a row of equal-size avatars that is rebuilt from scratch on each render. The
 * size is set by the mode in dp and turned into pixels at render time.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import agentsui.AgentsUi
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A row of agent avatars.
 */
internal class AgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    object Config {
        /**
         * Where the row stands, which sets the avatars' size.
         */
        enum class AdaptiveMode(val avatarSizeDp: Int) {
            HEADER(40)
        }
    }

    /**
     * Defaults to the header size, so calling setConfig is optional.
     */
    private var avatarSizeDp = Config.AdaptiveMode.HEADER.avatarSizeDp

    fun setConfig(adaptiveMode: Config.AdaptiveMode) {
        avatarSizeDp = adaptiveMode.avatarSizeDp
    }

    fun renderAgents(agentsUi: AgentsUi) {
        removeAllViews()
        // For example, 40 dp at density 2.0 gives 80 px; toInt drops any fraction.
        val size = (avatarSizeDp * resources.displayMetrics.density).toInt()
        agentsUi.agents.forEach { agent ->
            val avatar = AvatarView(context).apply { renderAvatarOrInitials(agent.photoUrl, agent.name) }
            addView(avatar, LayoutParams(size, size))
        }
    }
}
