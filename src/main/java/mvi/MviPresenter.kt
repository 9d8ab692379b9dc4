/*
 * Forwards the view's calls to its MviReducer. attach sets the coroutine scope, dispatch reduces
 * from the current state, and saving and restoring go straight to the reducer.
 */
package mvi

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import com.melvinia.common.mvi.MviReducer

/**
 * Joins a view to its reducer: actions go in through [dispatch], states and events come out.
 */
class MviPresenter<A, S : Parcelable, E>(private val reducer: MviReducer<A, S, E>) {

    val states: LiveData<ViewState>
        get() = reducer.liveState

    val events: LiveData<E>
        get() = reducer.liveData

    /**
     * Runs the reducer's work on the owner's lifecycle scope.
     */
    fun attach(owner: LifecycleOwner) {
        reducer.attachScope(owner.lifecycleScope)
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatch(action: A) {
        // The cast is unchecked because S is erased at runtime; the reducer receives its own
        // current state as the previous one.
        reducer.reduce(action, reducer.viewState as S)
    }

    fun saveState(bundle: Bundle) {
        reducer.saveState(bundle)
    }

    fun restoreState(bundle: Bundle) {
        reducer.restoreState(bundle)
    }
}
