/*
 * Button row: actionId routes the click, and titleResId supplies the label.
 */
package com.vk.about

import android.support.annotation.StringRes

class ActionItem(val actionId: Int, @StringRes val titleResId: Int)
    : AboutItem(AboutItem.VIEW_TYPE_BUTTON)
