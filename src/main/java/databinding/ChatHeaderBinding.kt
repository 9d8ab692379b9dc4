/*
 * Looks up the chat header's views inside a view that already exists rather than inflating a
 * layout. The views are the backgrounds, the back and exit buttons, the title and subtitle, the
 * agents' avatars, and the assigned agent's avatar and name.
 */
package databinding

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.ui.R

/**
 * The chat header's views, which stand in the chat screen's MotionLayout.
 */
internal class ChatHeaderBinding private constructor(
    override val root: View,
    val headerBackground: View,
    val agentsBackground: View,
    val tintedBackground: View,
    val btnBack: ImageButton,
    val btnExit: ImageButton,
    val title: TextView,
    val subtitle1: TextView,
    val headerAvatars: AgentsView,
    val assignedAgentAvatar: AvatarView,
    val assignedAgentName: TextView
) : ViewBinding {

    companion object {
        /**
         * Nothing is inflated or attached here, so every header view must already be inside root
         * when bind is called.
         */
        fun bind(root: View) = ChatHeaderBinding(
            root,
            root.findViewById(R.id.headerBackground),
            root.findViewById(R.id.agentsBackground),
            root.findViewById(R.id.tintedBackground),
            root.findViewById(R.id.btnBack),
            root.findViewById(R.id.btnExit),
            root.findViewById(R.id.title),
            root.findViewById(R.id.subtitle1),
            root.findViewById(R.id.headerAvatars),
            root.findViewById(R.id.assignedAgentAvatar),
            root.findViewById(R.id.assignedAgentName)
        )
    }
}
