/*
 * Maps each MemberType ordinal to a switch case number: USER gets 1, and every other type stays 0.
 */
package com.vk.im.ui.components.dialog_mention.adapter;

import com.vk.im.engine.models.MemberType;

public final class MemberTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[MemberType.values().length];

    static {
        $EnumSwitchMapping$0[MemberType.USER.ordinal()] = 1;
    }
}
