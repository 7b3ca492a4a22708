package com.vk.im.engine.utils.collection

/** IntCollection is itself mutable (add, remove, clear); the im.ui callers name it MutableIntCollection. */
typealias MutableIntCollection = IntCollection
