/*
 * Base for a list row that shows one attached music track. The constructor finds the title,
 * artist, duration, progress and saved-icon views, and bind fills the three text views. A play tap
 * on the track the player already holds, while it is paused or playing, only toggles playback
 * through the audio facade. Any other play tap goes to the listener with the adapter position and
 * the attachment position given at construction.
 */
package sova.x.ui.audioattach;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.PlayerState;
import sova.ui.holder.BaseHolder;

public abstract class AudioAttachBaseHolder extends BaseHolder< MusicTrack > implements UsableRecyclerView.Clickable, UsableRecyclerView.LongClickable {

    /**
     * Интерфейс для вызова остальным классам.
     */
    public interface AudioAttachListener {
	/**
	 * Called when a tap should start a track rather than toggle the current one. It receives the
	 * holder's adapter position first and the attachment position second.
	 */
	void onItemClicked(int imagePosition, int attachmentPosition);
	/**
	 * Receives the progress bar of a row bound to the current track, so the caller can drive its
	 * progress.
	 */
	void onProgressBound(ProgressBar progressBar);
    }

    protected TextView titleView;
    protected TextView artistView;
    protected TextView durationView;
    protected ProgressBar progressBar;    
    protected ImageView savedIcon;    
    
    /**
     * Fixed at construction and passed unchanged as the second argument of onItemClicked, while
     * the first argument is read live from the adapter.
     */
    protected int position;
    protected AudioAttachListener listener;

    public AudioAttachBaseHolder(int layoutId, ViewGroup parent, int position, AudioAttachListener listener) {
	super(parent.getContext(),
	     R.layout.audio_list_item_attach,
	     parent);

	this.listener = listener;

	titleView = (TextView) findView(R.id.audio_title);
	artistView = (TextView) findView(R.id.audio_artist);
	durationView = (TextView) findView(R.id.audio_duration);
	progressBar = (ProgressBar) findView(R.id.audio_progress_bar);
	savedIcon = (ImageView) findView(R.id.audio_saved_icon);

	this.position = position;
    }
    
    @Override
    public void bind(MusicTrack track) {
	titleView.setText(track.title);
	artistView.setText(track.artist);
	// Duration is in whole seconds, with the seconds padded to two digits; e.g. 185 gives 185/60 =
	// 3 and 185%60 = 5, shown as 3:05.
	durationView.setText(String.format("%d:%02d",
					   track.duration / 60,
					   track.duration % 60));
    }

    protected final void onPlayClicked(final MusicTrack track) {
	// Equality with the facade's current track decides whether the tap can just pause or resume
	// instead of starting the track again.
	boolean trackNeedsToResume = track.equals(AudioFacade.getCurrentTrack());
	PlayerState playerState = AudioFacade.getPlayerState();
				
	// For the current track in any other player state, the listener is asked to start it, just as
	// for a different track.
	if (trackNeedsToResume && (playerState == PlayerState.PAUSED || playerState == PlayerState.PLAYING)) {
	    AudioFacade.togglePlayPause();
	} else {
	    listener.onItemClicked(getAdapterPosition(), position);
	}
    }
}
