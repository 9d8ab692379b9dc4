/*
 * Displays an error screen inside a LinearLayout. Callers pass one ErrorType case to setErrorType,
 * which maps it to a title, description, image and optional action, then writes them into the
 * inflated binding. Title and description come either from the case itself or from the injected
 * StringResolver. The view can be reconfigured repeatedly, so each call sets every part again,
 * including hiding the button when no action is given.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.ui.R
import databinding.ErrorViewBinding
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import resources.StringResolver
import extensions.layoutInflater
import views.hideView
import views.setVisible
import views.showView

internal class ErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinComponent {

    /**
     * Resolved lazily through Koin on first use, which happens inside setErrorType.
     */
    private val stringResolver: StringResolver by inject()
    /**
     * Inflates the layout and attaches it to this view at construction, so the binding's views
     * exist before setErrorType runs.
     */
    private val binding = ErrorViewBinding.inflate(layoutInflater, this, true)

    /**
     * Each case decides where the title and description come from; MisconfigurationError and
     * BeaconViewStateError carry no text of their own.
     */
    sealed class ErrorType {
        data class NoResults(
            val title: String,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class ArticleDetailError(
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class GeneralError(
            val title: String? = null,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class BeaconViewStateError(
            val throwable: Throwable,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        object MisconfigurationError : ErrorType()
    }

    /**
     * Holds the button's click callback together with its optional label.
     */
    data class ErrorAction(
        val buttonText: String? = null,
        val onButtonClick: () -> Unit
    )

    internal fun setErrorType(errorType: ErrorType): ErrorView? {
        val title: String
        val description: String
        val drawable: Int
        val actionClick: ErrorAction?

        when (errorType) {
            is ErrorType.MisconfigurationError -> {
                title = stringResolver.misconfigurationTitle
                description = stringResolver.misconfigurationDescription
                drawable = R.drawable.hs_beacon_ic_config_error
                actionClick = null
            }
            is ErrorType.ArticleDetailError -> {
                title = stringResolver.articleErrorTitle
                description = errorType.description
                drawable = R.drawable.hs_beacon_ic_article_error
                actionClick = errorType.errorAction
            }
            is ErrorType.NoResults -> {
                title = errorType.title
                description = errorType.description
                drawable = R.drawable.hs_beacon_ic_search_empty
                actionClick = errorType.errorAction
            }
            is ErrorType.GeneralError -> {
                // Without a title the title view is hidden.
                title = errorType.title.orEmpty()
                description = errorType.description
                actionClick = errorType.errorAction
                drawable = R.drawable.hs_beacon_error_blocks
            }
            is ErrorType.BeaconViewStateError -> {
                title = ""
                // The resolver builds the text from the throwable; the title stays empty.
                description = stringResolver.errorMessage(errorType.throwable)
                actionClick = errorType.errorAction
                drawable = R.drawable.hs_beacon_error_blocks
            }
        }

        with(binding) {
            errorTitle.text = title
            // The title view is shown only when the title is non-blank, so BeaconViewStateError and
            // a GeneralError without a title keep it hidden.
            errorTitle.setVisible(title.isNotBlank())
            errorDescription.text = description
            errorDescription.showView()
            errorImage.setImageResource(drawable)
            actionClick?.let { errorAction ->
                errorActionButton.text = errorAction.buttonText?.takeIf { it.isNotEmpty() }
                    ?: stringResolver.errorActionDefaultText
                errorActionButton.setOnClickListener { errorAction.onButtonClick() }
                errorActionButton.showView()
            }
            // Hides the button when there is no action; without this, a button shown by an earlier
            // call would keep its old label and listener.
            actionClick ?: errorActionButton.hideView()
        }
        /**
         * Returns the same view so calls can be chained.
         */
        return this
    }
}
