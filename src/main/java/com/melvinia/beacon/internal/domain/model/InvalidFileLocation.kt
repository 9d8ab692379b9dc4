package com.melvinia.beacon.internal.domain.model

import d.a_2

/**
 * Carries the message and file to AttachmentUploadException and adds no state of its own.
 */
internal class InvalidFileLocation(message: String, documentFileCompat: a_2) :
    AttachmentUploadException(message, documentFileCompat)
