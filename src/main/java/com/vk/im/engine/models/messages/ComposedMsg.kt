package com.vk.im.engine.models.messages

import com.vk.im.engine.models.attaches.Attach

/** A message being composed in a dialog's send box, from which its draft is made. */
interface ComposedMsg {
    val body: String
    val attachList: List<Attach>
    val fwdList: List<Fwd>

    /** A message the composed one forwards. */
    interface Fwd {
        val msgId: Int
    }
}
