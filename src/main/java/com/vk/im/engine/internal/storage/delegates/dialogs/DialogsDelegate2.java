/*
 * Groups two dialog storage helpers, DialogEntryStorage and DialogsDelegate, built over one shared
 * StorageContext. Both are created once in the constructor and handed out by the getters, so every
 * caller works with the same two instances.
 */
package com.vk.im.engine.internal.storage.delegates.dialogs;

import com.vk.im.engine.internal.storage.StorageContext;
import com.vk.im.engine.internal.storage.delegates.dialogs.entry.DialogEntryStorage;

public final class DialogsDelegate2
{
    private final DialogEntryStorage entryDelegate;
    private final DialogsDelegate dialogDelegate;

    public DialogsDelegate2(StorageContext storageContext)
    {
        entryDelegate = new DialogEntryStorage(storageContext);
        dialogDelegate = new DialogsDelegate(storageContext);
    }

    public final DialogsDelegate getDialogDelegate()
    {
        return dialogDelegate;
    }

    public final DialogEntryStorage getEntryDelegate()
    {
        return entryDelegate;
    }
}
