/*
 * Registers a video attachment with the server through the video.save method. It returns a copy of
 * the attach filled with the server's ids, together with the URL to upload the file to. save
 * reports progress 0 of 100, runs one cacheable request whose raw response text SaveResponseParser
 * turns into a SaveVideoResponse, and then reports 100 of 100. It then copies the response fields
 * onto a new AttachVideo built from the given one. Parse failures reach the caller as
 * VKApiIllegalResponseException from the request call.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.attach_upload;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.CachedRequest;
import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.api.exceptions.VKApiIllegalResponseException;
import com.vk.im.engine.EngineApi;
import com.vk.im.engine.internal.OnChangeListener;
import com.vk.im.engine.models.attaches.AttachVideo;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoSaver {

    /**
     * Only the title and description of the given video are sent. The result's video is marked as
     * processing and is paired with the upload address returned by the server.
     */
    public static SavedVideo save(EngineApi api, AttachVideo video, OnChangeListener listener) throws Exception {
        listener.onProgress(0, 100);

        ApiExecutor apiExecutor = api.getApiConfig();
        SaveVideoResponse response = (SaveVideoResponse) apiExecutor.executeRequest(new CachedRequest.Builder()
                .withPath("video.save")
                .withParam("name", video.getTitle())
                .withParam("description", video.getDescription()) // NON-NLS
                .withParam("target", "messages") // NON-NLS
                .withParam("preview", "1") // NON-NLS
                .withParam("wallpost", "0") // NON-NLS
                .withParam("repeat", "0") // NON-NLS
                .setCacheable(true)
                .withBaseUrl("5.83") // NON-NLS
                .build(), new SaveResponseParser());

        listener.onProgress(100, 100);

        SavedVideo savedVideo = new SavedVideo();
        savedVideo.video = new AttachVideo(video);
        savedVideo.video.setId(response.videoId);
        savedVideo.video.setOwnerId(response.ownerId);
        // Title and description come from the response, not the input, so if the server omits them
        // they become empty strings.
        savedVideo.video.setTitle(response.title);
        savedVideo.video.setDescription(response.description);
        savedVideo.video.setProcessing(true);
        savedVideo.video.setAccessKey(response.accessKey);
        savedVideo.uploadUrl = response.uploadUrl;
        return savedVideo;
    }

    private static final class SaveResponseParser implements com.vk.im.api.ResponseParser {

        private SaveResponseParser() {}

        @Override
        public Object parse(String speedLog) throws VKApiException {
            return parseResponse(speedLog);
        }

        /**
         * video_id, owner_id and upload_url are required, so a missing one or malformed JSON
         * raises JSONException, which is rewrapped as VKApiIllegalResponseException. title,
         * description and access_key default to an empty string.
         */
        private static SaveVideoResponse parseResponse(String speedLog) throws VKApiException {
            try {
                JSONObject json = new JSONObject(speedLog);
                JSONObject responseObj = json.getJSONObject("response"); // NON-NLS
                SaveVideoResponse resp = new SaveVideoResponse();
                resp.videoId = responseObj.getInt("video_id"); // NON-NLS
                resp.ownerId = responseObj.getInt("owner_id"); // NON-NLS
                resp.title = responseObj.optString("title", ""); // NON-NLS
                resp.description = responseObj.optString("description", ""); // NON-NLS
                resp.accessKey = responseObj.optString("access_key", ""); // NON-NLS
                resp.uploadUrl = responseObj.getString("upload_url"); // NON-NLS
                return resp;
            } catch (JSONException ex) {
                throw new VKApiIllegalResponseException(ex);
            }
        }
    }

    private static final class SaveVideoResponse {
        public int videoId;
        public int ownerId;
        public String title;
        public String description;
        public String accessKey;
        public String uploadUrl;

        private SaveVideoResponse() {}
    }

    public static final class SavedVideo {
        public AttachVideo video;
        public String uploadUrl;
    }
}
