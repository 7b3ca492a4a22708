/*
 * Builds a store.getFriendsList call for one product, asking for up to 5000 profiles with photo
 * and online fields, each parsed by the UserProfile parser.
 */
package sova.api.store;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class FriendsListRequest extends ParsedRequest<UserProfile> {
	public FriendsListRequest(int product_id) {
		this(product_id, "friends");
	}

	/**
	 * The type argument is sent as source_ids, while the type parameter itself stays fixed at
	 * stickers.
	 */
	public FriendsListRequest(int product_id, String type) {
		super("store.getFriendsList", UserProfile.PARSER);
        param("type", "stickers");
		param("source_ids", type);
		param("count", 5000);
		param("product_id", product_id);
		param("extended", 1);
		param("fields", "photo_200,photo_100,photo_50,online");
	}
}
