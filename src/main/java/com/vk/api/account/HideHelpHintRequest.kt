/*
 * Sends account.hideHelpHint with the given hint_id. There is no parse override.
 */
package com.vk.api.account

import sova.api.ApiRequest

class HideHelpHintRequest(hintId: String) : ApiRequest<Any>("account.hideHelpHint") {

    init {
        param("hint_id", hintId)
    }
}
