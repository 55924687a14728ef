package com.valtavo.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, which is not here: a small HTTP server on this machine, at the
 * address of the app's setting R.string.game_url, holding one player's session. Every script answers
 * {"session": {...}}; a payment (pagos_envio_android.php, pagos_wac_android.php) credits the shields
 * that it names ("escudos") to the session and is kept, with all its parameters, in pagos.
 */
public class ServidorJuego implements HttpHandler {
	public final JSONObject sesion;
	public final List<Map<String, String>> pagos = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final HttpServer server;

	public ServidorJuego(String gameURL, JSONObject sesion) throws IOException {
		this.sesion = sesion;
		URI uri = URI.create(gameURL);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", this);
		server.start();
	}

	public void parar() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange peticion) throws IOException {
		String script = peticion.getRequestURI().getPath().substring(1);
		Map<String, String> params = new HashMap<String, String>();
		for (String par : new String(peticion.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) params.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
		}
		int codigo = 200;
		String respuesta = "";
		synchronized (sesion) {
			try {
				if (script.equals("pagos_envio_android.php") || script.equals("pagos_wac_android.php")) {
					int escudos = Integer.parseInt(params.get("escudos"));
					sesion.put("escudos", String.valueOf(sesion.optInt("escudos") + escudos));
					pagos.add(params);
				} else if (!script.equals("index_android.php")) {
					codigo = 404;
				}
				respuesta = new JSONObject().put("session", sesion).toString();
			} catch (NumberFormatException | JSONException e) {
				codigo = 400;
			}
		}
		byte[] cuerpo = respuesta.getBytes("UTF-8");
		peticion.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream out = peticion.getResponseBody()) {
			out.write(cuerpo);
		}
	}
}
