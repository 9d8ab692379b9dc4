/*
 * Binds the article rating layout's views by id: the question, the positive and negative buttons
 * with their Lottie animations, a thanks section with its own binding, and a touch overlay.
 * ArticleRatingViewBinding.inflate builds the view tree, and ArticleRatingThanksBinding wraps the
 * included thanks view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.ui.R

class ArticleRatingViewBinding private constructor(
    override val root: View,
    val ratingViewContent: View,
    val ratingQuestion: TextView,
    val btnPositiveRating: Button,
    val btnNegativeRating: Button,
    val positiveLottieRatingAnimation: LottieAnimationView,
    val negativeLottieRatingAnimation: LottieAnimationView,
    val thanksLayout: ArticleRatingThanksBinding,
    val touchOverlay: View
) : ViewBinding {

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ArticleRatingViewBinding {
            // The parent is passed for its layout params but not attached here. Inflating with
            // attachment would return the parent instead of the layout root, so the root is added
            // by hand only when asked.
            val root = inflater.inflate(R.layout.hs_beacon_view_article_rating, parent, false)
            if (attachToParent) parent?.addView(root)
            return ArticleRatingViewBinding(
                root,
                root.findViewById(R.id.ratingViewContent),
                root.findViewById(R.id.ratingQuestion),
                root.findViewById(R.id.btnPositiveRating),
                root.findViewById(R.id.btnNegativeRating),
                root.findViewById(R.id.positiveLottieRatingAnimation),
                root.findViewById(R.id.negativeLottieRatingAnimation),
                ArticleRatingThanksBinding.bind(root.findViewById(R.id.thanksLayout)),
                root.findViewById(R.id.touchOverlay)
            )
        }
    }
}

class ArticleRatingThanksBinding private constructor(
    override val root: View,
    val thanksText: TextView
) : ViewBinding {

    companion object {
        /**
         * Binds an existing view without inflating it; the view must contain thanksText.
         */
        fun bind(root: View) = ArticleRatingThanksBinding(root, root.findViewById(R.id.thanksText))
    }
}
