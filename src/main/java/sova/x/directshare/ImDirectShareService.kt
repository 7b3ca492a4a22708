/*
 * Supplies Android's share sheet (API 23 and up) with direct-share targets, all pointing at
 * SendActivity: one per friend filled in by Friends.fillFriends, plus an optional wall-post
 * target. Each friend target carries the recipient's uid, full name and photo in its extras, with
 * a 48dp rendered avatar as its icon. Friends score 1.0 or 0.98 and the wall-post entry 0.99, and
 * the list is sorted by score before it is returned.
 */
package sova.x.directshare

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.service.chooser.ChooserTarget
import android.service.chooser.ChooserTargetService
import com.vk.core.util.Screen
import com.vk.im.ui.views.avatars.AvatarBitmaps
import sova.x.R
import sova.x.SendActivity
import sova.x.UserProfile
import sova.x.auth.AuthSession
import sova.x.data.Friends
import sova.im.AvatarUrlResolver
import sova.im.ImManager
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

@TargetApi(Build.VERSION_CODES.M)
class ImDirectShareService : ChooserTargetService() {
    private val TOP_SCORE = 1.0f
    private val POST_SCORE = 0.99f
    private val LOW_SCORE = 0.98f

    override fun onGetChooserTargets(
            targetActivityName: ComponentName,
            matchedFilter: IntentFilter
    ): List<ChooserTarget> {
        // An unauthorized session gets no targets at all, before any friend lookup runs.
        if (!AuthSession.getCurrent().isAuthorized()) return Collections.emptyList()
        val excludeMessage = ImManager.getEngineConfig().isWallShareEnabled()
        val friendsProfiles = ArrayList<UserProfile>()
        Friends.fillFriends(friendsProfiles, 5, false)
        val componentName = ComponentName(packageName, SendActivity::class.java.canonicalName)
        val targets = ArrayList<ChooserTarget>()
        // Counts friends in iteration order; incrementAndGet yields 1, 2, 3 for the first three,
        // so the fourth friend (count 4) is the first to get LOW_SCORE.
        val iterationCount = AtomicInteger()
        friendsProfiles.forEach { profile ->
            val awardName = Friends.getUserName(profile, 0)
            // Falls back to first and last name joined by a space when getUserName returns null or
            // an empty string.
            val name = if (awardName.isNullOrEmpty()) "${profile.firstName} ${profile.lastName}" else awardName
            val iconBitmap = AvatarBitmaps.render(Screen.dp(48)) {
                it.showUser(AvatarUrlResolver.resolve(profile))
            }
            // The first three friends get the top score
            val targetScore = if (iterationCount.incrementAndGet() < 4) TOP_SCORE else LOW_SCORE
            val args = Bundle()
            args.putInt("sova.x.EXTRA_RECIPIENT_UID", profile.uid)
            args.putString("com.vkontakte.android.EXTRA_RECIPIENT_FULL_NAME", profile.fullName)
            args.putString("com.vkontakte.android.EXTRA_RECIPIENT_PHOTO", profile.photo)
            args.putBoolean("com.vkontakte.android.EXTRA_FROM_DIRECT_SHARE", true)
            targets.add(ChooserTarget(name, Icon.createWithBitmap(iconBitmap), targetScore, componentName, args))
        }
        // The extra target is added only when the engine config reports wall sharing enabled, and
        // its extras set EXTRA_FORCE_WALL_POST instead of a recipient.
        if (excludeMessage) {
            val name = baseContext.getString(R.string.sharing_action_button_label1)
            val iconBitmap = Icon.createWithResource(baseContext, R.drawable.ic_repost_circle)
            val targetScore = POST_SCORE
            val componentName = ComponentName(packageName, SendActivity::class.java.canonicalName)
            val args = Bundle()
            args.putBoolean("com.vkontakte.android.EXTRA_FORCE_WALL_POST", true)
            args.putBoolean("com.vkontakte.android.EXTRA_FROM_DIRECT_SHARE", true)
            targets.add(ChooserTarget(name, iconBitmap, targetScore, componentName, args))
        }
        // ScoreComparator orders by ascending score, so LOW_SCORE friends come first, then the
        // wall-post target, then TOP_SCORE friends; sortedWith is stable, so friends with equal
        // scores keep their fill order.
        return targets.sortedWith(ScoreComparator()).toMutableList()
    }

    private class ScoreComparator : Comparator<ChooserTarget> {
        override fun compare(lhs: ChooserTarget, rhs: ChooserTarget): Int {
            return compareValues(lhs.score, rhs.score)
        }
    }
}
