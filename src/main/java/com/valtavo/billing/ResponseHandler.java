/*
 * Hands Google Play results to the single registered PurchaseObserver on that observer's Handler
 * thread. Every entry point is static synchronized on the class, so registering and delivering
 * never interleave. For purchase notices, each order is also recorded in PurchaseDatabase before
 * it is posted.
 */
package com.valtavo.billing;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pasa las respuestas y avisos de Google Play a la pantalla registrada.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";
	/**
	 * Only one observer at a time; register replaces any earlier one.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// The observer is cleared only if it is the one passed in, so a closing screen cannot drop
		// one registered after it.
		if (sPurchaseObserver == observer) sPurchaseObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported) {
		// The observer is captured inside the lock, so the posted task calls the one registered at
		// this moment even if it unregisters later.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) observer.post(new Runnable() {
			public void run() {
				observer.onBillingSupported(supported);
			}
		});
	}

	static synchronized void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) observer.post(new Runnable() {
			public void run() {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	/**
	 * Aviso PURCHASE_STATE_CHANGED: datos con la lista "orders" de compras que cambian de estado.
	 * Cada una se anota en PurchaseDatabase y se pasa a la pantalla.
	 */
	static synchronized void purchaseStateChanged(Context context, String datos) {
		JSONArray orders;
		try {
			// A missing extra arrives as null and ends up in the same catch as malformed JSON.
			orders = new JSONObject(datos).getJSONArray("orders");
		} catch (JSONException | NullPointerException e) {
			Log.w(TAG, "Aviso de compra no válido: " + e);
			return;
		}
		// The database opens only after parsing succeeds, and the finally closes it.
		PurchaseDatabase db = new PurchaseDatabase(context);
		try {
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.optJSONObject(i);
				if (order == null) continue;
				// A missing or out-of-range purchaseState becomes -1, which valueOf maps to
				// CANCELED.
				final Consts.PurchaseState state = Consts.PurchaseState.valueOf(order.optInt("purchaseState", -1));
				final String productId = order.optString("productId");
				final long purchaseTime = order.optLong("purchaseTime");
				// The payload is null when the key is absent, distinct from present but empty.
				final String developerPayload = order.has("developerPayload") ? order.optString("developerPayload") : null;
				db.insertOrder(order.optString("orderId"), productId, state, purchaseTime, developerPayload);
				final PurchaseObserver observer = sPurchaseObserver;
				if (observer != null) observer.post(new Runnable() {
					public void run() {
						// Quantity is always passed as 1.
						observer.onPurchaseStateChange(state, productId, 1, purchaseTime, developerPayload);
					}
				});
			}
		} finally {
			db.close();
		}
	}
}
