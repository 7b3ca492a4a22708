/*
 * Holds the context, subscription container and JavaScript bridge that each command uses, and
 * declares handle as every command's entry point. Only attach sets these fields, and they start
 * null, so attach must run before handle.
 */
package com.vk.webapp.commands

import android.content.Context
import com.vk.webapp.VkUiFragment
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONObject

abstract class BaseCommand {
    protected var context: Context? = null
        private set
    protected var disposables: CompositeDisposable? = null
        private set
    protected var callback: VkUiFragment.JsBridge? = null
        private set

    fun attach(context: Context, disposables: CompositeDisposable?, callback: VkUiFragment.JsBridge?) {
        this.context = context
        this.disposables = disposables
        this.callback = callback
    }

    abstract fun handle(options: String?)

    companion object {
        @JvmStatic
        protected fun wrapResult(type: String, data: JSONObject): JSONObject  {
            val res = JSONObject()
            res.put("type", type)
            res.put("data", data)
            return res
        }
    }
}
