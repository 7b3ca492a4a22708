/*
 * Holds two independent tables. Table 0 covers all four ConvertToImage.Type constants, live 1,
 * video 2, gif 3 and image 4, so no Type reads 0. Table 1 numbers eleven Template constants 1 to
 * 11, with POST_MEDIA 5 before POST_TEXT 6. That order is swapped against DiscoverTemplateMapping,
 * so the two Template tables cannot stand in for each other.
 */
package com.vk.dto.discover;

import com.vk.dto.common.Image;

// Ordinal lookup tables for switches over Image.ConvertToImage.Type and DiscoverItem.Template.
public final class DiscoverImageTemplateMapping {
    public static final int[] $EnumSwitchMapping$0 = new int[Image.ConvertToImage.Type.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[Image.ConvertToImage.Type.live.ordinal()] = 1;
        $EnumSwitchMapping$0[Image.ConvertToImage.Type.video.ordinal()] = 2;
        $EnumSwitchMapping$0[Image.ConvertToImage.Type.gif.ordinal()] = 3;
        $EnumSwitchMapping$0[Image.ConvertToImage.Type.image.ordinal()] = 4;
        // Sized from Template's own values() rather than reusing table 0's length, because the two
        // enums have different constant counts.
        $EnumSwitchMapping$1 = new int[DiscoverItem.Template.values().length];
        $EnumSwitchMapping$1[DiscoverItem.Template.GRID_MEDIA.ordinal()] = 1;
        $EnumSwitchMapping$1[DiscoverItem.Template.HASHTAGS.ordinal()] = 2;
        $EnumSwitchMapping$1[DiscoverItem.Template.STORIES.ordinal()] = 3;
        $EnumSwitchMapping$1[DiscoverItem.Template.LAZY_STORIES.ordinal()] = 4;
        $EnumSwitchMapping$1[DiscoverItem.Template.POST_MEDIA.ordinal()] = 5;
        $EnumSwitchMapping$1[DiscoverItem.Template.POST_TEXT.ordinal()] = 6;
        $EnumSwitchMapping$1[DiscoverItem.Template.LIVE.ordinal()] = 7;
        $EnumSwitchMapping$1[DiscoverItem.Template.TITLE.ordinal()] = 8;
        $EnumSwitchMapping$1[DiscoverItem.Template.INFO.ordinal()] = 9;
        $EnumSwitchMapping$1[DiscoverItem.Template.ARTICLES.ordinal()] = 10;
        $EnumSwitchMapping$1[DiscoverItem.Template.ARTICLE.ordinal()] = 11;
    }
}
