/*
 * Builds a market.get request for an owner's goods, optionally narrowed to one album, and parses
 * the reply into a list of Good items. The four-argument constructor first delegates to the
 * three-argument one, so album_id is added after the shared paging, extended and photo_sizes
 * parameters.
 */
package sova.x.api.market;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.data.Good;
import sova.x.data.VKList;
import sova.app.utils.L;

public final class GetGoodsRequest extends ApiRequest2 {
	
	@Override
	public final Object parseResponse(JSONObject o) throws Exception {
		return parseGoods(o);
	}
	
	public GetGoodsRequest(int owner_id, int offset, int count, int album_id) {
		this(owner_id, offset, count);
		param("album_id", album_id);
	}
	
	public GetGoodsRequest(int owner_id, int offset, int count) {
		super("market.get");
		param("owner_id", owner_id)
		.param("offset", offset)
		.param("count", count)
		.param("extended", 1)
		.param("photo_sizes", 1)
		;
	}
	
	
	// PRIVATE
	
	private static VKList<Good> parseGoods(JSONObject o) throws Exception{
		// Any parse failure is logged and turned into null, so callers get a null list instead of
		// an exception.
		try {
			return new VKList<Good>(o.getJSONObject("response"), Good.PARSER);
		} catch (Exception e) {
			L.error(e);
			return null;
		}
	}
}
