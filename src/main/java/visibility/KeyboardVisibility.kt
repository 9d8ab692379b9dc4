/*
 * Reports soft keyboard changes for an activity by watching the window insets on its content view.
 * The listener hears only changes, and the insets still pass on to the view's default handling.
 */
package visibility

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Calls [listener] with true when the soft keyboard shows and with false when it hides.
 */
fun Activity.setVisibilityListener(listener: (Boolean) -> Unit) {
    val content = findViewById<View>(android.R.id.content)
    // The last state seen starts as hidden, so a keyboard that is hidden at first causes no call.
    var keyboardShown = false
    // A view has one such listener, so a second call to this function replaces the first.
    ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
        val shown = insets.isVisible(WindowInsetsCompat.Type.ime())
        if (shown != keyboardShown) {
            keyboardShown = shown
            listener(shown)
        }
        // Passing the insets to the view's own handling keeps the default inset behaviour that
        // setting a listener would otherwise replace.
        ViewCompat.onApplyWindowInsets(view, insets)
    }
}
