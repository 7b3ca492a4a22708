/*
 * Runnable that calls its Kotlin lambda, so BaseFragment can post that lambda through a Handler.
 */
package com.vk.common.fragment

internal class InvokeRunnable(private val block: ()->Unit): Runnable {

    override fun run() {
        block()
    }

}
