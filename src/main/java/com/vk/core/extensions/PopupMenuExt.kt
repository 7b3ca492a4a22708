package com.vk.core.extensions

import android.support.annotation.StringRes
import android.view.MenuItem
import android.widget.PopupMenu

/** Adds an item with the id and title to the menu. */
fun PopupMenu.addItem(id: Int, @StringRes title: Int): MenuItem = menu.add(0, id, 0, title)
