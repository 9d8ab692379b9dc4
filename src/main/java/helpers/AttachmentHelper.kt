/*
 * Turns a picked Uri into an Attachment with name, Uri, MIME type and size, after checking that it
 * names a readable file.
 */
package helpers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import attachments.Attachment
import com.lazygeniouz.dfc.file.DocumentFileCompat
import com.melvinia.beacon.internal.domain.model.AttachmentUploadException
import com.melvinia.beacon.internal.domain.model.InvalidFileLocation
import java.io.File

/**
 * Reads what the customer picked to attach.
 */
internal class AttachmentHelper(private val context: Context) {

    /**
     * @throws InvalidFileLocation where [uri] is no readable file
     */
    fun loadAttachment(uri: Uri): Attachment {
        // A file: Uri goes through a plain File path. Any other Uri, such as a content: one, goes
        // through the document provider, and a Uri that yields no document throws
        // AttachmentUploadException.
        val file = if (uri.scheme == ContentResolver.SCHEME_FILE) {
            DocumentFileCompat.fromFile(context, File(uri.path.orEmpty()))
        } else {
            DocumentFileCompat.fromSingleUri(context, uri)
                ?: throw AttachmentUploadException("No file at $uri", null)
        }
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw InvalidFileLocation("No readable file at $uri", file)
        }
        // Without a known type, the generic binary MIME type is used.
        return Attachment(file.name, uri, file.getType() ?: "application/octet-stream", file.length)
    }
}
