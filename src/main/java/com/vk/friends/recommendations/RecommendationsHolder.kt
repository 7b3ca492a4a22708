/*
 * Shows a horizontal strip of five import sources whose items share the list width evenly. When
 * the list changes size, the holder divides its width minus horizontal padding by the number of
 * items and stores the result in columnCount, which is a per-item width in pixels. Item holders
 * register weak references to themselves with their owner, so a size change can rebind each
 * still-live item; binding recomputes the width itself and never makes an item narrower than 72dp.
 * A click on an item passes control to a login, account or contacts action on the fragment, chosen
 * by the item's id.
 */
package com.vk.friends.recommendations

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vk.common.fragment.BaseFragment
import com.vk.extensions.DensityUtils
import com.vk.lists.ItemListAdapter
import java.lang.ref.WeakReference
import java.util.LinkedList
import sova.x.AlertDialogs
import sova.x.ContactsSyncAdapterService
import sova.x.R
import sova.ui.holder.BaseHolder

class RecommendationsHolder : BaseHolder<Any> {
    /**
     * The adapter is created once here but only attached to the list in bind.
     */
    constructor(fragment: BaseFragment, parent: ViewGroup) : super(R.layout.friends_recommendations_imports, parent) {
        recycler = itemView.findViewById(R.id.recycler) as RecyclerView
        adapter = ImportsAdapter(fragment, this)
        recycler.setLayoutManager(LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false))
        recycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                val w = right - left
                val h = bottom - top
                val oldW = oldRight - oldLeft
                val oldH = oldBottom - oldTop
                // Reacts only to real size changes, not to every layout pass.
                if (w != oldW || h != oldH) {
                    // Split the available width evenly between all import items
                    val paddings = recycler.getPaddingLeft() + recycler.getPaddingRight()
                    // Example: width 1080, paddings 40 and 5 items give (1080 - 40) / 5 = 208 px
                    // per item; integer division drops any remainder.
                    val colCount = (w - paddings) / adapter.getSize()
                    if (columnCount != colCount) {
                        // A zero or negative result, e.g. before the list has a width, keeps the
                        // previous value.
                        if (colCount > 0) {
                            columnCount = colCount
                            // Re-bind the live item holders, dropping the collected ones
                            val iterator = holders.iterator()
                            // References whose holder has been collected are dropped, so the list
                            // does not keep growing.
                            while (iterator.hasNext()) {
                                val holder = iterator.next().get()
                                if (holder != null) {
                                    holder.rebind2()
                                } else {
                                    iterator.remove()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * The bound item is ignored; binding only attaches the shared adapter.
     */
    override fun bind(item: Any) {
        recycler.setAdapter(adapter)
    }

    val adapter: ImportsAdapter
    val recycler: RecyclerView
    /**
     * Pixel width per item, not a count; 0 until a positive width has been measured.
     */
    var columnCount = 0
    /**
     * Weak references, so registering here does not keep item holders alive.
     */
    val holders = LinkedList<WeakReference<ImportItemHolder>>()

    class ImportItemHolder : BaseHolder<Item>, View.OnClickListener {
        override fun onClick(v: View) {
            val type = item.id
            if (type == TYPE_CONTACTS) {
                val fragment = this.fragment
                // With contact sync off, the user is asked first; answering no does nothing.
                if (!ContactsSyncAdapterService.isSyncEnabled()) {
                    AlertDialogs.Builder(fragment.activity)
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.suggest_contacts_confirm)
                            .setPositiveButton(R.string.yes, ContactsPermissionListener(fragment))
                            .setNegativeButton(R.string.no, NoOpClickListener)
                            .show()
                } else {
                    // With sync already on, the contacts import screen opens without asking.
                    FriendsImportFragment.FriendsImportBuilder(R.string.friends_recommendations_contacts, FriendsImportFragment.ImportType.CONTACTS).open(fragment.activity)
                }
            } else if (type == TYPE_OK) {
                fragment.startOkLogin()
            } else if (type == TYPE_TWITTER) {
                fragment.startTwitterLogin()
            } else if (type == TYPE_GMAIL) {
                fragment.pickGoogleAccount()
            } else if (type == TYPE_FACEBOOK) {
                fragment.startFacebookLogin()
            }
        }

        private val fragment: FriendsRecommendationsFragment
        private val owner: RecommendationsHolder
        private val icon: ImageView
        private val title: TextView

        constructor(fragment: FriendsRecommendationsFragment, parent: ViewGroup, owner: RecommendationsHolder) : super(R.layout.friends_recommendations_imports_item, parent) {
            this.fragment = fragment
            this.owner = owner
            itemView.setOnClickListener(this)
            icon = itemView.findViewById(R.id.icon) as ImageView
            title = itemView.findViewById(R.id.title) as TextView
            // Registering here is what lets the owner rebind this holder after a size change.
            owner.holders.add(WeakReference(this))
        }

        override fun bind(item: Item) {
            val recycler = owner.recycler
            val paddings = recycler.getPaddingLeft() + recycler.getPaddingRight()
            // Same split as the owner's layout listener, so a holder bound before that listener
            // has run still gets a width.
            val colCount = (owner.recycler.getWidth() - paddings) / owner.adapter.size
            if (owner.columnCount != colCount) {
                if (colCount > 0) {
                    owner.columnCount = colCount
                }
            }
            if (owner.columnCount > 0) {
                // Items are never narrower than 72dp
                val w = Math.max(owner.columnCount, DensityUtils.dpToPx(getResources2(), 72f))
                itemView.setMinimumWidth(Math.max(owner.columnCount, DensityUtils.dpToPx(getResources2(), 72f)))
                // Layout params can be null before the view is attached, and then only the minimum
                // width applies.
                val lp = itemView.getLayoutParams()
                if (lp != null) {
                    lp.width = w
                }
            }

            icon.setImageResource(item.icon)
            title.setText(item.title)
        }

        // Ids stored on each Item and compared against in onClick; other classes read them through
        // the getters.
        companion object {
            private val TYPE_CONTACTS = 0
            val typeContacts: Int get() = TYPE_CONTACTS
            private val TYPE_OK = 1
            val typeOk: Int get() = TYPE_OK
            private val TYPE_TWITTER = 2
            val typeTwitter: Int get() = TYPE_TWITTER
            private val TYPE_GMAIL = 3
            val typeGmail: Int get() = TYPE_GMAIL
            private val TYPE_FACEBOOK = 4
            val typeFacebook: Int get() = TYPE_FACEBOOK
        }
    }

    class ImportsAdapter : ItemListAdapter<Item, RecyclerView.ViewHolder> {
        /**
         * Adding order sets display order, and these five items make the divisor in the width
         * split 5.
         */
        init {
            addItem(Item(Item.Type.UNKNOWN, ImportItemHolder.typeContacts, R.drawable.ic_import_contacts_56, R.string.friends_recommendations_contacts))
            addItem(Item(Item.Type.UNKNOWN, ImportItemHolder.typeOk, R.drawable.ic_import_ok_56, R.string.friends_recommendations_ok))
            addItem(Item(Item.Type.UNKNOWN, ImportItemHolder.typeTwitter, R.drawable.ic_import_twitter_56, R.string.friends_recommendations_twitter))
            addItem(Item(Item.Type.UNKNOWN, ImportItemHolder.typeGmail, R.drawable.ic_import_gmail_56, R.string.friends_recommendations_gmail))
            addItem(Item(Item.Type.UNKNOWN, ImportItemHolder.typeFacebook, R.drawable.ic_import_facebook_56, R.string.friends_recommendations_fb))
        }

        /**
         * The cast holds because onCreateViewHolder creates only ImportItemHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ImportItemHolder).setItem(getItem(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The fragment given to this adapter has to be a FriendsRecommendationsFragment, or
            // this cast throws ClassCastException.
            return RecommendationsHolder.ImportItemHolder(fragment as FriendsRecommendationsFragment, parent, owner)
        }

        private val fragment: BaseFragment
        private val owner: RecommendationsHolder

        constructor(fragment: BaseFragment, owner: RecommendationsHolder) {
            this.fragment = fragment
            this.owner = owner
        }
    }
}
