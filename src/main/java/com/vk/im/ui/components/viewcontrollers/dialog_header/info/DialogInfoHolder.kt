/*
 * Pairs a nullable dialog, null until assigned, with a profiles set that starts empty.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.info

import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog

class DialogInfoHolder {
    var dialog: Dialog? = null
    var profiles = Profiles()
}
