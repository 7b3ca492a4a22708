/*
 * Passes every start intent to the UploadManager singleton: onStartCommand tells it about the
 * start before queueing, onHandleIntent hands the intent over on IntentService's single worker
 * thread, and removing the app's task cancels the current upload.
 */
package sova.x.upload;

import android.app.IntentService;
import android.content.Intent;

public class UploaderIntentService extends IntentService {
	public UploaderIntentService() {
		super("uploader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UploadManager.getInstance().onTaskStarted(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		UploadManager.getInstance().handleIntent(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		UploadManager.getInstance().cancelCurrent();
		super.onTaskRemoved(rootIntent);
	}
}
