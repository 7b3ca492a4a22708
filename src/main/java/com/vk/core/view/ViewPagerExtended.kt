/*
 * A ViewPager that allows touch paging only while a predicate on the current page returns true,
 * and that carries a navigation history stack and flag through instance-state saves. SavedState
 * writes the parent state, then the flag, then the history list, and reads them back in that same
 * order.
 */
package com.vk.core.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.support.v4.view.ViewPager
import android.view.AbsSavedState
import android.view.MotionEvent

import java.util.Stack

class ViewPagerExtended @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    /**
     * Called with currentItem on every touch event. The default rejects every page, so swiping
     * stays off until a predicate is assigned.
     */
    var pagingEnabled: (Int) -> Boolean = DISABLED

    /**
     * Saved and restored as a list with the bottom element first, so the restored stack keeps the
     * same top.
     */
    private var history = Stack<Int>()
    var navHistoryEnabled = false

    companion object {
        private val DISABLED: (Int) -> Boolean = { false }
        private val ENABLED: (Int) -> Boolean = { true }
    }

    /**
     * When the predicate is false, super is never called and false is returned, so the pager does
     * not take the gesture.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return pagingEnabled(currentItem) && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return pagingEnabled(currentItem) && super.onTouchEvent(event)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val state = SavedState(super.onSaveInstanceState())
        state.navHistoryEnabled = navHistoryEnabled
        state.history = ArrayList(history)
        return state
    }

    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        // Expects the object built by onSaveInstanceState; the cast fails for any other
        // Parcelable.
        val state = parcelable as SavedState
        super.onRestoreInstanceState(state.superState)
        navHistoryEnabled = state.navHistoryEnabled
        history.clear()
        history.addAll(state.history)
    }

    class SavedState : AbsSavedState {
        var navHistoryEnabled = false

        var history = ArrayList<Int>()

        internal constructor(parcel: Parcel) : super(parcel) {
            navHistoryEnabled = parcel.readByte() != 0.toByte()
            history = parcel.readArrayList(Int::class.java.classLoader) as ArrayList<Int>
        }

        @TargetApi(Build.VERSION_CODES.N)
        internal constructor(parcel: Parcel, classLoader: ClassLoader? = null) : super(
            parcel, classLoader
        ) {
            navHistoryEnabled = parcel.readByte() != 0.toByte()
            history = parcel.readArrayList(Int::class.java.classLoader) as ArrayList<Int>
        }

        internal constructor(parcelable: Parcelable) : super(parcelable)

        /**
         * Both parcel constructors read in exactly this order, so changing one side breaks the
         * other.
         */
        override fun writeToParcel(parcel: Parcel, flag: Int) {
            super.writeToParcel(parcel, flag)
            parcel.writeByte((if (navHistoryEnabled) 1 else 0).toByte())
            parcel.writeList(history)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.ClassLoaderCreator<SavedState> {
            override fun createFromParcel(parcel: Parcel, classLoader: ClassLoader?): SavedState? {
                return SavedState(parcel, classLoader)
            }

            /**
             * Kotlin resolves this one-argument call to the one-parameter constructor, not to the
             * overload with a default class loader.
             */
            override fun createFromParcel(parcel: Parcel): SavedState? {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
