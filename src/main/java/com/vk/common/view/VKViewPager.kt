/*
 * After every size change, posts a fake drag that begins and then ends at once, so it runs after
 * the current pass.
 */
package com.vk.common.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

class VKViewPager : ViewPager {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        handler.post({
            if (!isFakeDragging) {
                beginFakeDrag()
                // beginFakeDrag can fail while a real drag is in progress, so the end call is
                // guarded.
                if (isFakeDragging)
                    endFakeDrag()
            }
        })
    }
}
