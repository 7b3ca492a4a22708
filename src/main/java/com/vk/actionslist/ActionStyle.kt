/*
 * Mutable appearance settings that each ActionViewHolder reads once when created; icon becomes the
 * row background, and a null iconTint leaves icons untinted.
 */
package com.vk.actionslist

import android.graphics.drawable.Drawable
import android.support.annotation.UiThread

@UiThread
internal class ActionStyle(var icon: Drawable? = null,
                           var paddingStart: Int = 0,
                           var paddingEnd: Int = 0,
                           var margin: Int = 0,
                           var iconTint: Int? = null,
                           var textSize: Int = 0,
                           var textColor: Int = 0)
