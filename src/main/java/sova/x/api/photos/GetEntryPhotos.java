package sova.x.api.photos;

import com.vk.dto.photo.Photo;

import sova.api.ParsedRequest;
import sova.x.NewsEntry;

/**
 * All photos of a feed entry that shows a few of them ("N new photos" of its source): photos.getAll of the
 * entry's source; the entry's postId holds how many there are.
 */
public final class GetEntryPhotos extends ParsedRequest<Photo> {
    public GetEntryPhotos(NewsEntry entry) {
        super("photos.getAll", Photo.PARSER);
        param("owner_id", entry.sourceId != 0 ? entry.sourceId : entry.ownerId);
        param("count", entry.postId);
        param("photo_sizes", 1);
    }
}
