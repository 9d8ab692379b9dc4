/*
 * Stores one draft per conversation id in a private shared preferences file.
 */
package drafts

import android.content.Context

/**
 * Keeps each conversation's unsent reply on the device.
 */
class DraftsProvider(context: Context) {

    private val preferences = context.getSharedPreferences("hs_beacon_drafts", Context.MODE_PRIVATE)

    fun saveDraft(conversationId: String, draft: String) {
        // apply writes to disk asynchronously, but a following getDraft already sees the new
        // value.
        preferences.edit().putString(conversationId, draft).apply()
    }

    /**
     * A conversation with no draft yields an empty string, never null.
     */
    fun getDraft(conversationId: String): String = preferences.getString(conversationId, null).orEmpty()
}
