/*
 * Maps eleven Template constants to case numbers 1 through 11, indexed by ordinal, and any
 * constant not listed keeps 0. The array is sized from values().length, so any Template ordinal is
 * a valid index.
 */
package com.vk.discover;

import com.vk.dto.discover.DiscoverItem;

// Ordinal lookup table for switches over DiscoverItem.Template.
public final class DiscoverTemplateMapping {
    /**
     * The index is Template.ordinal() and the value is the case number; for example, the slot at
     * TITLE's ordinal holds 8 and the slot at ARTICLE's holds 11.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[DiscoverItem.Template.values().length];

    static {
        $EnumSwitchMapping$0[DiscoverItem.Template.GRID_MEDIA.ordinal()] = 1;
        $EnumSwitchMapping$0[DiscoverItem.Template.HASHTAGS.ordinal()] = 2;
        $EnumSwitchMapping$0[DiscoverItem.Template.STORIES.ordinal()] = 3;
        $EnumSwitchMapping$0[DiscoverItem.Template.LAZY_STORIES.ordinal()] = 4;
        $EnumSwitchMapping$0[DiscoverItem.Template.POST_TEXT.ordinal()] = 5;
        $EnumSwitchMapping$0[DiscoverItem.Template.POST_MEDIA.ordinal()] = 6;
        $EnumSwitchMapping$0[DiscoverItem.Template.LIVE.ordinal()] = 7;
        $EnumSwitchMapping$0[DiscoverItem.Template.TITLE.ordinal()] = 8;
        $EnumSwitchMapping$0[DiscoverItem.Template.INFO.ordinal()] = 9;
        $EnumSwitchMapping$0[DiscoverItem.Template.ARTICLES.ordinal()] = 10;
        $EnumSwitchMapping$0[DiscoverItem.Template.ARTICLE.ordinal()] = 11;
    }
}
