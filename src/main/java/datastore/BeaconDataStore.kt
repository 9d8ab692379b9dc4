/*
 * Holds the docs flag and contact form config it was built with, and checks connectivity live on
 * every call.
 */
package datastore

import android.content.Context
import android.net.ConnectivityManager

/**
 * The Beacon settings the screens read, and whether the device is online.
 */
class BeaconDataStore(
    private val context: Context,
    private val docsEnabled: Boolean,
    private val contactFormConfig: ContactFormConfig = ContactFormConfig()
) {

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null without a network, and comparing with true turns that into
        // false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun isDocsEnabled(): Boolean = docsEnabled

    fun contactFormConfig(): ContactFormConfig = contactFormConfig
}

/**
 * The contact form's settings, which a reply form carries.
 */
class ContactFormConfig
