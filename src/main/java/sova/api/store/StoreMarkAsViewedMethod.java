/*
 * Builds a store.markAsViewed request for stickers whose reset value is chosen through two factory
 * methods. The private constructor limits reset to those two values.
 */
package sova.api.store;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class StoreMarkAsViewedMethod extends ApiRequest2
{
	private StoreMarkAsViewedMethod( String reset )
	{
		super( "store.markAsViewed" );
		param( "type", "stickers" );
		param( "reset", reset );
	}
	
	public static StoreMarkAsViewedMethod forGlobalPromotion()
	{
		return new StoreMarkAsViewedMethod( "global_promotion" );
	}
	
	public static StoreMarkAsViewedMethod forStoreNewItems()
	{
		return new StoreMarkAsViewedMethod( "store_new_items" );
	}
	
	@Override
	public final Object parseResponse( final JSONObject response ) throws Exception
	{
		// The response body is not read, so any reply parses as true.
		return true;
	}
}
