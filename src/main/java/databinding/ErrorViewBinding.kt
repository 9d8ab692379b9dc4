/*
 * Inflates the error view layout and binds its image, title, description and action button.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.melvinia.beacon.ui.R

class ErrorViewBinding private constructor(
    override val root: View,
    val errorImage: ImageView,
    val errorTitle: TextView,
    val errorDescription: TextView,
    val errorActionButton: Button
) : ViewBinding {

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ErrorViewBinding {
            // Inflated detached, so root is the layout's own root even when there is a parent. It
            // joins the parent only when attachToParent is true, and a null parent leaves it
            // unattached.
            val root = inflater.inflate(R.layout.hs_beacon_view_error, parent, false)
            if (attachToParent) parent?.addView(root)
            return ErrorViewBinding(
                root,
                root.findViewById(R.id.errorImage),
                root.findViewById(R.id.errorTitle),
                root.findViewById(R.id.errorDescription),
                root.findViewById(R.id.errorActionButton)
            )
        }
    }
}
