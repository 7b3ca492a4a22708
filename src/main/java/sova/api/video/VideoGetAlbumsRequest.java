package sova.api.video;

import sova.api.ParsedRequest;
import sova.api.VideoAlbum;

/**
 * Создает новый запрос для получения списка альбомов пользователя.
 */
public final class VideoGetAlbumsRequest extends ParsedRequest<VideoAlbum> {

    /**
     * Создает новый запрос для получения списка альбомов пользователя.
     *
     * @param ownerId Идентификатор пользователя, которому принадлежат альбомы.
     * @param offset  Cмещение, необходимое для выборки определенного подмножества альбомов.
     * @param count   Количество альбомов, которое необходимо вернуть.
     */
    public VideoGetAlbumsRequest(int ownerId, int offset, int count) {
        // extended is always 1, so callers cannot ask for the short album form. Offset and count
        // are sent exactly as given, without checks.
        super("video.getAlbums", VideoAlbum.parser);
        param("owner_id", ownerId)
                .param("count", count)
                .param("offset", offset)
                .param("extended", 1);
    }
}
