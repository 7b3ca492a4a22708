/*
 * Builds the launch arguments for PostingFragment through chained setters; each setter writes one
 * or a few keys into the shared args Bundle and returns the same builder. The companion's create
 * picks the host: a sized dialog on tablets or for an Application context, otherwise a full-screen
 * wrapper activity. It also sets the posting theme and status bar colour. Preset methods such as
 * forUser, forProfile, forNewsEntry and forSituationalSuggest combine the simple setters. Every
 * boolean flag here is only ever set to true, so no later call can clear a flag that an earlier
 * one set.
 */
package com.vk.newsfeed.posting

import android.app.Application
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.vk.core.util.Screen
import com.vk.dto.newsfeed.SituationalSuggest
import com.vk.navigation.FragmentLauncher
import com.vk.newsfeed.posting.dto.PostingDraft
import sova.x.FragmentWrapperActivity
import sova.x.NewsEntry
import sova.x.R
import sova.x.TabletDialogActivity
import sova.api.ExtendedUserProfile
import sova.x.api.board.BoardComment
import sova.x.attachments.Attachment
import sova.x.auth.AuthSession

/**
 * The constructor is private, so instances come only from the companion's createFragment or
 * create; the bottom navigation is always hidden.
 */
class PostingFragmentBuilder private constructor(fragmentClass: Class<out Fragment>, builder: FragmentLauncher.LaunchBuilder) : FragmentLauncher(fragmentClass, builder) {

    init {
        setHideBottomNavigation(true)
    }

    fun withText(text: String): PostingFragmentBuilder {
        args.putString("text", text)
        return this
    }

    fun withAttachments(attachments: Array<Attachment>): PostingFragmentBuilder {
        args.putParcelableArray("attachments", attachments)
        return this
    }

    fun withPhotoUri(photoUri: String): PostingFragmentBuilder {
        args.putString("photoURI", photoUri)
        return this
    }

    /**
     * A null list is stored as a null value under "photos".
     */
    fun withPhotos(photos: ArrayList<String>?): PostingFragmentBuilder {
        args.putStringArrayList("photos", photos)
        return this
    }

    fun withEditEntry(entry: NewsEntry): PostingFragmentBuilder {
        args.putParcelable("edit", entry)
        return this
    }

    /**
     * Wraps the comment in a new NewsEntry of type 14, with the topic id, group id and original
     * comment in its extras, and then stores it as the "edit" entry.
     */
    fun editBoardComment(c: BoardComment, topicId: Int, groupId: Int): PostingFragmentBuilder {
        val entry = NewsEntry()
        entry.text = c.text
        entry.type = 14
        entry.attachments = c.attachments
        val extras = Bundle()
        extras.putInt("topic_id", topicId)
        extras.putInt("group_id", groupId)
        extras.putParcelable("comment", c)
        entry.extras = extras
        return withEditEntry(entry)
    }

    /**
     * Same as editBoardComment, but with type 17 and no topic_id.
     */
    fun editGroupComment(c: BoardComment, groupId: Int): PostingFragmentBuilder {
        val entry = NewsEntry()
        entry.text = c.text
        entry.type = 17
        entry.attachments = c.attachments
        val extras = Bundle()
        extras.putInt("group_id", groupId)
        extras.putParcelable("comment", c)
        entry.extras = extras
        return withEditEntry(entry)
    }

    fun withUid(uid: Int): PostingFragmentBuilder {
        args.putInt("uid", uid)
        return this
    }

    /**
     * Also enables canCloseComments.
     */
    fun withDraft(draft: PostingDraft): PostingFragmentBuilder {
        args.putParcelable("draft", draft)
        return withCanCloseComments()
    }

    /**
     * The group id is stored as given, and the callers pass different signs: forProfile passes the
     * negated user uid (7 becomes -7), while forNewsEntry passes the absolute author id (-42
     * becomes 42).
     */
    fun withAdditionalAuthorGroup(groupId: Int, title: String, photo: String): PostingFragmentBuilder {
        args.putInt("additionalAuthorGroupId", groupId)
        args.putString("group_title", title)
        args.putString("group_photo", photo)
        return this
    }

