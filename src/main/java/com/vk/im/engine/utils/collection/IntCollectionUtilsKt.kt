package com.vk.im.engine.utils.collection

/**
 * Both empty getters delegate to IntCollectionUtils.
 */
fun emptyIntList(): IntList {
    return IntCollectionUtils.emptyList()
}

fun emptyIntSet(): IntSet {
    return IntCollectionUtils.emptySet()
}

/**
 * This builds a list through listFromCollection, so duplicates are kept. Use toIntArraySet for set
 * behaviour.
 */
fun <N : Number> Collection<N>.toIntCollection(): IntCollection {
    return IntCollectionUtils.listFromCollection(this)
}

fun <N : Number> Collection<N>.toIntArrayList(): IntArrayList {
    return IntCollectionUtils.listFromCollection(this)
}

fun <N : Number> Collection<N>.toIntArraySet(): IntArraySet {
    return IntCollectionUtils.setFromCollection(this)
}
