package com.vk.newsfeed

import android.support.v7.widget.RecyclerView

/** Runs the action once the item animator has finished its running animations. */
class AnimatorFinishedListener(private val action: () -> Unit) : RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
    override fun onAnimationsFinished() {
        action()
    }
}
