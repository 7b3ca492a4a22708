/*
 * Binds to PlayerService through ServiceBinder and exposes the service's controller and saved
 * tracks. The given listener is added to the controller once the service connects and removed just
 * before it disconnects, so it receives events only while bound. When no service is bound,
 * getController() and getSavedTracks() return null.
 */
package sova.x.audio.player;

import android.content.Intent;

import sova.x.audio.utils.ServiceBinder;

public final class PlayerServiceClient extends ServiceBinder<PlayerService> {
	private final PlayerServiceListener listener;
	private boolean connected;

	public PlayerServiceClient(final PlayerServiceListener playerServiceListener) {
		super(playerServiceListener);
		this.listener = playerServiceListener;
	}

	@Override protected final void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Starting and binding use the same explicit intent for PlayerService.
	 */
	@Override protected final Intent createStartIntent() {
		return new Intent(getContext(), PlayerService.class);
	}

	@Override protected final Intent createBindIntent() {
		return new Intent(getContext(), PlayerService.class);
	}

	@Override protected final void onBind() {
		super.onBind();
		connected = true;
	}
	@Override protected final void onServiceConnected() {
		super.onServiceConnected();
		if (listener != null) {
			getController().addListener(listener);
		}
	}

	/**
	 * The listener is removed before the superclass disconnect runs, while the controller can
	 * still be reached.
	 */
	@Override protected final void onServiceDisconnecting() {
		if (listener != null) {
			final PlayerController controller = getController();
			if (controller != null) {
				controller.removeListener(listener);
			}
		}
		super.onServiceDisconnecting();
	}

	@Override protected final void onUnbind() {
		connected = false;
		super.onUnbind();
	}

	public final PlayerController getController() {
		final PlayerService service = getService();
		if (service == null) {
			return null;
		}
		return service.getController();
	}

	public final SavedTracks getSavedTracks() {
		final PlayerService service = getService();
		if (service == null) {
			return null;
		}
		return service.getSavedTracks();
	}
}
