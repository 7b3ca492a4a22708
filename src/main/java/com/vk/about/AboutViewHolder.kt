/*
 * Common base so the adapter can bind any row; the default bind does nothing.
 */
package com.vk.about

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class AboutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open fun bind(item: AboutItem) {

    }
}
