/*
 * Like FunctionClickListener, but takes a nullable view and throws NullPointerException when it is
 * null.
 */
package com.vk.extensions

import android.view.View

class FunctionClickListenerAlt(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) = function(view!!)
}
