/*
 * Cross-fades between two views in sequence. initialView fades from opaque to transparent over 150
 * ms. Only when that animation ends does finalView fade in over another 150 ms, so the switch
 * takes about 300 ms. The optional onFadeOut hook runs between the two phases, and onFadeIn runs
 * once finalView is fully shown.
 */
package com.cynovio.holmes.commons.ui.widget.animation

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator

object FadeTransitionAnimator {
    fun animate(initialView: View, finalView: View, onFadeOut: (() -> Unit)? = null, onFadeIn: (() -> Unit)? = null) {
        val fadeOutAnimation = AlphaAnimation(1f, 0f)
        fadeOutAnimation.interpolator = DecelerateInterpolator()
        fadeOutAnimation.duration = 150

        fadeOutAnimation.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationEnd(animation: Animation?) {
                // This runs before the fade-in is created, so any changes made here are in place
                // when finalView starts animating.
                onFadeOut?.invoke()

                val faInAnimation = AlphaAnimation(0f, 1f)
                faInAnimation.interpolator = AccelerateInterpolator()
                faInAnimation.duration = 150

                faInAnimation.setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation?) {
                        onFadeIn?.invoke()
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationStart(animation: Animation?) {
                    }
                })

                finalView.startAnimation(faInAnimation)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })

        initialView.startAnimation(fadeOutAnimation)
    }
}
