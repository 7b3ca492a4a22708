package com.vk.im.engine.internal.storage.delegates.dialogs

import com.vk.im.engine.internal.storage.StorageContext

/** The dialog-wide tables beside the dialogs rows (members, pinned message attaches). */
class DialogsDelegate(private val env: StorageContext)
