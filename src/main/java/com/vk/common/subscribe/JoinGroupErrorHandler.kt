/*
 * Shows an error dialog after a failed group join, with the message chosen by the type of error.
 */
package com.vk.common.subscribe

import android.content.Context
import android.content.DialogInterface
import io.reactivex.functions.Consumer
import sova.x.AlertDialogs
import sova.x.R
import sova.api.APIException

class JoinGroupErrorHandler<T>(private val context: Context): Consumer<T> {

    override fun accept(o: T) {
        AlertDialogs.Builder(context)
        .setTitle(R.string.error)
        .setMessage(if ((o as? Throwable) is APIException && (o as APIException).code == 15) R.string.page_blacklist else R.string.err_text)
        .setPositiveButton(R.string.ok, null as DialogInterface.OnClickListener?)
        .show()
    }

}
