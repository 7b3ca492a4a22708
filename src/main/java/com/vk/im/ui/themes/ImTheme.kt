/*
 * Each theme pairs a distinct numeric id (0 to 2) with the style resource to apply.
 */
package com.vk.im.ui.themes

import com.vk.im.ui.R

enum class ImTheme(
        val id: Int,
        val themeResId: Int
) {
    VK(
            id = 0,
            themeResId = R.style.VkIm_Theme_VkApp_Default
    ),
    IM_APP(
            id = 1,
            themeResId = R.style.VkIm_Theme_New_ImApp
    ),
    DARK(
            id = 2,
            themeResId = R.style.VkIm_Theme_New_Dark
    )
}
