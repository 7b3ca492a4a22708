/*
 * Mirrors the player's state onto an Android media session and turns media-session commands back
 * into PlayerController calls. update() is the entry point. On STOPPED it releases the session;
 * otherwise it creates the session on first use, publishes playback state and position, and sets
 * track metadata, loading the artwork off the main thread first when there is a thumbnail URL.
 * Commands pass through ControlGate, except pause and stop, which always reach the controller.
 * active and mediaSession change together, so the session exists exactly while active is true.
 */
package sova.x.audio.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.vk.imageloader.ImageLoader;

import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.utils.ArtworkSize;
import sova.app.utils.L;

final class MediaSessionHelper {
	private final Context context;
	private final PlayerController controller;
	@NonNull private final ControlGate gate;

	private MediaSessionCompat mediaSession;
	private boolean active;

	MediaSessionHelper(final Context context, final PlayerController controller, @NonNull final ControlGate gate) {
		// The application context is kept, so the session does not hold on to the caller's
		// context.
		this.context = context.getApplicationContext();
		this.controller = controller;
		this.gate = gate;
	}

	/**
	 * Does nothing unless a session exists, so repeated calls are no-ops.
	 */
	public final void release() {
		if (active) {
			active = false;
			mediaSession.setActive(false);
			mediaSession.release();
			mediaSession = null;
		}
	}

	public final void update() {
		final PlayerState state = controller.getPlayerState();
		if (state == PlayerState.STOPPED) {
			release();
			return;
		}
		if (!active) {
			active = true;
			// Media button broadcasts are routed to MediaButtonEventReceiver through both the
			// component name and the pending intent given to the session.
			final Intent intent = new Intent("android.intent.action.MEDIA_BUTTON", (Uri)null, context, (Class)MediaButtonEventReceiver.class);
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			final ComponentName componentName = new ComponentName(context, (Class)MediaButtonEventReceiver.class);
			(mediaSession = new MediaSessionCompat(context, "VK Music", componentName, pendingIntent)).setCallback(new MediaSessionCallback());
			// The flags let the session receive both media buttons and transport control commands.
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
		}

		final PlaybackInfo info = controller.getPlaybackInfo();
		final PlaybackStateCompat.Builder playbackStateCompatBuilder = new PlaybackStateCompat.Builder();
		// The same action mask is advertised in every state.
		playbackStateCompatBuilder.setActions(575L);
		// STOPPED never reaches this switch because of the early return above. Position is
		// reported for playing and paused, always at speed 1.0.
		switch (state) {
			case STOPPED: {
				playbackStateCompatBuilder.setState(1, 0L, 1.0f);
				break;
			}
			case PLAYING: {
				playbackStateCompatBuilder.setState(3, info.getPosition(), 1.0f);
				break;
			}
			case PAUSED: {
				playbackStateCompatBuilder.setState(2, info.getPosition(), 1.0f);
				break;
			}
		}
		mediaSession.setPlaybackState(playbackStateCompatBuilder.build());
		mediaSession.setActive(true);

		final PlayerTrack track = info.getTrack();
		// With no artwork URL, metadata is set at once. Otherwise it is set when the image load
		// finishes, after setActive(true) above. A failed load still sets metadata, just without
		// art.
		if (track != null) {
			// A null or empty URL counts as no artwork.
			final String imageUrl = track.getThumbUrl(ArtworkSize.getDefault());
			if (TextUtils.isEmpty(imageUrl)) {
				updateMetadata(track, null);
			} else {
				ImageLoader.loadBitmap(Uri.parse(imageUrl))
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new io.reactivex.functions.Consumer<Bitmap>() {
					@Override
					public final void accept(final Bitmap val) throws Exception {
						updateMetadata(track, val);
					}
				}, new io.reactivex.functions.Consumer<Throwable>() {
					@Override
					public final void accept(final Throwable val) throws Exception {
						updateMetadata(track, null);
					}
				});
			}
		}
	}

	/**
	 * Skipped once the session is released or inactive, so an artwork load that finishes after
	 * release() sets nothing.
	 */
	private void updateMetadata(final MusicTrack musicTrack, final Bitmap bitmap) {
		if (mediaSession != null && mediaSession.isActive()) {
			L.debug("PlayerService", "Player", "updateMetadata", "artist", musicTrack.artist, "title", musicTrack.title, "bitmap", bitmap);
			final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
			builder.putString("android.media.metadata.ALBUM", musicTrack.album == null ? "" : musicTrack.album.title);
			builder.putString("android.media.metadata.ALBUM_ARTIST", musicTrack.artist);
			builder.putString("android.media.metadata.ARTIST", musicTrack.artist);
			builder.putString("android.media.metadata.TITLE", musicTrack.title);
			// Track duration is multiplied by 1000 into milliseconds, so 215 becomes 215000.
			builder.putLong("android.media.metadata.DURATION", musicTrack.duration * 1000);
			// The queue index is made 1-based, so index 0 is reported as track 1.
			builder.putLong("android.media.metadata.TRACK_NUMBER", AudioFacade.getCurrentIndex() + 1);
			builder.putLong("android.media.metadata.NUM_TRACKS", (long) AudioFacade.getTrackCount());
			if (bitmap != null && !bitmap.isRecycled()) {
				// A recycled bitmap is left out. One with a null config is copied as ARGB_8888, so
				// the session gets a defined pixel format.
				builder.putBitmap("android.media.metadata.ALBUM_ART", (bitmap.getConfig() == null) ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap);
			}
			mediaSession.setMetadata(builder.build());
		}
	}

	private final class MediaSessionCallback extends MediaSessionCompat.Callback {
		@Override
		public final boolean onMediaButtonEvent(final Intent intent) {
			if ("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
				final KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
				// Only key-down of the headset hook is handled here: a double click goes to the
				// next track and a single press toggles playback. The event is consumed even when
				// the gate refuses. Other buttons fall to the default handling, which calls the
				// callbacks below.
				if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
					if (MediaButtonEventReceiver.isDoubleClick()) {
						if(gate.isAllowed()) controller.next();
					} else {
						if(gate.isAllowed()) controller.togglePlayback();
					}
					return true;
				}
			}
			return super.onMediaButtonEvent(intent);
		}
		@Override
		public final void onPlay() {
			if(gate.isAllowed()) controller.play();
		}
		@Override
		public final void onPause() {
			// Pause and stop bypass the gate, so playback can always be halted.
			controller.pause();
		}
		@Override
		public final void onSkipToNext() {
			if(gate.isAllowed()) controller.next();
		}
		@Override
		public final void onSkipToPrevious() {
			if(gate.isAllowed()) controller.previous();
		}
		@Override
		public final void onRewind() {
			if(gate.isAllowed()) controller.rewind();
		}
		@Override
		public final void onStop() {
			controller.stop();
		}
		@Override
		public final void onSeekTo(final long position) {
			// The long position is narrowed to int for the controller.
			if(gate.isAllowed()) controller.seekTo((int)position);
		}
	}

	// Decides whether media session commands may control playback
	interface ControlGate {
		boolean isAllowed();
	}
}
