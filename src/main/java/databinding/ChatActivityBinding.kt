/*
 * Inflates the chat activity layout, whose root is itself the MotionLayout.
 */
package databinding

import android.view.LayoutInflater
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.viewbinding.ViewBinding
import com.melvinia.beacon.ui.R

class ChatActivityBinding private constructor(
    override val root: MotionLayout
) : ViewBinding {

    val chatMotionLayout: MotionLayout
        get() = root

    companion object {
        /**
         * Inflated without a parent, since setContentView supplies the layout params; a root that
         * is not a MotionLayout fails the cast.
         */
        fun inflate(inflater: LayoutInflater): ChatActivityBinding =
            ChatActivityBinding(inflater.inflate(R.layout.hs_beacon_activity_chat, null, false) as MotionLayout)
    }
}
