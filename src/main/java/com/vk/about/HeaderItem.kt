package com.vk.about

/**
 * This is the top row showing the version, and getItemFlags gives it 0.
 */
class HeaderItem
    : AboutItem(AboutItem.VIEW_TYPE_HEADER)
