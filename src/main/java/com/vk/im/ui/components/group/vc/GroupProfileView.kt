/*
 * View inflated from the group profile layout, holding message and share buttons whose click
 * listeners are set in init, plus an optional callback assigned from outside.
 */
package com.vk.im.ui.components.group.vc

import android.content.Context
import android.util.AttributeSet
import com.vk.im.ui.R
import com.vk.im.ui.views.BaseView
import com.vk.im.ui.views.buttons.TextImageButton

class GroupProfileView : BaseView {

    interface Callback

    var callback: Callback? = null
    /**
     * These lookups run after the BaseView constructor, so they only find the buttons if that
     * constructor has already inflated the layout.
     */
    private val messageButton: TextImageButton = findViewById(R.id.im_message)
    private val shareButton: TextImageButton = findViewById(R.id.im_share)

    /**
     * Generates one-, two- and three-argument constructors so Java callers and XML inflation can
     * use it.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    init {
        messageButton.setOnClickListener {
            callback
        }
        shareButton.setOnClickListener {
            callback
        }
    }

    override fun getLayoutId(): Int = R.layout.vkim_group_profile
}
