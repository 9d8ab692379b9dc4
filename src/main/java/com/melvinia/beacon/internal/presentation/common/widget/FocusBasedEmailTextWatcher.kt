/*
 * Validates an email field as the user types. Each text change made while the field has focus
 * notifies the caller through validationEvent. Once the text is a valid email, it also resets the
 * parent TextInputLayout's state with the injected colours.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import resources.ColorPalette
import utils.isValidEmail
import views.resetState

internal class FocusBasedEmailTextWatcher(
    private val editText: EditText,
    private val parentInputLayout: TextInputLayout,
    private val validationEvent: () -> Unit
) : TextWatcher, KoinComponent {
    private val colors: ColorPalette by inject()

    override fun afterTextChanged(text: Editable) {
        // Edits made without focus, such as text set from code, are ignored.
        if (editText.hasFocus()) validate(text)
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) = Unit

    private fun validate(text: Editable) {
        validationEvent.invoke()
        resetIfValid(text, colors)
    }

    /**
     * Invalid text leaves the layout untouched.
     */
    private fun resetIfValid(textValue: Editable, colors: ColorPalette) {
        if (textValue.toString().isValidEmail()) {
            parentInputLayout.resetState(false, colors)
        }
    }
}
