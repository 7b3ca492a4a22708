/*
 * Builder fixes section id, offset and count in its constructor, and build() passes them to the
 * package-private request constructor. parse() wraps the "response" object into a VKList of tracks
 * read by MusicTrack.jsonParser.
 */
package sova.x.api.audio;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;
import sova.x.data.VKList;

/**
 * More tracks of one recommended section (audio.getSectionTracks), from offset.
 */
public final class SectionTracksRequest extends ApiRequest2<VKList<MusicTrack>> {

    /**
     * The constructor is package-private, so code outside this package must go through the
     * Builder.
     */
    SectionTracksRequest(int sectionId, int offset, int count) {
        super("audio.getSectionTracks");
        param("section_id", sectionId);
        param("offset", offset);
        param("count", count);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return new VKList<>(response.getJSONObject("response"), MusicTrack.jsonParser);
    }

    public static final class Builder {
        private final int sectionId;
        private final int offset;
        private final int count;

        public Builder(int sectionId, int offset, int count) {
            this.sectionId = sectionId;
            this.offset = offset;
            this.count = count;
        }

        public SectionTracksRequest build() {
            return new SectionTracksRequest(sectionId, offset, count);
        }
    }
}
