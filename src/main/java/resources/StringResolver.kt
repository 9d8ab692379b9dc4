/*
 * Looks up every screen text from the string resources on demand, reading the resource again on
 * each access so the result follows the context's current locale. errorMessage treats any
 * IOException subclass, such as a socket timeout, as a network failure and gives every other
 * throwable the general message.
 */
package resources

import android.content.Context
import com.melvinia.beacon.ui.R
import java.io.IOException

/**
 * The texts the Beacon screens show, from the string resources.
 */
class StringResolver(private val context: Context) {

    val misconfigurationTitle: String
        get() = context.getString(R.string.hs_beacon_misconfiguration_title)

    val misconfigurationDescription: String
        get() = context.getString(R.string.hs_beacon_misconfiguration_description)

    val articleErrorTitle: String
        get() = context.getString(R.string.hs_beacon_article_error_title)

    val errorActionDefaultText: String
        get() = context.getString(R.string.hs_beacon_error_action_default)

    /**
     * A network failure reads differently from any other.
     */
    fun errorMessage(throwable: Throwable): String = context.getString(
        if (throwable is IOException) R.string.hs_beacon_error_network else R.string.hs_beacon_error_general
    )

    fun articleRatingQuestion(): String = context.getString(R.string.hs_beacon_article_rating_question)

    fun articleRatingThanks(): String = context.getString(R.string.hs_beacon_article_rating_thanks)

    fun chatHeaderTitle(): String = context.getString(R.string.hs_beacon_chat_header_title)

    fun chatHeaderSubtitle(): String = context.getString(R.string.hs_beacon_chat_header_subtitle)

    fun chatEndedTitle(): String = context.getString(R.string.hs_beacon_chat_ended_title)

    fun headerButtonContentDescription(): String = context.getString(R.string.hs_beacon_header_button_description)

    /**
     * agentName fills the resource's first format argument.
     */
    fun agentLeftMessage(agentName: String): String = context.getString(R.string.hs_beacon_agent_left, agentName)

    fun inactivityMessage(): String = context.getString(R.string.hs_beacon_customer_inactive)
}
