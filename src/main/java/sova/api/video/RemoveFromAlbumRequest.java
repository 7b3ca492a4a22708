package sova.api.video;

import sova.api.ApiRequest;

/**
 * Создает новый запрос на удаление видеозаписи из альбома.
 */
public final class RemoveFromAlbumRequest extends ApiRequest {

    /**
     * Создает новый запрос на удаление видеозаписи из альбома.
     *
     * @param ownerId     Уникальный идентификатор владельца видеозаписи или альбома.
     * @param videoId     Уникальный идентификатор видеозаписи.
     * @param targetId    Значение параметра target_id.
     * @param albumId     Уникальный идентификатор альбома, из которого необходимо удалить видеозапись.
     */
    public RemoveFromAlbumRequest(int ownerId, int videoId, int targetId, int albumId) {
        super("video.removeFromAlbum");
        // Arguments come in the order owner, video, target, album. targetId and albumId are both
        // int, so swapping them still compiles.
        param("owner_id", ownerId);
        param("album_id", albumId);
        param("target_id", targetId);
        param("video_id", videoId);
    }
}
