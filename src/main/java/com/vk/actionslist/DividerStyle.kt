/*
 * Divider settings: gap below a row, bar thickness and bar color.
 */
package com.vk.actionslist

import android.support.annotation.UiThread

@UiThread
internal class DividerStyle(var spacing: Int = 0,
                            var height: Int = 0,
                            var color: Int = 0)
