package sova.x.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import sova.api.APIException;
import sova.api.ApiRequest2;
import sova.api.Document;
import sova.x.api.d.DocsSaveRequest;
import sova.x.attachments.DocumentAttachment;

/**
 * Uploads a file (a path on this device, or a file:// or content:// uri) as a document of ownerId:
 * prepare asks the API for an upload server, upload sends the file there as a multipart POST, and
 * onComplete saves it with docs.save. The saved document, as its DocumentAttachment, is the result. A subclass names the kind
 * of document (graffiti, audio_message) and gives its own result made from the saved document.
 */
public class DocumentUploadTask extends UploadTask<Parcelable> {

	private final String fileUri;
	private final int ownerId;
	// attached to a post or message: the wall upload server
	private final boolean isWallPost;
	private final boolean notify;
	// docs.getUploadServer's type; null for a plain document
	private final String type;
	private String uploadServer;
	private String file;
	protected Document document;

	public DocumentUploadTask(Context context, String fileUri, int ownerId, boolean isWallPost) {
		this(context, fileUri, ownerId, isWallPost, false);
	}

	public DocumentUploadTask(Context context, String fileUri, int ownerId, boolean isWallPost, boolean notify) {
		this.fileUri = fileUri;
		this.ownerId = ownerId;
		this.isWallPost = isWallPost;
		this.notify = notify;
		this.type = null;
	}

	protected DocumentUploadTask(Context context, String fileUri, int ownerId, String type) {
		this.fileUri = fileUri;
		this.ownerId = ownerId;
		this.isWallPost = false;
		this.notify = false;
		this.type = type;
	}

	protected DocumentUploadTask(Parcel in) {
		super(in);
		fileUri = in.readString();
		ownerId = in.readInt();
		isWallPost = in.readInt() != 0;
		notify = in.readInt() != 0;
		type = in.readString();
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
		r.param("type", type);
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
		String text = uploadFile(uploadServer, "file", fileUri);
		try {
			file = new JSONObject(text).optString("file", null);
		} catch (JSONException e) {
			throw new UploadException("can't upload file", e);
		}
		if (file == null) {
			throw new BadUploadServerException("upload server kept no file: " + text, null);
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
	public Parcelable getResult() {
		return document == null ? null : new DocumentAttachment(document);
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
		dest.writeString(type);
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
