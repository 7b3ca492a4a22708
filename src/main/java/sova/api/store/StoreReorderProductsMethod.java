/*
 * Builds a store.reorderProducts request for one sticker product, placing it relative to the
 * before and after positions.
 */
package sova.api.store;

import sova.api.ApiRequest;

public final class StoreReorderProductsMethod extends ApiRequest
{
	public StoreReorderProductsMethod( final int productId, final int pos1, final int pos2 )
	{
		super( "store.reorderProducts" );
		param( "product_id", productId );
		param( "type", "stickers" );
		// -1 means no position on that side, so the param is omitted; passing -1 for both sends
		// neither.
		if( pos1 != -1 )
			param( "before", pos1 );
		if( pos2 != -1 )
			param( "after", pos2 );
	}
}
