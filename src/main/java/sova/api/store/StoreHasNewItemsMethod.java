/*
 * Asks the sticker store whether it has new items and wraps the "response" object in
 * StoreNewItemsResponse, an immutable holder of two counters and two version hashes.
 */
package sova.api.store;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class StoreHasNewItemsMethod extends ApiRequest2
{
	public StoreHasNewItemsMethod()
	{
		super( "store.hasNewItems" );
		param( "type", "stickers" );
		param( "merchant", "google" );
	}
	
	public static final class StoreNewItemsResponse
	{
		public final int globalPromotion;
		public final int storeNewItems;
		public final String stickersVersionHash;
		public final String favoriteStickersVersionHash;
		
		/**
		 * Uses opt getters, so absent keys become 0 for the counters and an empty string for the
		 * hashes instead of throwing.
		 */
		public StoreNewItemsResponse( JSONObject jsonobject )
		{
			globalPromotion = jsonobject.optInt( "global_promotion" );
			storeNewItems = jsonobject.optInt( "store_new_items" );
			stickersVersionHash = jsonobject.optString( "stickers_version_hash" );
			favoriteStickersVersionHash = jsonobject.optString( "favorite_stickers_version_hash" );
		}
	}
	
	@Override
	public final Object parseResponse( final JSONObject response ) throws Exception
	{
		// getJSONObject throws if "response" is missing or not an object, and that exception
		// propagates out of parseResponse.
		return new StoreNewItemsResponse( response.getJSONObject( "response" ) );
	}
}
