/*
 * Builds ArticleRatingView in a Robolectric activity and drives it with raw touch events. The
 * tests check its texts, Lottie animation progress, the click handlers it calls and the dialog it
 * opens. The shared view is created lazily, has its inflation hook run by hand, and is held until
 * both Lottie compositions load. Time moves forward by idling the main looper for fixed spans,
 * which lets animations end and delayed work fire.
 */
package com.melvinia.beacon.widget

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.melvinia.beacon.TestKoin
import com.melvinia.beacon.internal.presentation.ui.article.rating.ArticleRatingView
import com.melvinia.beacon.ui.R
import com.melvinia.beacon.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ArticleRatingViewTest {

    @get:Rule
    val koin = TestKoin()

    private val clicked = mutableListOf<String>()
    /**
     * Each handler appends one label, so the list records which handlers fired and in what order.
     */
    private val clicks = ArticleRatingView.RatingViewClicks(
        { clicked.add("positive") }, { clicked.add("negative") }, { clicked.add("search") }, { clicked.add("talk") }
    )
    private val ratingView: ArticleRatingView by lazy {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ArticleRatingView(activity).also { view ->
            activity.setContentView(view)
            // The view is built in code rather than inflated, so Android never calls
            // onFinishInflate on it. Calling it by reflection runs whatever setup the view keeps
            // there.
            View::class.java.getDeclaredMethod("onFinishInflate").apply { isAccessible = true }.invoke(view)
            val animations = listOf(R.id.positiveLottieRatingAnimation, R.id.negativeLottieRatingAnimation)
            // Compositions arrive asynchronously, so the test blocks until both are set before any
            // touch is sent.
            waitUntil { animations.all { view.findViewById<LottieAnimationView>(it).composition != null } }
            // Robolectric's window never reports itself visible, which Lottie waits for before playing.
            animations.forEach { view.findViewById<LottieAnimationView>(it).drawable.setVisible(true, false) }
        }
    }

    private fun lottie(id: Int): LottieAnimationView = ratingView.findViewById<LottieAnimationView>(id)
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * The event goes to the view with the given id, at x 0 and the given y. Its down time and
     * event time are both the current uptime.
     */
    private fun touch(id: Int, action: Int, y: Float = 0f) {
        val time = SystemClock.uptimeMillis()
        ratingView.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(time, time, action, 0f, y, 0))
    }

    @Test
    fun `a tap rates, and a negative rating offers to contact us`() {
        assertEquals("Did this answer your question?", ratingView.findViewById<TextView>(R.id.ratingQuestion).text)
        assertEquals("Thanks for the feedback", ratingView.findViewById<TextView>(R.id.thanksText).text)
        ratingView.show(docsOnly = false, clickHandlers = clicks)
        assertEquals(View.VISIBLE, ratingView.visibility)

        touch(R.id.btnPositiveRating, MotionEvent.ACTION_DOWN)
        touch(R.id.btnPositiveRating, MotionEvent.ACTION_UP)
        assertTrue(lottie(R.id.positiveLottieRatingAnimation).isAnimating)

        touch(R.id.btnNegativeRating, MotionEvent.ACTION_DOWN)
        touch(R.id.btnNegativeRating, MotionEvent.ACTION_UP)
        // Two seconds of looper time let both animations end. Only then are both handlers
        // expected, in tap order.
        idleFor(2_000)
        assertEquals(listOf("positive", "negative"), clicked)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // In the prompt that follows a negative rating, the negative button should call the search
        // handler and close the dialog.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("search", clicked.last())
        assertFalse(prompt.isShowing)
    }

    @Test
    fun `buttons shown before the animations load stay shown`() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Clearing the cache makes the compositions load again for this view, so show runs while
        // they are still missing. The button must still be visible after they arrive.
        LottieCompositionFactory.clearCache(activity)
        val view = ArticleRatingView(activity).apply { activity.setContentView(this); show(docsOnly = false, clickHandlers = clicks) }
        waitUntil { view.findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).composition != null }
        idleFor(1_000)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btnPositiveRating).visibility)
    }

    @Test
    fun `a long press that moves away reverts without a click, and docs only offers no prompt`() {
        ratingView.show(docsOnly = true, clickHandlers = clicks)
        touch(R.id.btnNegativeRating, MotionEvent.ACTION_DOWN)
        idleFor(500)
        // Half a second into a held press, the negative animation should be near 0.4 progress,
        // within 0.01.
        assertEquals(0.4f, lottie(R.id.negativeLottieRatingAnimation).progress, 0.01f)
        // Moving to y 150 and then lifting should run the animation backwards, seen as a negative
        // speed. No handler fires, even after it settles.
        touch(R.id.btnNegativeRating, MotionEvent.ACTION_MOVE, y = 150f)
        touch(R.id.btnNegativeRating, MotionEvent.ACTION_UP)
        assertTrue(lottie(R.id.negativeLottieRatingAnimation).speed < 0)
        idleFor(2_000)
        assertEquals(emptyList<String>(), clicked)

        touch(R.id.btnNegativeRating, MotionEvent.ACTION_DOWN)
        touch(R.id.btnNegativeRating, MotionEvent.ACTION_UP)
        idleFor(2_000)
        // With docsOnly set, a completed negative rating opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun `thanks fade in and a dismiss waits for the running animation`() {
        ratingView.show(docsOnly = false, clickHandlers = clicks)
        ratingView.showThanksContent()
        idleFor(1_000)
        assertEquals(View.VISIBLE to View.GONE, ratingView.findViewById<View>(R.id.thanksLayout).visibility to ratingView.findViewById<View>(R.id.ratingViewContent).visibility)

        var dismissed = false
        touch(R.id.btnPositiveRating, MotionEvent.ACTION_DOWN)
        touch(R.id.btnPositiveRating, MotionEvent.ACTION_UP)
        // dismiss is called while the positive animation still runs, so the callback must wait.
        // After five seconds it has run and the view is INVISIBLE, not GONE.
        ratingView.dismiss { dismissed = true }
        assertFalse(dismissed)
        idleFor(5_000)
        assertTrue(dismissed)
        assertEquals(View.INVISIBLE, ratingView.visibility)
    }
}
