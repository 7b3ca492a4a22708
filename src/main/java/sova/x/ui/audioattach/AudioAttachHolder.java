/*
 * Track row with a play/pause icon. Tapping the icon runs the base class play logic. bind shows
 * the pause image only for the current track while playing, and shows the progress bar only for
 * the current track. A tap on the row itself hands the track back to the hosting activity, and the
 * saved icon is always hidden.
 */
package sova.x.ui.audioattach;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import sova.x.R;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.app.utils.ActivityUtils;

public final class AudioAttachHolder extends AudioAttachBaseHolder {
	
	private ImageView playPauseIcon;
	
	public AudioAttachHolder(ViewGroup parent, int position, AudioAttachListener listener) {
		super(R.layout.audio_list_item_attach, parent, position, listener);
		
		playPauseIcon = (ImageView) findView(R.id.audio_play_pause_icon);
		playPauseIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// item stays null until the first bind, so icon taps before binding are ignored.
				if (item != null) {
					onPlayClicked(item);
				}
			}
		});
		
		savedIcon.setVisibility(View.GONE);
	}
	
	@Override
	public final void bind(MusicTrack track) {
		super.bind(track);
		
		// True when this row shows the player's current track, whether or not it is playing.
		boolean freshTrack = track.equals(AudioFacade.getCurrentTrack());
		if (freshTrack && AudioFacade.getPlayerState().isPlaying()) {
			playPauseIcon.setImageResource(R.drawable.ic_pause_circle_32);
		} else {
			playPauseIcon.setImageResource(R.drawable.ic_play_circle_32);
		}		
		
		if (freshTrack) {
			progressBar.setVisibility(View.VISIBLE);
			// The listener gets the bar on every bind of the current track, so a recycled row can
			// be handed over again.
			listener.onProgressBound(progressBar);
		} else {
			progressBar.setVisibility(View.GONE);
			// Reset so a recycled row for another track shows no leftover progress.
			progressBar.setProgress(0);
		}
	}

	// Returns the chosen track to the calling activity.
	@Override
	public final void onClick() {
		Intent data = new Intent().putExtra("audio", item);
		// Only an Activity context can carry a result, so in any other context the tap does
		// nothing.
		if (itemView.getContext() instanceof Activity) {
			ActivityUtils.toActivity(itemView.getContext()).setResult(Activity.RESULT_OK, data);
			ActivityUtils.toActivity(itemView.getContext()).finish();
		}
	}

	@Override
	public final boolean onLongClick() {
		// Returning false leaves long presses unhandled by this row.
		return false;
	}
}
