/*
 * Shows an icon above a line of text for an empty list, both taken from styled attributes. The
 * constructor only stores these values. onFinishInflate inflates the inner layout into this view,
 * finds the icon and text views and applies the stored values to them. Each later layout posts
 * updateIconSize, which applies the icon size only when it differs.
 */
package com.vk.im.ui.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.im.ui.ResourceIds

class EmptyViewForList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    private lateinit var iconView: ImageView
    private lateinit var textView: TextView

    private var icon: Drawable? = null
    /**
     * Holds a dimension resource id, not pixels; -1 means the icon keeps its inflated size.
     */
    private var iconSize: Int = -1
    /**
     * These defaults apply when no attributes are given; with attributes, a missing text attribute
     * leaves this null.
     */
    private var text: CharSequence? = ""
    private var textSize: Int = Screen.dp(16)
    private var textColor: Int = Color.BLACK

    fun getText(): CharSequence? = text

    init {
        orientation = VERTICAL

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.EmptyViewForList)

            icon = typedArray.getDrawable(ResourceIds.Styleable.EmptyViewForList_icon)
            iconSize = typedArray.getResourceId(ResourceIds.Styleable.EmptyViewForList_icon_size, -1)

            text = typedArray.getString(ResourceIds.Styleable.EmptyViewForList_text)
            textSize = typedArray.getDimensionPixelSize(ResourceIds.Styleable.EmptyViewForList_text_size, Screen.dp(16))
            textColor = typedArray.getColor(ResourceIds.Styleable.EmptyViewForList_text_color, Color.BLACK)

            typedArray.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.vkim_empty_view_for_list_include, this, true)

        iconView = findViewById(ResourceIds.IdRes2.empty_icon)
        textView = findViewById(ResourceIds.IdRes2.empty_info)

        iconView.setImageDrawable(icon)
        updateIconSize()

        textView.text = text
        textView.setTextColor(textColor)
        // textSize is already in pixels, so it is applied with COMPLEX_UNIT_PX and is not scaled
        // again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // Posted, so the size change runs after this layout pass ends rather than inside it.
        post { updateIconSize() }
    }

    /**
     * Needs onFinishInflate to have run, since textView is only assigned there.
     */
    fun setText(text: CharSequence) {
        this.text = text
        textView.text = text
    }

    private fun updateIconSize() {
        // Returns early before onFinishInflate has run or when no size resource was given.
        if (!::iconView.isInitialized || iconSize == -1) return
        val iconLP = iconView.layoutParams
        val size = context.resources.getDimensionPixelSize(iconSize)
        // a new size only: setting the params asks for another layout, whose onLayout posts this again
        if (iconLP.height == size && iconLP.width == size) return
        iconLP.height = size
        iconLP.width = size
        iconView.layoutParams = iconLP
    }
}
