package com.vk.im.ui.components.common

/**
 * What the user chose to do with a chat avatar.
 */
enum class AvatarAction {
    CHANGE_BY_CAMERA, CHANGE_BY_GALLERY, REMOVE
}
