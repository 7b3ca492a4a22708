/*
 * Uploads a video story in three steps that share fields. prepare stores the upload url, using the
 * request built for photo stories but with the video method. process encodes the video, blocks
 * until the encoder finishes and stores the file. upload posts that file and parses the story from
 * the answer. Parceling writes params, the encoder params and the upload id after the base fields,
 * in the order the parcel constructor reads them.
 */
package sova.x.upload;

import android.os.Parcel;

import com.vk.dto.stories.model.StoryEntry;
import com.vk.dto.stories.model.StoryUploadParams;
import com.vk.stories.StoriesController;
import com.vk.stories.util.StoriesVideoEncoder;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * A video story (StoriesController.uploadVideoStory): stories.getVideoUploadServer with the story's
 * params, then the video is encoded with its overlay (StoriesVideoEncoder; the file is handed to
 * StoriesController.setUploadFile), then sent to the upload server, whose answer holds the story.
 */
public class VideoStoryUploadTask extends UploadTask<StoryEntry> {

	private final StoryUploadParams params;
	private final StoriesVideoEncoder.Parameters encoderParams;
	private String uploadServer;
	private File videoFile;
	private StoryEntry story;

	public VideoStoryUploadTask(StoryUploadParams params, StoriesVideoEncoder.Parameters encoderParams) {
		this.params = params;
		this.encoderParams = encoderParams;
	}

	private VideoStoryUploadTask(Parcel in) {
		super(in);
		params = in.readParcelable(StoryUploadParams.class.getClassLoader());
		encoderParams = in.readParcelable(StoriesVideoEncoder.Parameters.class.getClassLoader());
		setUploadId(in.readInt());
	}

	@Override
	public void prepare() throws UploadException {
		request = PhotoStoryUploadTask.uploadServerRequest("stories.getVideoUploadServer", params);
		try {
			uploadServer = (String) request.execSync();
		} catch (sova.api.APIException e) {
			throw new UploadException("can't get upload server", e);
		} finally {
			request = null;
		}
	}

	/** Encodes the video and waits for it on this (the upload service's) thread. */
	@Override
	public void process() throws UploadException {
		// A latch of one: whichever of onSuccess, onError or onCancelled fires first releases the
		// await below. The one-slot arrays let the anonymous listener hand values back, since
		// captured locals must be final.
		final CountDownLatch done = new CountDownLatch(1);
		final File[] result = new File[1];
		final Exception[] failure = new Exception[1];
		StoriesVideoEncoder.encode(encoderParams, new StoriesVideoEncoder.EncodingListener() {
			@Override
			public void onSuccess(File file) {
				result[0] = file;
				done.countDown();
			}

			@Override
			public void onError(Exception e) {
				failure[0] = e;
				done.countDown();
			}

			@Override
			public void onProgress(int progress) {
				reportProgress(progress, 100, false);
			}

			@Override
			public void onCancelled() {
				done.countDown();
			}

			@Override
			public void onPreparingProgress(int progress) {
			}
		});
		try {
			// The await has no timeout, so this thread waits until the encoder calls one of the
			// three finishing callbacks.
			done.await();
		} catch (InterruptedException e) {
			throw new UploadException("encoding interrupted", e);
		}
		// A null file covers both failures: after onError the cause is the encoder's exception,
		// after onCancelled the cause is null.
		if (result[0] == null) {
			throw new UploadException("can't encode video", failure[0]);
		}
		videoFile = result[0];
		// Reached only after a successful encode; the file is registered under this task's upload
		// id.
		StoriesController.setUploadFile(getUploadId(), videoFile);
	}

	@Override
	public void upload() throws UploadException {
		// The field name is "video_file", not the photo tasks' field. parseStory throws
		// BadUploadServerException when the answer has no response.story object.
		story = PhotoStoryUploadTask.parseStory(uploadFile(uploadServer, "video_file", videoFile.getAbsolutePath()));
	}

	@Override
	public StoryEntry getResult() {
		return story;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(params, flags);
		dest.writeParcelable(encoderParams, flags);
		dest.writeInt(getUploadId());
	}

	public static final Creator<VideoStoryUploadTask> CREATOR = new Creator<VideoStoryUploadTask>() {
		@Override
		public VideoStoryUploadTask createFromParcel(Parcel source) {
			return new VideoStoryUploadTask(source);
		}

		@Override
		public VideoStoryUploadTask[] newArray(int size) {
			return new VideoStoryUploadTask[size];
		}
	};
}
