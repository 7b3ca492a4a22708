/*
 * Adapts a Kotlin lambda to View.OnClickListener and passes the clicked view through.
 */
package com.vk.extensions

import android.view.View

class FunctionClickListener(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) = function(v)
}
