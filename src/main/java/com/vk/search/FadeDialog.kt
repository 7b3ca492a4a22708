/*
 * Shows a view as a bottom panel over a dimmed full-screen backdrop, sliding it up on show and
 * down on dismiss. The constructor wraps the content in a root FrameLayout whose ColorDrawable
 * background fades in step with the slide. A click on the root, or any FadeDialog.Marker posted on
 * the EventBus, starts dismiss(). Both animations wait until the content is measured so its height
 * is known. The real Dialog dismissal, and disposal of the bus subscription, happen only after the
 * exit animation ends.
 */
package com.vk.search

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.vk.rxbinding.EventBus
import com.vk.core.util.AnimProps
import com.vk.core.util.AnimationUtils2
import com.vk.core.util.MeasureWaiter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import sova.x.R
import sova.x.ViewUtils

class FadeDialog(
        private val activity: Activity,
        val content: View
) : Dialog(activity, R.style.FullScreenDialogDialog) {

    private val disposables = CompositeDisposable()
    /**
     * Alpha changes on this drawable scale the colour's own alpha, so animating to 0xff reaches
     * the colour's full translucency, not an opaque black.
     */
    private val background = ColorDrawable(0x66000000.toInt())

    init {
        val root = FrameLayout(activity)
        root.setBackgroundDrawable(background)
        root.setOnClickListener { dismiss() }
        root.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                .apply { gravity = Gravity.BOTTOM })
        setContentView(root)
        ViewUtils.animateStatusBarColor(window, ContextCompat.getColor(activity, R.color.status_bar_bg))
        // This subscription is held in disposables and is cleared only in dismissAndDispose, after
        // the exit animation ends.
        EventBus.instance.observe()
                .filter(EventTypeFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { dismiss() }
                .also { disposables.add(it) }
    }

    override fun show() {
        super.show()
        // Both are hidden before measuring, so the content is not drawn at its final position for
        // a frame before the slide starts.
        background.alpha = 0
        content.alpha = 0f
        MeasureWaiter.whenMeasured(content, object : MeasureWaiter.SizeCallback {
            override fun onSizeReady(height: Int) {
                // The content is moved down by its own height before it is made visible. For
                // example, with a height of 600 it starts at translationY 600 and slides to 0
                // while the backdrop fades in.
                content.translationY = height.toFloat()
                content.alpha = 1f
                val anim = AnimatorSet().apply {
                    playTogether(
                            ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, height.toFloat(), 0f),
                            ObjectAnimator.ofInt(background, AnimProps.ALPHA, 0xff))
                    duration = 225L
                    interpolator = AnimationUtils2.linearOutSlowInInterpolator
                }
                anim.start()
            }
        })
    }

    /**
     * This override delays Dialog's own dismiss until the exit animation has run. The root click
     * and the bus subscription both come through here.
     */
    override fun dismiss() {
        MeasureWaiter.whenMeasured(content, object : MeasureWaiter.SizeCallback {
            override fun onSizeReady(height: Int) {
                val anim = AnimatorSet().apply {
                    playTogether(
                            ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, height.toFloat()),
                            ObjectAnimator.ofInt(background, AnimProps.ALPHA, 0))
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            dismissAndDispose()
                        }
                    })
                    duration = 225L
                    interpolator = AnimationUtils2.linearOutSlowInInterpolator
                }
                anim.start()
            }
        })
    }

    /**
     * Exceptions from the platform dismiss are swallowed, so disposal of the bus subscription
     * still runs afterwards.
     */
    private fun dismissAndDispose() {
        try {
            super.dismiss()
        } catch (ignored: Exception) {
            // do nothing
        }
        disposables.dispose()
    }

    /**
     * This empty type is used only as an event-bus signal that EventTypeFilter matches.
     */
    class Marker

}
