/*
 * Kotlin shortcuts over IntCollections that return shared empty instances or convert collections
 * of Number into int collections and sets.
 */
package com.vk.im.engine.utils.collection

/**
 * Both empty getters delegate to IntCollections.
 */
fun emptyIntList(): IntList {
    return IntCollections.getEmptyList()
}

fun emptyIntSet(): IntSet {
    return IntCollections.getEmptySet()
}

fun <N : Number> Collection<N>.toIntCollection(): IntCollection {
    return IntCollections.fromCollection(this)
}

fun <N : Number> Collection<N>.toIntArrayList(): IntArrayList {
    return IntCollections.fromCollection(this)
}

fun <N : Number> Collection<N>.toIntArraySet(): IntArraySet {
    return IntCollections.toIntSet(this)
}

/**
 * Returns the same empty list as emptyIntList, typed as the wider IntCollection.
 */
fun emptyIntCollection(): IntCollection {
    return IntCollections.getEmptyList()
}
