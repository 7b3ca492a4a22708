/*
 * Supplies a shared log tag taken from the presenter's simple class name.
 */
package com.vk.im.ui.components.dialog_header.actions

object HeaderLogTag {

    @JvmStatic
    val TAG: String = DialogHeaderActionsPresenter::class.java.simpleName
}
