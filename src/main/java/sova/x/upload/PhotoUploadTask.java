package sova.x.upload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import sova.api.APIException;
import sova.api.ApiRequest2;

/**
 * Uploads a photo from this device: prepare asks for an upload server (requestUploadServer),
 * upload sends the file there and reads the answer (parseUploadResponse), onComplete saves the
 * photo where it belongs (savePhoto). S is the saved result.
 */
public abstract class PhotoUploadTask<S extends Parcelable> extends UploadTask<S> {

	protected final String path;
	protected volatile ApiRequest2 currentRequest;
	protected String uploadServer;
	// the upload server's answer: server, photo, hash
	protected JSONObject uploadResult;

	public PhotoUploadTask(Context context, String path) {
		this.path = path;
	}

	protected PhotoUploadTask(Parcel in) {
		super(in);
		path = in.readString();
	}

	@Override
	public void prepare() throws UploadException {
		requestUploadServer();
	}

	@Override
	public void process() throws UploadException {
		// the photo is sent as it is
	}

	@Override
	public void upload() throws UploadException {
		parseUploadResponse(uploadFile(uploadServer, getUploadFieldName(), path));
	}

	@Override
	public void onComplete() throws UploadException {
		savePhoto();
	}

	/** Asks getUploadServerMethod() for the upload server's url. */
	protected void requestUploadServer() throws UploadException {
		uploadServer = (String) execRequest(new ApiRequest2<String>(getUploadServerMethod()) {
			@Override
			public Object parseResponse(JSONObject json) throws Exception {
				return json.getJSONObject("response").getString("upload_url");
			}
		}, "get upload server");
	}

	protected abstract String getUploadServerMethod();

	protected String getUploadFieldName() {
		return "photo";
	}

	protected void parseUploadResponse(String response) throws UploadException {
		try {
			uploadResult = new JSONObject(response);
		} catch (JSONException e) {
			throw new UploadException("can't parse upload response", e);
		}
		if (uploadResult.optString("photo", "").isEmpty()) {
			throw new BadUploadServerException("upload server kept no photo: " + response, null);
		}
	}

	protected abstract void savePhoto() throws UploadException;

	/** Runs r on this thread (cancel2 cancels it) and returns its result. */
	protected final Object execRequest(ApiRequest2 r, String what) throws UploadException {
		currentRequest = r;
		try {
			return r.execSync();
		} catch (APIException e) {
			throw new UploadException("can't " + what, e);
		} finally {
			currentRequest = null;
		}
	}

	@Override
	public void cancel2() {
		super.cancel2();
		ApiRequest2 r = currentRequest;
		if (r != null) {
			r.cancel();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(path);
	}
}
