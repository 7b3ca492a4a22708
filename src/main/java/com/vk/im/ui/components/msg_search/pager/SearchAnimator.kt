/*
 * Runs the enter and exit animations of the search screen. The search view uses a circular reveal
 * from API 21 and a fade below that. The optional tab strip slides between 48dp above and its rest
 * position, with its text and indicator alpha following the animation fraction and the header
 * moving in step with it. Both show and hide reset the search view first. hide restores the body,
 * placeholder and tabs before calling the caller's listener.
 */
package com.vk.im.ui.components.msg_search.pager

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Build
import android.support.design.widget.TabLayout
import android.support.v4.graphics.ColorUtils
import android.support.v4.view.animation.LinearOutSlowInInterpolator
import android.view.View
import com.vk.core.extensions.circularReveal
import com.vk.core.extensions.fadeIn
import com.vk.core.extensions.fadeOut
import com.vk.core.extensions.resetTransforms
import com.vk.core.util.Screen
import com.vk.core.view.ModernSearchView
import com.vk.resources.R

internal class SearchAnimator(private val searchView: ModernSearchView,
                       private val tabs: TabLayout?,
                       private val header: View,
                       private val body: View,
                       private val placeholder: View,
                       private val duration: Long) {

    private val context = searchView.context
    private val accentColor = context.resources.getColor(R.color.header_blue)
    /**
     * show and hide pass the same maxWidth and offset to circularReveal, so the collapse uses the
     * same geometry as the reveal.
     */
    private val maxWidth = Screen.width() - Screen.dp(28)
    private val offset = Screen.dp(25)

    fun show(voiceInputAvalaible: Boolean) {
        searchView.reset()

        // SearchView animation
        val revealRadius = Screen.width().toFloat()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchView.circularReveal(maxWidth, offset, 0f, revealRadius, duration)
        } else {
            searchView.fadeIn(duration)
        }

        // tabs
        val tabsTranslation = -Screen.dp(48).toFloat()
        tabs?.let {
            header.translationY = tabsTranslation
            tabs.translationY = tabsTranslation
            tabs.setSelectedTabIndicatorColor(accentColor)

            // Alpha is 255 times the fraction. At 0.5 that gives 127 for selected text and 9 * 127
            // / 10 = 114 for unselected text.
            val selectedColorIntense = 255
            tabs.animate()
                    .translationY(0f)
                    .setUpdateListener {
                        val timeFactor = it.animatedValue as Float
                        val alpha = (selectedColorIntense * timeFactor).toInt()
                        tabs.setTabTextColors(
                                ColorUtils.setAlphaComponent(Color.WHITE, 9 * alpha / 10),
                                ColorUtils.setAlphaComponent(Color.WHITE, alpha)
                        )
                        tabs.setSelectedTabIndicatorColor(ColorUtils.setAlphaComponent(Color.WHITE, alpha))
                        header.translationY = tabsTranslation * (1f - timeFactor)
                        // The header stays fully transparent until the first frame with a positive
                        // alpha, then becomes fully opaque.
                        header.alpha = if (alpha > 0) 1f else 0f
                    }
                    .setInterpolator(LinearOutSlowInInterpolator())
                    .setDuration(duration).start()
        }

        // The voice-input state, the final white indicator and the transform resets are all
        // applied from this listener's onAnimationEnd.
        body.fadeIn(startListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (voiceInputAvalaible) {
                    searchView.showVoiceInput()
                }
                searchView.setVoiceIsAvailable(voiceInputAvalaible)
                tabs?.setSelectedTabIndicatorColor(Color.WHITE)
                tabs?.resetTransforms()
                body.resetTransforms()
            }
        })
    }

    fun hide(listener: Animator.AnimatorListener) {
        searchView.reset()

        // SearchView animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchView.circularReveal(maxWidth, offset, Screen.width().toFloat(), 0f, duration)
        } else {
            searchView.fadeOut(duration)
        }

        // tabs
        val tabsTranslation = -Screen.dp(48).toFloat()
        tabs?.let {
            header.translationY = 0f
            tabs.translationY = 0f
            // This evaluates to 255, the same full intensity that show uses.
            val selectedColorIntense = 255 * 10 / 10

            tabs.animate()
                    .translationY(tabsTranslation)
                    .setUpdateListener {
                        val timeFactor = it.animatedValue as Float
                        // Alpha falls as the fraction rises, and unselected text uses 80%. At
                        // fraction 0.25, alpha is 191 and unselected text gets 152.
                        val alpha = (selectedColorIntense * (1f - timeFactor)).toInt()
                        tabs.setTabTextColors(
                                ColorUtils.setAlphaComponent(Color.WHITE, 8 * alpha / 10),
                                ColorUtils.setAlphaComponent(Color.WHITE, alpha)
                        )
                        tabs.setSelectedTabIndicatorColor(ColorUtils.setAlphaComponent(Color.WHITE, alpha))
                        header.translationY = tabsTranslation * timeFactor
                    }
                    .setInterpolator(LinearOutSlowInInterpolator())
                    .setDuration(duration).start()
        }

        // The placeholder fades with a fixed 150 instead of the shared duration.
        placeholder.fadeOut(150)

        body.fadeOut(
                endListener = object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The body is left invisible at full alpha with its transforms reset, so
                        // it is restored but hidden before the caller's listener runs.
                        body.alpha = 1f
                        body.visibility = View.INVISIBLE
                        body.resetTransforms()
                        placeholder.resetTransforms()
                        tabs.resetTransforms()
                        listener.onAnimationEnd(animation)
                    }
                })
    }
}
