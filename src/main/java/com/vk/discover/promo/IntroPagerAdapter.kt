/*
 * Builds the intro pager's pages, one per PromoItem, each showing its title and message strings
 * and a single control button. Every page but the last shows a next button, and the last shows a
 * finish button; both forward clicks to the PromoPagerListener. Pages are plain views added to the
 * container and matched to their keys by identity.
 */
package com.vk.discover.promo

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import sova.x.R
import sova.x.ViewUtils

class IntroPagerAdapter(private val items: Array<NavigationPromoFragment.PromoItem>, val carousel: PromoPagerListener): PagerAdapter() {

    companion object {
        /**
         * Fixed count used for the page indicator; getCount uses the size of the items array.
         */
        private val pageCount = 4

        fun getPageCount(): Int {
            return IntroPagerAdapter.pageCount
        }
    }

    override fun getCount(): Int = items.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = LayoutInflater.from(container.context).inflate(R.layout.discover_new_intro_promo_fragment_item, container, false)
        layout.findViewById<TextView>(R.id.title).run {
            ViewUtils.setText(this, container.context.getString(items[position].titleRes))
        }
        layout.findViewById<TextView>(R.id.message).run {
            ViewUtils.setText(this, container.context.getString(items[position].messageRes))
        }
        val finishButton = layout.findViewById<TextView>(R.id.btn_control_finish)
        val nextButton = layout.findViewById<TextView>(R.id.btn_control_next)
        // Exactly one of the two buttons is visible on each page.
        if (position == items.size - 1) {
            nextButton.visibility = View.GONE
            finishButton.visibility = View.VISIBLE
            finishButton.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    carousel.onFinish()
                }

            })
        } else {
            nextButton.visibility = View.VISIBLE
            nextButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    carousel.onNext()
                }
            })
            finishButton.visibility = View.GONE
        }
        container.addView(layout)
        return layout
    }

    /**
     * Each page's key object is its own root view, so removal and matching use it directly.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    interface PromoPagerListener {
        fun onNext()

        fun onFinish()
    }
}
