/*
 * Puts a Spinner into a Toolbar in place of its title and fills it from a list of items. The
 * spinner is inflated and attached once, at construction. Each setItems call builds a fresh
 * adapter, and that adapter styles its item and dropdown views only when they are first created.
 */
package com.vk.common.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import sova.x.R
import sova.x.ViewUtils

class ToolbarSpinner private constructor(val activity: Activity, private val toolbar: Toolbar, val layoutId: Int) {
    val spinner: Spinner

    /**
     * This is the public entry point; the item layout it passes on is always
     * R.layout.appkit_spinner_view.
     */
    constructor(activity: Activity, toolbar: Toolbar, spinnerTheme: Int, preventCornersTheme: Int) : this(activity, toolbar, R.layout.appkit_spinner_view) {}

    init {
        spinner = activity.layoutInflater.inflate(R.layout.appkit_navigation_spinner, null) as Spinner
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        toolbar.addView(spinner, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Clearing title and subtitle leaves the spinner as the only heading text in the toolbar.
        toolbar.title = null
        toolbar.subtitle = null
    }

    fun setItems(items: List<Any>) {
        // A new adapter per call replaces any earlier items instead of appending to them.
        val adapter = ToolbarSpinnerAdapter(activity)
        adapter.addAll(items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner.adapter = adapter
    }

    // Always selects the first item, whatever position is passed
    fun resetSelection(position: Int) {
        spinner.setSelection(0)
    }

    /**
     * Inner so it can read layoutId and the activity theme; rows use layoutId with their text in
     * android.R.id.text1.
     */
    inner class ToolbarSpinnerAdapter(context: Context) : ArrayAdapter<Any>(context, layoutId, android.R.id.text1) {

        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            // Styling runs only for newly inflated views; a recycled convertView keeps the colors
            // it got when it was created.
            if (convertView == null) {
                val attrs = intArrayOf(R.attr.colorAccent, android.R.attr.colorForeground)
                val arr = activity.theme.obtainStyledAttributes(attrs)
                val accent = arr.getColor(0, Color.BLACK)
                val foreground = arr.getColor(1, Color.BLACK)
                arr.recycle()
                // Checked rows use the theme's accent color and all others its foreground color;
                // either falls back to black if the theme lacks it.
                val colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), IntArray(0)), intArrayOf(accent, foreground))
                (view as TextView).setTextColor(colorStateList)
            }
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            if (convertView == null) {
                ViewUtils.applySpinnerStyle(view.findViewById<View>(android.R.id.text1))
            }
            return view
        }
    }
}
