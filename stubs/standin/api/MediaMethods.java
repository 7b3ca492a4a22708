/*
 * Part of the web API stand-in (ApiStandIn): the methods of music, videos, photos, and the audio it serves.
 */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class MediaMethods {
    /** The length of each track's audio that the stand-in serves, in seconds. */
    static final int AUDIO_SECONDS = 20;
    /** Samples a second of that audio. */
    static final int RATE = 8000;

    private MediaMethods() {
    }

    static void register(ApiStandIn api) {
        // audio.getById: audios ("ownerId_id,..."); the audios of the data with those ids, in that order
        api.methods.put("audio.getById", (me, p) -> {
            JSONArray out = new JSONArray();
            for (String pair : p.getOrDefault("audios", "").split(",")) {
                String[] parts = pair.trim().split("_");
                JSONObject a = parts.length > 1 ? api.find("audios", Integer.parseInt(parts[1])) : null;
                if (a != null) {
                    out.put(a);
                }
            }
            return out;
        });
        // video.get with videos ("ownerId_id,..."): those videos of the data; with an album's album_id (above 0): the
        // videos of that album of owner_id, the last added first (other forms: as before)
        ApiStandIn.Method videoGet = api.methods.get("video.get");
        api.methods.put("video.get", (me, p) -> {
            if (Integer.parseInt(p.getOrDefault("album_id", "0")) > 0) {
                JSONObject album = api.find("video_albums", Integer.parseInt(p.get("album_id")));
                if (album == null || !String.valueOf(album.getInt("owner_id")).equals(p.get("owner_id"))) {
                    throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: album_id");
                }
                List<JSONObject> rows = new ArrayList<>();
                JSONArray videos = album.optJSONArray("videos");
                for (int i = videos == null ? -1 : videos.length() - 1; i >= 0; i--) {
                    String[] parts = videos.getString(i).split("_");
                    JSONObject v = video(api, parts[0], parts[1]);
                    if (v != null) {
                        rows.add(ApiStandIn.videoShown(me, v));
                    }
                }
                return ApiStandIn.list(rows, p);
            }
            if (!p.containsKey("videos")) {
                return videoGet.call(me, p);
            }
            List<JSONObject> rows = new ArrayList<>();
            for (String pair : p.get("videos").split(",")) {
                String[] parts = pair.trim().split("_");
                JSONObject v = parts.length > 1 ? video(api, parts[0], parts[1]) : null;
                if (v != null && String.valueOf(v.getInt("owner_id")).equals(parts[0])) {
                    rows.add(ApiStandIn.videoShown(me, v));
                }
            }
            return ApiStandIn.list(rows, new HashMap<String, String>());
        });
        // video.add: owner_id, video_id; the video joins the signed-in user's added videos; answers 1
        api.methods.put("video.add", (me, p) -> {
            JSONObject v = video(api, p.getOrDefault("owner_id", "0"), p.getOrDefault("video_id", "0"));
            if (v == null || !String.valueOf(v.getInt("owner_id")).equals(p.get("owner_id"))) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: video_id");
            }
            if (v.optJSONArray("added_by") == null) {
                v.put("added_by", new JSONArray());
            }
            if (!ApiStandIn.has(v.getJSONArray("added_by"), me.getInt("id"))) {
                v.getJSONArray("added_by").put(me.getInt("id"));
            }
            return 1;
        });
        // execute.isVideoAdded: target_id, owner_id, video_id; 1 when the video is among the target's added videos
        api.methods.put("execute.isVideoAdded", (me, p) -> {
            JSONObject v = video(api, p.get("owner_id"), p.get("video_id"));
            return v != null && ApiStandIn.has(v.optJSONArray("added_by"), Integer.parseInt(p.get("target_id"))) ? 1 : 0;
        });
        // video.getAlbums: owner_id, offset, count; the owner's "video_albums", each with the count of its videos
        api.methods.put("video.getAlbums", (me, p) -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject album : api.owned("video_albums", Integer.parseInt(p.getOrDefault("owner_id", String.valueOf(me.getInt("id")))))) {
                rows.add(albumShown(album));
            }
            return ApiStandIn.list(rows, p);
        });
        // execute.getVideoAlbumsByVideo: target_id, owner_id, video_id, offset, count; the target's albums and, as
        // album_ids, those that hold the video (-2: the target's added videos)
        api.methods.put("execute.getVideoAlbumsByVideo", (me, p) -> {
            int target = Integer.parseInt(p.get("target_id"));
            String video = p.get("owner_id") + "_" + p.get("video_id");
            List<JSONObject> rows = new ArrayList<>();
            JSONArray ids = new JSONArray();
            for (JSONObject album : api.owned("video_albums", target)) {
                rows.add(albumShown(album));
                if (holds(album, video)) {
                    ids.put(album.getInt("id"));
                }
            }
            JSONObject v = video(api, p.get("owner_id"), p.get("video_id"));
            if (v != null && ApiStandIn.has(v.optJSONArray("added_by"), target)) {
                ids.put(-2);
            }
            return ApiStandIn.list(rows, p).put("album_ids", ids);
        });
        // execute.setVideoAlbums: target_id (the signed-in user), owner_id, video_id, add_to_album_ids and
        // remove_from_album_ids (comma-joined; -2: the added videos); answers 1
        api.methods.put("execute.setVideoAlbums", (me, p) -> {
            int target = Integer.parseInt(p.get("target_id"));
            JSONObject v = video(api, p.get("owner_id"), p.get("video_id"));
            if (target != me.getInt("id")) {
                throw new ApiStandIn.ApiError(15, "Access denied");
            }
            if (v == null || !String.valueOf(v.getInt("owner_id")).equals(p.get("owner_id"))) {
                throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: video_id");
            }
            String video = p.get("owner_id") + "_" + p.get("video_id");
            for (int pass = 0; pass < 2; pass++) {
                boolean add = pass == 0;
                for (String id : p.getOrDefault(add ? "add_to_album_ids" : "remove_from_album_ids", "").split(",")) {
                    if (id.trim().isEmpty()) {
                        continue;
                    }
                    int albumId = Integer.parseInt(id.trim());
                    JSONObject album = albumId == -2 ? null : api.find("video_albums", albumId);
                    if (albumId != -2 && (album == null || album.getInt("owner_id") != target)) {
                        throw new ApiStandIn.ApiError(100, "One of the parameters specified was missing or invalid: album_id");
                    }
                    String key = albumId == -2 ? "added_by" : "videos";
                    JSONObject row = albumId == -2 ? v : album;
                    JSONArray old = row.optJSONArray(key) != null ? row.getJSONArray(key) : new JSONArray();
                    JSONArray now = new JSONArray();
                    Object item = albumId == -2 ? (Object) target : video;
                    for (int i = 0; i < old.length(); i++) {
                        if (!String.valueOf(old.get(i)).equals(String.valueOf(item))) {
                            now.put(old.get(i));
                        }
                    }
                    if (add) {
                        now.put(item);
                    }
                    row.put(key, now);
                }
            }
            return 1;
        });
    }

    /** An album as the API shows it: id, owner_id, title, count. */
    private static JSONObject albumShown(JSONObject album) throws JSONException {
        return new JSONObject().put("id", album.getInt("id")).put("owner_id", album.getInt("owner_id"))
                .put("title", album.getString("title")).put("count", album.optJSONArray("videos") == null ? 0 : album.getJSONArray("videos").length());
    }

    private static boolean holds(JSONObject album, String video) throws JSONException {
        JSONArray videos = album.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            if (videos.getString(i).equals(video)) {
                return true;
            }
        }
        return false;
    }

    /** The video of that owner with that id (ids are an owner's own: two owners' videos may share one), or null. */
    static JSONObject video(ApiStandIn api, String ownerId, String id) throws JSONException {
        for (JSONObject v : api.owned("videos", Integer.parseInt(ownerId))) {
            if (v.getInt("id") == Integer.parseInt(id)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Once the server runs: each audio of the data gets a playable file of its own (a tone), its url; GET /audio/ID.wav
     * sends it at twice the pace it plays at, as a stream comes over a network.
     */
    static void started(ApiStandIn api) {
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        try {
            JSONArray audios = api.data.optJSONArray("audios");
            for (int i = 0; audios != null && i < audios.length(); i++) {
                JSONObject a = audios.getJSONObject(i);
                String name = a.getInt("id") + ".wav";
                files.put(name, wav(220 + 20 * (a.getInt("id") % 20)));
                a.put("url", api.base + "/audio/" + name);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, byte[]> videos = new ConcurrentHashMap<>();
        try {
            JSONArray all = api.data.optJSONArray("videos");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject v = all.getJSONObject(i);
                String name = v.getInt("id") + ".webm";
                videos.put(name, webm(v.optInt("width", 640), v.optInt("height", 360), v.optInt("duration", 10)));
                v.put("files", new JSONObject().put("mp4_360", api.base + "/video/" + name));
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
        api.server.createContext("/video/", exchange -> {
            byte[] file = videos.get(exchange.getRequestURI().getPath().substring("/video/".length()));
            exchange.getResponseHeaders().set("Content-Type", "video/webm");
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file != null) {
                    out.write(file);
                }
            }
        });
        api.server.createContext("/audio/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath().substring("/audio/".length()));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; file != null && at < file.length; at += RATE / 5) {
                    out.write(file, at, Math.min(RATE / 5, file.length - at));
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * A WebM file of one VP8 video track, width x height, seconds long, with a cue a second (it can be sought): a key
     * frame each second that carries only the VP8 key frame header (its size, no picture: no video decoder runs here).
     */
    static byte[] webm(int width, int height, int seconds) throws IOException {
        byte[] frame = {0x10, 0, 0, (byte) 0x9d, 0x01, 0x2a, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)};
        ByteArrayOutputStream clusters = new ByteArrayOutputStream();
        ByteArrayOutputStream cues = new ByteArrayOutputStream();
        int cuesSize = 0;
        for (int pass = 0; pass < 2; pass++) {
            // the clusters follow the cues: the second pass knows the size of the cues before them
            clusters.reset();
            cues.reset();
            int head = ebml(0x1549A966, info(seconds)).length + ebml(0x1654AE6B, tracks(width, height)).length + cuesSize;
            for (int s = 0; s < seconds; s++) {
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                block.write(new byte[]{(byte) 0x81, 0, 0, (byte) 0x80});
                block.write(frame);
                byte[] cluster = ebml(0x1F43B675, cat(uint(0xE7, s * 1000L), ebml(0xA3, block.toByteArray())));
                cues.write(ebml(0xBB, cat(uint(0xB3, s * 1000L), ebml(0xB7, cat(uint(0xF7, 1), uint(0xF1, head + clusters.size()))))));
                clusters.write(cluster);
            }
            cuesSize = ebml(0x1C53BB6B, cues.toByteArray()).length;
        }
        byte[] header = ebml(0x1A45DFA3, cat(ebml(0x4282, "webm".getBytes("US-ASCII")), uint(0x4287, 2), uint(0x4285, 2)));
        return cat(header, ebml(0x18538067, cat(ebml(0x1549A966, info(seconds)), ebml(0x1654AE6B, tracks(width, height)),
                ebml(0x1C53BB6B, cues.toByteArray()), clusters.toByteArray())));
    }

    private static byte[] info(int seconds) throws IOException {
        return cat(uint(0x2AD7B1, 1000000), ebml(0x4489, floatBytes(seconds * 1000f)));
    }

    private static byte[] tracks(int width, int height) throws IOException {
        return ebml(0xAE, cat(uint(0xD7, 1), uint(0x73C5, 1), uint(0x83, 1), ebml(0x86, "V_VP8".getBytes("US-ASCII")),
                ebml(0xE0, cat(uint(0xB0, width), uint(0xBA, height)))));
    }

    private static byte[] floatBytes(float value) {
        int bits = Float.floatToIntBits(value);
        return new byte[]{(byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits};
    }

    /** An EBML element: its id, its size (8 bytes), its data. */
    private static byte[] ebml(int id, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >>> shift) != 0) {
                out.write(id >>> shift);
            }
        }
        out.write(1);
        for (int shift = 48; shift >= 0; shift -= 8) {
            out.write((int) ((long) data.length >>> shift));
        }
        out.write(data);
        return out.toByteArray();
    }

    private static byte[] uint(int id, long value) throws IOException {
        return ebml(id, new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    /** A WAV file: a sine tone of hz, AUDIO_SECONDS long, 8000 samples a second, mono, 16 bits. */
    static byte[] wav(int hz) throws IOException {
        int rate = RATE;
        int samples = rate * AUDIO_SECONDS;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        for (int i = 0; i < samples; i++) {
            out.writeShort(Short.reverseBytes((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000)));
        }
        return bytes.toByteArray();
    }
}
