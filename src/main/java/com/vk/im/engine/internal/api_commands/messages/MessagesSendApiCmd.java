/*
 * Sends a new message or edits an existing one, and returns the integer the server puts under
 * response. The constructor rejects only a null message. doExecute picks the messages.edit path
 * when the message's vk id is positive and messages.send otherwise. Both requests start from the
 * same parameter map, which buildParams builds from the message text, references, location,
 * sticker, attachments, payload and forwarded messages. buildParams uses formatAttachment to
 * render each attachment as type, owner and id with an optional suffix, and a nested parser reads
 * the numeric reply.
 */
package com.vk.im.engine.internal.api_commands.messages;

import com.vk.im.api.ApiExecutor;
import com.vk.im.api.ApiRequest;
import com.vk.im.api.CachedRequest;
import com.vk.im.api.ResponseParser;
import com.vk.im.api.exceptions.VKApiException;
import com.vk.im.api.exceptions.VKApiIllegalResponseException;
import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.attaches.AttachArticle;
import com.vk.im.engine.models.attaches.AttachAudio;
import com.vk.im.engine.models.attaches.AttachAudioMsg;
import com.vk.im.engine.models.attaches.AttachDoc;
import com.vk.im.engine.models.attaches.AttachGraffiti;
import com.vk.im.engine.models.attaches.AttachImage;
import com.vk.im.engine.models.attaches.AttachMap;
import com.vk.im.engine.models.attaches.AttachMarket;
import com.vk.im.engine.models.attaches.AttachPlaylist;
import com.vk.im.engine.models.attaches.AttachPoll;
import com.vk.im.engine.models.attaches.AttachSticker;
import com.vk.im.engine.models.attaches.AttachStory;
import com.vk.im.engine.models.attaches.AttachVideo;
import com.vk.im.engine.models.attaches.AttachWall;
import com.vk.im.engine.models.attaches.AttachWallReply;
import com.vk.im.engine.models.messages.FwdMsg;
import com.vk.im.engine.models.messages.MsgFromUser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * messages.send
 */
public final class MessagesSendApiCmd extends ApiRequest<Integer> {

    private final MsgFromUser msg;
    /** Следует ли прикреплять к сообщению пересланные сообщения */
    private final boolean keepForwardMessages;
    /** Следует ли прикреплять к сообщению превью ссылки */
    private final boolean keepSnippets;
    /** Точка входа, с которой был отправлен запрос */
    private final String entryPoint;
    private final boolean awaitNetwork;

    /**
     * A null msg throws IllegalArgumentException. The awaitNetwork argument decides whether the
     * request is marked cacheable.
     */
    public MessagesSendApiCmd(MsgFromUser msg, boolean keepForwardMessages, boolean keepSnippets, String entryPoint, boolean awaitNetwork) {
        if (msg == null) {
            throw new IllegalArgumentException("Illegal msg value: " + msg);
        }

        this.msg = msg;
        this.keepForwardMessages = keepForwardMessages;
        this.keepSnippets = keepSnippets;
        this.entryPoint = entryPoint;
        this.awaitNetwork = awaitNetwork;
    }

    @Override
    protected Integer doExecute(ApiExecutor executor) throws InterruptedException, IOException, VKApiException {
        // The branch depends only on getVkId. For example, id 42 builds an edit request carrying
        // message_id=42 and both keep flags as "1" or "0". An id of 0 or below builds a send
        // request that carries entrypoint instead, and neither keep flag is sent then.
        return executor.executeRequest(msg.getVkId() > 0
                        ? new CachedRequest.Builder()
                        .withPath("messages.edit")
                        .withParams(buildParams(msg))
                        .withParam("keep_forward_messages", keepForwardMessages ? "1" : "0")
                        .withParam("keep_snippets", keepSnippets ? "1" : "0")
                        .withParam("message_id", String.valueOf(msg.getVkId()))
                        .setCacheable(awaitNetwork)
                        .withBaseUrl("5.83")
                        .build()
                        : new CachedRequest.Builder()
                        .withPath("messages.send")
                        .withParams(buildParams(msg))
                        .withParam("entrypoint", entryPoint)
                        .setCacheable(awaitNetwork)
                        .withBaseUrl("5.83")
                        .build(),
                new MessagesSendParser());
    }

