/*
 * Numbers sync states by ordinal: CONNECTING 1, REFRESHING 2, CONNECTED 3; a state not listed
 * keeps 0, outside these numbers.
 */
package com.vk.im.ui.components.dialog_header.info;

import com.vk.im.engine.models.SyncState;

// Maps enum ordinals to switch case labels.
public final class SyncStateSwitchMap {
    public static final int[] syncStateMap = new int[SyncState.values().length];

    static {
        syncStateMap[SyncState.CONNECTING.ordinal()] = 1;
        syncStateMap[SyncState.REFRESHING.ordinal()] = 2;
        syncStateMap[SyncState.CONNECTED.ordinal()] = 3;
    }
}
