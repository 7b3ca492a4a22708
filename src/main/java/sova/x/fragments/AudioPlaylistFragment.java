/*
 * Shows the player's play queue as a dialog list that stays in step with playback. reloadTracks
 * copies the queue from AudioFacade on creation and whenever a tracks-changed broadcast arrives,
 * and the adapter reads only that local copy. A player listener follows the current song and
 * animates the play icon off the old row and onto the new one. Dragging a row reorders both the
 * local copy and the player queue through adjacent swaps, and swiping removes a track from both.
 * On phones the dialog fills the screen; on tablets it is a fixed-size window.
 */
package sova.x.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.ui.Font;
import com.vk.core.util.Screen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.VKApplication;
import sova.x.ViewUtils;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerListener;
import sova.x.audio.player.PlayerState;
import sova.x.audio.player.PlayerTrack;
import sova.x.ui.progress.EqualizerDrawable;
import sova.ui.holder.BaseHolder;
import android.support.v7.view.WindowCallbackWrapper;
import sova.app.utils.L;

public class AudioPlaylistFragment extends DialogFragment
{
	/**
	 * Last track seen by the listener, used to find the row that loses the play icon when the
	 * track changes.
	 */
	private MusicTrack currentTrack;
	/**
	 * Set while a row's icon is sliding out, so bind leaves icon visibility to the animation; one
	 * flag covers all rows.
	 */
	private boolean animatingOut;
	private UsableRecyclerView trackList;
	private ArrayList<PlayerTrack> tracks=new ArrayList<PlayerTrack>();
	private final TrackAdapter adapter=new TrackAdapter();
	private PlayerListener playerListener=new PlayerListener.EmptyPlayerListener(){
		@Override
		public void onStateChanged(PlayerState state, PlaybackInfo playbackInfo){
			MusicTrack c=AudioFacade.getCurrentTrack();
			if(c==null)
				return;
			// Ids put ownerId in the high 32 bits and the track id in the low bits, the same as
			// TrackAdapter.getItemId. For example, owner 5 and audio 7 give 21474836487. With no
			// previous track the id is 0.
			long oldID=currentTrack !=null ? (((long)currentTrack.ownerId) << 32) | currentTrack.id : 0;
			long newID=(((long)c.ownerId) << 32) | c.id;
			// The same track means only the play state changed, so the rows are rebound to refresh
			// the icon's selected state.
			if(c.equals(currentTrack))
				adapter.notifyDataSetChanged();
			else{
				// Each search stops at the first row whose id matches; an id not in the queue
				// leaves its index at -1.
				int oldIndex=-1, newIndex=-1;
				for(int i=0;i<adapter.getItemCount();i++){
					if(oldID==adapter.getItemId(i)){
						oldIndex=i;
						break;
					}
				}
				for(int i=0;i<adapter.getItemCount();i++){
					if(newID==adapter.getItemId(i)){
						newIndex=i;
						break;
					}
				}
				currentTrack=c;
				// The new row's icon slides in while the old row's slides out, both running at
				// once over 200 ms.
				animateTrackIcon(newIndex, true);
				animateTrackIcon(oldIndex, false);
			}
		}
	};
	private BroadcastReceiver playbackReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if(AudioFacade.ACTION_TRACKS_CHANGED.equals(intent.getAction()))
				reloadTracks();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		reloadTracks();
		IntentFilter filter=new IntentFilter();
		filter.addAction(AudioFacade.ACTION_TRACKS_CHANGED);
		// Registered on the application context with a broadcast permission, so only senders
		// holding that permission reach the receiver; onDestroy unregisters it.
		VKApplication.appContext.registerReceiver(playbackReceiver, filter, "sova.x.permission.ACCESS_DATA", null);
		// Seeded here so the first state change can compare against the track that was playing
		// when the dialog opened.
		currentTrack=AudioFacade.getCurrentTrack();
		AudioFacade.addListener(playerListener, true);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		AudioFacade.removeListener(playerListener);
		// Any exception from unregistering is swallowed so teardown of the fragment still
		// finishes.
		try{
			VKApplication.appContext.unregisterReceiver(playbackReceiver);
		}catch(Exception x){}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// After a restore from saved state, the dialog removes itself instead of being shown
		// again.
		if(savedInstanceState!=null){
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		trackList=new UsableRecyclerView(getActivity());
		trackList.setLayoutManager(new LinearLayoutManager(getActivity()));
		trackList.setAdapter(adapter);
		trackList.setPadding(0, Dimens.dp(8), 0, Dimens.dp(8));
		trackList.setClipToPadding(false);

		new ItemTouchHelper(new TrackTouchCallback()).attachToRecyclerView(trackList);

		// The list opens one row above the current track so that track appears second; for
		// example, index 5 scrolls to 4, index 0 stays at 0 through Math.max, and a negative index
		// skips scrolling.
		int scrollTo=AudioFacade.getCurrentIndex();
		if(scrollTo>=0)
			trackList.getLayoutManager().scrollToPosition(Math.max(0, scrollTo-1));

		getDialog().setCanceledOnTouchOutside(true);

		Toolbar toolbar=new Toolbar(new ContextThemeWrapper(getActivity(), R.style.ActionBarTheme_White));
		toolbar.setTitle(R.string.play_queue);
		ViewUtils.setNavigationIcon(toolbar, R.drawable.ic_cancel);
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				dismiss();
			}
		});
		LinearLayout wrap=new LinearLayout(getActivity());
		wrap.setOrientation(LinearLayout.VERTICAL);
		TypedArray ta=toolbar.getContext().obtainStyledAttributes(null, new int[]{R.attr.actionBarSize});
		// Falls back to Dimens.dp(56) when the theme has no actionBarSize.
		int abh=ta.getDimensionPixelSize(0, Dimens.dp(56));
		ta.recycle();
		wrap.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, abh));

		View abShadow=new View(getActivity());
		abShadow.setBackgroundColor(0xffd7d8d9);
		wrap.addView(abShadow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Dimens.dp(.5f)));

		wrap.addView(trackList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Before Lollipop the title's typeface is set through reflection on the Toolbar's private
		// mTitleTextView. This happens once, on the first pre-draw, because the listener removes
		// itself first; failures are only logged.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
			toolbar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
				@Override
				public boolean onPreDraw(){
					toolbar.getViewTreeObserver().removeOnPreDrawListener(this);
					try{
						Field f=toolbar.getClass().getDeclaredField("mTitleTextView");
						f.setAccessible(true);
						TextView tv=(TextView) f.get(toolbar);
						if(tv!=null)
							tv.setTypeface(Font.Medium.getTypeface());
					}catch(Exception x){
						L.d(x);
					}
					// Returning false cancels this drawing pass.
					return false;
				}
			});
		}

		return wrap;
	}

	@Override
	public void onResume(){
		super.onResume();
		Dialog dlg=getDialog();
		// Clearing FLAG_DIM_BEHIND leaves the content behind the dialog undimmed.
		dlg.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp=dlg.getWindow().getAttributes();
		lp.horizontalMargin=0;
		lp.y=new Rect().top;
		lp.gravity=Gravity.CENTER;
		// Tablets get a fixed 392 by 672 dp window, which stays centered unless the screen is
		// wider than it is tall.
		if(Screen.isTablet(getActivity())){
			lp.width=Dimens.dp(392);
			lp.height=Dimens.dp(672);
			if(getResources().getConfiguration().screenWidthDp>getResources().getConfiguration().screenHeightDp){
				// In landscape the window is offset from the left. For example, screenWidthDp 1280
				// gives totalW 832 and lp.x from Dimens.dp(256), since (1280-832)/2+32 = 256.
				int totalW=Math.min(832, getResources().getConfiguration().screenWidthDp-32);
				lp.x=Dimens.dp((getResources().getConfiguration().screenWidthDp-totalW)/2+32);
				lp.gravity=Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			}
		}else{
			lp.width=lp.height=WindowManager.LayoutParams.MATCH_PARENT;
		}
		dlg.getWindow().setAttributes(lp);
		// The wrapper watches touches: a press that starts above the window's top edge, where getY
		// is negative, dismisses the dialog, and all other events pass to the original callback.
		dlg.getWindow().setCallback(new WindowCallbackWrapper(dlg.getWindow().getCallback()){
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev){
				if(ev.getY()<0 && ev.getAction()==MotionEvent.ACTION_DOWN){
					ViewUtils.dismissDialog(getDialog());
					return true;
				}
				return super.dispatchTouchEvent(ev);
			}
		});
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// With the adapter dropped and trackList null, animateTrackIcon does nothing for player
		// events that arrive after the view is gone.
		trackList.setAdapter(null);
		trackList=null;
	}

	private void reloadTracks(){
		// In the IDLE state the list keeps whatever it held before.
		if(AudioFacade.getPlayerState()!=PlayerState.IDLE){
			tracks.clear();
			tracks.addAll(AudioFacade.getQueue());
			adapter.notifyDataSetChanged();
		}
	}

	private void animateTrackIcon(int position, boolean show){
		// No holder means the row is not found or the view is destroyed, so there is nothing to
		// animate.
		final UsableRecyclerView.ViewHolder h=trackList==null ? null : trackList.findHolderForAdapterPosition(position);
		if(h==null)
			return;
		final View item=h.itemView;

		int arrowSize=Dimens.dp(32);
		// Showing slides the icon and the info block in from 32 dp to the left while the icon
		// fades in, all over 200 ms.
		if(show){
			item.findViewById(R.id.audio_play_icon).setVisibility(View.VISIBLE);
			ArrayList<Animator> anims=new ArrayList<Animator>();
			anims.add(ObjectAnimator.ofFloat(item.findViewById(R.id.audio_play_icon), View.TRANSLATION_X, -arrowSize, 0).setDuration(200));
			anims.add(ObjectAnimator.ofFloat(item.findViewById(R.id.audio_info_wrap), View.TRANSLATION_X, -arrowSize, 0).setDuration(200));
			anims.add(ObjectAnimator.ofFloat(item.findViewById(R.id.audio_play_icon), View.ALPHA, 0f, 1f).setDuration(200));
			item.findViewById(R.id.audio_play_icon).setSelected(true);
			AnimatorSet set=new AnimatorSet();
			set.playTogether(anims);
			set.start();
		}else{
			// Hiding runs the reverse. At the end it resets alpha and offsets and hides the icon,
			// so a recycled row starts from its resting state.
			animatingOut=true;
			ArrayList<Animator> anims=new ArrayList<Animator>();
			anims.add(ObjectAnimator.ofFloat(item.findViewById(R.id.audio_play_icon), View.TRANSLATION_X, -arrowSize).setDuration(200));
			anims.add(ObjectAnimator.ofFloat(item.findViewById(R.id.audio_info_wrap), View.TRANSLATION_X, -arrowSize).setDuration(200));
			anims.add(ObjectAnimator.ofFloat(item.findViewById(R.id.audio_play_icon), View.ALPHA, 0f).setDuration(200));
			AnimatorSet set=new AnimatorSet();
			set.playTogether(anims);
			set.addListener(new AnimatorListenerAdapter(){
				@Override
				public void onAnimationEnd(Animator animation){
					item.findViewById(R.id.audio_play_icon).setAlpha(1f);
					item.findViewById(R.id.audio_play_icon).setTranslationX(0);
					item.findViewById(R.id.audio_info_wrap).setTranslationX(0);
					item.findViewById(R.id.audio_play_icon).setVisibility(View.GONE);
					animatingOut=false;
				}
			});
			set.start();
		}
	}

	private final class TrackTouchCallback extends ItemTouchHelper.Callback
	{
		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder){
			// Rows can always be dragged up or down, but the row at the player's current index
			// cannot be swiped away.
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, viewHolder.getAdapterPosition()==AudioFacade.getCurrentIndex() ? 0 : ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target){
			int fromPos=viewHolder.getAdapterPosition();
			int toPos=target.getAdapterPosition();
			// The move is done as a chain of adjacent swaps, each mirrored in AudioFacade, so both
			// lists keep the same order. For example, moving from 1 to 3 swaps 1 with 2, then 2
			// with 3, and the rows between shift up by one.
			if (fromPos < toPos) {
				for (int i = fromPos; i < toPos; i++) {
					PlayerTrack track1=tracks.get(i);
					PlayerTrack track2=tracks.get(i + 1);
					Collections.swap(tracks, i, i + 1);
					AudioFacade.swapTracks(track1, track2);
				}
			} else {
				for (int i = fromPos; i > toPos; i--) {
					PlayerTrack track1=tracks.get(i);
					PlayerTrack track2=tracks.get(i - 1);
					Collections.swap(tracks, i, i-1);
					AudioFacade.swapTracks(track1, track2);
				}
			}
			// A single notifyItemMoved covers the whole chain, since the net effect is one move.
			adapter.notifyItemMoved(fromPos, toPos);
			return true;
		}

		@Override
		public boolean isLongPressDragEnabled(){
			return true;
		}

		@Override
		public boolean isItemViewSwipeEnabled(){
			return true;
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState){
			super.onSelectedChanged(viewHolder, actionState);
			// A long-press haptic marks the start of a drag.
			if(actionState==ItemTouchHelper.ACTION_STATE_DRAG)
				viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction){
			// The track is removed from the player by its queue id first, then from the local list.
			AudioFacade.removeFromQueue(tracks.get(viewHolder.getAdapterPosition()).trackId);
			tracks.remove(viewHolder.getAdapterPosition());
			adapter.notifyItemRemoved(viewHolder.getAdapterPosition());
		}

		@Override
		public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target){
			return true;
		}
	}

	private final class TrackHolder extends BaseHolder<PlayerTrack> implements UsableRecyclerView.Clickable, UsableRecyclerView.LongClickable
	{
		private TextView titleView, artistView, durationView;
		private ImageView playIconView, savedIconView;

		public TrackHolder(){
			// Each row is inflated from audio_list_item with trackList as its parent.
			super(AudioPlaylistFragment.this.getActivity(), R.layout.audio_list_item, trackList);
			titleView=(TextView)itemView.findViewById(R.id.audio_title);
			artistView=(TextView)itemView.findViewById(R.id.audio_artist);
			durationView=(TextView)itemView.findViewById(R.id.audio_duration);
			playIconView=(ImageView)itemView.findViewById(R.id.audio_play_icon);
			savedIconView=(ImageView)itemView.findViewById(R.id.audio_saved_icon);
			// The play icon is an EqualizerDrawable; bind sets it selected while the current track
			// is playing.
			playIconView.setImageDrawable(new EqualizerDrawable().setBarColor(0xffc6c9cc));
			itemView.setPadding(Dimens.dp(16), 0, Dimens.dp(16), 0);
		}

		@Override
		public void bind(PlayerTrack track){
			titleView.setText(track.title);
			artistView.setText(track.artist);
			// Duration is in seconds and is shown as minutes and zero-padded seconds, so 185 gives
			// 3:05.
			durationView.setText(String.format("%d:%02d", track.duration/60, track.duration%60));
			boolean current=track.equals(AudioFacade.getCurrentTrack());
			boolean saved=AudioFacade.canPlay(track.getId());
			boolean playing=current && AudioFacade.getPlayerState().isPlaying();
			// While a slide-out runs, visibility is left to the animation's end handler.
			if(!animatingOut)
				playIconView.setVisibility(current ? View.VISIBLE : View.GONE);
			playIconView.setSelected(playing);
			savedIconView.setVisibility(saved ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onClick(){
			PlayerTrack curr=AudioFacade.getCurrentTrack();
			// Tapping the current track toggles play and pause; any other row starts playback of
			// that queue entry by its trackId.
			if(TextUtils.equals(curr==null ? null : curr.trackId, item.trackId))
				AudioFacade.togglePlayPause();
			else
				AudioFacade.playById(item.trackId);
		}

		@Override
		public boolean onLongClick(){
			// Returns false, leaving the long press unconsumed.
			return false;
		}
	}

	private final class TrackAdapter extends UsableRecyclerView.Adapter
	{
		public TrackAdapter(){
			// Stable ids stay off even though getItemId is defined; the player listener uses
			// getItemId only to find rows by track.
			setHasStableIds(false);
		}

		@Override
		public int getItemCount(){
			return tracks.size();
		}

		@Override
		public long getItemId(int position){
			// Uses the same ownerId and id packing as the player listener, so its lookups match
			// these values.
			MusicTrack t=tracks.get(position);
			return (((long)t.ownerId) << 32) | t.id;
		}

		@Override
		public int getItemViewType(int position){
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			return new TrackHolder();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
			((TrackHolder)holder).setItem(tracks.get(position));
		}
	}
}
