/*
 * Numbers peer types by ordinal: USER 1, GROUP 2, CHAT 3; any peer type not listed reads 0.
 */
package com.vk.im.ui.components.dialog_header.info;

import com.vk.im.engine.models.PeerType;

// Maps enum ordinals to switch case labels.
public final class InfoPeerTypeSwitchMap {
    public static final int[] peerTypeMap = new int[PeerType.values().length];

    static {
        peerTypeMap[PeerType.USER.ordinal()] = 1;
        peerTypeMap[PeerType.GROUP.ordinal()] = 2;
        peerTypeMap[PeerType.CHAT.ordinal()] = 3;
    }
}
