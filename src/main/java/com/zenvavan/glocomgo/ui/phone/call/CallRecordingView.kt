package com.zenvavan.glocomgo.ui.phone.call

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.telcoswitch.callswitchcommunicator6.R

/**
 *    This class is used to show an overlay used for controlling the call recording.
 * - Uses Motion Layout to create a smooth transition while collapsing and expanding the options.
 * - It sends requests to pause/resume/stop a recording that has been already started.
 *
 */
class CallRecordingView(context: Context, attrs: AttributeSet) : MotionLayout(context, attrs) {

    private lateinit var container: ConstraintLayout
    private lateinit var motionLayout: MotionLayout
    private lateinit var expandButton: Button
    private lateinit var pauseResumeButton: Button
    private lateinit var stopButton: Button
    private lateinit var expandButtonAnimation: Animator
    private lateinit var collapseButtonAnimation: Animator
    private lateinit var recordingAnimation: Animator
    private lateinit var callRecordingRECInnerCircle: View
    private var visible = false
    private var expanded = false
    private var paused = false

    // Defines which controls are enabled.
    private var pauseEnabled = false
    private var stopEnabled = false

    // Listener for control requests.
    var callRecordingControlListener: CallRecordingControlListener? = null

    init {
        inflateLayout(context)
    }

    private fun toggleExpanded(v: View) {
        if (expanded) {
            motionLayout.transitionToStart()
            collapseButtonAnimation.start()
        } else {
            motionLayout.transitionToEnd()
            expandButtonAnimation.start()
        }

        expanded = !expanded
    }

    private fun inflateLayout(context: Context) {
        // Inflates the layout with this view as root, so the inflated children become children of
        // this MotionLayout.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_call_recording, this)
    }

    private fun showPausedState() {
        container.background = ContextCompat.getDrawable(context, R.drawable.call_recording_paused_background)
        pauseResumeButton.background = ContextCompat.getDrawable(context, R.drawable.ic_resume_recording)
        paused = true
    }

    /**
     * Send request for pause/resume to the listener.
     *
     * @param v passed from button click listener
     */
    private fun dispatchPauseResume(v: View) {
        // The click does not change paused itself. The shown state changes only when pause() or
        // resume() is called, presumably by the listener.
        if (paused) {
            callRecordingControlListener?.onResumeRequested()
        } else {
            callRecordingControlListener?.onPauseRequested()
        }
    }

