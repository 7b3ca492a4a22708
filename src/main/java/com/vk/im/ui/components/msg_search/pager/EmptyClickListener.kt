package com.vk.im.ui.components.msg_search.pager

import android.view.View

// Does nothing on click; only keeps the view clickable
internal class EmptyClickListener : View.OnClickListener {

    override fun onClick(v: View) {
    }

    companion object {
        /**
         * Stateless, so one shared instance serves every view.
         */
        val instance = EmptyClickListener()
    }
}
