/*
 * Bottom sheet for a single track: a header row with the track and a strip of icon-only extra
 * actions, and a list of titled actions below it. The nested builder chooses both sets from the
 * player's state and the track's flags and wraps the caller's listener in TrackActionHandler,
 * which supplies the default behaviour. showBroadcastDialog lets the user choose which of their
 * own page and their groups receive the broadcast, and saves the choice only on OK.
 */
package com.vk.music.fragment.menu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vk.core.drawable.TintedDrawable;
import com.vk.music.model.PlayerController;
import com.vk.music.model.PlayerModel;
import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.TrackBinder;

import java.util.ArrayList;

import sova.x.AlertDialogs;
import sova.x.R;
import sova.x.ViewUtils;
import sova.api.Group;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.MediaPlayerHelperI;
import sova.x.auth.AuthSession;
import sova.x.data.Groups;
import sova.app.utils.ActivityUtils;
import sova.app.utils.L;

public final class TrackMenuFragment extends ActionSheetFragment<MusicTrack> {
   /**
    * Fragment tag used to find the sheet again and to keep a single instance per activity.
    */
   private static final String TAG = "com.vk.music.fragment.menu.b";

   @Nullable
   private static TrackMenuFragment findByTag(@NonNull FragmentManager manager) {
      return (TrackMenuFragment) manager.findFragmentByTag(TAG);
   }

   /**
    * Sets handler as the sheet's listener as is, replacing the TrackActionHandler wrapper that
    * show() installed; after this, ids the handler rejects get no built-in handling.
    */
   public static void attachListener(@NonNull Activity activity,
                                     @Nullable ActionHandler<MusicTrack> handler) {
      if (activity instanceof AppCompatActivity) {
         TrackMenuFragment fragment =
               findByTag(((AppCompatActivity) activity).getSupportFragmentManager());
         if (fragment != null) {
            fragment.setListener(handler);
         }
      }
   }

