/*
 * Builds a sticker-store request that activates or deactivates one product. Both parse hooks
 * delegate to the inherited boolean parser, so either path yields the same Boolean result.
 */
package sova.api.store;

import org.json.JSONObject;

import sova.api.ApiRequest;

public final class StoreActivateProductMethod extends ApiRequest
{
	public StoreActivateProductMethod( final int productId, boolean activate )
	{
		// The flag picks the method name; for example, false sends store.deactivateProduct with
		// the same type and product_id params.
		super( activate ? "store.activateProduct" : "store.deactivateProduct" );
		param( "type", "stickers" );
		param( "product_id", productId );
	}
	
	@Override
	public final Boolean parseBoolean( final JSONObject response )
	{
		return super.parseBoolean( response );
	}
	
	@Override
	public final Object parseResponse( final JSONObject response ) throws Exception
	{
		return super.parseBoolean( response );
	}
}
