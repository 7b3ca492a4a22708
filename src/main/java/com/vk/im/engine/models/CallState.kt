/*
 * Lists call outcomes, each tagged with a stable numeric id.
 */
package com.vk.im.engine.models

enum class  CallState(val id: Int) {
    DONE(0),
    ERROR(1),
    CANCELLED(2),
    DECLINED(3);

    companion object {
        val valuesSequence = values().asSequence()
    }
}
