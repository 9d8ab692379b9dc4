package com.melvinia.beacon.internal.domain.model

import com.lazygeniouz.dfc.file.DocumentFileCompat

/**
 * A file that could not be attached, with the file as far as it was found.
 */
internal open class AttachmentUploadException(
    message: String,
    val documentFileCompat: DocumentFileCompat?
) : Exception(message)
