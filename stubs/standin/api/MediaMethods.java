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
        // video.get with videos ("ownerId_id,..."): those videos of the data (other forms: as before)
        ApiStandIn.Method videoGet = api.methods.get("video.get");
        api.methods.put("video.get", (me, p) -> {
            if (!p.containsKey("videos")) {
                return videoGet.call(me, p);
            }
            List<JSONObject> rows = new ArrayList<>();
            for (String pair : p.get("videos").split(",")) {
                String[] parts = pair.trim().split("_");
                JSONObject v = parts.length > 1 ? api.find("videos", Integer.parseInt(parts[1])) : null;
                if (v != null && String.valueOf(v.getInt("owner_id")).equals(parts[0])) {
                    rows.add(ApiStandIn.videoShown(me, v));
                }
            }
            return ApiStandIn.list(rows, new HashMap<String, String>());
        });
        // video.add: owner_id, video_id; the video joins the signed-in user's added videos; answers 1
        api.methods.put("video.add", (me, p) -> {
            JSONObject v = api.find("videos", Integer.parseInt(p.getOrDefault("video_id", "0")));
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
