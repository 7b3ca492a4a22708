/*
 * Builds a vertical view from an inflated layout holding a label and two image buttons, set up
 * from the VoipButton styled attributes. Only one button is shown, chosen by the list-mode
 * attribute. Both share the same drawables and route clicks to one callback.
 */
package com.vk.voip

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.extensions.clicks
import sova.x.R
import sova.x.StyleableResources

class VoipTextButton : LinearLayout {
    private val textView: TextView
    private val button: ImageButton
    private val smallButton: ImageButton

    var onButtonClickCallback: (() -> Unit)? = null

    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
        LayoutInflater.from(getContext()).inflate(R.layout.voip_button_with_text, this as ViewGroup, true)

        this.textView = findViewById(R.id.tv)
        this.button = findViewById(R.id.btn)
        this.smallButton = findViewById(R.id.btn_small)

        // The callback is read on each click, so it may be assigned after construction; while it
        // is null, clicks do nothing.
        this.button.clicks { onButtonClickCallback?.invoke() }
        this.smallButton.clicks { onButtonClickCallback?.invoke() }

        // The context must be non-null here, although the constructors accept null.
        val a = context!!.obtainStyledAttributes(attrs, StyleableResources.Styleable.VoipButton, defStyleAttr, 0)

        // Attribute indices within the VoipButton styleable
        val text = a.getString(1)
        val icon = a.getDrawable(0)
        val listMode = a.getBoolean(2, false)
        val iconSmall = a.getDrawable(3)
        a.recycle()

        textView.text = text
        // With list mode true the large button is hidden and the small one shown; with false it is
        // the reverse.
        button.visibility = if (listMode) View.GONE else View.VISIBLE
        button.background = icon
        button.setImageDrawable(iconSmall)

        smallButton.visibility = if (listMode) View.VISIBLE else View.GONE
        smallButton.background = icon
        smallButton.setImageDrawable(iconSmall)
    }
}
