package net.wacapps.napi.resource.jaxb;

/**
 * Stand-in for the WAC payment API (not on this machine): a payment reserved on the payment page.
 */
public class ReservedTransaction {
	private final String accessToken;

	public ReservedTransaction(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
