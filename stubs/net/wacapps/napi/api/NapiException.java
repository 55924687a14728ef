package net.wacapps.napi.api;

/**
 * Stand-in for the WAC payment API (not on this machine): an error of the payment service.
 */
public class NapiException extends Exception {
	public NapiException(String message) {
		super(message);
	}
}
