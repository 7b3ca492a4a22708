/*
 * Joins player events and service-binder connection events into one listener type, as
 * PlayerServiceClient needs. In EmptyPlayerServiceListener only onConnected can be overridden;
 * every player callback is a final no-op.
 */
package sova.x.audio.player;

import java.util.List;

import sova.x.audio.utils.ServiceBinder;

public interface PlayerServiceListener extends PlayerListener, ServiceBinder.ServiceBinderListener {
	class EmptyPlayerServiceListener implements PlayerServiceListener {
		@Override public void onConnected() {}
		@Override public final void onStateChanged(final PlayerState playerState, final PlaybackInfo playbackInfo) {}
		@Override public final void onControllerAttached(final PlayerController playerController) {}
		@Override public final void onTrackChanged(final PlaybackInfo playbackInfo) {}
		@Override public final void onQueueChanged(final List<PlayerTrack> list) {}
		@Override public final void onTrackEnded(final PlaybackInfo playbackInfo) {}
	}
}
