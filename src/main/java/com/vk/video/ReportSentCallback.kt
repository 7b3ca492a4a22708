/*
 * Shows a short report-sent toast once a report request succeeds and ignores errors; the toast and
 * the observer each take their own context.
 */
package com.vk.video

import android.content.Context
import android.widget.Toast
import sova.x.R

class ReportSentCallback(private val toastContext: Context, observerContext: Context)
    : ApiErrorObserver<Any>(observerContext) {
    override fun onError(e: Throwable) { }

    override fun onSuccess(t: Any) {
        t as Boolean
        Toast.makeText(toastContext, R.string.report_sent, Toast.LENGTH_SHORT).show()
    }
}