    fun withAuthorOnlyGroup(): PostingFragmentBuilder {
        args.putBoolean("authorOnlyGroup", true)
        return this
    }

    fun withSuggest(): PostingFragmentBuilder {
        args.putBoolean("suggest", true)
        return this
    }

    fun withActiveSign(): PostingFragmentBuilder {
        args.putBoolean("activeSign", true)
        return this
    }

    fun withoutAuthorChange(): PostingFragmentBuilder {
        args.putBoolean("withoutAuthorChange", true)
        return this
    }

    fun withoutVisibilityChange(): PostingFragmentBuilder {
        args.putBoolean("withoutVisibilityChange", true)
        return this
    }

    fun withoutPostpone(): PostingFragmentBuilder {
        args.putBoolean("withoutPostpone", true)
        return this
    }

    fun withoutSign(): PostingFragmentBuilder {
        args.putBoolean("withoutSign", true)
        return this
    }

    fun withReducedMaxAttachments(): PostingFragmentBuilder {
        args.putBoolean("reducedMaxAttachments", true)
        return this
    }

    fun withoutLocation(): PostingFragmentBuilder {
        args.putBoolean("withoutLocation", true)
        return this
    }

    fun withoutPoll(): PostingFragmentBuilder {
        args.putBoolean("withoutPoll", true)
        return this
    }

    fun withCanCloseComments(): PostingFragmentBuilder {
        args.putBoolean("canCloseComments", true)
        return this
    }

    fun withCamera(): PostingFragmentBuilder {
        args.putBoolean("camera", true)
        return this
    }

    fun withImPhoto(): PostingFragmentBuilder {
        args.putBoolean("imPhoto", true)
        return this
    }

    fun withSendAction(): PostingFragmentBuilder {
        args.putBoolean("send_action", true)
        return this
    }

    fun withRecentPhotos(): PostingFragmentBuilder {
        args.putBoolean("withRecentPhotos", true)
        return this
    }

    fun withPublic(): PostingFragmentBuilder {
        args.putBoolean("public", true)
        return this
    }

    /**
     * Always enables canCloseComments and sets exactly one of the two keys; calling it twice with
     * different values leaves both keys true.
     */
    fun withNewsfeedPosition(newsfeedTop: Boolean): PostingFragmentBuilder {
        withCanCloseComments()
        args.putBoolean(if (newsfeedTop) "newsfeedTop" else "newsfeedDefault", true)
        return this
    }

    /**
     * Both cases fix the uid and block author change. Only the isAuthor case can close comments;
     * otherwise visibility, sign and postpone are all disabled.
     */
    fun forUser(uid: Int, isAuthor: Boolean): PostingFragmentBuilder {
        withUid(uid)
        withoutAuthorChange()
        if (isAuthor) {
            withCanCloseComments()
        } else {
            withoutVisibilityChange().withoutSign().withoutPostpone()
        }
        return this
    }

    fun forProfile(uid: Int, profile: ExtendedUserProfile): PostingFragmentBuilder {
        withUid(uid)
        // Visibility change is always disabled for profiles.
        withAdditionalAuthorGroup(-profile.user.uid, profile.user.fullName, profile.user.photo)
        withoutVisibilityChange()

        val isOwnerProfile = profile.notesCount >= 2
        val isCeoProfile = profile.giftsCount == 1
        val isAmbassadorProfile = profile.giftsCount == 2
        // Author change stays allowed in only one case: photosCount is not 2, canSendMessage is
        // true, notesCount is at least 2 and giftsCount is 1. For example, counts (0, 3 notes, 1
        // gift) skip withAuthorOnlyGroup but enable canCloseComments.
        if (profile.photosCount != 2 && profile.canSendMessage) {
            if (isOwnerProfile) {
                if (!isCeoProfile) {
                    withAuthorOnlyGroup().withoutAuthorChange()
                }
                if (isCeoProfile || isAmbassadorProfile) {
                    withCanCloseComments()
                }
            } else {
                withoutAuthorChange().withoutPostpone()
                // canSeeAudio picks between disabling the sign and enabling suggest.
                if (profile.canSeeAudio)
                    withoutSign()
                else
                    withSuggest()
            }
        } else {
            // The public flag is set only in this branch, and author change is always blocked
            // here.
            withPublic().withoutAuthorChange()
            if (isOwnerProfile) {
                withAuthorOnlyGroup()
                if (isCeoProfile || isAmbassadorProfile) {
                    withCanCloseComments()
                }
            } else {
                withoutPostpone()
            }
            if (!profile.canSeeAudio)
                withSuggest()
        }
        return this
    }

