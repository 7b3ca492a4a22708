/*
 * Uses its own numbering of eight Template constants, GRID_MEDIA 1, POST_MEDIA 2, POST_TEXT 3 and
 * so on up to ARTICLE 8. STORIES, LAZY_STORIES and TITLE, among any others, are not set and read
 * 0, and the numbers differ from DiscoverTemplateMapping's.
 */
package com.vk.discover;

import com.vk.dto.discover.DiscoverItem;

// Ordinal lookup table for switches over DiscoverItem.Template.
public final class DiscoverTemplateMediaMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[DiscoverItem.Template.values().length];

    static {
        $EnumSwitchMapping$0[DiscoverItem.Template.GRID_MEDIA.ordinal()] = 1;
        $EnumSwitchMapping$0[DiscoverItem.Template.POST_MEDIA.ordinal()] = 2;
        $EnumSwitchMapping$0[DiscoverItem.Template.POST_TEXT.ordinal()] = 3;
        $EnumSwitchMapping$0[DiscoverItem.Template.HASHTAGS.ordinal()] = 4;
        $EnumSwitchMapping$0[DiscoverItem.Template.ARTICLES.ordinal()] = 5;
        $EnumSwitchMapping$0[DiscoverItem.Template.LIVE.ordinal()] = 6;
        $EnumSwitchMapping$0[DiscoverItem.Template.INFO.ordinal()] = 7;
        $EnumSwitchMapping$0[DiscoverItem.Template.ARTICLE.ordinal()] = 8;
    }
}
