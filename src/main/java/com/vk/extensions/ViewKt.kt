/*
 * View helpers. One lazily created TimeoutLock gates every guarded listener set here, through
 * GuardedClickListener, GuardedLongClickListener and guardClickListener. Typed findViewById
 * wrappers can optionally attach click listeners. One-shot pre-draw and attach hooks remove
 * themselves after firing, and the file also holds visibility shortcuts and a visible-fraction
 * measure.
 */
@file:JvmName("ViewKt")

package com.vk.extensions

import android.app.Activity
import android.graphics.Rect
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.vk.core.util.TimeoutLock
import sova.x.R

/**
 * Shared by all guarded listeners, so every guarded view on any screen contends for this one lock.
 */
private val viewExtClickLock by lazy { TimeoutLock(400L) }

fun getClickLock(): TimeoutLock = viewExtClickLock

val isClickLocked: Boolean get() = viewExtClickLock.tryLock()

val tryAcquireClickLock: Boolean get() = viewExtClickLock.isLocked()

/** The view with this id below this one. */
fun <T : View> View.find(id: Int): T = findViewById(id)

/** The view with this id below this one (find under the name other callers use). */
fun <T : View> View.findView(id: Int): T = findViewById(id)

/** The view with this id below view (T may be nullable: layouts without it), with listener set on it when given. */
@Suppress("UNCHECKED_CAST")
fun <T : View?> findView(view: View, id: Int, listener: View.OnClickListener? = null): T {
    // A missing id yields null: the listener is skipped and null is returned through the unchecked
    // cast.
    val found = view.findViewById<View>(id)
    if (listener != null) found?.setOnClickListener(listener)
    return found as T
}

/** The view with this id below this one, no click listener set (beside findViewByIdWithClick). */
fun <T : View> View.findViewByIdNoClick(id: Int): T = findViewById(id)

/** The view with this id below this one; the listener, when given, is set on it. */
fun <T : View> View.findViewByIdWithListener(id: Int, listener: View.OnClickListener? = null): T = findViewById<T>(id).also {
    if (listener != null) it.setOnClickListener(listener)
}

/**
 * Unlike findViewByIdWithListener, this returns null for a missing id and wraps the lambda in
 * FunctionClickListenerAlt.
 */
fun <T : View> View.findViewByIdWithClick(id: Int, listener: ((View) -> Unit)? = null): T? = findViewById<T?>(id)?.also {
    if(listener != null) {
        val clickListener = FunctionClickListenerAlt(listener)
        it.setOnClickListener(clickListener)
    }
}

/**
 * Inflates with this group as parent so its layout params apply. Per LayoutInflater, when
 * attachToRoot is true the result is this group, not the inflated view.
 */
fun ViewGroup.inflatePickerStory(@LayoutRes layoutRes: Int, attachToRoot: Boolean): View {
    return LayoutInflater.from(context)
            .inflate(layoutRes, this, attachToRoot)
}

/**
 * Uses the same guard as setGuardedClick: the listener runs only when the shared lock's tryLock
 * returns false.
 */
fun View.setGuardedClickListener(listener: View.OnClickListener) = setOnClickListener(listener.guardClickListener())

fun View.setGuardedClick(listener: (View) -> Unit) = setOnClickListener(GuardedClickListener(listener))

fun View.setGuardedLongClick(listener: (View) -> Boolean) = setOnLongClickListener(GuardedLongClickListener(listener))

/**
 * The setter is exposed to Java as updateVisible, and false maps to GONE, not INVISIBLE.
 */
var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    @JvmName("updateVisible")
    set(value) = setVisible(value)

fun View.setVisible(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

fun View.runOnPreDraw(action: Runnable) {
    // Removes itself before running action, so action runs once, on the next pre-draw; returning
    // true lets that frame draw.
    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)
            action.run()
            return true
        }
    })
}

fun View.runWhenAttached(action: Runnable) {
    // Only a future attach is awaited, so an already attached view makes this throw
    // IllegalStateException.
    if (isAttachedToWindow) {
        throw IllegalStateException("View is already attached to window")
    }
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            // Action runs on the first attach, after which the listener removes itself.
            action.run()
            view.removeOnAttachStateChangeListener(this)
        }
        override fun onViewDetachedFromWindow(view: View) {
            view.removeOnAttachStateChangeListener(this)
        }
    })
}

/**
 * r must be non-null, because getLocalVisibleRect writes the visible part into it. The visible
 * height over the view height is rounded to two decimals and capped at 1; for example, 150 of 400
 * px gives 0.375, returned as 0.38.
 */
fun View.visibleFraction(r: Rect?): Float {
    getLocalVisibleRect(r)
    val top = r!!.top
    val bottom = r.bottom
    // Returns 0 when the rect lies wholly above the view (both edges negative), or when its top is
    // at or past this view's bottom.
    if (top < 0 && bottom < 0 && top < bottom)
        return 0f
    if (r.top >= this.bottom)
        return 0f
    return Math.min(1f, (Math.round(Math.abs(top - bottom).toFloat() / height * 100) / 100f))
}

fun Activity.isContentBottomAligned(): Boolean {
    val content = findViewById<View>(android.R.id.content)
    val decorView = window.decorView
    // Also true when either view is missing; otherwise it compares the bottoms of the content view
    // and the decor view.
    return content == null || decorView == null || decorView.bottom == content.bottom
}

/**
 * Uses the same lock and condition as GuardedClickListener: the wrapped onClick runs only when
 * tryLock returns false.
 */
fun View.OnClickListener.guardClickListener(): View.OnClickListener = View.OnClickListener { v ->
    if (!viewExtClickLock.tryLock()) {
        this.onClick(v)
    }
}
