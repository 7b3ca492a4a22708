package com.vk.im.engine.models

/** Something sent by a member. */
interface HasSender {
    var from: Member
}
