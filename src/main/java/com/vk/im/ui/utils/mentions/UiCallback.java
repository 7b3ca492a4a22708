/*
 * Declares a UI callback: an enabled check, dismissal and a text message.
 */
package com.vk.im.ui.utils.mentions;

public interface UiCallback {

    boolean isEnabled();

    void dismiss();

    void showMessage(String message);

}