    private fun setUpAnimations() {
        // Expanding Button and Collapsing Animations.
        val rotateExpandAnimation = ObjectAnimator.ofFloat(expandButton, "rotation", 0f, 180f)
        val expandPauseControlFadeIn = ObjectAnimator.ofFloat(pauseResumeButton, "alpha", 0f, 1f)
        val expandStopControlFadeIn = ObjectAnimator.ofFloat(stopButton, "alpha", 0f, 1f)

        expandButtonAnimation = AnimatorSet().apply {
            play(rotateExpandAnimation)
                    .with(expandPauseControlFadeIn)
                    .with(expandStopControlFadeIn)
            // Each animation waits 100 ms and then runs 1000 ms in parallel, so the controls
            // settle about 1100 ms after the click.
            startDelay = 100
            duration = 1000
        }

        val rotateCollapseAnimation = ObjectAnimator.ofFloat(expandButton, "rotation", 180f, 0f)
        val collapsePauseControlFadeOut = ObjectAnimator.ofFloat(pauseResumeButton, "alpha", 1f, 0f)
        val collapseStopControlFadeOut = ObjectAnimator.ofFloat(stopButton, "alpha", 1f, 0f)
        collapseButtonAnimation = AnimatorSet().apply {
            play(rotateCollapseAnimation)
                    .with(collapsePauseControlFadeOut)
                    .with(collapseStopControlFadeOut)
            startDelay = 100
            duration = 1000
        }

        // Recording Circle Icon Animation.
        val fadeAnimFirstHalf = ObjectAnimator.ofFloat(callRecordingRECInnerCircle, "alpha", 1f, 0f)
        val fadeAnimSecondHalf = ObjectAnimator.ofFloat(callRecordingRECInnerCircle, "alpha", 0f, 1f)
        recordingAnimation = AnimatorSet().apply {
            playSequentially(fadeAnimFirstHalf, fadeAnimSecondHalf)
            // AnimatorSet applies this duration to each child, so one blink takes 2000 ms: 1000 ms
            // fading out and 1000 ms fading in.
            duration = 1000
        }
        recordingAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                // Restarts the blink whenever it ends, giving a loop. After pause() the current
                // cycle finishes and the loop stops, and hiding the view ends it. resume() and
                // show() start it again.
                if (!paused && visible) recordingAnimation.start()
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationStart(animator: Animator) {}
        })
    }

    private fun updateViews() {
        // Update backgrounds.
        if (!paused) {
            container.background = ContextCompat.getDrawable(context, R.drawable.call_recording_background)
            pauseResumeButton.background = ContextCompat.getDrawable(context, R.drawable.ic_pause_recording)
        } else {
            container.background = ContextCompat.getDrawable(context, R.drawable.call_recording_paused_background)
            pauseResumeButton.background = ContextCompat.getDrawable(context, R.drawable.ic_resume_recording)
        }

        // Update expansion state.
        if (expanded) {
            // Sets progress, rotation and alpha directly, without animating, so restored or reset
            // state appears at once.
            motionLayout.progress = 1f
            expandButton.rotation = 180f
            pauseResumeButton.alpha = 1f
            stopButton.alpha = 1f
        } else {
            motionLayout.progress = 0f
            expandButton.rotation = 0f
            pauseResumeButton.alpha = 0f
            stopButton.alpha = 0f
        }

        // Update visibility.
        if (visible) {
            // This only ever sets VISIBLE. Hiding happens in hideLayout, so a false flag leaves
            // the current visibility as it is.
            motionLayout.visibility = VISIBLE
        }

        // Disable/Enable buttons.
        pauseResumeButton.visibility = if (pauseEnabled) VISIBLE else GONE
        stopButton.visibility = if (stopEnabled) VISIBLE else GONE

        // Hide at least expand button if both are disabled.
        expandButton.visibility = if (!pauseEnabled && !stopEnabled) GONE else VISIBLE
    }

    private fun resumeRecordingState() {
        container.background = ContextCompat.getDrawable(context, R.drawable.call_recording_background)
        pauseResumeButton.background = ContextCompat.getDrawable(context, R.drawable.ic_pause_recording)
        recordingAnimation.start()
        paused = false
    }

    private fun hideLayout() {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        motionLayout.visibility = INVISIBLE
        visible = false
        recordingAnimation.cancel()
    }

    /**
     * Dispatch the stop event to the listener.
     *
     * @param v - that calls the dispatchStop from click event.
     */
    private fun dispatchStop(v: View) {
        callRecordingControlListener?.onStopRequested()
    }

    /**
     * Reset the expansion state and the enabled controls, then update the views.
     */
    fun reset() {
        // The paused and visible flags are left unchanged.
        expanded = false
        pauseEnabled = false
        stopEnabled = false
        updateViews()
    }

    fun pause() { showPausedState() }

    fun resume() { resumeRecordingState() }

    /**
     * Show the recording view, if not already visible, start the recording animation
     * and update the views.
     *
     * @param pauseEnabled - True if the pause and stop buttons should be enabled.
     * False otherwise.
     */
    fun show(pauseEnabled: Boolean) {
        // Repeated calls while visible are ignored. This keeps a second recordingAnimation from
        // starting and keeps expanded and paused from being reset.
        if (!visible) {
            motionLayout.visibility = VISIBLE
            paused = false
            expanded = false
            visible = true
            this.pauseEnabled = pauseEnabled
            // Stop follows the pause flag, so both controls are either enabled or hidden together.
            this.stopEnabled = pauseEnabled
            recordingAnimation.start()
            updateViews()
        }
    }

    fun hideRecordingView() {
        hideLayout()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The lateinit views are assigned only here. Calling show, pause, resume or reset before
        // inflation finishes throws UninitializedPropertyAccessException.
        motionLayout = findViewById(R.id.callRecordingMotionLayout)
        container = findViewById(R.id.callRecordingContainerConstraintLayout)
        expandButton = findViewById(R.id.callRecordingExpandButton)
        pauseResumeButton = findViewById(R.id.callRecordingPauseResumeButton)
        stopButton = findViewById(R.id.callRecordingStopButton)
        callRecordingRECInnerCircle = findViewById(R.id.callRecordingRECViewInnerCircle)

        // Set visibility accordingly.
        if (!visible) motionLayout.visibility = INVISIBLE

        // The animators target the views found above, so this must run after those findViewById
        // calls.
        setUpAnimations()

        // Add click listeners to buttons.
        expandButton.setOnClickListener(::toggleExpanded)
        pauseResumeButton.setOnClickListener(::dispatchPauseResume)
        stopButton.setOnClickListener(::dispatchStop)
    }


    private val stateKey = "savedState"
    private val expandedKey = "savedExpanded"
    private val pausedKey = "savedIsPaused"
    private val recordingKey = "savedIsRecording"
    private val pauseEnabledKey = "savePauseEnabled"
    private val stopEnabledKey = "saveStopEnabled"

    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        var state: Parcelable? = null

        // Only the Bundle built by onSaveInstanceState is unpacked. Any other state is dropped,
        // and super receives null.
        if (parcelable is Bundle) {
            expanded = parcelable.getBoolean(expandedKey, false)
            paused = parcelable.getBoolean(pausedKey, false)
            visible = parcelable.getBoolean(recordingKey, false)
            pauseEnabled = parcelable.getBoolean(pauseEnabledKey, false)
            stopEnabled = parcelable.getBoolean(stopEnabledKey, false)
            state = parcelable.getParcelable(stateKey)

            // The views are redrawn from the restored flags. recordingAnimation is restarted
            // when the view is visible and not paused.
            updateViews()
            if (visible && !paused && !recordingAnimation.isStarted) recordingAnimation.start()
        }

        super.onRestoreInstanceState(state)
    }

    override fun onSaveInstanceState(): Parcelable {
        val parcelable = Bundle()
        // The superclass state is nested under stateKey so it can be handed back unchanged on
        // restore.
        parcelable.putParcelable(stateKey, super.onSaveInstanceState())
        parcelable.putBoolean(expandedKey, expanded)
        parcelable.putBoolean(pausedKey, paused)
        parcelable.putBoolean(recordingKey, visible)
        parcelable.putBoolean(pauseEnabledKey, pauseEnabled)
        parcelable.putBoolean(stopEnabledKey, stopEnabled)

        return parcelable
    }

    // Listener for call recording controls.
    interface CallRecordingControlListener {

        /**
         * Pause request will pause an already started recording.
         */
        fun onPauseRequested()

        /**
         * Resume will resume a paused recording.
         */
        fun onResumeRequested()

        /**
         * Stop will finish a recording.
         */
        fun onStopRequested()
    }
}
