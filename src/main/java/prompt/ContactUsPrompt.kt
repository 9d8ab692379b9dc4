/*
 * Builds the contact prompt dialog, wires its two buttons after it is shown, and returns the
 * dialog to the caller.
 */
package prompt

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.melvinia.beacon.ui.R

/**
 * Asks a reader who found no help in an article whether to search again or talk to the team.
 */
class ContactUsPrompt(private val context: Context) {

    /**
     * Either button calls its handler, then [onConfirm], then closes the prompt.
     */
    fun show(onSearchClick: (View) -> Unit, onTalkClick: (View) -> Unit, onConfirm: () -> Unit): AlertDialog {
        // The builder gets null listeners, and the real listeners are set after show. getButton
        // only returns the buttons once the dialog is shown, and the builder's own listeners would
        // close the dialog before the order below could be kept.
        val dialog = AlertDialog.Builder(context)
            .setMessage(R.string.hs_beacon_contact_prompt_message)
            .setNegativeButton(R.string.hs_beacon_contact_prompt_search, null)
            .setPositiveButton(R.string.hs_beacon_contact_prompt_talk, null)
            .show()
        listOf(DialogInterface.BUTTON_NEGATIVE to onSearchClick, DialogInterface.BUTTON_POSITIVE to onTalkClick)
            .forEach { (button, onClick) ->
                dialog.getButton(button).setOnClickListener { view ->
                    onClick(view)
                    onConfirm()
                    dialog.dismiss()
                }
            }
        return dialog
    }
}
