package attachments

import android.net.Uri

/**
 * A file the customer attaches to a reply.
 */
data class Attachment(
    val filename: String,
    val uri: Uri,
    val mimeType: String,
    val size: Long
)
