package sova.x.api.photos;

import com.vk.dto.photo.Photo;

import sova.api.ParsedRequest;

/** One page of the photos of an album (photos.get): {count, items}. */
public final class AlbumPhotosRequest extends ParsedRequest<Photo> {
    public AlbumPhotosRequest(int ownerId, int albumId, int offset, int count) {
        super("photos.get", Photo.PARSER);
        param("owner_id", ownerId)
        .param("album_id", albumId)
        .param("offset", offset)
        .param("count", count)
        .param("photo_sizes", 1);
    }
}
