/*
 * Builds three lookup tables that map each FriendsImportFragment.ImportType constant's ordinal to
 * a fixed case number: CONTACTS 1, GOOGLE 2, FACEBOOK 3, OK 4, TWITTER 5. All three tables are
 * filled identically in the static initializer. Each table has one slot per constant, so any
 * constant not listed keeps the default 0. Because the tables are indexed by ordinal, reordering
 * the enum changes which slot each constant uses.
 */
package com.vk.friends.recommendations;

// Switch tables from FriendsImportFragment.ImportType ordinals to case numbers.
public final class ImportTypeMappings {
    /**
     * This field initializer runs before the static block below, so this table already exists when
     * its slots are filled.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[FriendsImportFragment.ImportType.values().length];
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        $EnumSwitchMapping$0[FriendsImportFragment.ImportType.CONTACTS.ordinal()] = 1;
        $EnumSwitchMapping$0[FriendsImportFragment.ImportType.GOOGLE.ordinal()] = 2;
        $EnumSwitchMapping$0[FriendsImportFragment.ImportType.FACEBOOK.ordinal()] = 3;
        $EnumSwitchMapping$0[FriendsImportFragment.ImportType.OK.ordinal()] = 4;
        $EnumSwitchMapping$0[FriendsImportFragment.ImportType.TWITTER.ordinal()] = 5;

        $EnumSwitchMapping$1 = new int[FriendsImportFragment.ImportType.values().length];
        $EnumSwitchMapping$1[FriendsImportFragment.ImportType.CONTACTS.ordinal()] = 1;
        $EnumSwitchMapping$1[FriendsImportFragment.ImportType.GOOGLE.ordinal()] = 2;
        $EnumSwitchMapping$1[FriendsImportFragment.ImportType.FACEBOOK.ordinal()] = 3;
        $EnumSwitchMapping$1[FriendsImportFragment.ImportType.OK.ordinal()] = 4;
        $EnumSwitchMapping$1[FriendsImportFragment.ImportType.TWITTER.ordinal()] = 5;

        $EnumSwitchMapping$2 = new int[FriendsImportFragment.ImportType.values().length];
        $EnumSwitchMapping$2[FriendsImportFragment.ImportType.CONTACTS.ordinal()] = 1;
        $EnumSwitchMapping$2[FriendsImportFragment.ImportType.GOOGLE.ordinal()] = 2;
        $EnumSwitchMapping$2[FriendsImportFragment.ImportType.FACEBOOK.ordinal()] = 3;
        $EnumSwitchMapping$2[FriendsImportFragment.ImportType.OK.ordinal()] = 4;
        $EnumSwitchMapping$2[FriendsImportFragment.ImportType.TWITTER.ordinal()] = 5;
    }
}
