/*
 * A shared dialog click listener that ignores every click.
 */
package com.vk.friends.recommendations

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // NO-OP
    }
}
