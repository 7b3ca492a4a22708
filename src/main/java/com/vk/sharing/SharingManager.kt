package com.vk.sharing

import android.content.Context
import android.content.Intent
import com.vk.sharing.action.ActionsInfo

/**
 * Shares through the system's share sheet: `SharingManager.with(context).share(info).send()`.
 */
class SharingManager private constructor(private val context: Context) {

    private var info: ActionsInfo? = null

    fun share(info: ActionsInfo): SharingManager {
        this.info = info
        return this
    }

    fun send() {
        val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, info?.text)
        val chooser = Intent.createChooser(send, null)
        if (context !is android.app.Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    companion object {
        @JvmStatic
        fun with(context: Context): SharingManager = SharingManager(context)
    }
}
