package com.vk.im.ui.components.dialogs_header;

import com.vk.im.ui.components.dialogs_header.vc.HeaderInfo;

/**
 * Receives every header state that HeaderComponent.updateHeader computes, even without a view.
 */
public interface HeaderInfoListener {
    @Deprecated
    void onHeaderInfoChanged(HeaderInfo headerInfo);
}
