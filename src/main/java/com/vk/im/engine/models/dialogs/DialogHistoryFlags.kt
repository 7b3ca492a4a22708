package com.vk.im.engine.models.dialogs

/**
 * How far the stored dialogs list goes: fully loaded from the server (nothing older to fetch), and
 * the storage phase of the last refresh.
 */
class DialogHistoryFlags(var isFullyLoaded: Boolean = false, var offset: Int = 0) {
    /** Set while the list counts as fully loaded. */
    val enabled: Boolean
        get() = isFullyLoaded
}
