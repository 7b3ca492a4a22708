package com.vk.im.engine.models

/** An entity with a local (storage) id. */
interface HasLocalId {
    val localId: Int
}
