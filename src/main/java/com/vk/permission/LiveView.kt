package com.vk.permission

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.util.Screen
import sova.x.R

/**
 * The rationale shown in place of a screen whose permissions were denied: why they are needed, and
 * a button to grant them.
 */
class LiveView(context: Context) : LinearLayout(context) {

    private val message = TextView(context)
    private val button = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val padding = Screen.dp(16)
        setPadding(padding, padding, padding, padding)
        message.gravity = Gravity.CENTER
        addView(message, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        button.setText(R.string.permissions_grant_access)
        button.gravity = Gravity.CENTER
        button.setPadding(padding, padding / 2, padding, padding / 2)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = padding
        addView(button, params)
    }

    fun setMessageTextResId(resId: Int) {
        message.setText(resId)
    }

    /** Text, secondary text and button colours, and the button's background drawable. */
    fun setColorRes(textColorRes: Int, subtextColorRes: Int, buttonColorRes: Int, buttonBackgroundRes: Int) {
        message.setTextColor(ContextCompat.getColor(context, textColorRes))
        button.setTextColor(ContextCompat.getColor(context, buttonColorRes))
        button.setBackgroundResource(buttonBackgroundRes)
    }

    fun setGrantAccessAction(action: () -> Unit) {
        button.setOnClickListener { action() }
    }
}
