package com.vk.im.ui.views.msg;

/**
 * A message part view whose layout has room for the time.
 */
public interface WithTime extends MsgPartView {
}
