/*
 * Queues one-off events and releases them into LiveData only while an observer is active. Every
 * observer is wrapped so that it ignores LiveData's usual replay. post and send feed the queue,
 * and deliverPending drains it on the main thread when an event arrives or when the first observer
 * becomes active.
 */
package livedata

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * LiveData for one-off events. Events wait in order until an observer is active, each is delivered
 * once, and an observer that comes later never gets an earlier event again.
 */
class EventLiveData<T> : LiveData<T>() {

    private val pending = ConcurrentLinkedQueue<T>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read and written only on the main thread, by deliverPending and by the observers it calls.
     */
    private var delivering = false

    /**
     * Queues [event] from any thread; it is delivered on the main thread.
     */
    fun post(event: T) {
        pending.add(event)
        mainHandler.post { deliverPending() }
    }

    /**
     * Delivers [event] at once when called on the main thread, else posts it.
     */
    fun send(event: T) {
        // Setting value off the main thread would throw, so such calls go through post instead.
        if (Looper.myLooper() != Looper.getMainLooper()) return post(event)
        pending.add(event)
        deliverPending()
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, OnceObserver(observer))
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever(OnceObserver(observer))
    }

    override fun onActive() {
        deliverPending()
    }

    private fun deliverPending() {
        // With no active observer, events stay queued until onActive.
        if (!hasActiveObservers()) return
        while (true) {
            val event = pending.poll() ?: return
            delivering = true
            // Setting value dispatches synchronously to every active observer, so each event
            // reaches all of them before the next one is polled.
            value = event
            delivering = false
        }
    }

    /**
     * Passes on only what [deliverPending] sets, so the last event is not replayed to a new or
     * re-activated observer.
     */
    private inner class OnceObserver(private val observer: Observer<in T>) : Observer<T> {
        override fun onChanged(value: T) {
            if (delivering) observer.onChanged(value)
        }
    }
}
