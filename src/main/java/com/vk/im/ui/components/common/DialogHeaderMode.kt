package com.vk.im.ui.components.common

import com.vk.im.ui.components.dialog_header.DialogHeaderController

/**
 * The header's mode (info, selected messages' actions, message edit) is DialogHeaderController's
 * Screen.
 */
typealias DialogHeaderMode = DialogHeaderController.Screen
