package sova.x.listeners;

/** Hears how far a bar is open, from 0 (closed) to 1 (open). */
public interface ProgressListener {
	void onProgress(float progress);
}
