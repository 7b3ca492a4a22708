/*
 * Runs one upload as a sequence of steps (prepare, process, upload, complete) that subclasses fill
 * in, and reports progress, success and failure through permission-guarded broadcasts,
 * StoriesController callbacks and, when shouldNotify allows, notifications. execute walks the
 * steps by the stage counter, skipping those already done and stopping before the next step once
 * cancelled. On failure it broadcasts the error and rethrows; for a BadUploadServerException it
 * first moves the stage back so a rerun starts again from prepare. Subclasses call uploadFile to
 * stream a file to a server with percentage progress. Only title, ticker and contentIntent go
 * through a parcel; stage, upload id and the cancel flag come back at their defaults.
 */
package sova.x.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.vk.core.files.FileUtils;
import com.vk.core.network.Network;
import com.vk.core.util.AppContextHolder;
import com.vk.stories.StoriesController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import sova.api.APIException;
import sova.api.ApiRequest2;
import sova.app.utils.L;
import sova.x.R;

abstract public class UploadTask<S extends Parcelable> implements Parcelable {

	// last completed step of execute(); a retried task resumes after it
	private int stage = 0;
	/**
	 * Optional callback that receives every progress report in addition to the broadcast.
	 */
	private ProgressListener progressListener;
	/**
	 * Request that cancel2 cancels and clears when it is set.
	 */
	protected ApiRequest2 request;
	protected int uploadId;
	protected boolean cancelled;
	protected String title;
	protected String ticker;
	protected PendingIntent contentIntent;
	/**
	 * Built on the first progress report and reused, so later reports only move the bar.
	 */
	private Notification.Builder notificationBuilder;

	public UploadTask() {
		uploadId = UploadManager.nextId();
	}

	/**
	 * Reads in the same order writeToParcel writes; uploadId stays 0 here until setUploadId is
	 * called.
	 */
	protected UploadTask(Parcel in) {
		title = in.readString();
		ticker = in.readString();
		contentIntent = in.readParcelable(PendingIntent.class.getClassLoader());
	}

	/**
	 * With stage back at 0, the next execute runs every step again.
	 */
	final void resetStage() {
		stage = 0;
	}

	/**
	 * Each step runs only if its stage has not been reached and the task is not cancelled. A
	 * failed step leaves stage at the last finished step, so calling execute again resumes with
	 * the failed one.
	 */
	void execute() throws UploadException {
		try {
			if (stage <= 0 && !cancelled)
				stage = 1;
			if (stage < 2 && !cancelled) {
				prepare();
				stage = 2;
			}
			if (stage < 3 && !cancelled) {
				process();
				stage = 3;
			}
			if (stage < 4 && !cancelled) {
				// 10 of 10, indeterminate, shows a busy indicator until uploadFile reports real
				// percentages.
				reportProgress(10, 10, true);
				upload();
				stage = 4;
			}
			if (stage < 5 && !cancelled) {
				onComplete();
				stage = 5;
			}
			// A cancelled task sends no done broadcast or notification; only the finally block
			// below clears the progress notification.
			if (!cancelled) {
				Intent intent = new Intent("com.vkontakte.android.UPLOAD_DONE");
				intent.putExtra("id", uploadId);
				// A null result adds no extra and skips the stories callback.
				S result = getResult();
				if (result != null) {
					intent.putExtra("result", result);
					StoriesController.onUploadFinished(uploadId, result);
				}
				getContext().sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
				if (shouldNotify())
					showSuccessNotification(title, ticker, contentIntent);
			}
		} catch (UploadException x) {
			// A rejected upload server sends the task back to stage 1, so the retry redoes prepare
			// and gets a new server instead of reusing the old one.
			if (x instanceof BadUploadServerException) {
				stage = 1;
			}
			StoriesController.onUploadFailed(uploadId);
			Intent intent = new Intent("com.vkontakte.android.UPLOAD_FAILED");
			intent.putExtra("id", uploadId);
			Throwable cause = x.getCause();
            if (cause instanceof APIException) {
                int code = ((APIException) cause).code;
				String msg = ((APIException) cause).errorResponse.message;
				intent.putExtra("error_code", code);
				intent.putExtra("error_msg", msg);
			} else if (cause instanceof IOException && "Canceled".equals(cause.getMessage())) {
				intent.putExtra("error_msg", cause.toString());
			}
			getContext().sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
			if (shouldNotify())
				showErrorNotification();
			// Rethrown after listeners are told, so the caller still sees the failure.
			throw x;
		} finally {
			// Runs on success, failure and cancellation alike.
			hideProgressNotification();
		}
	}

