package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valtavo.billing.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, not on this machine. Unpaid (billing unavailable) until a
 * test's own call to setVende(true); then each purchase is reported back as Play does, by the RESPONSE_CODE
 * and PURCHASE_STATE_CHANGED broadcasts, the latter with the developer payload it was sent.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
	private final Context context;
	private boolean vende = false;
	private long ultimaPeticion = 0;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	public void setVende(boolean vende) {
		this.vende = vende;
	}

	@Override
	public Bundle sendBillingRequest(Bundle peticion) {
		Bundle respuesta = new Bundle();
		Consts.ResponseCode codigo = vende ? Consts.ResponseCode.RESULT_OK : Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE;
		respuesta.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, codigo.ordinal());
		if (vende && Consts.REQUEST_PURCHASE.equals(peticion.getString(Consts.BILLING_REQUEST_METHOD))) {
			long id = ++ultimaPeticion;
			respuesta.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, id);
			String paquete = peticion.getString(Consts.BILLING_REQUEST_PACKAGE_NAME);
			context.sendBroadcast(new Intent(Consts.ACTION_RESPONSE_CODE).setPackage(paquete)
					.putExtra(Consts.INAPP_REQUEST_ID, id)
					.putExtra(Consts.INAPP_RESPONSE_CODE, codigo.ordinal()));
			try {
				JSONObject orden = new JSONObject()
						.put("orderId", "orden-" + id)
						.put("productId", peticion.getString(Consts.BILLING_REQUEST_ITEM_ID))
						.put("purchaseState", Consts.PurchaseState.PURCHASED.ordinal())
						.put("purchaseTime", System.currentTimeMillis())
						.put("developerPayload", peticion.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
				String datos = new JSONObject().put("orders", new JSONArray().put(orden)).toString();
				context.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).setPackage(paquete)
						.putExtra(Consts.INAPP_SIGNED_DATA, datos));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return respuesta;
	}
}
