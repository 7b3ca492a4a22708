/*
 * Declares an empty internal class with no members, marked for UI-thread use.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.info

import android.support.annotation.UiThread

@UiThread
internal class DialogHeaderStub {
}
