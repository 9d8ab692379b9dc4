/*
 * View helpers for showing, hiding, fading and cross-fading views, for debouncing clicks and for
 * resetting text fields. The visibility and alpha changes are meant to pair up: a fade-out leaves
 * alpha at 0, and showView and crossFadeViews set alpha again before showing.
 */
package views

import android.content.res.ColorStateList
import android.os.SystemClock
import android.view.View
import android.view.ViewPropertyAnimator
import com.google.android.material.textfield.TextInputLayout
import resources.ColorPalette

private const val ANIMATION_DURATION = 300L

/**
 * Shows the view fully opaque.
 */
fun View.showView() {
    // Alpha is set again because a fade-out from animateVisibility leaves the view at alpha 0.
    alpha = 1f
    visibility = View.VISIBLE
}

/**
 * Hides the view, keeping its place in the layout.
 */
fun View.hideView() {
    // Alpha is left as it is, so a later show has to reset it.
    visibility = View.INVISIBLE
}

/**
 * This form lets one boolean choose between showView and hideView.
 */
fun View.setVisible(visible: Boolean) = if (visible) showView() else hideView()

/**
 * Hides the view and gives up its place in the layout.
 */
fun View.collapseView() {
    visibility = View.GONE
}

/**
 * Makes the view visible and fades it in.
 */
fun View.alphaAnimate(
    duration: Long = ANIMATION_DURATION,
    startDelay: Long = 0
): ViewPropertyAnimator = animate().alpha(1f).setDuration(duration).setStartDelay(startDelay)
    .withStartAction { visibility = View.VISIBLE }

/**
 * Fades the view out, then hides it: GONE when [remove], else INVISIBLE.
 */
fun View.animateVisibility(
    remove: Boolean = false,
    duration: Long = ANIMATION_DURATION,
    startDelay: Long = 0,
    endAction: (() -> Unit)? = null
): ViewPropertyAnimator = animate().alpha(0f).setDuration(duration).setStartDelay(startDelay)
    .withEndAction {
        // Visibility changes only after the fade ends, so the view stays in the layout while it
        // fades. Then the caller's endAction runs.
        visibility = if (remove) View.GONE else View.INVISIBLE
        endAction?.invoke()
    }

/**
 * Fades this view in over [other], which fades out and goes.
 */
fun View.crossFadeViews(other: View, animate: Boolean = true, delay: Long = 0) {
    // The instant path leaves the other view INVISIBLE, which keeps its space. The animated path
    // ends with the other view GONE.
    if (!animate) {
        other.hideView()
        showView()
        return
    }
    // Alpha is set to 0 before the view is made visible, so it does not flash at full opacity
    // before the fade-in starts. Both animations use the same delay, so they run together.
    alpha = 0f
    visibility = View.VISIBLE
    alphaAnimate(startDelay = delay)
    other.animateVisibility(remove = true, startDelay = delay)
}

/**
 * Ignores a click that comes within [intervalMillis] of the last one passed on.
 */
fun View.setDebouncedClickListener(intervalMillis: Long = 500, listener: (View) -> Unit) {
    // Starting at minus the interval lets the first click through, because the elapsed time since
    // boot is never negative.
    var lastClick = -intervalMillis
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        // Only clicks that are passed on move lastClick, so ignored clicks do not extend the
        // window. With an interval of 500, clicks at 1000, 1300 and 1500 fire, are ignored and
        // fire.
        if (now - lastClick >= intervalMillis) {
            lastClick = now
            listener(view)
        }
    }
}

/**
 * Clears the field's error and gives it the primary colour again.
 */
fun TextInputLayout.resetState(errorEnabled: Boolean, colors: ColorPalette) {
    // The error text is cleared before the error area is turned on or off. The stroke and the hint
    // both get the palette's primary colour.
    error = null
    isErrorEnabled = errorEnabled
    boxStrokeColor = colors.primaryColor()
    hintTextColor = ColorStateList.valueOf(colors.primaryColor())
}
