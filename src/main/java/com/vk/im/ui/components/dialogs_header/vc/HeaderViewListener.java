package com.vk.im.ui.components.dialogs_header.vc;

/**
 * Declares no callbacks; HeaderComponent passes an empty implementation to HeaderView.
 */
public interface HeaderViewListener {
}
