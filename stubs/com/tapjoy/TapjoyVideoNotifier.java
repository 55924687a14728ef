package com.tapjoy;

/**
 * Stand-in for the Tapjoy ad SDK (not on this machine): what its video ads tell the app.
 */
public interface TapjoyVideoNotifier {
	void videoReady();

	void videoError(int statusCode);

	void videoComplete();
}
