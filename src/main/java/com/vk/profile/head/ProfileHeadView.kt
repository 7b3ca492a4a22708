/*
 * Shared base for the profile headers. Its constructor inflates the subclass layout into itself
 * and looks up the photo, name, status and three buttons, leaving the views that some layouts lack
 * as null. The circleAvatar flag, set by subclasses, then picks between the round and rectangular
 * variants of placeholders, tint colors and icon placement. Callers build an avatar with
 * PlaceholderBuilder, whose show() ends in setAvatar. Button visibility and contents come from
 * updateButtonVisibility, which hands the profile to the subclass viewDelegate.
 */
package com.vk.profile.head

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.vk.core.extensions.DrawableExtensions
import com.vk.core.util.Screen
import com.vk.imageloader.view.VKImageView
import com.vk.profile.buttons.ProfileButtonsBase

import sova.api.ExtendedUserProfile
import sova.x.R
import sova.x.auth.AuthSession
import sova.x.ui.CircleDrawable

abstract class ProfileHeadView(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Read while this class's init runs, before subclass property initializers. Subclasses must
     * therefore return it from a getter, because a backing field would still be 0 at inflation.
     */
    abstract val layoutId: Int
    /**
     * Initialized by subclasses only after this constructor finishes, so the init block below must
     * not touch it.
     */
    abstract val viewDelegate: ProfileButtonsBase

    val profilePhoto: VKImageView
    val groupCover: VKImageView?
    val profileName: TextView
    val lastSeen: TextView
    private val scrim1: View?
    private val scrim2: View?
    private val lastSeenSecondary: TextView?
    val photoOverlay: View?
    private val photoIcon: View?
    val btnWrap: View
    val btn1: TextView
    val btn2: TextView
    val btn3: TextView
    /**
     * False unless a subclass calls setCircleAvatar. It selects light tint colors, the small
     * placeholder and centered icon scaling.
     */
    private var circleAvatar = false
    val label: TextView?

    init {

        // Attaches the inflated views directly to this LinearLayout, so each findViewById below
        // searches that layout.
        LayoutInflater.from(context).inflate(layoutId, this, true)

        profilePhoto = findViewById(R.id.profile_photo) as VKImageView
        groupCover = findViewById(R.id.group_cover) as VKImageView?
        btn1 = findViewById(R.id.profile_btn1) as TextView
        btn2 = findViewById(R.id.profile_btn2) as TextView
        btn3 = findViewById(R.id.profile_btn3) as TextView
        btnWrap = findViewById(R.id.profile_buttons_wrap)
        profileName = findViewById(R.id.profile_name) as TextView
        scrim1 = findViewById(R.id.profile_scrim1)
        scrim2 = findViewById(R.id.profile_scrim2)
        lastSeenSecondary = findViewById(R.id.profile_last_seen) as TextView?
        photoIcon = findViewById(R.id.profile_photo_icon)

        lastSeen = findViewById(R.id.profile_last_seen) as TextView
        photoOverlay = findViewById(R.id.profile_photo_overlay)
        label = findViewById(R.id.label) as TextView?

        groupCover?.setMaxAspectRatio(4f)
        // Every header gets the same fixed view id whatever its subclass.
        id = R.id.profile_head

    }

    fun setCircleAvatar(circleAvatar: Boolean) {
        this.circleAvatar = circleAvatar
    }

    fun setButtonsClick(listener: View.OnClickListener) {
        btn1.setOnClickListener(listener)
        btn2.setOnClickListener(listener)
        btn3.setOnClickListener(listener)
    }

    fun loadPlaceholder(res: Int): PlaceholderBuilder {
        // The !! throws if the resource resolves to no drawable.
        return PlaceholderBuilder(this, ContextCompat.getDrawable(context, res)!!)
    }

    fun bannedAvatarPlaceholder(): PlaceholderBuilder {
        return loadPlaceholder(R.drawable.ic_custom_avatar_banned)
                .setTintColor(ContextCompat.getColor(context, if (circleAvatar) R.color.account_stub_light else R.color.account_stub))
                .enableTint()
    }

    fun defaultAvatarPlaceholder(): PlaceholderBuilder {
        return loadPlaceholder(viewDelegate.getAvatarPlaceholderRes())
                .setTintColor(ContextCompat.getColor(context, if (circleAvatar) R.color.account_stub_light else R.color.account_stub))
                .enableTint()
    }

    fun applyPlaceholderAndScrims() {
        // A rectangular avatar uses the big placeholder and a circular one the small placeholder.
        profilePhoto.setPlaceholderImage(if (!circleAvatar) viewDelegate.getBigPlaceholderRes() else viewDelegate.getSmallPlaceholderRes())
        scrim1?.setBackgroundResource(R.drawable.scrim_top)
        scrim2?.setBackgroundResource(R.drawable.scrim_bottom)
    }

    fun hideButtonsAndAlignName() {

        btnWrap.visibility = View.GONE
        lastSeenSecondary?.visibility = View.GONE
        photoIcon?.visibility = View.GONE

        // Only a rectangular header in a RelativeLayout moves the name. With the buttons gone, the
        // name drops its ABOVE rule and is pinned 17dp from the parent's bottom.
        if (!circleAvatar && profileName.layoutParams is RelativeLayout.LayoutParams) {
            val lp = profileName.layoutParams as RelativeLayout.LayoutParams
            lp.removeRule(RelativeLayout.ABOVE)
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            lp.bottomMargin = Screen.dp(17)
        }

    }

    fun setNameWithBadge(name: CharSequence, verified: Drawable) {
        val ssb = SpannableStringBuilder(name)
        // A one-character placeholder whose only character is covered by the ImageSpan, so the
        // badge image shows in its place.
        val span = Spannable.Factory.getInstance().newSpannable("F")
        // ImageSpan draws the drawable using its bounds, so intrinsic bounds are set first; zero
        // bounds would draw nothing.
        verified.setBounds(0, 0, verified.intrinsicWidth, verified.intrinsicHeight)
        span.setSpan(ImageSpan(verified, ImageSpan.ALIGN_BASELINE), 0, 1, 0)
        // A non-breaking space keeps the badge on the same line as the last word of the name.
        ssb.append("\u00a0").append(span)
        profileName.text = ssb
    }

    fun setAvatar(image: Drawable, color: Int, tinted: Boolean) {

        // Removes the scrim gradients that applyPlaceholderAndScrims set, so the placeholder icon
        // shows without them.
        scrim1?.background = null
        scrim2?.background = null

        if (tinted) DrawableExtensions.tint(image, ContextCompat.getColor(context, if (circleAvatar) R.color.profile_icon_tint_light else R.color.profile_icon_tint))

        if (circleAvatar) {
            // A color of 0 leaves the current background unchanged.
            if (color != 0) {
                val dr = CircleDrawable(color, Screen.dp(4))
                dr.setBorderVisible(false)
                profilePhoto.background = dr
            }
            profilePhoto.setImageDrawable(image)
            // Center the icon in the avatar, shrinking it further when the avatar is smaller than the icon
            profilePhoto.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val scale = if (profilePhoto.measuredWidth < image.intrinsicWidth) 0.5f else 1f
                val dx = (profilePhoto.measuredWidth - image.intrinsicWidth shr 1).toFloat()
                val dy = (profilePhoto.measuredHeight - image.intrinsicHeight shr 1).toFloat()
                profilePhoto.imageMatrix.reset()
                profilePhoto.imageMatrix.setTranslate(dx, dy)
                val imgMatrix = profilePhoto.imageMatrix
                imgMatrix.postScale(scale * .75f, scale * .75f, (profilePhoto.measuredWidth shr 1).toFloat(), (profilePhoto.measuredHeight shr 1).toFloat())

                // MATRIX makes the ImageView draw with the imageMatrix built above instead of its
                // own scaling.
                profilePhoto.scaleType = ImageView.ScaleType.MATRIX
            }
        } else {
            if (color != 0) profilePhoto.setBackgroundColor(color)
            profilePhoto.setImageDrawable(image)
            // Center the icon horizontally and lift it above the name; shrink it when the name takes two lines
            profilePhoto.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val scale = if (profileName.lineCount == 2) .1f else .05f
                val dx = (profilePhoto.measuredWidth - image.intrinsicWidth shr 1).toFloat()
                val dy = (profilePhoto.measuredHeight - image.intrinsicHeight) * .5f - (profilePhoto.measuredHeight * scale)
                profilePhoto.imageMatrix.reset()
                profilePhoto.imageMatrix.setTranslate(dx, dy)
                if (profileName.lineCount == 2) profilePhoto.imageMatrix.postScale(.6f, .6f, (profilePhoto.measuredWidth shr 1).toFloat(), (profilePhoto.measuredHeight shr 1).toFloat())
                profilePhoto.scaleType = ImageView.ScaleType.MATRIX
            }
        }


    }

    fun updateButtonVisibility(profile: ExtendedUserProfile) {

        // The buttons are hidden when the session uid is 0, commonCount is -1, or the profile is
        // deactivated. In that case the delegate is never bound.
        if (AuthSession.getCurrent().getUid() == 0 || profile.commonCount == -1 || profile.isDeactivated) {

            btnWrap.visibility = View.GONE

        } else {

            btnWrap.visibility = View.VISIBLE

            viewDelegate.bindProfile(profile)
        }

    }

    /**
     * Nothing is shown until show(). The value given to setTintColor reaches setAvatar as the
     * background color and defaults to 0, meaning none.
     */
    class PlaceholderBuilder(private val owner: ProfileHeadView, private val drawable: Drawable) {

        /**
         * Passed to setAvatar as its color argument, so the round variant draws it as the circle
         * background and the rectangular one as the photo background color.
         */
        private var tintColor: Int = 0
        /**
         * When true, setAvatar also tints the drawable with the profile icon tint color.
         */
        private var tinted: Boolean = false

        fun setTintColor(color: Int): PlaceholderBuilder {
            tintColor = color
            return this
        }

        fun enableTint(): PlaceholderBuilder {
            tinted = true
            return this
        }

        fun show() {
            owner.setAvatar(drawable, tintColor, tinted)
        }

    }

}
