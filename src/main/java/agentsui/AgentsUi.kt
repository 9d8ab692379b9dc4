/*
 * Wraps agents so a header can parcel them; the mapping copies the list first.
 */
package agentsui

import android.os.Parcelable
import domain.ChatAgent
import kotlinx.parcelize.Parcelize

/**
 * The agents a header shows as avatars.
 */
@Parcelize
data class AgentsUi(val agents: List<ChatAgent>) : Parcelable

fun List<ChatAgent>.toAgentsUi(): AgentsUi = AgentsUi(toList())
