package com.vk.auth.libverify

import android.content.Context
import ru.mail.libverify.controls.VerificationController
import ru.mail.libverify.controls.VerificationListener

/**
 * The phone verification of one service (e.g. "vk_fast_restore") through libverify's controller: start it for a
 * phone, enter the code the user got, confirm once the server took the result.
 */
class LibVerifier(context: Context?, service: String) {
    private val controller = VerificationController(context, service)

    fun setListener(listener: VerificationListener) = controller.setListener(listener)

    fun onStart(phone: String?) = controller.onStart(phone)

    fun isValidSmsCode(code: String?) = controller.isValidSmsCode(code)

    fun onEnterSmsCode(code: String?) = controller.onEnterSmsCode(code)

    fun onConfirmed() = controller.onConfirmed()

    fun getDescriptor(): VerificationController.Descriptor? = controller.descriptor
}
