package net.wacapps.napi.api;

/**
 * Stand-in for the WAC payment API (not on this machine): where its servers are.
 * The staging discovery address is only stored: nothing here connects anywhere.
 */
public class WacEndpoints {
	private static String spoofedDiscoverySourceIP;
	private final int operador;

	public WacEndpoints(int operador) {
		this.operador = operador;
	}

	public static void setSpoofedDiscoverySourceIPForStaging(String ip) {
		spoofedDiscoverySourceIP = ip;
	}
}
