package domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * An agent as the chat screens show one.
 */
@Parcelize
data class ChatAgent(
    val name: String,
    val photoUrl: String? = null
) : Parcelable
