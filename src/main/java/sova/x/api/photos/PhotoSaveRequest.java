package sova.x.api.photos;

import sova.api.ApiRequest2;

/**
 * Tells the API that a sticker was put on a photo or story in the editor (the sticker's id), so it
 * counts as used. Fire and forget: send() runs it with no callback.
 */
public class PhotoSaveRequest extends ApiRequest2<Object> {
    public PhotoSaveRequest(int stickerId) {
        super("stickers.markUsed");
        param("sticker_id", stickerId);
    }

    public final void send() {
        exec();
    }
}
