/*
 * Shows one stories container as a compact or rectangular preview and handles taps on it. A tap on
 * the user's own container without stories opens story creation. Any other tap notifies the
 * listener and opens a StoryViewDialog over a filtered list of the adapter's containers, with a
 * callback that finds the matching on-screen preview and scrolls the adapter. A long press shows a
 * sheet to open the owner's page and, when allowed, to hide the owner from stories. Both handlers
 * are attached once in init and read whatever item is currently bound.
 */
package com.vk.stories.feed

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.vk.core.util.AlertSheet
import com.vk.core.util.ToastUtils
import com.vk.dto.stories.model.GetStoriesResponse
import com.vk.dto.stories.model.StoriesContainer
import com.vk.extensions.isClickLocked
import com.vk.navigation.NavigationDelegateActivity
import com.vk.profile.base.BaseProfileFragment
import com.vk.stories.CreateStoryActivity
import com.vk.stories.StoriesController
import com.vk.stories.StoryViewDialog
import com.vk.stories.feed.FeedHolder.StoriesAdapter
import com.vk.stories.util.StoriesUtils
import com.vk.stories.view.StoryPreviewView as StoryCompactPreview
import com.vk.stories.view.StoryRectPreview
import sova.api.ApiRequest2
import sova.api.ResultListener
import sova.ui.holder.BaseHolder
import sova.x.R
import sova.x.data.StatsTracker

class StoryPreviewHolder(container: ViewGroup, private val adapter: StoriesAdapter,
                         private val config: StoryPreviewConfig,
                         private val listener: OnStoryClickListener?,
                         private val sourceType: StoriesController.SourceType)
    : BaseHolder<Any>(if (config.compact) StoryCompactPreview(container.context) else StoryRectPreview(container.context), container),
        View.OnClickListener, View.OnLongClickListener {

    interface OnStoryClickListener {
        fun onStoryClick(container: StoriesContainer)
    }

    init {
        itemView.setOnLongClickListener(this)
        itemView.setOnClickListener(this)
    }

    override fun bind(item: Any?) {
        val container = item as StoriesContainer?
        (itemView as StoryPreviewView).story = container
    }

    fun getAdapter(): StoriesAdapter {
        return adapter
    }


    override fun onClick(view: View) {
        // Nothing happens while clicks are locked or when no container is bound.
        if (isClickLocked) return
        val container = item as StoriesContainer? ?: return

        // Own container without stories: open story creation instead of the viewer
        if (container.isOwn() && !container.hasStories()) {
            val activity = itemView.context
            // A context that is not a NavigationDelegateActivity falls back to starting
            // CreateStoryActivity directly.
            if (activity == null || activity !is NavigationDelegateActivity) {
                activity?.startActivity(Intent(activity, CreateStoryActivity::class.java))
            } else {
                activity.getNavigator().openStoryCreator()
            }
            return
        }

        listener?.onStoryClick(container)

        // A primary container is shown among the primary containers, and any other among the
        // active ones, so the viewer receives only that filtered group.
        val containers = if (container.isPrimary()) StoriesUtils.filterPrimary(adapter.items) else StoriesUtils.filterActive(adapter.items)

        // The viewer opens only if the filtered group yields a match for this owner id. The
        // listener has already been notified either way.
        if (StoriesUtils.findStoryById(containers, container.getOwnerId())!=null) {
            StoryViewDialog(itemView.context as Activity, containers, container.getOwnerId(),
                    object : StoryViewDialog.DialogCallback {
                        override fun getStoryView(storyUid: Int): View? {
                            // Scans the parent's children for the preview whose container owner
                            // equals storyUid and returns its image view. It returns null when
                            // there is no parent or no match, and every child must be a
                            // StoryPreviewView.
                            val group = getParent2() ?: return null
                            return (0 until group.childCount)
                                    .map { group.getChildAt(it) as StoryPreviewView }
                                    .find { it.story?.getOwnerId() == storyUid }
                                    ?.getStoryImageView()
                        }

                        override fun scrollTo(position: Int) {
                            getAdapter().scrollToContainer(position)
                        }
                    },
                    sourceType).show()
            // The discover event is sent only for rectangular previews.
            if (!config.compact) {
                StatsTracker.event("stories_discover_open_viewer").send()
            }
        }
    }

    override fun onLongClick(v: View): Boolean {
        if (isClickLocked) return false

        val container = item as StoriesContainer? ?: return false

        // Returning false leaves the press unconsumed for own, empty or ad containers.
        if (container.isOwn() || !container.hasStories() || container.isAd()) return false

        // Captured at press time so the hide request and its toast use this owner even if the
        // holder is rebound later.
        val currentUid = container.getOwnerId()
        val ab = AlertSheet.builder(itemView.context)
        // A positive owner id is labelled as a profile and any other as a community.
        ab.addItem(if (container.getOwnerId() > 0) R.string.open_profile else R.string.open_community, Runnable {
            BaseProfileFragment.ProfileArgs(container.getOwnerId()).open(itemView.context)
        })
        if (config.canHide && !container.isHidingDisabled()) {
            ab.addItem(R.string.hide_from_stories, Runnable {
                StoriesController.loadStories(itemView.context, currentUid, null, object : ResultListener<GetStoriesResponse> {
                    override fun onResult(result: GetStoriesResponse) {
                        ToastUtils.showToast(
                                if (currentUid > 0)
                                    R.string.user_has_been_hidden_from_stories
                                else
                                    R.string.community_has_been_hidden_from_stories)
                    }

                    override fun onError(e: ApiRequest2.ApiError) {
                        ToastUtils.showToast(R.string.error_hide_from_stories)
                    }
                })
            })
        }
        ab.show()
        return true
    }
}
