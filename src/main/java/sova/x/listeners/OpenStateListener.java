package sova.x.listeners;

/** Hears a bar start to open (opening) or to close. */
public interface OpenStateListener {
	void onOpenStateChanged(boolean opening);
}
