package com.valtavo.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {
	// URL base del servidor del juego (R.string.game_url)
	public static String gameURL;

	/**
	 * Envía params por POST al script del servidor del juego y devuelve el texto de la respuesta,
	 * o null si no hay conexión.
	 */
	public static String doConnect(String script, String params) {
		try {
			HttpURLConnection con = (HttpURLConnection)new URL(gameURL + script).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				if (params != null) out.write(params.getBytes("UTF-8"));
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) respuesta.write(buffer, 0, n);
				return respuesta.toString("UTF-8");
			}
		} catch (IOException e) {
			Log.e("NetUtils", "Sin conexión con " + script + ": " + e);
			return null;
		}
	}
}
