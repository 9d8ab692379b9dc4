/*
 * Provides a JUnit rule that runs the Pusher and API stubs and the project's Koin module around
 * each test, plus a helper that waits for a condition. before() starts the stubs and then Koin
 * with properties aimed at them. after() stops Koin and then the stubs. waitUntil moves the
 * Robolectric main looper forward in small steps while background threads keep working.
 */
package com.melvinia.beacon

import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import com.melvinia.beacon.internal.di.BeaconProperties
import com.melvinia.beacon.internal.di.beaconModule
import org.junit.Assert.assertTrue
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.BeaconApiStub
import stubs.PusherStub

/**
 * Starts both stand-ins and Koin with the project's module pointed at them, as a host app would.
 */
class TestKoin : ExternalResource() {

    lateinit var pusher: PusherStub
    lateinit var api: BeaconApiStub

    override fun before() {
        // The API stub is built on the Pusher stub, so the Pusher stub is started, and waited for,
        // first.
        pusher = PusherStub().startAndWait()
        api = BeaconApiStub(pusher).start()
        startKoin {
            // The API URL and the Pusher key, host and port come from the running stubs, so the
            // module's clients connect to them.
            properties(
                mapOf(
                    BeaconProperties.API_URL to api.baseUrl,
                    BeaconProperties.PUSHER_KEY to pusher.key,
                    BeaconProperties.PUSHER_HOST to "127.0.0.1",
                    BeaconProperties.PUSHER_PORT to pusher.port.toString()
                )
            )
            // The module gets the Robolectric application as its context.
            modules(beaconModule(RuntimeEnvironment.getApplication()))
        }
    }

    override fun after() {
        // Koin is stopped first, so the next test's startKoin begins with no running context.
        stopKoin()
        api.stop()
        pusher.stop(1000)
    }
}

/**
 * Runs the main looper, its clock and so its frames included, until [condition] holds, while other
 * threads work.
 */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // The condition is checked before each step, so a condition that already holds costs only the
    // final idle.
    while (!condition()) {
        // The timeout uses wall-clock time. With the default, the loop fails after about ten
        // seconds, whatever happens to the looper's clock.
        assertTrue("Timed out waiting", System.currentTimeMillis() < end)
        // idleFor moves the looper's clock forward by 10 ms, so delayed posts and frame callbacks
        // run. The sleep gives other threads real time to deliver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    // A last idle runs the work that the final step posted before the caller makes its assertions.
    shadowOf(Looper.getMainLooper()).idle()
}
