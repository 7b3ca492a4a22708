package sova.x.api.photos;

import com.vk.dto.photo.Photo;

import sova.api.ParsedRequest;

public final class UserPhotosRequest extends ParsedRequest<Photo> {
    public UserPhotosRequest(int ownerId, int offset, int count) {
        super("photos.getUserPhotos", Photo.PARSER);
        // ownerId is sent as user_id; results come newest first, with size variants.
        put("user_id", ownerId)
        .put("offset", offset)
        .put("count", count)
        .put("extended", 1)
        .put("sort", "desc")
        .put("photo_sizes", 1);
    }
}
