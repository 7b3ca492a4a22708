package sova.x.upload;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.text.TextUtils;

import com.vk.dto.stories.model.StoryEntry;
import com.vk.dto.stories.model.StoryUploadParams;

import org.json.JSONException;
import org.json.JSONObject;

import sova.api.ApiRequest2;

/**
 * A photo story (StoriesController.uploadPhotoStory): stories.getPhotoUploadServer with the story's
 * params, then the file goes to the upload server, whose answer holds the published story.
 */
public class PhotoStoryUploadTask extends PhotoUploadTask<StoryEntry> {

	private final StoryUploadParams params;
	private StoryEntry story;

	public PhotoStoryUploadTask(Context context, String path, StoryUploadParams params) {
		super(context, path);
		this.params = params;
	}

	private PhotoStoryUploadTask(Parcel in) {
		super(in);
		params = in.readParcelable(StoryUploadParams.class.getClassLoader());
		setUploadId(in.readInt());
	}

	@Override
	protected void requestUploadServer() throws UploadException {
		uploadServer = (String) execRequest(uploadServerRequest(getUploadServerMethod(), params), "get upload server");
	}

	@Override
	protected String getUploadServerMethod() {
		return "stories.getPhotoUploadServer";
	}

	@Override
	protected String getUploadFieldName() {
		return "file";
	}

	@Override
	protected void parseUploadResponse(String response) throws UploadException {
		story = parseStory(response);
	}

	@Override
	protected void savePhoto() {
		// the upload server publishes the story itself
	}

	@Override
	public StoryEntry getResult() {
		return story;
	}

	/**
	 * The upload server request of a story: add_to_news for a story of one's own stories, reply_to_story
	 * for a reply, group_id for a community's story, user_ids for a story sent to friends, and its place.
	 */
	static ApiRequest2<String> uploadServerRequest(String method, StoryUploadParams params) {
		ApiRequest2<String> r = new ApiRequest2<String>(method) {
			@Override
			public Object parseResponse(JSONObject json) throws Exception {
				return json.getJSONObject("response").getString("upload_url");
			}
		};
		r.param("add_to_news", params.isFlagged());
		if (params.hasEntry()) {
			StoryEntry parent = params.getEntry().getStory();
			r.param("reply_to_story", parent.ownerId + "_" + parent.id
					+ (TextUtils.isEmpty(parent.accessKey) ? "" : "_" + parent.accessKey));
		}
		if (params.getTargetId() != null && params.getTargetId() > 0) {
			r.param("group_id", params.getTargetId());
		}
		if (params.getUserIds() != null && !params.getUserIds().isEmpty()) {
			r.param("user_ids", TextUtils.join(",", params.getUserIds()));
		}
		Location location = params.getLocation();
		if (location != null) {
			r.param("latitude", String.valueOf(location.getLatitude()));
			r.param("longitude", String.valueOf(location.getLongitude()));
		}
		return r;
	}

	/** The story in the upload server's answer ({"response": {"story": {...}}}). */
	static StoryEntry parseStory(String response) throws UploadException {
		JSONObject story;
		try {
			story = new JSONObject(response).getJSONObject("response").getJSONObject("story");
		} catch (JSONException e) {
			throw new BadUploadServerException("upload server kept no story: " + response, e);
		}
		return new StoryEntry(story);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(params, flags);
		dest.writeInt(getUploadId());
	}

	public static final Creator<PhotoStoryUploadTask> CREATOR = new Creator<PhotoStoryUploadTask>() {
		@Override
		public PhotoStoryUploadTask createFromParcel(Parcel source) {
			return new PhotoStoryUploadTask(source);
		}

		@Override
		public PhotoStoryUploadTask[] newArray(int size) {
			return new PhotoStoryUploadTask[size];
		}
	};
}
