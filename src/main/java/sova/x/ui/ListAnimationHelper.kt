package sova.x.ui

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Fades in the rows that come into view while the list scrolls; off, rows appear at once.
 */
class ListAnimationHelper(private val recyclerView: RecyclerView) : RecyclerView.OnChildAttachStateChangeListener {
    private var enabled = true

    init {
        recyclerView.addOnChildAttachStateChangeListener(this)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun onChildViewAttachedToWindow(view: View) {
        if (enabled && recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(150).start()
        }
    }

    override fun onChildViewDetachedFromWindow(view: View) {
        view.animate().cancel()
        view.alpha = 1f
    }
}
