package sova.x.api.gifts;

import android.content.Context;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.api.models.CatalogedGift;
import sova.x.api.models.GiftCategory;

/**
 * Gets what giving a sticker pack needs: the catalog's gift that is this pack (by the pack's product
 * id) and the catalog itself (the user's balance). Fails when the catalog has no such gift.
 */
public class GiftSendRequest extends ApiRequest2<GiftSendRequest.GiftSendResult> {
    private final int stickersProductId;

    public GiftSendRequest(Context context, String stickersProductId) {
        super("gifts.getCatalog");
        this.stickersProductId = Integer.parseInt(stickersProductId);
    }

    @Override
    public Object parseResponse(JSONObject resp) throws Exception {
        GiftsGetCatalog.Result catalog = new GiftsGetCatalog.Result(resp.getJSONObject("response"));
        for (GiftCategory category : catalog.items) {
            if (category.gifts == null) continue;
            for (CatalogedGift gift : category.gifts) {
                if (gift.gift.stickersProductId != null && gift.gift.stickersProductId == stickersProductId) {
                    return new GiftSendResult(gift, catalog);
                }
            }
        }
        throw new Exception("no gift for stickers " + stickersProductId);
    }

    public static final class GiftSendResult {
        public final CatalogedGift gift;
        public final GiftsGetCatalog.Result catalogInfo;

        GiftSendResult(CatalogedGift gift, GiftsGetCatalog.Result catalogInfo) {
            this.gift = gift;
            this.catalogInfo = catalogInfo;
        }
    }
}