    /**
     * Author change is always blocked when editing an entry.
     */
    fun forNewsEntry(entry: NewsEntry): PostingFragmentBuilder {
        withEditEntry(entry).withoutAuthorChange()
        // A positive author id only disables the sign. Otherwise its absolute value becomes the
        // extra author group, for example -42 becomes 42, with empty strings for a missing name or
        // photo.
        if (entry.author.id > 0)
            withoutSign()
        else
            withAdditionalAuthorGroup(Math.abs(entry.author.id), entry.author.name ?: "", entry.author.photo ?: "")
                .withAuthorOnlyGroup()
        if (entry.hasFlag(2048))
            withPublic()
        else
            withoutPostpone()
        // Visibility change stays allowed only when flag 2048 is set and the current user owns the
        // entry.
        if (!entry.hasFlag(2048) || AuthSession.current().uid != entry.ownerId)
            withoutVisibilityChange()

        if (entry.extras.getBoolean("extras_key_marked_as_ads"))
            args.putBoolean("ad", true)
        // Either flag enables canCloseComments; only 8388608 also marks the comments as closed.
        if (entry.hasFlag(4194304) || entry.hasFlag(8388608)) {
            withCanCloseComments()
            if (entry.hasFlag(8388608))
                args.putBoolean("commentsClosed", true)
        }
        return this
    }

    /**
     * A missing post gives empty text and an empty attachments array; canCloseComments is always
     * enabled.
     */
    fun forSituationalSuggest(suggest: SituationalSuggest): PostingFragmentBuilder {
        args.putInt("fromSituationalSuggest", suggest.id)
        args.putBoolean("alertIfOriginalPost", true)
        return withText(suggest.post?.text ?: "")
                .withAttachments(suggest.post?.attachments?.toTypedArray() ?: arrayOf())
                .withCanCloseComments()
    }

    companion object {
        /**
         * Converted to pixels once, when the class is initialised.
         */
        private val PADDING = Screen.dp(32)

        /**
         * Same as createFragment, exposed as static for Java callers.
         */
        @JvmStatic
        fun create(context: Context): PostingFragmentBuilder {
            return createFragment(context)
        }

        fun createFragment(context: Context): PostingFragmentBuilder {
            val builder = createBuilder(context).withTheme(R.style.PostingScreenTheme)
            builder.args.putInt("actionModeStatusBarColor", R.color.not_placeholder_color)
            return PostingFragmentBuilder(PostingFragment::class.java, builder)
        }

        fun createBuilder(context: Context): FragmentLauncher.LaunchBuilder {
            // Tablets and non-activity contexts open the screen as a dialog
            if (context is Application || Screen.isTablet(context)) {
                // Dialog settings: white background, centered, resizing for the soft keyboard,
                // 600dp maximum width, 32dp margin, and at most 75% of the screen height (a 1920px
                // screen gives 1440px).
                return TabletDialogActivity.DialogArgs().setBackgroundColor(android.R.color.white).setMaxHeight((Screen.height() * 0.75).toInt()).setGravity(Gravity.CENTER).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE).setMaxWidth(Screen.dpToPx(600f)).setMargin(PADDING)
            } else {
                return FragmentWrapperActivity.Builder()
            }
        }
    }
}
