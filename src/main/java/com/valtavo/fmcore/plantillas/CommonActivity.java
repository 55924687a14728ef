package com.valtavo.fmcore.plantillas;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.R;
import com.valtavo.utils.Database;
import com.valtavo.utils.NetUtils;
import com.valtavo.utils.iPhoneDialog;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base de todas las pantallas del juego.
 * La pantalla anterior la abre con la respuesta del servidor (JSON) en el extra "datos".
 */
public class CommonActivity extends Activity {
	// Claves del servicio de anuncios (Tapjoy)
	protected static final String TAPJOY_API_ID = "fmcore-tapjoy-app";
	protected static final String TAPJOY_API_KEY = "fmcore-tapjoy-key";

	protected int currentLayout, currentConfLayout;
	protected String currentHelpPage;
	protected Object currentConsejero;
	protected Context context;
	protected Activity me;
	protected Handler handler = new Handler();
	protected JSONObject receivedData;
	// Escudos mostrados en la cabecera
	protected int cab_escudos = 0;
	protected String gameURL = NetUtils.gameURL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		me = this;
		setContentView(currentLayout);
		String datos = getIntent().getStringExtra("datos");
		if (datos != null) {
			try {
				receivedData = new JSONObject(datos);
			} catch (JSONException e) {
				myLog("Datos recibidos no válidos: " + e);
			}
		}
		findViewById(R.id.pie_boton_atras).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myFinish();
			}
		});
	}

	// Guarda en la base de datos las variables de la sesión que trae la respuesta del servidor
	private void guardarSesion(JSONObject data) {
		JSONObject session = (data == null) ? null : data.optJSONObject("session");
		if (session == null) return;
		for (Iterator<String> it = session.keys(); it.hasNext(); ) {
			String nombre = it.next();
			Database.db.setVarSession(nombre, session.optString(nombre));
		}
	}

	protected void actualizarCabecera(JSONObject data) {
		guardarSesion(data);
		cab_escudos = Database.db.getVarSessionInt("escudos", cab_escudos);
	}

	protected void actualizarDatos(JSONObject data) {
		guardarSesion(data);
	}

	protected void myLog(String msg) {
		myLog(getClass().getSimpleName(), msg);
	}

	protected void myLog(String tag, String msg) {
		if (Compatibility.debuggable) Log.d(tag, msg);
	}

	protected void showDialog(String message) {
		iPhoneDialog dlg = new iPhoneDialog(this);
		dlg.setMessage(message);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun", "btn_aceptar"), (DialogInterface.OnClickListener)null);
		dlg.show();
	}

	protected String formatearDinero(int cantidad) {
		return NumberFormat.getCurrencyInstance(new Locale("es", "ES")).format(cantidad);
	}

	protected void myFinish() {
		finish();
	}

	protected void myStartActivity(Intent intent) {
		startActivity(intent);
	}

	protected void myStartAnimation(View view, int animId) {
		view.startAnimation(AnimationUtils.loadAnimation(context, animId));
	}

	/**
	 * Petición al servidor: script, parámetros (POST) y lo que se hace con la respuesta.
	 * El entero y el objeto no los usa ninguna pantalla.
	 */
	public class Connect_Holder {
		final String script;
		final String params;
		final Runnable alTerminar;

		public Connect_Holder(String script, String params, int opciones, Object extra, Runnable alTerminar) {
			this.script = script;
			this.params = params;
			this.alTerminar = alTerminar;
		}
	}

	/**
	 * Envía la petición en segundo plano; la respuesta (JSON) pasa a receivedData
	 * y después se ejecuta alTerminar en el hilo de la interfaz.
	 */
	public class ConnectToServerAsyncTask extends AsyncTask<Connect_Holder, Void, String> {
		private Connect_Holder holder;

		@Override
		protected String doInBackground(Connect_Holder... holders) {
			holder = holders[0];
			return NetUtils.doConnect(holder.script, holder.params);
		}

		@Override
		protected void onPostExecute(String respuesta) {
			if (respuesta == null) return;
			try {
				receivedData = new JSONObject(respuesta);
			} catch (JSONException e) {
				myLog("Respuesta no válida de " + holder.script + ": " + e);
				return;
			}
			holder.alTerminar.run();
		}
	}
}
