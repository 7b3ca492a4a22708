/*
 * Builds a store.purchase request for one product and parses the "response" object into
 * StoreData.PurchaseResponse.
 */
package sova.api.store;

import org.json.JSONObject;

import sova.api.ApiConfig;
import sova.api.ApiRequest2;
import sova.x.data.StoreData;

public final class StorePurchaseMethod extends ApiRequest2
{
	public StorePurchaseMethod( final int sticker_id, final String purchaseData, final String purchaseReceipt, final String purchaseResult, final String packTitle )
	{
		super( "store.purchase" );
		// packTitle is sent as the type param.
		param( "type", packTitle );
		param( "product_id", sticker_id );
		param( "merchant", "google" );
		// Merchant fields are sent only when purchaseData is non-null; the receipt and result are
		// skipped with it even when they are set.
		if( purchaseData != null )
		{
			param( "merchant_product_id", purchaseData );
			param( "merchant_transaction_id", purchaseReceipt );
			param( "receipt", purchaseResult );
		}

		param( "force_inapp", 0 );
		// no_inapp is 1 when the environment reports no in-app billing support, and 0 otherwise.
		param( "no_inapp", ApiConfig.environment.isInAppBillingSupported() ? 0 : 1 );
	}
	
	@Override
	public final Object parseResponse( final JSONObject response ) throws Exception
	{
		return new StoreData.PurchaseResponse( response.getJSONObject( "response" ) );
	}
}
