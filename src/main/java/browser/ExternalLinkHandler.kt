/*
 * Hands a URL to the system as a view intent.
 */
package browser

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens a link outside the SDK, in whatever app views it.
 */
class ExternalLinkHandler(private val context: Context) {

    fun open(url: String) {
        // The new-task flag is needed when the context is not an activity, as with the application
        // context the module supplies.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