	/**
	 * The flag is checked before each step, so a step already running finishes unless it is using
	 * the cancelled request.
	 */
	public void cancel2() {
		cancelled = true;
		if (request != null) {
			request.cancel();
			request = null;
		}
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	abstract public void prepare() throws UploadException;

	abstract public void process() throws UploadException;

	abstract public void upload() throws UploadException;

	public S getResult() {
		return null;
	}

	public void onComplete() throws UploadException {

	}

	protected boolean shouldNotify() {
		return false;
	}

	/**
	 * Progress goes to StoriesController, a broadcast, the listener and, if enabled, the ongoing
	 * notification with id 323, in that order.
	 */
	protected void reportProgress(int processed, int total, boolean indeterminate) {
		StoriesController.onUploadProgress(uploadId, processed, total);

		L.debug("vk", "upload progress " + processed + " / " + total);

		Intent intent = new Intent("com.vkontakte.android.UPLOAD_PROGRESS");
		intent.putExtra("done", processed);
		intent.putExtra("total", total);
		intent.putExtra("indeterminate", indeterminate);
		intent.putExtra("id", uploadId);
		getContext().sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");

		if (progressListener != null)
			progressListener.onProgress(processed, total, indeterminate);
		if (shouldNotify()) {
			if (notificationBuilder == null) {
				notificationBuilder = new Notification.Builder(getContext())
						.setContentTitle(getNotificationTitle())
						.setOngoing(true)
						.setProgress(total, processed, indeterminate)
						.setSmallIcon(android.R.drawable.stat_sys_upload);
			} else {
                notificationBuilder.setProgress(total, processed, indeterminate);
			}
            // Id 323 is shared with hideProgressNotification; success uses 324 and errors 325.
            Notification notification = notificationBuilder.getNotification();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notification.color = getContext().getResources().getColor(R.color.header_blue);
				notification.category = "progress";
			}
			((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(323, notification);
		}
	}

	/**
	 * Sends the file (a path on this device, or a file:// or content:// uri) to an upload server as
	 * a multipart POST part named fieldName, reporting progress, and returns the server's answer.
	 * A non-2xx answer is a BadUploadServerException, so a retry asks for a new server.
	 */
	protected final String uploadFile(String server, String fieldName, final String fileUri) throws UploadException {
		Uri uri = Uri.parse(fileUri);
		final boolean local = uri.getScheme() == null || "file".equals(uri.getScheme());
		final File f = local ? new File(uri.getScheme() == null ? fileUri : uri.getPath()) : null;
		// -1 tells OkHttp the length of a content uri is unknown.
		final long length = local ? f.length() : -1;
		RequestBody part = new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.parse("application/octet-stream");
			}

			@Override
			public long contentLength() {
				return length;
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// A new stream is opened on every call, so each write starts from the beginning of
				// the file.
				InputStream in = local ? new FileInputStream(f) : getContext().getContentResolver().openInputStream(Uri.parse(fileUri));
				try {
					FileUtils.StreamUtils.copy(in, sink.outputStream(), length, new FileUtils.StreamUtils.ProgressListener() {
						@Override
						public void onProgress(int progress) {
							// The copy reports a percentage, sent as progress out of 100.
							reportProgress(progress, 100, false);
						}
					});
				} finally {
					FileUtils.StreamUtils.closeQuietly(in);
				}
			}
		};
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart(fieldName, local ? f.getName() : uri.getLastPathSegment(), part)
				.build();
		try (Response response = Network.getClient().newCall(new Request.Builder().url(server).post(body).build()).execute()) {
			// The body is read before the status check and closed with the response by the try
			// block.
			String text = response.body().string();
			if (!response.isSuccessful()) {
				throw new BadUploadServerException("upload server answered " + response.code(), null);
			}
			return text;
		} catch (IOException e) {
			throw new UploadException("can't upload file", e);
		}
	}

	protected CharSequence getNotificationTitle() {
		return getContext().getString(R.string.loading);
	}

	public final int getUploadId() {
		return uploadId;
	}

	public final void setUploadId(int id) {
		uploadId = id;
	}

	public final void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Static because it uses the application context rather than any task state.
	 */
	protected static Context getContext() {
		return AppContextHolder.appContext;
	}

	protected final void showSuccessNotification(String title, String ticker, PendingIntent contentIntent) {
		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(getContext())
				.setContentTitle(title).setTicker(ticker).setContentText(ticker)
				.setSmallIcon(R.drawable.ic_stat_notify_ok).setAutoCancel(true);
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setColor(getContext().getResources().getColor(R.color.header_blue));
		}
		((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(324, builder.getNotification());
	}

	protected final void showErrorNotification() {
		Intent intent = new Intent(getContext(), UploaderIntentService.class);
		intent.putExtra("retry", uploadId);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps one pending retry intent, whose extra is
		// replaced by the latest failed task's id.
		PendingIntent pintent = PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(getContext())
				.setContentTitle(getContext().getString(R.string.upload_error))
				.setTicker(getContext().getString(R.string.upload_error))
				.setContentText(getContext().getString(R.string.err_text))
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setAutoCancel(true)
				.setContentIntent(pintent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setColor(getContext().getResources().getColor(R.color.header_blue));
		}
		((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(325, builder.getNotification());
	}

	public final void setNotificationInfo(String title, String ticker, PendingIntent contentIntent) {
		this.title = title;
		this.ticker = ticker;
		this.contentIntent = contentIntent;
	}

	/**
	 * Only clears what reportProgress could have shown, since both check shouldNotify.
	 */
	public final void hideProgressNotification() {
		if (shouldNotify()) {
			((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(323);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor.
		dest.writeString(title);
		dest.writeString(ticker);
		dest.writeParcelable(contentIntent, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
