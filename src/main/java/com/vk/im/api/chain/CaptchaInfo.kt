/*
 * Mutable captcha answer; isComplete holds only once both sid and key are non-empty.
 */
package com.vk.im.api.chain

class CaptchaInfo {

    var sid: String = ""
    var key: String = ""

    fun isComplete(): Boolean {
        return sid.isNotEmpty() && key.isNotEmpty()
    }

}
