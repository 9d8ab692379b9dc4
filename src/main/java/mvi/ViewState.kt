package mvi

import android.os.Parcelable

/**
 * A reducer's state, and whether the view renders it.
 */
data class ViewState(
    val viewState: Parcelable,
    val updateUi: Boolean = true
)
