/*
 * Small view helpers: an inflater from a view's context, text colouring from the palette, a check
 * for a closing activity, and tinting a drawable resource into an ImageView.
 */
package extensions

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import resources.ColorPalette

val View.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(context)

/**
 * Text on the primary colour takes the contrast colour.
 */
fun TextView.applyColors(colors: ColorPalette) {
    setTextColor(colors.contrastColor())
}

/**
 * True once the activity is finishing or gone.
 */
fun Activity.isClosing(): Boolean = isFinishing || isDestroyed

fun ImageView.setTintedDrawable(@DrawableRes drawableRes: Int, @ColorInt color: Int) {
    // mutate gives this view its own drawable state, so the tint does not spread to other users of
    // the same resource. A null drawable leaves the image as it was.
    val drawable = ContextCompat.getDrawable(context, drawableRes)?.mutate() ?: return
    DrawableCompat.setTint(drawable, color)
    setImageDrawable(drawable)
}
