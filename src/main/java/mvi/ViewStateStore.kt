/*
 * Saves and restores a reducer's Parcelable state in a Bundle; the default store uses a single
 * key.
 */
package mvi

import android.os.Bundle
import android.os.Parcelable

/**
 * Keeps a reducer's state across the recreation of its screen.
 */
interface ViewStateStore {

    fun save(bundle: Bundle, viewState: Parcelable)

    fun restore(bundle: Bundle): Parcelable?
}

/**
 * Keeps the state in the Bundle under [key].
 */
class DefaultViewStateStore(private val key: String) : ViewStateStore {

    override fun save(bundle: Bundle, viewState: Parcelable) {
        bundle.putParcelable(key, viewState)
    }

    override fun restore(bundle: Bundle): Parcelable? {
        // The Bundle's class loader is set to this class's loader so that the state's class can be
        // found when it is unparcelled. A missing key returns null.
        bundle.classLoader = javaClass.classLoader
        @Suppress("DEPRECATION")
        return bundle.getParcelable(key)
    }
}
