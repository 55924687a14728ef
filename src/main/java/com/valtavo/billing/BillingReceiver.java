/*
 * Routes the two Google Play broadcasts. RESPONSE_CODE closes a pending purchase in
 * BillingService, and PURCHASE_STATE_CHANGED passes the signed order data to ResponseHandler.
 */
package com.valtavo.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recibe los avisos de Google Play (difusiones declaradas en el manifiesto).
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing request id gives -1, which matches no sent purchase. A missing code gives
			// -1, which ResponseCode.valueOf maps to RESULT_ERROR.
			BillingService.checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1),
					Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			ResponseHandler.purchaseStateChanged(context, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
		}
	}
}
