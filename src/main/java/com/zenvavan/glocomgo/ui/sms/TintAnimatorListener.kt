/*
 * Applies each animated color as the view's background tint and clears the tint entirely once the
 * animated value reaches 0.
 */
package com.zenvavan.glocomgo.ui.sms

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.view.View

internal class TintAnimatorListener(
    private val view: View,
    private val colorAnimation: ValueAnimator
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // The value comes from the stored colorAnimation, not from the animator passed in.
        val animatedValue = colorAnimation.animatedValue as Int
        view.backgroundTintList = ColorStateList.valueOf(animatedValue)
        view.refreshDrawableState()

        if (colorAnimation.animatedValue == 0) {
            view.backgroundTintList = null
        }
    }
}
