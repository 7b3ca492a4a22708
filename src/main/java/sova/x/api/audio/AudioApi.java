/*
 * Holds the music catalog requests; the private constructor keeps AudioApi from being
 * instantiated. CatalogBlockRequest only stores the block and paging values, and it builds the
 * ParsedRequest when toRequest is called.
 */
package sova.x.api.audio;

import sova.api.ParsedRequest;
import sova.x.UserProfile;

/**
 * Requests of the music catalog.
 */
public final class AudioApi {

    private AudioApi() {
    }

    /**
     * The profiles of one catalog block (audio.getCatalogBlockById), a page of them.
     */
    public static final class CatalogBlockRequest {
        private final int blockId;
        private final int offset;
        private final int count;

        public CatalogBlockRequest(int blockId, int offset, int count) {
            this.blockId = blockId;
            this.offset = offset;
            this.count = count;
        }

        /**
         * Each call builds a new request from the stored values, and UserProfile.PARSER parses its
         * items.
         */
        public ParsedRequest<UserProfile> toRequest() {
            ParsedRequest<UserProfile> request = new ParsedRequest<>("audio.getCatalogBlockById", UserProfile.PARSER);
            request.param("block_id", blockId).param("offset", offset).param("count", count);
            request.param("fields", "photo_100,screen_name");
            return request;
        }
    }
}