    /**
     * Makes a single pass over the attachments. A map and a sticker are not added to the
     * attachment list; each is remembered for its own parameters, and if several appear only the
     * last of each is used. Every other listed type is formatted and appended with a trailing
     * comma. Any type not listed leaves attachVkId null and is skipped.
     */
    private static Map<String, String> buildParams(MsgFromUser msg) {
        StringBuilder atts = new StringBuilder();
        AttachMap mapAtt = null;
        AttachSticker stickerAtt = null;
        for (Attach att : msg.getAttaches()) {
            String attachVkId = null;

            if (att instanceof AttachMap) {
                mapAtt = (AttachMap) att;
                continue;
            } else if (att instanceof AttachSticker) {
                stickerAtt = (AttachSticker) att;
                continue;
            } else if (att instanceof AttachImage) {
                AttachImage localAtt = (AttachImage) att;
                attachVkId = formatAttachment("photo", localAtt.getOwnerId(), localAtt.getId(), localAtt.getAccessKey());
            } else if (att instanceof AttachVideo) {
                AttachVideo localAtt = (AttachVideo) att;
                attachVkId = formatAttachment("video", localAtt.getOwnerId(), localAtt.getId(), localAtt.getAccessKey());
            } else if (att instanceof AttachAudio) {
                AttachAudio localAtt = (AttachAudio) att;
                attachVkId = formatAttachment("audio", localAtt.getOwnerId(), localAtt.getId(), localAtt.getAccessKey());
            } else if (att instanceof AttachDoc) {
                AttachDoc localAtt = (AttachDoc) att;
                attachVkId = formatAttachment("doc", localAtt.getOwnerId(), localAtt.getId(), localAtt.getAccessKey());
            } else if (att instanceof AttachAudioMsg) {
                AttachAudioMsg localAtt = (AttachAudioMsg) att;
                // Audio messages and graffiti are sent with the doc type. Their fourth segment
                // comes from getExtraInfo and getText respectively, and formatAttachment drops it
                // when it is null or empty.
                attachVkId = formatAttachment("doc", localAtt.getOwnerId(), localAtt.getId(), localAtt.getExtraInfo());
            } else if (att instanceof AttachGraffiti) {
                AttachGraffiti localAtt = (AttachGraffiti) att;
                attachVkId = formatAttachment("doc", localAtt.getOwnerId(), localAtt.getId(), localAtt.getText());
            } else if (att instanceof AttachWall) {
                AttachWall localAtt = (AttachWall) att;
                attachVkId = formatAttachment("wall", localAtt.getOwnerId(), localAtt.getPostId(), localAtt.getText());
            } else if (att instanceof AttachWallReply) {
                AttachWallReply localAtt = (AttachWallReply) att;
                // A wall reply reuses the wall form and then appends ?reply= with the comment id.
                // For example, owner -1, post 10, comment 3 and empty text give wall-1_10?reply=3.
                attachVkId = formatAttachment("wall", localAtt.getOwnerId(), localAtt.getPostId(), localAtt.getText()) + "?reply=" + localAtt.getCommentId();
            } else if (att instanceof AttachMarket) {
                final AttachMarket localAtt = (AttachMarket) att;
                attachVkId = formatAttachment("market", localAtt.getOwnerId(), localAtt.getId(), localAtt.getNote());
            } else if (att instanceof AttachPlaylist) {
                final AttachPlaylist localAtt = (AttachPlaylist) att;
                attachVkId = formatAttachment("audio_playlist", localAtt.getOwnerId(), localAtt.getId(), localAtt.getAccessKey());
            } else if (att instanceof AttachArticle) {
                final AttachArticle localAtt = (AttachArticle) att;
                attachVkId = formatAttachment("article", localAtt.getOwnerId(), localAtt.getId(), localAtt.getAccessKey());
            } else if (att instanceof AttachStory) {
                final AttachStory localAtt = (AttachStory) att;
                attachVkId = formatAttachment("story", localAtt.getOwnerId(), localAtt.getId(), localAtt.getAccessKey());
            } else if (att instanceof AttachPoll) {
                final AttachPoll localAtt = (AttachPoll) att;
                // A poll is identified only by the poll's own id, for example poll77, with no
                // owner or key.
                attachVkId = String.format(Locale.US, "poll%d", localAtt.getPoll().getId());
            }
            if (attachVkId != null) {
                atts.append(attachVkId);
                atts.append(",");
            }
        }
        // Removes the single trailing comma. The guard keeps an empty builder from being given a
        // negative length.
        if (atts.length() > 0) {
            atts.setLength(atts.length() - ",".length());
        }

        // A LinkedHashMap keeps insertion order, so parameters are passed on in the order they are
        // put. peer_id and random_id are always present, while message, ref and ref_source are
        // added only when non-empty.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("peer_id", msg.getDialogId() + "");
        map.put("random_id", msg.getRandomId() + "");
        if (msg.getText().length() > 0) {
            map.put("message", msg.getText());
        }

        if (msg.getRef().length() > 0) {
            map.put("ref", msg.getRef());
        }
        if (msg.getRefSource().length() > 0) {
            map.put("ref_source", msg.getRefSource());
        }

        // The location is sent as separate lat and long parameters, never inside the attachment
        // string.
        if (mapAtt != null) {
            map.put("lat", mapAtt.getLatitude() + "");
            map.put("long", mapAtt.getLongitude() + "");
        }
        if (stickerAtt != null) {
            map.put("sticker_id", stickerAtt.getId() + "");
            String referrer = stickerAtt.getReferrer();
            // sticker_id is always sent with a sticker, but the referrer only when it is
            // non-empty.
            if (referrer.length() > 0) {
                map.put("sticker_referrer", referrer);
            }
        }
        if (atts.length() > 0) {
            map.put("attachment", atts.toString());
        }
        if (!msg.getPayload().isEmpty()) {
            map.put("payload", msg.getPayload());
        }
        // The non-empty check guarantees at least one id and comma were appended, so the trim
        // always removes a comma. For example, forwards with ids 5 and 9 give 5,9.
        if (!msg.getForwards().isEmpty()) {
            StringBuilder fwd = new StringBuilder();
            for (FwdMsg fwdMsg : msg.getForwards()) {
                fwd.append(fwdMsg.getVkId())
                        .append(",");
            }
            fwd.setLength(fwd.length() - ",".length());
            map.put("forward_messages", fwd.toString());
        }
        return map;
    }

    /**
     * A null access key and an empty one are treated alike and give the three-part form. For
     * example, photo, -12 and 7 give photo-12_7, while key ab gives photo-12_7_ab. Locale.US keeps
     * the digits ASCII whatever the device locale is.
     */
    private static String formatAttachment(String type, int ownerId, int id, String accessKey) {
        return accessKey == null || accessKey.length() == 0
                ? String.format(Locale.US, "%s%d_%d", type, ownerId, id)
                : String.format(Locale.US, "%s%d_%d_%s", type, ownerId, id, accessKey);
    }

    private static final class MessagesSendParser implements ResponseParser<Integer> {

        @Override
        public Integer parse(String json) throws VKApiException {
            return parseMessageId(json);
        }

        /**
         * Returns the top-level response integer. Parse errors, including a missing key, are
         * rewrapped as VKApiIllegalResponseException.
         */
        private static Integer parseMessageId(String json) throws VKApiException {
            try {
                JSONObject root = new JSONObject(json);
                return root.getInt("response");
            } catch (JSONException e) {
                throw new VKApiIllegalResponseException(e);
            }
        }
    }
}
