/*
 * Lists favourite photos through "fave.getPhotos" for an offset and count, with photo_sizes set to
 * 1, parsed with Photo.PARSER.
 */
package sova.x.api.e;

import com.vk.dto.photo.Photo;

import sova.api.ParsedRequest;

public final class FaveGetPhotosRequest extends ParsedRequest<Photo> {
    public FaveGetPhotosRequest(int offset, int count) {
        super("fave.getPhotos", Photo.PARSER);
        param("offset", offset).param("count", count);
        param("photo_sizes", 1);
    }
}
