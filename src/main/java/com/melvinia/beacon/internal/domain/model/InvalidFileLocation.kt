/*
 * Represents an attachment upload failure caused by an invalid file location, carrying the
 * affected document file.
 */
package com.melvinia.beacon.internal.domain.model

import com.lazygeniouz.dfc.file.DocumentFileCompat

internal class InvalidFileLocation(message: String, documentFileCompat: DocumentFileCompat) :
    AttachmentUploadException(message, documentFileCompat)
