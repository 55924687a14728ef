package com.tapjoy;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Tapjoy ad SDK, which is not on this machine: no videos and no offers.
 * showOffers() starts the offer wall's screen by its action; that screen is Tapjoy's and is not here.
 */
public class TapjoyConnect {
	public static final String ACTION_OFFERS = "com.tapjoy.OFFERS";
	// A video ad that Tapjoy does not have
	public static final int VIDEO_NOT_AVAILABLE = 1;

	private static TapjoyConnect instance;

	private final Context context;
	private String userID;

	private TapjoyConnect(Context context) {
		this.context = context;
	}

	public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
		instance = new TapjoyConnect(context);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void initVideoAd(TapjoyVideoNotifier notifier) {
		notifier.videoError(VIDEO_NOT_AVAILABLE);
	}

	public void showOffers() {
		context.startActivity(new Intent(ACTION_OFFERS).putExtra("user_id", userID));
	}
}
