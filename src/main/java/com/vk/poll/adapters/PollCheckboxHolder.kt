/*
 * Binds a list row whose checkbox works as a one-way selector: taps on the row, or on the optional
 * background view, only ever check the box. A checked change writes the bound item into the
 * callback property. Rebinding goes through setCheckedSilently or applyPayloads, which detach the
 * listener while setting the state, so restoring a row never reports a selection. checkedListener
 * is attached only inside setCheckedSilently, so a subclass must call it once during binding
 * before taps reach the callback.
 */
package com.vk.poll.adapters

import android.support.annotation.LayoutRes
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import kotlin.reflect.KMutableProperty0
import sova.x.R
import sova.ui.holder.BaseHolder

abstract class PollCheckboxHolder<T>(
    @LayoutRes layoutRes: Int,
    parent: ViewGroup,
    val callback: KMutableProperty0<Any?>
) : BaseHolder<T>(layoutRes, parent) {
    private val backgroundView: View? = itemView.findViewById(R.id.poll_background_click_handler)
    private val checkBox: CheckBox
    private val checkedListener: CompoundButton.OnCheckedChangeListener

    /**
     * This action never unchecks, so tapping an already checked row leaves it checked and fires
     * nothing.
     */
    private inner class EnsureCheckedAction : () -> Unit {
        override fun invoke() {
            ensureChecked()
        }

        fun ensureChecked() {
            if (!checkBox.isChecked) {
                checkBox.isChecked = true
            }
        }
    }

    private inner class ItemClickListener(private val action: EnsureCheckedAction) :
        View.OnClickListener {
        override fun onClick(v: View) {
            action.ensureChecked()
        }
    }

    private inner class BackgroundClickListener(private val action: EnsureCheckedAction) :
        View.OnClickListener {
        override fun onClick(v: View) {
            action.ensureChecked()
        }
    }

    init {
        checkBox = itemView.findViewById(R.id.poll_checkbox)
        // The box ignores direct taps, so its state changes only through the row listeners or
        // setCheckedSilently.
        checkBox.isClickable = false
        checkedListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                callback.set(item)
            }
        }
        val action: EnsureCheckedAction = EnsureCheckedAction()
        itemView.setOnClickListener(ItemClickListener(action))
        if (backgroundView != null) {
            backgroundView.setOnClickListener(BackgroundClickListener(action))
        }
    }

    protected fun setCheckedSilently(checked: Boolean) {
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = checked
        checkBox.setOnCheckedChangeListener(checkedListener)
    }

    /**
     * Payloads that are not Boolean are ignored, and with several Booleans the last one wins.
     */
    fun applyPayloads(payloads: List<Any?>) {
        for (payload in payloads) {
            if (payload is Boolean) {
                setCheckedSilently(payload)
            }
        }
    }
}
