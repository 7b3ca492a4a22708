/*
 * Wraps an EngineStorage and reports, as its version, a fresh id from the profiles delegate on
 * every call.
 */
package com.vk.im.engine.internal.storage.stats;

import com.vk.im.engine.internal.storage.EngineStorage;

/**
 * Инкапсулирует в себе версию "локального стора".
 */
public final class StorageVersion {
    private final EngineStorage storage;

    public StorageVersion(EngineStorage storage) {
        this.storage = storage;
    }

    public final int getVersion() {
        return storage.getProfilesDelegate().generateId();
    }
}
