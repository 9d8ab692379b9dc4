/*
 * Lets a view bind to its presenter once per lifecycle owner, after which LiveData drives
 * rendering and event handling.
 */
package mvi

import android.os.Parcelable
import androidx.lifecycle.LifecycleOwner

/**
 * A view driven by an [MviPresenter]: it renders states and handles one-off events.
 */
interface MviView<A, S : Parcelable, E> {

    val presenter: MviPresenter<A, S, E>

    fun render(state: S)

    fun handleEvent(event: E)

    /**
     * Feeds the presenter's states to [render] and its events to [handleEvent] while [owner] is
     * started.
     */
    @Suppress("UNCHECKED_CAST")
    fun bindLifecycle(owner: LifecycleOwner) {
        presenter.attach(owner)
        // States marked with updateUi false are kept by the reducer but skipped here, so they
        // never reach render.
        presenter.states.observe(owner) { state ->
            if (state.updateUi) render(state.viewState as S)
        }
        presenter.events.observe(owner) { event -> handleEvent(event) }
    }
}
