package com.valtavo.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Lo que una pantalla hace con las respuestas y avisos de Google Play.
 * Le llegan en el hilo de su Handler, una vez registrada en ResponseHandler.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void post(Runnable aviso) {
		mHandler.post(aviso);
	}
}