   /**
    * Builds a checklist in which index 0 is the user's own page and index i is group i - 1. The
    * parallel variantIds list holds the user id and the negated group ids. Example: user 5, groups
    * 10 and 20, saved ids [-20] give names [my page, g10, g20], ids [5, -10, -20] and checks
    * [false, false, true].
    */
   static void showBroadcastDialog(@NonNull Context context) {
      // Options
      ArrayList<Group> userGroups = new ArrayList<>();
      // Fills userGroups with the user's groups; their order sets the checklist order.
      Groups.getGroups(userGroups);
      // Value list
      ArrayList<String> variantNames = new ArrayList<>();
      final ArrayList<Integer> variantIds = new ArrayList<>();
      final ArrayList<Integer> broadcastIds = AudioFacade.getBroadcastIds();
      // Generate results
      variantNames.add(context.getResources().getString(R.string.my_page));
      for (Group p : userGroups) {
         variantNames.add(p.name);
      }
      int length = variantNames.size();
      // Checkbox states
      final boolean[] checkedChoices = new boolean[length];
      // 0 - MyProfile, 1.. - Groups
      checkedChoices[0] = broadcastIds.contains(AuthSession.getInstance().getUserId());
      variantIds.add(AuthSession.getInstance().getUserId());
      for (int i = 1; i < length; i++) {
         Group group = userGroups.get(i - 1);
         checkedChoices[i] = broadcastIds.contains(-group.id);
         variantIds.add(-group.id);
      }
      // Write results
      AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(ActivityUtils.getActivity(context));
      builder.setTitle(R.string.audio_broadcast);
      builder.setMultiChoiceItems(variantNames.toArray(new String[variantNames.size()]),
            checkedChoices, new DialogInterface.OnMultiChoiceClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which,
                                   final boolean isChecked) {
                  // Taps only change this array; nothing is stored until OK.
                  checkedChoices[which] = isChecked;
               }
            });
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

         @Override
         public void onClick(final DialogInterface dialog, final int which) {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // Gathers the checked ids in list order and replaces the whole stored set, so
            // unchecking every box stores an empty list.
            for (int i = 0; i < checkedChoices.length; i++) {
               if (checkedChoices[i]) {
                  ids.add(variantIds.get(i));
               }
            }
            AudioFacade.setBroadcastIds(ids);
         }
      });
      // Cancel closes the dialog and discards the changes in checkedChoices.
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
   }

   @NonNull
   @Override
   protected final ItemAdapter<MusicTrack> createHeaderSection(int viewType) {
      return new ItemAdapter.AdapterBuilder<MusicTrack>(LayoutInflater.from(getContext()))
            .setLayout(R.layout.music_bottom_sheet_header_audio)
            .setViewCreated(new ItemViewHolder.ViewHolderBuilder.ViewCreatedListener() {
               @SuppressWarnings("ConstantConditions")
               @Override
               public void onViewCreated(View view) {
                  ((ImageView) view.findViewById(R.id.audio_menu)).setVisibility(View.GONE);
                  // Add actions items
                  final ArrayList<Action> actions = getArguments().getParcelableArrayList("extActions");
                  final int size = actions.size();
                  LayoutInflater inflater = LayoutInflater.from(getContext());
                  LinearLayout actionsBlock = (LinearLayout) view.findViewById(R.id.actions_block);
                  // weightSum equals the number of actions and each view has weight 1, so they
                  // share the row equally; three actions get a third each.
                  actionsBlock.setWeightSum(size);
                  // One listener for all icons; it reads the Action from the view tag and
                  // dispatches through notifyActionSelected, which also closes the sheet.
                  final View.OnClickListener listener = new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        notifyActionSelected(v.getContext(), header, ((Action) v.getTag()).actionId);
                     }
                  };
                  for (Action action : actions) {
                     ImageView actionView = (ImageView) inflater
                           .inflate(R.layout.music_bottom_sheet_header_audio_item, actionsBlock, false);
                     LinearLayout.LayoutParams params =
                           new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                 ViewGroup.LayoutParams.MATCH_PARENT);
                     params.weight = 1.0f;
                     actionsBlock.addView(actionView, params);
                     // Colorize icon
                     Resources res = actionView.getContext().getResources();
                     int colorRes = action.colorRes;
                     // Every builder-made Action has a real colour resource (gray by default, or
                     // the one given), so the lookup has a valid id.
                     int color = res.getColor(colorRes);
                     Drawable icon = ViewUtils.getDrawable(actionView.getContext(), action.iconRes);
                     // Each icon is wrapped in a TintedDrawable in the action's colour, for
                     // example accent blue for an active broadcast.
                     actionView.setImageDrawable(new TintedDrawable(icon, color));
                     // Set action listener
                     actionView.setTag(action);
                     actionView.setOnClickListener(listener);
                  }
               }
            })
            .setBinder(new TrackBinder())
            .setIdProvider(new IdProvider() {
               @Override
               public long getId(@NonNull Object item) {
                  // The track's getStableId() is the header's stable id.
                  return ((MusicTrack) item).getStableId();
               }
            })
            .setViewType(1)
            .build();
   }

   /**
    * Wraps the listener in TrackActionHandler so built-in handling runs for ids the listener
    * refuses. The header strip gets download (non-local tracks), broadcast (always, blue when
    * broadcasting is on) and share (non-local). The list gets, from top to bottom: add (current
    * track), add to playlist, play next and play similar (non-local), then remove (in queue but
    * not current). For a non-local track that is queued but not current, the strip shows download,
    * broadcast, share, and the list shows add to playlist, play next, play similar, remove.
    */
   public static final class TrackMenuBuilder extends ActionSheetBuilder<MusicTrack> {
      public TrackMenuBuilder(@NonNull MusicTrack track,
                              @Nullable ActionHandler<MusicTrack> listener,
                              @NonNull PlayerController playerController,
                              @NonNull PlayerModel playerModel,
                              MediaPlayerHelperI.PlayCallback callback) {
         super(track, new TrackActionHandler(listener, playerController, playerModel, callback));
         // Menu view
         final boolean isCurrent = playerController.isCurrent(track);
         final boolean exists = playerController.isInQueue(track);
         final boolean isLocal = track.local;
         if (!isLocal) {
            super.addExtAction(R.id.music_action_toggle_download, R.drawable.ic_download_24);
         }
         if (AudioFacade.isBroadcastEnabled()) {
            super.addExtActionWithColor(R.id.music_action_broadcast,
                  R.drawable.ic_broadcast_24,
                  R.color.accent_blue);
         } else {
            super.addExtAction(R.id.music_action_broadcast, R.drawable.ic_broadcast_24);
         }
         if (!isLocal) {
            super.addExtAction(R.id.music_action_share, R.drawable.ic_share_24);
         }
         if (isCurrent) {
            super.addAction(R.id.music_action_add_to_my_music, R.drawable.ic_add_24, R.string.music_add_to_my_music);
         }
         if (!isLocal) {
            super.addAction(R.id.music_action_add_to_playlist, R.drawable.ic_list_add_24, R.string.music_add_to_playlist);
            super.addAction(R.id.music_action_play_next, R.drawable.ic_play_next_24, R.string.music_play_next);
            super.addAction(R.id.music_action_play_similar, R.drawable.ic_headphones_24, R.string.music_play_similar);
         }
         // Remove and add never appear together: remove needs the track to be in the queue and not
         // current.
         if (!isCurrent && exists) {
            super.addAction(R.id.music_action_remove_from_my_music, R.drawable.ic_delete_24, R.string.music_remove_from_my_music);
         }
      }

      /**
       * Same single-instance check as the playlist sheet. show() can throw IllegalStateException,
       * for example after the activity has saved its state; the exception is logged and the sheet
       * is not shown.
       */
      public final void show(@NonNull Activity activity) {
         if (activity instanceof AppCompatActivity) {
            FragmentManager manager =
                  ((AppCompatActivity) activity).getSupportFragmentManager();
            TrackMenuFragment fragment = findByTag(manager);
            if (fragment == null) {
               fragment = new TrackMenuFragment();
               fragment.setArguments(toBundle());
               fragment.setListener(listener);
               try {
                  fragment.show(manager, TAG);
               } catch (IllegalStateException e) {
                  L.d(e);
               }
            }
         }
      }
   }
}
