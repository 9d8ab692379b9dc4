/*
 * Draws an agent as initials at once, then swaps in the photo if it loads. The photo is fetched on
 * a background thread and applied on the UI thread, and only the URL most recently asked for can
 * still apply.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.ui.R
import java.net.URL
import kotlin.concurrent.thread
import views.hideView
import views.showView

/**
 * An agent's photo, or the initials of the name while there is no photo.
 */
internal class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val initials = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.hs_beacon_contrast))
        setBackgroundColor(ContextCompat.getColor(context, R.color.hs_beacon_avatar_background))
    }
    private val photo = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private var photoUrl: String? = null

    init {
        addView(initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the initials, so the photo sits on top once shown.
        addView(photo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun renderAvatarOrInitials(photoUrl: String?, name: String) {
        this.photoUrl = photoUrl
        // Takes the first letters of up to two words, uppercased; for example, "big  blue sky"
        // gives BB, and a blank name gives no text.
        initials.text = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
        initials.showView()
        photo.hideView()
        // With no URL, the initials stay and no thread starts.
        if (photoUrl.isNullOrBlank()) return
        thread(isDaemon = true) {
            // Any failure, from a bad URL to an undecodable image, gives null and keeps the
            // initials.
            val bitmap = runCatching { URL(photoUrl).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            post {
                // A later render may have asked for another photo while this one loaded.
                if (bitmap != null && this.photoUrl == photoUrl) {
                    photo.setImageBitmap(bitmap)
                    photo.showView()
                    initials.hideView()
                }
            }
        }
    }
}
