/*
 * Builds and pins a home-screen shortcut that opens one conversation. loadShortcutArgs runs on a
 * worker thread: it reads the dialog and its profiles from the engine cache, formats a title and
 * renders an avatar sized for the launcher. Its result goes to pinShortcut on the UI thread, which
 * builds a shortcut whose intent views a write URI for that dialog id.
 */
package sova.shortcuts

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Build
import android.support.annotation.UiThread
import android.support.annotation.WorkerThread
import android.support.v4.content.pm.ShortcutInfoCompat
import android.support.v4.content.pm.ShortcutManagerCompat
import android.support.v4.graphics.drawable.IconCompat

import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogsLoadParams
import com.vk.im.engine.commands.dialogs.MsgHistoryExtGetCmd
import com.vk.im.engine.models.Source
import com.vk.im.ui.formatters.PeerNameFormatter
import com.vk.im.ui.views.avatars.AvatarBitmaps

import kotlin.math.max

import sova.x.VKApplication

object DialogShortcuts {
    @UiThread
    @JvmStatic
    fun pinShortcut(context: Context, args: ImDialogShortcutArgs) {
        // The id depends only on the dialog id, so pinning the same dialog again reuses one
        // shortcut id.
        val shortcutInfoBuilder = ShortcutInfoCompat.Builder(context, "im-dialog-${args.dialogId}")
        // A null label throws here, so args must come with a title.
        shortcutInfoBuilder.setShortLabel(args.label!!)
        shortcutInfoBuilder.setLongLabel(args.label)
        shortcutInfoBuilder.setIcon(IconCompat.createWithBitmap(args.icon))
        shortcutInfoBuilder.setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://vk.com/write${args.dialogId}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        // The null callback means the caller is never told whether the user accepted the pin.
        ShortcutManagerCompat.requestPinShortcut(context, shortcutInfoBuilder.build(), null)
    }

    @WorkerThread
    fun loadShortcutArgs(engine: ImEngine, dialogId: Int): ImDialogShortcutArgs {
        // Reads only from the cache and blocks, hence the worker-thread requirement.
        val dialogsExt = engine.executeBlocking(this, MsgHistoryExtGetCmd(
            DialogsLoadParams(
                dialogId,
                source = Source.CACHE
            )
        ))

        val dialog = dialogsExt.dialogs.getValue(dialogId)
        val profiles = dialogsExt.info.toProfiles()
        // An uncached dialog aborts with IllegalStateException, which the caller must handle.
        if (dialog == null) throw IllegalStateException("Dialog is null and not exists in cache")

        val dialogTitle = PeerNameFormatter().formatDialog(dialog, profiles)

        // ShortcutManager exists only from API 25, so older devices use the launcher icon size.
        val recommendSize = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            val activityManager = VKApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.launcherLargeIconSize
        } else {
            val shortcutManager = VKApplication.appContext.getSystemService(Context.SHORTCUT_SERVICE) as  ShortcutManager
            // The square avatar takes the larger side, e.g. 192x160 gives 192.
            max(shortcutManager.iconMaxWidth, shortcutManager.iconMaxHeight)
        }

        val avatarBitmap = AvatarBitmaps.render(recommendSize) {
            it.showDialog(dialog, profiles)
        }

        return ImDialogShortcutArgs(
            dialogId = dialogId,
            label = dialogTitle,
            icon = avatarBitmap
        )
    }
}
