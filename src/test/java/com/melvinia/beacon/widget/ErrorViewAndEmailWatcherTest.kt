/*
 * Checks how ErrorView renders each error type: the title, description and action texts, whether
 * the title and button are shown, and which drawable resource the image came from. A second test
 * attaches FocusBasedEmailTextWatcher to a field inside a TextInputLayout. It counts validation
 * callbacks as focus and text change.
 */
package com.melvinia.beacon.widget

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.TestKoin
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.common.widget.FocusBasedEmailTextWatcher
import com.melvinia.beacon.ui.R
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ErrorViewAndEmailWatcherTest {

    @get:Rule
    val koin = TestKoin()

    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    private val errorView by lazy { ErrorView(activity).also(activity::setContentView) }
    private fun <T : android.view.View> view(id: Int) = errorView.findViewById<T>(id)
    /**
     * isShown is true only when the view and all its ancestors are visible and the view is
     * attached to a window.
     */
    private fun shown(id: Int) = view<android.view.View>(id).isShown
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Robolectric's drawable shadow records the resource id the drawable was created from, which
     * is compared with an R.drawable value.
     */
    private fun image() = shadowOf(view<ImageView>(R.id.errorImage).drawable).createdFromResId

    @Test
    fun `each error type shows its title, text, image and action`() {
        errorView.setErrorType(ErrorView.ErrorType.MisconfigurationError)
        assertEquals(listOf("Beacon is not set up", R.drawable.hs_beacon_ic_config_error, false), listOf(text(R.id.errorTitle), image(), shown(R.id.errorActionButton)))

        var clicks = 0
        errorView.setErrorType(ErrorView.ErrorType.NoResults("Nothing found", "Try other words", ErrorView.ErrorAction("Search again") { clicks++ }))
        view<TextView>(R.id.errorActionButton).performClick()
        assertEquals(listOf("Nothing found", "Search again", 1, R.drawable.hs_beacon_ic_search_empty), listOf(text(R.id.errorTitle), text(R.id.errorActionButton), clicks, image()))

        // The given title "Gone" and the empty action label should not appear: the title is fixed
        // text and the button reads "Try again".
        errorView.setErrorType(ErrorView.ErrorType.ArticleDetailError("Gone", ErrorView.ErrorAction("") {}))
        assertEquals(listOf("This article could not be shown", "Try again", R.drawable.hs_beacon_ic_article_error), listOf(text(R.id.errorTitle), text(R.id.errorActionButton), image()))

        errorView.setErrorType(ErrorView.ErrorType.BeaconViewStateError(IOException("offline")))
        // For a view-state error caused by an IOException, title and button are hidden and only
        // the image and description remain.
        assertEquals(listOf(false, false, R.drawable.hs_beacon_error_blocks), listOf(shown(R.id.errorTitle), shown(R.id.errorActionButton), image()))
        assertEquals("You seem to be offline. Check your connection and try again.", text(R.id.errorDescription))

        errorView.setErrorType(ErrorView.ErrorType.GeneralError("Oops", "Broken"))
        assertEquals(listOf("Oops", true, "Broken"), listOf(text(R.id.errorTitle), shown(R.id.errorTitle), text(R.id.errorDescription)))
    }

    @Test
    fun `the email watcher validates focused typing and resets a valid address`() {
        val layout = TextInputLayout(activity)
        val field = EditText(activity)
        layout.addView(field)
        activity.setContentView(FrameLayout(activity).apply { addView(layout) })
        var validations = 0
        field.addTextChangedListener(FocusBasedEmailTextWatcher(field, layout) { validations++ })

        // Text set while the field lacks focus must not trigger validation.
        field.setText("ada@")
        assertEquals(0, validations)
        field.requestFocus()
        // The error is set by hand so the next steps can show two things: an invalid address
        // leaves it in place and a valid one clears it.
        layout.error = "Invalid email"
        field.setText("ada@example")
        assertEquals("Invalid email", layout.error)
        field.setText("ada@example.com")
        // Both edits made with focus count as validations. The valid address clears the error and
        // turns error display off.
        assertEquals(listOf(2, null, false), listOf(validations, layout.error, layout.isErrorEnabled))
    }
}
