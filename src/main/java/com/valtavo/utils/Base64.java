/*
 * URL-safe Base64 encoding and decoding that delegates to android.util.Base64.
 */
package com.valtavo.utils;

/**
 * Base64 para URL (web-safe), sobre android.util.Base64.
 */
public class Base64 {
	public static String encodeWebSafe(byte[] datos, boolean padding) {
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		// NO_WRAP avoids line breaks, and padding false adds NO_PADDING, which drops the trailing
		// '='.
		return android.util.Base64.encodeToString(datos, padding ? flags : flags | android.util.Base64.NO_PADDING);
	}

	public static byte[] decodeWebSafe(String texto) {
		return android.util.Base64.decode(texto, android.util.Base64.URL_SAFE);
	}
}
