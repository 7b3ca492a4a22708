/*
 * Whatever value it receives, shows a dialog with the error title, the generic error text and an
 * OK button that has no listener.
 */
package com.vk.common.subscribe

import android.content.Context
import android.content.DialogInterface
import io.reactivex.functions.Consumer
import sova.x.AlertDialogs
import sova.x.R

class LeaveGroupErrorHandler<T>(private val context: Context): Consumer<T> {

    override fun accept(o: T) {
        AlertDialogs.Builder(context)
        .setTitle(R.string.error)
        .setMessage(R.string.err_text)
        .setPositiveButton(R.string.ok, null as DialogInterface.OnClickListener?)
        .show()
    }

}
