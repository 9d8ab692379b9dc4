package com.melvinia.beacon.internal.data.remote.chat

/**
 * A chat participant as the backend gives one.
 */
data class UserApi(
    val id: String,
    val displayName: String,
    val photoUrl: String? = null
)
