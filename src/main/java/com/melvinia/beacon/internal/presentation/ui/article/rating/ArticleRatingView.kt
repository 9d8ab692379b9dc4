/*
 * Shows a positive and a negative rating button, each covered by a Lottie animation that follows
 * the user's finger: holding a button plays the animation up to a threshold and loops it there,
 * moving away or cancelling rewinds it, and lifting the finger plays it to the end and performs
 * the click. ClickTouchListener turns touch events into calls on RatingAnimation. RatingAnimation
 * turns animator updates back into the start, progress and end callbacks set up in init. show must
 * run before any rating animation can end, because the end actions read the click handlers and the
 * docs-only flag. dismiss waits for a running rating animation before it animates the view out.
 */
package com.melvinia.beacon.internal.presentation.ui.article.rating

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.ui.R
import databinding.ArticleRatingViewBinding
import extensions.layoutInflater
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import prompt.ContactUsPrompt
import resources.StringResolver
import views.alphaAnimate
import views.animateVisibility
import views.collapseView
import views.crossFadeViews
import views.hideView
import views.setDebouncedClickListener
import views.showView
import kotlin.math.abs
import kotlin.math.round
import kotlin.properties.Delegates

/*
    Rating view whose buttons are decorated with lottie animations.

    The logic behind this is that a user needs to tap on a rating button for the animation to trigger.
    If he keeps the button pressed, the animation runs up to an arbitrary threshold and "loops" on that
    interval.
    If the user removes his finger from the btn, the animation is played from its current progress to the end.
*/
@SuppressLint("ClickableViewAccessibility")
internal class ArticleRatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    /**
     * Inflated with attachToParent true, so every child view exists by the time init wires the
     * touch listeners.
     */
    private val binding: ArticleRatingViewBinding = ArticleRatingViewBinding.inflate(layoutInflater, this, true)

    /**
     * Delegates.notNull throws IllegalStateException if this is read before show has set it, for
     * example from the negative end action.
     */
    private var docsOnly: Boolean by Delegates.notNull()
    private val stringResolver: StringResolver by inject()

    /**
     * The timing values are read lazily from integer resources on first use and converted to Long
     * milliseconds for the animators.
     */
    private val thanksFeedbackAnimOutDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_out).toLong()
    }
    private val thanksFeedbackAnimOutDuration by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_duration_out).toLong()
    }
    private val thanksFeedbackAnimInDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_in).toLong()
    }

    private val revertAnimInDelay by lazy {
        resources.getInteger(R.integer.hs_beacon_rating_revert_duration_in).toLong()
    }

    /**
     * Lateinit, so showContactPrompt fails with UninitializedPropertyAccessException if the
     * negative animation ends before show was called.
     */
    private lateinit var clickHandlers: RatingViewClicks

    /**
     * Set by dismiss while a rating animation runs. Only the positive end action reads this flag
     * and onDismissListener.
     */
    private var dismissNextAfterAnim = false
    private var onDismissListener: (() -> Unit)? = null
    /**
     * These keep the button hide animators so reset can cancel them if one is still running.
     */
    private var animPositive: ViewPropertyAnimator? = null
    private var animNegative: ViewPropertyAnimator? = null

    init {

        /*
            As everything is already inflated, we can set up the touches used to decorate the views.
         */
        val positiveAnimation = RatingAnimation(binding.positiveLottieRatingAnimation)
            .apply {
                // Runs on the first frame of a playing run and fades the button out of the layout
                // while the Lottie animation replaces it.
                onStartAction = {
                    animPositive = binding.btnPositiveRating.animateVisibility(remove = true)
                }

                // Receives rewound progress divided by the threshold start. For example, a rewind
                // from 0.2 gives 0.5, so the button fades back in after half of revertAnimInDelay;
                // the delay grows with how far the animation has to rewind.
                onProgressAction = { progress ->
                    binding.btnPositiveRating.alphaAnimate(
                        startDelay = (revertAnimInDelay * progress).toLong()
                    )
                }

                onEndAction = {
                    if (dismissNextAfterAnim) {
                        animateThanksOut(onDismissListener)
                    }
                }
            }

        val negativeAnimation = RatingAnimation(binding.negativeLottieRatingAnimation)
            .apply {
                onStartAction = {
                    animNegative = binding.btnNegativeRating.animateVisibility(remove = true)
                }

                onProgressAction = { progress ->
                    binding.btnNegativeRating.alphaAnimate(
                        startDelay = (revertAnimInDelay * progress).toLong()
                    )
                }

                // No flag is checked here: every forward completion of the negative animation can
                // open the contact prompt.
                onEndAction = { showContactPrompt() }
            }

        binding.btnPositiveRating.setOnTouchListener(ClickTouchListener(positiveAnimation))
        binding.btnNegativeRating.setOnTouchListener(ClickTouchListener(negativeAnimation))
    }

    /*
        Forwards every touch on the overlay to the given container.
     */
    fun interceptTouches(container: ViewGroup) {
        // Returning true consumes every event on the overlay, whatever the container's
        // onTouchEvent returns.
        binding.touchOverlay.setOnTouchListener { _, event ->
            container.onTouchEvent(event)
            true
        }
    }

    /**
     * Animates the view out. While a rating animation is still running, the dismissal is deferred
     * until that animation ends.
     */
    fun dismiss(onDismissFinished: () -> Unit) {
        if (isAnimating()) {
            dismissNextAfterAnim = true
            onDismissListener = onDismissFinished
        } else {
            animateThanksOut(onDismissFinished)
        }
    }

    /**
     * Each call replaces both debounced click listeners. These listeners fire through performClick
     * in ClickTouchListener once the finger is lifted. reset hides the view before showView makes
     * it visible again.
     */
    fun show(docsOnly: Boolean, clickHandlers: RatingViewClicks) {
        this.docsOnly = docsOnly
        this.clickHandlers = clickHandlers
        dismissNextAfterAnim = false
        reset()

        binding.btnPositiveRating.setDebouncedClickListener {
            clickHandlers.positiveClick(it)
        }

        binding.btnNegativeRating.setDebouncedClickListener {
            clickHandlers.negativeClick(it)
        }

        showView()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bindTexts()
    }

    /**
     * Cancels both Lottie runs and both button animators, restores the rating content and buttons,
     * and collapses the thanks layout. dismissNextAfterAnim is cleared by show, not here.
     */
    fun reset() {
        onDismissListener = null
        binding.positiveLottieRatingAnimation.cancelAnimation()
        binding.negativeLottieRatingAnimation.cancelAnimation()

        /*
            Cancel any running button animations.
         */
        animNegative?.cancel()
        animPositive?.cancel()

        /*
            Reset all relevant views as well.
         */
        binding.ratingViewContent.showView()
        binding.btnPositiveRating.showView()
        binding.btnNegativeRating.showView()
        binding.thanksLayout.root.collapseView()

        hideView()
        binding.thanksLayout.root.hideView()
    }

    /**
     * Returns this for chaining. It cross-fades the thanks layout in over the rating content after
     * thanksFeedbackAnimInDelay.
     */
    fun showThanksContent() = this.apply {
        binding.thanksLayout.root.crossFadeViews(
            binding.ratingViewContent,
            animate = true,
            delay = thanksFeedbackAnimInDelay
        )
    }

    private fun bindTexts() {
        binding.ratingQuestion.text = stringResolver.articleRatingQuestion()
        binding.thanksLayout.thanksText.text = stringResolver.articleRatingThanks()
    }

    /**
     * The deferral in dismiss relies on this check; true while either Lottie view is still
     * running.
     */
    private fun isAnimating(): Boolean {
        return binding.positiveLottieRatingAnimation.isAnimating ||
            binding.negativeLottieRatingAnimation.isAnimating
    }

    private fun showContactPrompt() {
        // In docs-only mode nothing happens. Otherwise the prompt opens and this view collapses
        // right away; confirming the prompt collapses it again.
        if (!docsOnly) {
            val contactUsPrompt = ContactUsPrompt(context)
            contactUsPrompt.show(
                onSearchClick = clickHandlers.onSearchClick,
                onTalkClick = clickHandlers.onTalkClick,
                onConfirm = { collapseView() }
            )
            collapseView()
        }
    }

    /**
     * onDismissEnd may be null when dismiss was deferred and reset cleared the stored listener in
     * the meantime.
     */
    private fun animateThanksOut(onDismissEnd: (() -> Unit)?) {
        animateVisibility(
            duration = thanksFeedbackAnimOutDuration,
            startDelay = thanksFeedbackAnimOutDelay,
            endAction = onDismissEnd
        )
    }

    /*
        Touch listener that plays the rating animation up to its threshold on a long press and
        reverts it when the touch moves too far away or is cancelled. Releasing the finger
        plays the rest of the animation and performs the click.
     */
    private class ClickTouchListener(private val animation: RatingAnimation) : View.OnTouchListener {
        /**
         * Mirrors into loopActive, so the threshold loop only continues while the finger is down.
         */
        private var pressed = false
            set(value) {
                field = value
                animation.loopActive = value
            }
        private var pendingClick = false
        private var longPressTriggered = false

        private var downX = 0f
        private var downY = 0f

        private val handler = Handler()

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    pressed = true
                    pendingClick = true
                    longPressTriggered = false

                    // postDelayed counts in milliseconds. If the finger is lifted or moved away
                    // before 400 ms, onLongPress still runs but sees pressed as false and does
                    // nothing.
                    handler.postDelayed(
                        {
                            onLongPress()
                        },
                        400
                    )
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(event.x - downX)
                    val deltaY = abs(event.y - downY)

                    // MotionEvent coordinates are pixels relative to the button. Moving 100 or
                    // more on either axis from the down point cancels the press, and no click
                    // follows.
                    if (deltaX >= 100f || deltaY >= 100f) {
                        cancelPress()
                    } else {
                        return true
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    cancelPress()
                }
                // pressed is cleared before playing, so the loop branch stops and playFromStart
                // resets the infinite repeat. The animation then runs from its current progress,
                // either 0 after a quick tap or somewhere in the loop, up to 1.
                MotionEvent.ACTION_UP -> {
                    pressed = false
                    if (pendingClick) {
                        animation.playFromStart()
                        v.performClick()
                    }
                }
                else -> return true
            }
            return true
        }

        /**
         * pressed must become false before reverse. Otherwise loopActive would still win over the
         * reversing branch in onAnimationUpdate. A rewind only happens if the threshold animation
         * had started.
         */
        private fun cancelPress() {
            pendingClick = false
            pressed = false
            if (longPressTriggered) {
                longPressTriggered = false
                animation.reverse()
            }
        }

        private fun onLongPress() {
            if (pressed) {
                longPressTriggered = true
                animation.playToThreshold()
            }
        }
    }

    private class RatingAnimation(
        private val lottieView: LottieAnimationView
    ) {
        var loopActive = false

        private var reversing = false

        var onStartAction: () -> Unit = {}

        var onProgressAction: (Float) -> Unit = { _ -> }

        var onEndAction: () -> Unit = {}

        init {
            lottieView.addAnimatorUpdateListener {
                onAnimationUpdate(it)
            }
        }

        private fun onAnimationUpdate(valueAnimator: ValueAnimator) {

            /*
                Rounds the progress to two decimals so it can be compared against the threshold.
             */
            val roundedProgress = round(getProgress() * 100f) / 100f
            // A fraction of 1 only counts as completion for a forward run reaching progress 1.
            // This keeps a rewind that reaches its end from firing onEndAction.
            when (valueAnimator.animatedFraction) {
                // Loading the composition also reports fraction 0; only a run that plays starts.
                0f -> if (lottieView.isAnimating) {
                    reversing = false
                    onStartAction()
                }
                1f -> {
                    if (isCompleted()) {
                        onEndAction()
                    }
                }
                else -> {
                    when {
                        loopActive -> {
                            // Rounding makes a frame near the threshold, such as 0.396, compare
                            // equal to 0.40, which an exact float compare would rarely hit.
                            if (roundedProgress == thresholdRange.start) {
                                loopBetweenThresholds()
                            }
                        }
                        // The reversing flag makes onProgressAction fire once per rewind, on its
                        // first frame. It is cleared again by the next run that starts from
                        // fraction 0.
                        isReversing() -> if (!reversing) {
                            reversing = true
                            onProgressAction(getNormalizedProgress())
                        }
                    }
                }
            }
        }

        fun getProgress() = lottieView.progress

        /**
         * Progress is expressed relative to the threshold start, so 0.4 maps to 1 and 0.55 maps to
         * 1.375.
         */
        fun getNormalizedProgress() = getProgress() / thresholdRange.start

        fun isReversing() = lottieView.speed < 0f

        fun isCompleted() = !isReversing() && lottieView.progress == 1f

        fun playFromStart() {
            lottieView.apply {
                repeatCount = 0
                speed = 1f
                setMinAndMaxProgress(lottieView.progress, 1f)
                playAnimation()
            }
        }

        fun playToThreshold() {
            lottieView.apply {
                repeatCount = 0
                speed = 1f
                setMinAndMaxProgress(0f, thresholdRange.start)
                playAnimation()
            }
        }

        fun loopBetweenThresholds() {
            // While looping, the repeat-reverse run keeps passing 0.40. The INFINITE check stops
            // each of those frames from restarting the loop.
            if (loopActive && lottieView.repeatCount != ValueAnimator.INFINITE) {
                lottieView.apply {
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    speed = 1f
                    // REVERSE mode with infinite repeats bounces the progress between 0.4 and 0.55
                    // until another play method sets repeatCount back to 0.
                    setMinAndMaxProgress(thresholdRange.start, thresholdRange.endInclusive)
                    playAnimation()
                }
            }
        }

        fun reverse() {
            lottieView.apply {
                repeatCount = 0
                // A negative speed is what isReversing reads. It also keeps isCompleted false for
                // this run.
                speed = -1f

                /*
                    Plays backwards from the current progress to the start.
                 */
                setMinAndMaxProgress(0f, lottieView.progress)
                playAnimation()
            }
        }

        private companion object {
            /**
             * The lower bound is where a long press stops and the loop begins; the upper bound is
             * where the loop turns back.
             */
            private val thresholdRange = 0.4f..0.55f
        }
    }

    /**
     * positiveClick and negativeClick are bound to the buttons in show. onSearchClick and
     * onTalkClick are passed on to the contact prompt.
     */
    data class RatingViewClicks(
        val positiveClick: (View) -> Unit,
        val negativeClick: (View) -> Unit,
        val onSearchClick: (View) -> Unit,
        val onTalkClick: (View) -> Unit
    )
}
