/*
 * Stand-in for AndroidX ViewBinding (androidx.viewbinding.ViewBinding), which no registry here
 * serves: the one member the project's hand-written bindings implement.
 */
package androidx.viewbinding

import android.view.View

/**
 * A class holding the views of one layout.
 */
interface ViewBinding {

    /**
     * The outermost view of the layout.
     */
    val root: View
}
