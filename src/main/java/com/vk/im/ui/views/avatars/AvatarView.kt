/*
 * Shows avatars for users, groups, emails, chats, dialogs and members in a fixed-size square
 * drawee view. Each show method resolves its input to a list of up to four ImageLists plus a
 * placeholder drawable, and every path ends in showImages. showImages sets the placeholder, skips
 * the rebuild when the list is unchanged, and otherwise builds a new controller. One image becomes
 * a single ImageRequest with a postprocessor, and several become a data source from
 * ChatAvatarsDataSource. viewSize must be set before any show call, since image choice and
 * placeholder size both read it.
 */
package com.vk.im.ui.views.avatars

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.ViewGroup
import com.facebook.common.internal.Supplier
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.view.GenericDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.vk.core.util.Screen
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.chats.ChatPreview
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.ui.R
import com.vk.imageloader.FrescoCacheHolder

@Suppress("RedundantVisibilityModifier")
public open class AvatarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : GenericDraweeView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Applied as the postprocessor only on the single-image path.
         */
        private val scaleType = CirclePostprocessor
        /**
         * A request built from a null URI, used when the list is null or empty so the built
         * controller still replaces the old one.
         */
        private val emptyRequest = ImageRequest.fromUri(null as String?)
        /**
         * Fallback when an ImageList entry is null or findClosest finds nothing.
         */
        private val placeholderImage = Image(400, 400, "https://cdn.example/images/camera_400.png")
    }

    /**
     * Side length in pixels, used for measuring, for picking the closest image size and for the
     * placeholder size bucket. It is set by setLayoutParams or directly by the caller, as
     * AvatarBitmaps.render does.
     */
    public var viewSize = 0
    /**
     * Passed to ChatAvatarsDataSource only when several images are combined; the default is 2 dp
     * when the attribute is absent.
     */
    public var dividerSize: Int = 0

    public var fadeDuration: Int
        get() = hierarchy.fadeDuration
        set(duration) {
            hierarchy.fadeDuration = duration
        }

    /**
     * showImages calls reset() before each use, so settings from an earlier build are not carried
     * into the next controller.
     */
    private val controllerBuilder: PipelineDraweeControllerBuilder = FrescoCacheHolder.encodedCache

    private var placeholder: Drawable? = null
    /**
     * The last list shown, compared in showImages to skip rebuilding the controller; member lists
     * are cut to four entries.
     */
    private val images = ArrayList<ImageList?>(4)

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AvatarView)
        fadeDuration = array.getInt(R.styleable.AvatarView_vkim_fade_duration, 300)
        dividerSize = array.getDimensionPixelSize(R.styleable.AvatarView_vkim_divider, Screen.dp(2))
        array.recycle()
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        // Takes the smaller side, so 48x56 gives 48. MATCH_PARENT, WRAP_CONTENT or null params
        // give zero or less, and the view throws after super has already stored the params.
        viewSize = Math.min(params?.width ?: 0, params?.height ?: 0)
        if (viewSize <= 0) {
            throw IllegalArgumentException("Only exact size supported, specify avatar sizes in layout params")
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Measure specs are ignored and the view is always viewSize square; with viewSize 0 it
        // measures 0x0.
        setMeasuredDimension(viewSize, viewSize)
    }

    public fun showEmpty() {
        showImages(emptyList(), getUserPlaceholder())
    }

    public fun showUser(user: User?) {
        showImage(user?.avatar, getUserPlaceholder())
    }

    public fun showGroup(group: Group?) {
        showImage(group?.avatar, getUserPlaceholder())
    }

    public fun showEmail(email: Email?) {
        showImages(emptyList(), EmailAvatarDrawable(email))
    }

    public fun showChatPreview(preview: ChatPreview?, profiles: Profiles?) {
        if (preview == null) {
            showImages(emptyList(), getUsersPlaceholder())
            return
        }

        when {
            // A chat's own avatar wins over its members; only without both does the group
            // placeholder show.
            preview.hasAvatar() -> showImage(preview.getAvatar(), getUsersPlaceholder())
            preview.hasMembers() -> display(preview.getMembers(), profiles)
            else -> showImages(emptyList(), getUsersPlaceholder())
        }
    }

    public fun showDialog(dialog: Dialog?, profiles: Profiles?) {
        if (dialog == null || profiles == null) {
            showImages(emptyList(), getUserPlaceholder())
            return
        }
        // peerId is looked up in the matching Profiles map, and a missing entry becomes null,
        // which the show method replaces with a placeholder.
        when (dialog.peerType) {
            PeerType.USER -> showUser(profiles.users[dialog.peerId])
            PeerType.EMAIL -> showEmail(profiles.emails[dialog.peerId])
            PeerType.GROUP -> showGroup(profiles.groups[dialog.peerId])
            PeerType.CHAT -> {
                val chatSettings = dialog.chatSettings
                if (chatSettings != null && profiles != null) {
                    when {
                        chatSettings.hasAvatar -> showImage(chatSettings.avatar, getUsersPlaceholder())
                        chatSettings.hasActiveMembers -> display(chatSettings.membersActive, profiles)
                        else -> showImages(emptyList(), getUsersPlaceholder())
                    }
                } else {
                    showImages(emptyList(), getUsersPlaceholder())
                }
            }
            PeerType.UNKNOWN -> showImages(emptyList(), getUserPlaceholder())
        }
    }

    /**
     * Same branching as showDialog, but it reads the cached maps of ProfilesInfo and maps the
     * first four active members inline. When the member list is null, it falls back to the
     * single-user placeholder.
     */
    public fun display(dialog: Dialog?, profiles: ProfilesInfo?) {
        if (dialog == null || profiles == null) {
            showImages(emptyList(), getUserPlaceholder())
            return
        }
        when (dialog.peerType) {
            PeerType.USER -> showUser(profiles.users.cached[dialog.peerId])
            PeerType.EMAIL -> showEmail(profiles.emails.cached[dialog.peerId])
            PeerType.GROUP -> showGroup(profiles.groups.cached[dialog.peerId])
            PeerType.CHAT -> {
                val chatSettings = dialog.chatSettings
                if (chatSettings != null && profiles != null) {
                    when {
                        chatSettings.hasAvatar -> showImage(chatSettings.avatar, getUsersPlaceholder())
                        chatSettings.hasActiveMembers -> {
                            val members = chatSettings.membersActive
                            if (members != null && profiles != null) {
                                showImages(members
                                        .asSequence().take(4).map {
                                    when (it?.type) {
                                        MemberType.USER -> profiles.users.cached[it.id]?.avatar
                                        MemberType.GROUP -> profiles.groups.cached[it.id]?.avatar
                                        else -> null
                                    }
                                }.toList(),
                                        getUsersPlaceholder())
                            } else {
                                showImages(emptyList(), getUserPlaceholder())
                            }
                        }
                        else -> showImages(emptyList(), getUsersPlaceholder())
                    }
                } else {
                    showImages(emptyList(), getUsersPlaceholder())
                }
            }
            PeerType.UNKNOWN -> showImages(emptyList(), getUserPlaceholder())
        }
    }

    public fun showMember(member: Member?, profiles: Profiles?) {
        if (member == null || profiles == null) {
            showImages(emptyList(), getUserPlaceholder())
            return
        }
        // Members of any type other than user, email or group get the empty single-user
        // placeholder.
        when (member.type) {
            MemberType.USER -> showUser(profiles.users[member.id])
            MemberType.EMAIL -> showEmail(profiles.emails[member.id])
            MemberType.GROUP -> showGroup(profiles.groups[member.id])
            else -> showImages(emptyList(), getUserPlaceholder())
        }
    }

    public fun showMemberWithProfiles(member: Member?, profiles: ProfilesInfo?) {
        if (member == null || profiles == null) {
            showImages(emptyList(), getUserPlaceholder())
            return
        }
        when (member.type) {
            // Same as showMember but reads the cached maps of ProfilesInfo.
            MemberType.USER -> showUser(profiles.users.cached[member.id])
            MemberType.EMAIL -> showEmail(profiles.emails.cached[member.id])
            MemberType.GROUP -> showGroup(profiles.groups.cached[member.id])
            else -> showImages(emptyList(), getUserPlaceholder())
        }
    }

    private fun display(members: List<Member>?, profiles: Profiles?) {
        if (members == null || profiles == null) {
            showImages(emptyList(), getUserPlaceholder())
            return
        }
        // Only the first four members are used. Members that are neither user nor group, or that
        // have no profile, become null entries, so six members starting user, email, group give
        // four entries with a null second entry.
        showImages(members
                .asSequence()
                .take(4)
                .map {
                    when (it?.type) {
                        MemberType.USER -> profiles.users[it.id]?.avatar
                        MemberType.GROUP -> profiles.groups[it.id]?.avatar
                        else -> null
                    }
                }
                .toList(),
                getUsersPlaceholder())
    }

    private fun showImage(image: ImageList?, placeholder: Drawable?) {
        // A one-element list always takes the single-image path, even when the element is null.
        showImages(listOf(image), placeholder)
    }

    private fun showImages(images: List<ImageList?>?, placeholder: Drawable?) {
        var placeholder = placeholder
        val size = images?.size ?: 0
        if (placeholder == null) {
            // With no placeholder given, more than one image picks the group placeholder, and zero
            // or one picks the single-user one.
            placeholder = if (size > 1) getUsersPlaceholder() else getUserPlaceholder()
        }
        // The placeholder is updated even when the images are unchanged and the method returns
        // early below.
        setPlaceholder(placeholder)

        // List equality compares element by element, so a new list with equal ImageLists keeps the
        // current controller.
        val noReload = this.images == images
        // Going from empty to empty or null also needs no rebuild.
        val empty = this.images.isEmpty() && (images?.size ?: 0) == 0
        if (noReload || empty) {
            return
        }

        this.images.clear()
        if (images != null) {
            this.images.addAll(images)
        }

        val b = controllerBuilder.reset().setOldController(controller)
        // Both sources are cleared so that exactly one of them is set by the branches below.
        b.setImageRequest(null as ImageRequest?)
        b.setDataSourceSupplier(null)
        if (images == null) {
            b.setImageRequest(emptyRequest)
        } else if (images.isEmpty()) {
            b.setImageRequest(emptyRequest)
        } else if (images.size == 1) {
            // Picks the entry closest to viewSize in both dimensions, falling back to
            // placeholderImage when the list entry is null or nothing matches.
            val image = images.firstOrNull()?.findClosest(viewSize, viewSize) ?: placeholderImage
            b.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(image.url)).setPostprocessor(Companion.scaleType).build())
        } else {
            // Null entries get placeholderImage, so the combined avatar keeps one tile per member.
            val imageUrls = images.mapTo(ArrayList(images.size)) {
                it?.findClosest(viewSize, viewSize) ?: placeholderImage
            }
            // The supplier builds a new data source each time the controller asks for one, using
            // the URLs and sizes captured here.
            b.setDataSourceSupplier(Supplier {
                ChatAvatarsDataSource.createDataSource(imageUrls, viewSize, dividerSize)
            })
        }

        // Passing the current controller to setOldController lets Fresco reuse it instead of
        // allocating a new one.
        controller = b.build()
    }

    private fun setPlaceholder(placeholder: Drawable?) {
        // The hierarchy is touched only when the drawable differs, and that same drawable is used
        // as both the placeholder and the failure image.
        if (this.placeholder != placeholder) {
            this.placeholder = placeholder
            hierarchy.setPlaceholderImage(placeholder)
            hierarchy.setFailureImage(placeholder)
        }
    }

    private fun getUserPlaceholder(): Drawable? {
        // Converts pixels to dp and takes the first range that matches, so ranges sharing an
        // endpoint go to the earlier branch. For example, 144 px at density 3.0 gives 48 dp, which
        // lands in 40..48 and picks placeholder_user_48. Anything below 24 uses the 28 drawable,
        // and a negative value falls to the 48 default.
        val dp = (viewSize / Screen.density()).toInt()
        val placeholder = when (dp) {
            in 0..24 -> R.drawable.placeholder_user_28
            in 24..28 -> R.drawable.placeholder_user_28
            in 28..32 -> R.drawable.placeholder_user_32
            in 32..36 -> R.drawable.placeholder_user_36
            in 36..40 -> R.drawable.placeholder_user_40
            in 40..48 -> R.drawable.placeholder_user_48
            in 48..56 -> R.drawable.placeholder_user_56
            in 56..64 -> R.drawable.placeholder_user_64
            in 64..72 -> R.drawable.placeholder_user_72
            in 72..Int.MAX_VALUE -> R.drawable.placeholder_user_72
            else -> R.drawable.placeholder_user_48
        }
        return ContextCompat.getDrawable(context, placeholder)
    }

    private fun getUsersPlaceholder(): Drawable? {
        // Uses the same dp buckets as getUserPlaceholder, but with the group placeholder
        // drawables.
        val dp = (viewSize / Screen.density()).toInt()
        val placeholder = when (dp) {
            in 0..24 -> R.drawable.placeholder_users_28
            in 24..28 -> R.drawable.placeholder_users_28
            in 28..32 -> R.drawable.placeholder_users_32
            in 32..36 -> R.drawable.placeholder_users_36
            in 36..40 -> R.drawable.placeholder_users_40
            in 40..48 -> R.drawable.placeholder_users_48
            in 48..56 -> R.drawable.placeholder_users_56
            in 56..64 -> R.drawable.placeholder_users_64
            in 64..72 -> R.drawable.placeholder_users_72
            in 72..Int.MAX_VALUE -> R.drawable.placeholder_users_72
            else -> R.drawable.placeholder_users_48
        }
        return ContextCompat.getDrawable(context, placeholder)
    }
}
