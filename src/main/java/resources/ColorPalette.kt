/*
 * Resolves the two Beacon colour resources through the context on every call, so the colours
 * follow the context's current configuration.
 */
package resources

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.melvinia.beacon.ui.R

/**
 * The Beacon colours: the primary one, and the one that reads on it.
 */
class ColorPalette(private val context: Context) {

    @ColorInt
    fun primaryColor(): Int = ContextCompat.getColor(context, R.color.hs_beacon_primary)

    @ColorInt
    fun contrastColor(): Int = ContextCompat.getColor(context, R.color.hs_beacon_contrast)
}
