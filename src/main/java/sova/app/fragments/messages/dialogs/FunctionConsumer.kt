/*
 * Adapts a Kotlin function to RxJava's Consumer interface, passing each value straight through.
 */
package sova.app.fragments.messages.dialogs

import io.reactivex.functions.Consumer

internal class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) = function(t)
}
