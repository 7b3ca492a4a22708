/*
 * Header row filled once at creation from a format resource with two fixed values, so bind leaves
 * it unchanged.
 */
package com.vk.about

import android.view.View
import android.widget.TextView
import sova.x.R

class VersionViewHolder(v: View) : AboutViewHolder(v) {

    init {
        val version = v.findViewById<TextView>(R.id.version_name)
        val text = v.context.getString(R.string.about_app_version, "5.12", "2353")
        version.setText(text)
    }
}
