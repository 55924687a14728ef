package net.wacapps.napi.android;

import net.wacapps.napi.api.WacEndpoints;

/**
 * Stand-in for the WAC payment API (not on this machine): the process's one payment service and endpoints.
 */
public class WacNapiContext {
	private static final WacNapiContext instance = new WacNapiContext();

	private AndroidWacPaymentService paymentService;
	private WacEndpoints endPoints;

	public static WacNapiContext getInstance() {
		return instance;
	}

	public AndroidWacPaymentService getPaymentService() {
		return paymentService;
	}

	public void setPaymentService(AndroidWacPaymentService paymentService) {
		this.paymentService = paymentService;
	}

	public WacEndpoints getEndPoints() {
		return endPoints;
	}

	public void setEndPoints(WacEndpoints endPoints) {
		this.endPoints = endPoints;
	}
}
