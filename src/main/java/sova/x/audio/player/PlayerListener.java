/*
 * Callbacks a player controller sends to observers about state, track, queue and track-end
 * changes, and about attaching the controller itself. EmptyPlayerListener gives no-op bodies so a
 * subclass overrides only what it needs; its onControllerAttached is final and cannot be
 * overridden.
 */
package sova.x.audio.player;

import java.util.List;

public interface PlayerListener {
	void onStateChanged(final PlayerState playerState, final PlaybackInfo playbackInfo);
	void onControllerAttached(final PlayerController playerController);
	void onTrackChanged(final PlaybackInfo playbackInfo);
	void onQueueChanged(final List<PlayerTrack> list);
	void onTrackEnded(final PlaybackInfo playbackInfo);
	public class EmptyPlayerListener implements PlayerListener {
		@Override public final void onControllerAttached(final PlayerController playerController) {}
		@Override public void onTrackChanged(final PlaybackInfo playbackInfo) {}
		@Override public void onTrackEnded(final PlaybackInfo playbackInfo) {}
		@Override public void onStateChanged(final PlayerState playerState, final PlaybackInfo playbackInfo) {}
		@Override public void onQueueChanged(final List<PlayerTrack> list) {}
	}
}
