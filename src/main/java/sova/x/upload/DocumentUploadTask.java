package sova.x.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.vk.core.files.FileUtils;
import com.vk.core.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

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
import sova.api.Document;
import sova.x.api.d.DocsSaveRequest;

/**
 * Uploads a file (a path on this device, or a file:// or content:// uri) as a document of ownerId:
 * prepare asks the API for an upload server, upload sends the file there as a multipart POST, and
 * onComplete saves it with docs.save. The saved Document is the result.
 */
public class DocumentUploadTask extends UploadTask<Document> {

	private final String fileUri;
	private final int ownerId;
	// attached to a post or message: the wall upload server
	private final boolean isWallPost;
	private final boolean notify;
	private String uploadServer;
	private String file;
	private Document document;

	public DocumentUploadTask(Context context, String fileUri, int ownerId, boolean isWallPost) {
		this(context, fileUri, ownerId, isWallPost, false);
	}

	public DocumentUploadTask(Context context, String fileUri, int ownerId, boolean isWallPost, boolean notify) {
		this.fileUri = fileUri;
		this.ownerId = ownerId;
		this.isWallPost = isWallPost;
		this.notify = notify;
	}

	private DocumentUploadTask(Parcel in) {
		super(in);
		fileUri = in.readString();
		ownerId = in.readInt();
		isWallPost = in.readInt() != 0;
		notify = in.readInt() != 0;
		setUploadId(in.readInt());
	}

	@Override
	public void prepare() throws UploadException {
		ApiRequest2 r = new ApiRequest2<String>(isWallPost ? "docs.getWallUploadServer" : "docs.getUploadServer") {
			@Override
			public Object parseResponse(JSONObject json) throws Exception {
				return json.getJSONObject("response").getString("upload_url");
			}
		};
		// Negative owner ids refer to communities
		if (ownerId < 0) r.param("group_id", -ownerId);
		request = r;
		try {
			uploadServer = (String) r.execSync();
		} catch (APIException e) {
			throw new UploadException("can't get upload server", e);
		} finally {
			request = null;
		}
	}

	@Override
	public void process() throws UploadException {
		// a document is sent as it is
	}

	@Override
	public void upload() throws UploadException {
		Uri uri = Uri.parse(fileUri);
		final boolean local = uri.getScheme() == null || "file".equals(uri.getScheme());
		final File f = local ? new File(uri.getScheme() == null ? fileUri : uri.getPath()) : null;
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
				InputStream in = local ? new FileInputStream(f) : getContext().getContentResolver().openInputStream(Uri.parse(fileUri));
				try {
					FileUtils.StreamUtils.copy(in, sink.outputStream(), length, new FileUtils.StreamUtils.ProgressListener() {
						@Override
						public void onProgress(int progress) {
							reportProgress(progress, 100, false);
						}
					});
				} finally {
					FileUtils.StreamUtils.closeQuietly(in);
				}
			}
		};
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("file", local ? f.getName() : uri.getLastPathSegment(), part)
				.build();
		try (Response response = Network.getClient().newCall(new Request.Builder().url(uploadServer).post(body).build()).execute()) {
			String text = response.body().string();
			if (!response.isSuccessful()) {
				throw new BadUploadServerException("upload server answered " + response.code(), null);
			}
			file = new JSONObject(text).optString("file", null);
			if (file == null) {
				throw new BadUploadServerException("upload server kept no file: " + text, null);
			}
		} catch (IOException | JSONException e) {
			throw new UploadException("can't upload file", e);
		}
	}

	@Override
	public void onComplete() throws UploadException {
		ApiRequest2 r = new DocsSaveRequest(file);
		request = r;
		try {
			document = (Document) r.execSync();
		} catch (APIException e) {
			throw new UploadException("can't save document", e);
		} finally {
			request = null;
		}
		if (document == null) throw new UploadException("didn't get document");
	}

	@Override
	public Document getResult() {
		return document;
	}

	@Override
	protected boolean shouldNotify() {
		return notify;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(fileUri);
		dest.writeInt(ownerId);
		dest.writeInt(isWallPost ? 1 : 0);
		dest.writeInt(notify ? 1 : 0);
		dest.writeInt(getUploadId());
	}

	public static final Creator<DocumentUploadTask> CREATOR = new Creator<DocumentUploadTask>() {
		@Override
		public DocumentUploadTask createFromParcel(Parcel source) {
			return new DocumentUploadTask(source);
		}

		@Override
		public DocumentUploadTask[] newArray(int size) {
			return new DocumentUploadTask[size];
		}
	};
}
