/*
 * Bottom sheet of actions for a playlist, with the playlist shown as a header snippet. The nested
 * builder chooses the actions from whether the playlist is current or local and shows at most one
 * sheet per activity, found by a fixed fragment tag. attachListener reconnects a handler to a
 * sheet that already exists, for example after the activity is recreated.
 */
package com.vk.music.fragment.menu;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.vk.core.util.AppResources;
import com.vk.music.dto.Playlist;
import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.PlaylistSnippetBinder;

import sova.x.R;

public final class PlaylistMenuFragment extends ActionSheetFragment<Playlist> {
   /**
    * Fragment tag used both to show the sheet and to find it again, so only one playlist sheet
    * exists at a time.
    */
   private static final String TAG = "com.vk.music.fragment.menu.c";

   @Nullable
   private static PlaylistMenuFragment findByTag(@NonNull FragmentManager manager) {
      return (PlaylistMenuFragment) manager.findFragmentByTag(TAG);
   }

   /**
    * Does nothing unless the activity is an AppCompatActivity and a sheet with TAG is present;
    * otherwise it replaces the sheet's listener with handler.
    */
   public static void attachListener(@NonNull Activity activity,
                                     @Nullable ActionHandler<Playlist> handler) {
      if (activity instanceof AppCompatActivity) {
         PlaylistMenuFragment fragment =
               findByTag(((AppCompatActivity) activity).getSupportFragmentManager());
         if (fragment != null) {
            fragment.setListener(handler);
         }
      }
   }

   @NonNull
   @Override
   protected final ItemAdapter<Playlist> createHeaderSection(int viewType) {
      return new ItemAdapter.AdapterBuilder<Playlist>(LayoutInflater.from(getContext()))
            .setLayout(R.layout.music_bottom_sheet_header_playlist)
            .setViewCreated(new ItemViewHolder.ViewHolderBuilder.ViewCreatedListener() {
               @SuppressWarnings("ConstantConditions")
               @Override
               public void onViewCreated(View view) {
                  // The snippet layout's menu button becomes a chevron with no background.
                  ImageView menuView = (ImageView) view.findViewById(R.id.playlist_menu);
                  menuView.setBackground(null);
                  menuView.setImageResource(R.drawable.ic_chevron_24);
                  ((ConstraintLayout.LayoutParams) menuView.getLayoutParams())
                        .bottomToTop = 0;
               }
            })
            .setBinder(new PlaylistSnippetBinder(AppResources.from(getContext())))
            .setClickListener(new ItemViewHolder.ItemClickListener() {
               @Override
               public void onClick2(@NonNull View view,
                                    @NonNull Object item,
                                    int position) {
                  // A header tap sends R.id.music_action_header with the playlist to the listener
                  // and then closes the sheet.
                  Playlist playlist = (Playlist) item;
                  if (listener != null) {
                     listener.handle(view.getContext(), playlist, R.id.music_action_header);
                  }
                  dismiss();
               }
            })
            .setIdProvider(new IdProvider() {
               @Override
               public long getId(@NonNull Object item) {
                  // The playlist id is the header's stable id.
                  return ((Playlist) item).id;
               }
            })
            .setViewType(1)
            .build();
   }

   /**
    * Picks actions for a playlist: "add to my music" when isCurrent, otherwise "remove" when
    * isLocal, then always "play next" and "share". For example, a local playlist that is not
    * current shows remove, play next, share, from top to bottom.
    */
   public static final class PlaylistMenuBuilder extends ActionSheetBuilder<Playlist> {
      public PlaylistMenuBuilder(@NonNull Playlist playlist,
                                 ActionHandler<Playlist> listener,
                                 boolean isCurrent,
                                 boolean isLocal) {
         super(playlist, listener);
         if (isCurrent) {
            super.addAction(R.id.music_action_add_to_my_music, R.drawable.ic_add_24, R.string.music_add_to_my_music);
         } else if (isLocal) {
            super.addAction(R.id.music_action_remove_from_my_music, R.drawable.ic_delete_24, R.string.music_remove_from_my_music);
         }
         super.addAction(R.id.music_action_play_next, R.drawable.ic_list_add_24, R.string.music_play_next);
         super.addAction(R.id.music_action_share, R.drawable.ic_share_24, R.string.music_share);
      }

      /**
       * Creates and shows a sheet only when none with TAG is attached, so a second call while one
       * is open does nothing. Non-AppCompat activities are ignored.
       */
      public final void show(@NonNull Activity activity) {
         if (activity instanceof AppCompatActivity) {
            FragmentManager manager =
                  ((AppCompatActivity) activity).getSupportFragmentManager();
            PlaylistMenuFragment fragment = findByTag(manager);
            if (fragment == null) {
               fragment = new PlaylistMenuFragment();
               fragment.setArguments(toBundle());
               fragment.setListener(listener);
               fragment.show(manager, TAG);
            }
         }
      }
   }
}
