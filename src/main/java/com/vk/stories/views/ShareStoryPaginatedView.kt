/*
 * A paginated recycler list that never shows a loading indicator: each constructor hides
 * loadingView once the base class is built, and the loading view it creates is an empty Space.
 */
package com.vk.stories.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Space

import com.vk.lists.RecyclerPaginatedView

/**
 * Список с пагинацией, в котором скрыт индикатор загрузки
 */
class ShareStoryPaginatedView : RecyclerPaginatedView {

    constructor(context: Context) : super(context) {
        loadingView.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        loadingView.visibility = View.GONE
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadingView.visibility = View.GONE
    }

    /**
     * Returns a Space, which draws nothing, where the base class expects a loading view.
     */
    override fun createLoadingView(context: Context?): View {
        return Space(context)
    }
}
