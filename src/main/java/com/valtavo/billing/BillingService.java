package com.valtavo.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Facturación integrada de Google Play: se enlaza con su servicio y le envía las peticiones.
 * Las respuestas llegan a la pantalla por ResponseHandler; los avisos posteriores de Google Play
 * (difusiones) entran por BillingReceiver.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";

	// Compras enviadas a Google Play, por su identificador, a la espera de su aviso RESPONSE_CODE
	private static final HashMap<Long, RequestPurchase> sEnviadas = new HashMap<Long, RequestPurchase>();

	private Context mContext;
	private IMarketBillingService mService;
	private boolean mEnlazado = false;
	private boolean mConectado = false;
	// Peticiones a la espera de la conexión con Google Play
	private final LinkedList<Runnable> mPendientes = new LinkedList<Runnable>();

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	// Restauración de compras de productos gestionados: ninguna pantalla la pide
	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	// Pregunta a Google Play si hay facturación (respuesta: onBillingSupported); false si no se puede enlazar
	public boolean checkBillingSupported() {
		return ejecutar(new Runnable() {
			public void run() {
				Bundle respuesta = enviar(peticion(Consts.CHECK_BILLING_SUPPORTED));
				ResponseHandler.checkBillingSupportedResponse(codigo(respuesta) == Consts.ResponseCode.RESULT_OK);
			}
		});
	}

	// Pide una compra: respuesta en onRequestPurchaseResponse y, si se compra, onPurchaseStateChange
	public boolean requestPurchase(String productId, String developerPayload) {
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		return ejecutar(new Runnable() {
			public void run() {
				Bundle peticion = peticion(Consts.REQUEST_PURCHASE);
				peticion.putString(Consts.BILLING_REQUEST_ITEM_ID, request.mProductId);
				peticion.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, request.mDeveloperPayload);
				Bundle respuesta = enviar(peticion);
				Consts.ResponseCode codigo = codigo(respuesta);
				if (codigo == Consts.ResponseCode.RESULT_OK) {
					sEnviadas.put(respuesta.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), request);
				} else {
					ResponseHandler.responseCodeReceived(request, codigo);
				}
			}
		});
	}

	// Aviso RESPONSE_CODE de Google Play para una compra enviada
	static void checkResponseCode(long requestId, Consts.ResponseCode codigo) {
		RequestPurchase request = sEnviadas.remove(requestId);
		if (request != null) ResponseHandler.responseCodeReceived(request, codigo);
	}

	public void unbind() {
		if (mEnlazado) mContext.unbindService(this);
		mEnlazado = mConectado = false;
		mService = null;
	}

	// Ejecuta la petición ahora, o al conectar con Google Play
	private boolean ejecutar(Runnable peticion) {
		if (mConectado) {
			peticion.run();
			return true;
		}
		if (!mEnlazado) {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			mEnlazado = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		if (mEnlazado) mPendientes.add(peticion);
		else Log.w(TAG, "No se puede enlazar con Google Play");
		return mEnlazado;
	}

	private Bundle peticion(String metodo) {
		Bundle peticion = new Bundle();
		peticion.putString(Consts.BILLING_REQUEST_METHOD, metodo);
		peticion.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
		return peticion;
	}

	// Respuesta de Google Play; null si no hay servicio (sin Google Play en el dispositivo)
	private Bundle enviar(Bundle peticion) {
		if (mService == null) return null;
		try {
			return mService.sendBillingRequest(peticion);
		} catch (RemoteException e) {
			Log.w(TAG, "Error al enviar a Google Play: " + e);
			return null;
		}
	}

	private static Consts.ResponseCode codigo(Bundle respuesta) {
		if (respuesta == null) return Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
		return Consts.ResponseCode.valueOf(respuesta.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, -1));
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = IMarketBillingService.Stub.asInterface(binder);
		mConectado = true;
		while (!mPendientes.isEmpty()) mPendientes.removeFirst().run();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		mConectado = false;
	}
}
