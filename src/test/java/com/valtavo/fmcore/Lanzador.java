package com.valtavo.fmcore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.servidor.ServidorJuego;
import com.valtavo.utils.NetUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Abre la tienda bajo Robolectric (fuera de las pruebas): mvn test -Dtest=Lanzador -Dcatalogo=FICHERO.json
 * El fichero es la respuesta del servidor con la que la pantalla anterior abre Escudos; su sesión es la
 * del jugador en el servidor de pruebas. Escribe lo que muestra la pantalla.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {
	@Test
	public void abrirTienda() throws Exception {
		String datos = new String(Files.readAllBytes(Paths.get(System.getProperty("catalogo"))), "UTF-8");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ServidorJuego servidor = new ServidorJuego(NetUtils.gameURL, new JSONObject(datos).getJSONObject("session"));
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), Escudos.class).putExtra("datos", datos);
			Escudos escudos = Robolectric.buildActivity(Escudos.class, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("Escudos: " + ((TextView)escudos.findViewById(R.id.esc_escudos)).getText());
			LinearLayout lista = escudos.findViewById(R.id.lista);
			for (int i = 0; i < lista.getChildCount(); i++) {
				View fila = lista.getChildAt(i);
				System.out.println(((TextView)fila.findViewById(R.id.iesc_escudos)).getText() + "\t"
						+ ((TextView)fila.findViewById(R.id.iesc_precio)).getText() + "\t"
						+ ((TextView)fila.findViewById(R.id.iesc_bot_buy)).getText());
			}
		} finally {
			servidor.parar();
		}
	}
}
