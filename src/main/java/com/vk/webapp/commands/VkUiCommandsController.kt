/*
 * Creates one instance of each command, attaches all of them to the same context, disposables and
 * bridge, and returns them by Commands value. State such as userId or fromVkPay therefore carries
 * over between requests.
 */
package com.vk.webapp.commands

import android.content.Context
import android.util.SparseArray
import com.vk.webapp.VkUiFragment
import io.reactivex.disposables.CompositeDisposable

class VkUiCommandsController(private val context: Context,
                             private val disposables: CompositeDisposable,
                             private val callback: VkUiFragment.JsBridge) {

    enum class Commands(val value: Int) {
        GEO(0), PHONE(1), EMAIL(2)
    }

    private val handlers = SparseArray<BaseCommand>()

    init {
        handlers.put(Commands.GEO.value, GeoCommand())
        handlers.put(Commands.PHONE.value, PhoneCommand())
        handlers.put(Commands.EMAIL.value, EmailCommand())

        for (i in 0 until handlers.size()) {
            handlers.valueAt(i).attach(context, disposables, callback)
        }
    }

    fun getHandler(commands: VkUiCommandsController.Commands) : BaseCommand? {
        // SparseArray.get returns null for a key with no stored handler. init registers all three
        // enum values.
        return handlers.get(commands.value)
    }
}
