/*
 * A ViewPager whose swiping can be switched off per page through a predicate on the current item.
 */
package com.vk.photoviewer

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class PhotoViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    var pagingEnabled: (position: Int) -> Boolean = { true }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When the predicate is false the pager neither intercepts nor handles touches, leaving
        // them to its children.
        return pagingEnabled(currentItem) && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return pagingEnabled(currentItem) && super.onTouchEvent(ev)
    }
}
