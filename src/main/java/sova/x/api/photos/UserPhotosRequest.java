/*
 * Pages through a user's photos, newest first, with extended data and size lists, parsing each
 * into a Photo; offset and count choose the page.
 */
package sova.x.api.photos;

import com.vk.dto.photo.Photo;

import sova.api.ParsedRequest;

public final class UserPhotosRequest extends ParsedRequest<Photo> {
    public UserPhotosRequest(int ownerId, int offset, int count) {
        super("photos.getUserPhotos", Photo.PARSER);
        param("user_id", ownerId)
        .param("offset", offset)
        .param("count", count)
        .param("extended", 1)
        .param("sort", "desc")
        .param("photo_sizes", 1);
    }
}
