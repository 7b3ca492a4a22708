/*
 * Holds three separate UserSex tables that each mark only FEMALE as 1, plus one table that marks
 * only the USER member type as 1. Every other constant reads 0, so each lookup splits into that
 * one case versus the rest.
 */
package com.vk.im.ui.components.chat_settings.view_controllers;

import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.users.UserSex;

// Maps enum ordinals to switch case labels.
public final class UserSexSwitchMap {
    public static final int[] userSexMap = new int[UserSex.values().length];
    public static final int[] userSexSecondMap = new int[UserSex.values().length];
    public static final int[] userSexThirdMap = new int[UserSex.values().length];
    /**
     * Indexed by MemberType, not UserSex, so it must be read with a member type's ordinal.
     */
    public static final int[] memberTypeMap = new int[MemberType.values().length];

    static {
        userSexMap[UserSex.FEMALE.ordinal()] = 1;

        userSexSecondMap[UserSex.FEMALE.ordinal()] = 1;

        userSexThirdMap[UserSex.FEMALE.ordinal()] = 1;

        memberTypeMap[MemberType.USER.ordinal()] = 1;
    }
}
