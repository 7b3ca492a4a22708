/*
 * Handles taps in a track action sheet. It first asks an optional outer handler, and only when
 * that handler is absent or returns false does it run the built-in behaviour for known ids:
 * download or remove, broadcast settings, sharing, play next, play similar, remove with
 * confirmation, and add. It returns false only for ids neither side knows.
 */
package com.vk.music.fragment.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.vk.core.util.ToastUtils;
import com.vk.music.model.PlayerController;
import com.vk.music.model.PlayerModel;
import com.vk.sharing.Sharing;
import com.vk.sharing.action.ActionsInfo;
import com.vk.sharing.attachment.AttachmentInfoFactory;

import java.util.Collections;

import sova.x.AlertDialogs;
import sova.x.R;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.MediaPlayerHelperI;
import sova.x.auth.AuthSession;
import sova.app.utils.ActivityUtils;

/**
 * Uses the raw ActionHandler type, so the item arrives as Object and is cast to MusicTrack.
 */
final class TrackActionHandler implements ActionSheetFragment.ActionHandler {
   private final PlayerController playerController;
   private final PlayerModel playerModel;
   private final MediaPlayerHelperI.PlayCallback callback;
   private final ActionSheetFragment.ActionHandler handler;

   TrackActionHandler(ActionSheetFragment.ActionHandler handler,
                      PlayerController playerController,
                      PlayerModel playerModel,
                      MediaPlayerHelperI.PlayCallback callback) {
      this.handler = handler;
      this.playerController = playerController;
      this.playerModel = playerModel;
      this.callback = callback;
   }

   @Override
   public final boolean handle(@NonNull Context context, @NonNull Object item, int id) {
      final MusicTrack track = (MusicTrack) item;
      // The outer handler gets first refusal; if it returns true, the switch is skipped and the
      // result is true.
      if (handler == null || !handler.handle(context, track, id)) {
         switch (id) {
            case R.id.music_action_toggle_download:
               // Calls removeTrack when the track can be played and the session is not VIP; in
               // every other case it calls playWithContext with the stored callback.
               if (playerController.canPlay(track) && !AuthSession.getInstance().isVip()) {
                  playerController.removeTrack(track);
               } else {
                  playerController.playWithContext(track, context, callback);
               }
               break;
            case R.id.music_action_broadcast:
               // Opens the multi-choice dialog that edits the broadcast targets.
               TrackMenuFragment.showBroadcastDialog(context);
               break;
            case R.id.music_action_share:
               // Shares the track as an attachment with a default, empty ActionsInfo.
               Sharing.from(ActivityUtils.getActivity(context))
                     .withAttachment(AttachmentInfoFactory.fromTrack(track))
                     .withActions(new ActionsInfo.Builder().build())
                     .share();
               break;
            case R.id.music_action_play_next:
               // Queues just this track after the current one and confirms with a toast.
               AudioFacade.playNext(context, Collections.singletonList(track));
               ToastUtils.showToast(R.string.music_toast_add_to_play_next);
               break;
            case R.id.music_action_play_similar:
               playerModel.playSimilar(context, track, AudioFacade.getPlaybackSource());
               break;
            case R.id.music_action_remove_from_my_music:
               // The confirmation dialog appears only when the track is in the queue; otherwise
               // nothing happens, yet the id still counts as handled.
               if (playerController.isInQueue(track)) {
                  AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(context);
                  builder.setTitle(R.string.confirm);
                  builder.setMessage(R.string.music_alert_remove_audio_message);
                  builder.setPositiveButton(R.string.picker_yes, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // On confirmation, calls queueFromPlaylist with a null playlist.
                        playerController.queueFromPlaylist(track, null);
                     }
                  });
                  builder.setNegativeButton(R.string.picker_no, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                     }
                  });
                  builder.show();
               }
               break;
            case R.id.music_action_add_to_my_music:
               // Acts only for the current track; for other tracks the id is consumed with no
               // effect.
               if (playerController.isCurrent(track)) {
                  playerController.playFromPlaylist(track, null);
               }
               break;
            default:
               // Ids without a case, such as music_action_add_to_playlist, are reported as
               // unhandled unless the outer handler took them.
               return false;
         }
      }
      return true;
   }
}
