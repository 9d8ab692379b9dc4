/*
 * What the chat header shows, parcelable so it can be saved and restored.
 */
package chatheader

import agentsui.AgentsUi
import android.os.Parcelable
import domain.ChatAgent
import kotlinx.parcelize.Parcelize

@Parcelize
data class ChatHeaderViewState(
    val status: ChatHeaderStatus,
    val title: String = "",
    val message: String = "",
    val agents: AgentsUi? = null,
    val assignedAgent: ChatAgent? = null,
    val isInvalid: Boolean = false
) : Parcelable {

    /**
     * Empty rather than null when no agent is assigned.
     */
    val assignedAgentName: String
        get() = assignedAgent?.name.orEmpty()
}
