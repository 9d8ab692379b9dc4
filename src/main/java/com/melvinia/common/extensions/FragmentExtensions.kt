/*
 * Lazily builds a ViewBinding from the fragment's view on first read and caches it until the view
 * lifecycle's onDestroy clears it, so each new view gets a fresh binding.
 */
package com.melvinia.common.extensions

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <T : ViewBinding> Fragment.viewBinding(
    factory: (View) -> T
): ReadOnlyProperty<Fragment, T> = object : ReadOnlyProperty<Fragment, T>, DefaultLifecycleObserver {

    private var binding: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        binding?.let { return it }

        // A read before the view exists or after it is gone throws here.
        val view = requireView()
        val newBinding = factory(view)
        val lifecycle = viewLifecycleOwner.lifecycle
        // The binding is only cached when it can be cleared again once the view is destroyed
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            lifecycle.addObserver(this)
            binding = newBinding
        }

        return newBinding
    }

    // Clearing lets the next read bind the recreated view instead of a stale one.
    override fun onDestroy(owner: LifecycleOwner) {
        binding = null
    }
}
