/*
 * Shows a toast for a Throwable. An optional handler may map the error to a string id, which wins.
 * Failing that, an APIException carrying an error response goes to ErrorMessages with its code and
 * message, and anything else gets the generic R.string.error.
 */
package com.vk.extensions

import com.vk.core.util.AppContextHolder
import com.vk.core.util.ToastUtils
import sova.x.R
import sova.api.APIException
import sova.api.ErrorMessages

fun Throwable.showErrorWithHandler(errorHandler: ((Throwable) -> Int?)?) {
    val msgId = errorHandler?.invoke(this)
    if (msgId != null) {
        ToastUtils.showToast(msgId)
    } else {
        if (this is APIException && this.errorResponse != null) {
            ErrorMessages.showError(AppContextHolder.appContext, errorResponse.code, errorResponse.message)
        } else {
            ToastUtils.showToast(R.string.error)
        }
    }
}

fun Throwable.showError() = showErrorWithHandler(null)
