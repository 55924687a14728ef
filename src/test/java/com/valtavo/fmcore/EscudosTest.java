/*
 * Robolectric tests for the Escudos shield store, opened with server JSON holding a two-package
 * catalogue and a session. A local stub game server answers header refreshes and records payments.
 * A MarketBillingService stub, the WAC payment service and dialog or started-activity inspection
 * cover the Google Play, WAC, PayPal and Tapjoy paths. Rows, header numbers, messages from the
 * texts database and the payments that reach the server are asserted.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.tapjoy.TapjoyConnect;
import com.valtavo.billing.Consts;
import com.valtavo.servidor.ServidorJuego;
import com.valtavo.utils.Database;
import com.valtavo.utils.NetUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Map;

import net.wacapps.napi.android.AndroidWacPaymentService;
import net.wacapps.napi.android.WacNapiContext;
import net.wacapps.napi.resource.jaxb.Item;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class EscudosTest {
	/**
	 * Row 1 is escudos_100 at 0.99. Row 2 has an empty product id, which the tests expect to leave
	 * Google Play unavailable for it.
	 */
	static final String CATALOGO = "[{\"product\":\"escudos_100\",\"escudos\":\"100\",\"precio\":\"0.99\"},"
			+ "{\"product\":\"\",\"escudos\":\"500\",\"precio\":\"3.99\"}]";
	/**
	 * Purchases add to escudos 120, and user_rm 77 forms the PayPal code AND77.
	 */
	static final String SESION = "{\"escudos\":\"120\",\"user_rm\":\"77\",\"jugando\":\"1\","
			+ "\"version_obsoleta\":\"0\",\"CONFIG_ANDROID_INAPPBILLING\":\"1\"}";
	static final String DATOS = "{\"datos_catalogo\":" + CATALOGO + ",\"session\":" + SESION + "}";

	Application app;
	ServidorJuego servidor;
	ActivityController<Escudos> controller;

	@Before
	public void arrancar() throws Exception {
		// AsyncTask background work runs on the calling thread, so requests finish before idle()
		// delivers onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// Stub server at the app's game_url, starting from the same session. Tests edit its sesion
		// and read its pagos.
		servidor = new ServidorJuego(app.getString(R.string.game_url), new JSONObject(SESION));
		// The WAC payment service is cleared and vende is called with no item; compraConWac calls
		// vende again with an item.
		WacNapiContext.getInstance().setPaymentService(null);
		AndroidWacPaymentService.vende();
	}

	@After
	public void parar() {
		servidor.parar();
	}

	/**
	 * A null datos leaves out the extra. setup() runs create, start and resume, and idle() then
	 * runs what they posted.
	 */
	Escudos abrir(String datos) {
		Intent intent = new Intent(app, Escudos.class);
		if (datos != null) intent.putExtra("datos", datos);
		controller = Robolectric.buildActivity(Escudos.class, intent).setup();
		idle();
		return controller.get();
	}

	static void idle() {
		// Runs the main-looper tasks due within one simulated second, such as AsyncTask results
		// and posted billing callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String texto(View vista, int id) {
		return ((TextView)vista.findViewById(id)).getText().toString();
	}

	static String mostrados(Escudos escudos) {
		return ((TextView)escudos.findViewById(R.id.esc_escudos)).getText().toString();
	}

	/**
	 * Row 0 is the free-shields row, so row i shows catalogue entry i-1.
	 */
	static View fila(Escudos escudos, int i) {
		return ((LinearLayout)escudos.findViewById(R.id.lista)).getChildAt(i);
	}

	static void comprar(Escudos escudos, int i) {
		fila(escudos, i).findViewById(R.id.iesc_bot_buy).performClick();
		idle();
	}

	static String mensaje() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String textoDB(String seccion, String clave) {
		return Database.db.getTextoDB(seccion, clave);
	}

	// La lista muestra la fila gratis y una fila por paquete; los escudos se ven
	@Test
	public void abreLaTienda() {
		Escudos escudos = abrir(DATOS);
		// The free row plus the two catalogue packages.
		assertEquals(3, ((LinearLayout)escudos.findViewById(R.id.lista)).getChildCount());
		assertEquals("", texto(fila(escudos, 0), R.id.iesc_escudos));
		assertEquals("Consigue escudos gratis", texto(fila(escudos, 0), R.id.iesc_precio));
		assertEquals("500", texto(fila(escudos, 2), R.id.iesc_escudos));
		// The catalogue price "3.99" is shown with € appended.
		assertEquals("3.99€", texto(fila(escudos, 2), R.id.iesc_precio));
		assertEquals("Comprar", texto(fila(escudos, 2), R.id.iesc_bot_buy));
		assertEquals("Tienes", texto(escudos.findViewById(android.R.id.content), R.id.escudos_comun_tienes));
		assertEquals("120", mostrados(escudos));
	}

	@Test
	public void sinCatalogoSoloLaFilaGratisYSinDatosSeCierra() {
		Escudos escudos = abrir("{\"session\":" + SESION + "}");
		assertEquals(1, ((LinearLayout)escudos.findViewById(R.id.lista)).getChildCount());
		// Without the datos extra the screen finishes itself.
		assertTrue(abrir(null).isFinishing());
	}

	// Al volver a la pantalla se pide la cabecera al servidor; una respuesta que no es JSON no cambia nada
	@Test
	public void refrescaLaCabecera() throws Exception {
		Escudos escudos = abrir(DATOS);
		servidor.sesion.put("escudos", "300");
		// Pausing and resuming triggers a header request to the stub server; idle delivers the
		// reply.
		controller.pause().resume();
		idle();
		assertEquals("300", mostrados(escudos));

		servidor.parar();
		// Binds the freed game-URL port with a server whose body is not JSON.
		HttpServer roto = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(NetUtils.gameURL).getPort()), 0);
		roto.createContext("/", peticion -> {
			// 6 is the byte length of "<html>".
			peticion.sendResponseHeaders(200, 6);
			peticion.getResponseBody().write("<html>".getBytes());
			peticion.close();
		});
		roto.start();
		try {
			controller.pause().resume();
			idle();
			// The unparsable reply is dropped, so the header keeps 300 from the previous refresh.
			assertEquals("300", mostrados(escudos));
		} finally {
			roto.stop(0);
		}
	}

	// El botón de un paquete abre los métodos de pago; sin Google Play, Google está tintado y avisa;
	// la tecla atrás cierra el panel y el botón atrás del pie sale de la pantalla
	@Test
	public void eligeUnPaquete() {
		Escudos escudos = abrir(DATOS);
		View panel = escudos.findViewById(R.id.ll_metododepago);
		assertEquals(View.GONE, panel.getVisibility());
		comprar(escudos, 1);
		assertEquals(View.VISIBLE, panel.getVisibility());
		ImageView google = escudos.findViewById(R.id.metp_google);
		// Without conGooglePlay no billing service binds, so the Google icon stays tinted and
		// warns on click.
		assertNotNull(google.getColorFilter());
		assertEquals(View.GONE, escudos.findViewById(R.id.metp_google_on).getVisibility());
		assertEquals(View.INVISIBLE, escudos.findViewById(R.id.metp_wac_on).getVisibility());
		google.performClick();
		assertEquals(textoDB("pasarela", "mas_metodos"), mensaje());

		// The back key is consumed and only closes the panel.
		assertTrue(escudos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(escudos.isFinishing());
		// The footer button is wired by CommonActivity to myFinish.
		escudos.findViewById(R.id.pie_boton_atras).performClick();
		assertTrue(escudos.isFinishing());
	}

	/**
	 * Registers the stub for the same action and package BillingService binds with, so the bind
	 * succeeds and queued requests run on connection.
	 */
	MarketBillingService conGooglePlay() {
		MarketBillingService play = new MarketBillingService(app);
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), play);
		return play;
	}

	// Compra por Google Play; el pedido llega al servidor y el aviso PURCHASED suma los escudos
	@Test
	public void compraConGooglePlay() throws Exception {
		// With setVende(true) the purchase completes, and the header goes from 120 to 220.
		conGooglePlay().setVende(true);
		Escudos escudos = abrir(DATOS);
		comprar(escudos, 1);
		ImageView google = escudos.findViewById(R.id.metp_google);
		assertNull(google.getColorFilter());
		google.performClick();
		idle();
		// "$$$" in the stored text is replaced by the package's 100 shields.
		assertEquals(textoDB("pasarela", "compra_checkout_ok").replace("$$$", "100"), mensaje());
		assertEquals("220", mostrados(escudos));
		// Waits up to 100 × 50 ms = 5 s for the payment to reach the stub server.
		for (int i = 0; i < 100 && servidor.pagos.isEmpty(); i++) Thread.sleep(50);
		Map<String, String> pago = servidor.pagos.get(0);
		assertEquals("100", pago.get("escudos"));
		assertEquals("0.99", pago.get("pvp"));
		assertFalse(pago.get("oid").isEmpty());
		// Only user_rm is sent from the session.
		assertEquals("{\"user_rm\":\"77\"}", pago.get("misesion"));
		assertEquals("220", servidor.sesion.getString("escudos"));
	}

	// Sin id de producto no hay Google; una cancelación o un aviso sin payload legible no dan escudos
	@Test
	public void compraCanceladaOSinPayloadLegible() {
		MarketBillingService play = conGooglePlay();
		play.setVende(true);
		Escudos escudos = abrir(DATOS);
		// Row 2 has an empty product id, so Google stays tinted even with the service bound.
		comprar(escudos, 2);
		assertNotNull(((ImageView)escudos.findViewById(R.id.metp_google)).getColorFilter());
		comprar(escudos, 1);
		play.setVende(false);
		escudos.findViewById(R.id.metp_google).performClick();
		idle();
		assertEquals(textoDB("pasarela", "compra_checkout_canceled"), mensaje());

		// setPackage targets the app's own BillingReceiver. purchaseState 0 is PURCHASED, but the
		// payload is not JSON, so the expected outcome is the error message and still 120 shields.
		app.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).setPackage(app.getPackageName())
				.putExtra(Consts.INAPP_SIGNED_DATA, "{\"orders\":[{\"productId\":\"escudos_100\",\"purchaseState\":0,"
						+ "\"developerPayload\":\"no-es-json\"}]}"));
		idle();
		assertEquals(textoDB("pasarela", "compra_checkout_error"), mensaje());
		assertEquals("120", mostrados(escudos));
	}

	// PayPal: aceptar abre el navegador con la compra; cancelar no abre nada
	@Test
	public void pagaConPayPal() {
		// The prefix joined with user_rm 77 gives cod:AND77 in item_name.
		Escudos.setPaypalPrefix("AND");
		Escudos escudos = abrir(DATOS);
		comprar(escudos, 1);
		escudos.findViewById(R.id.metp_paypal).performClick();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(textoDB("pasarela", "info_paypal"), mensaje());
		// The neutral button accepts; the positive one, below, cancels.
		dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent navegador = shadowOf(escudos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navegador.getAction());
		assertEquals("Compra de 100 escudos \"FM Core\" cod:AND77", navegador.getData().getQueryParameter("item_name"));
		// The first package, in row 1, is expected as item_number 0.
		assertEquals("0", navegador.getData().getQueryParameter("item_number"));
		assertEquals("0.99", navegador.getData().getQueryParameter("amount"));
		assertEquals(NetUtils.gameURL + "paypal/ipn.php", navegador.getData().getQueryParameter("notify_url"));

		comprar(escudos, 1);
		escudos.findViewById(R.id.metp_paypal).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(shadowOf(escudos).getNextStartedActivity());
	}

	// WAC: el paquete con producto WAC lo muestra; reserva, captura y pago completado llegan al servidor
	@Test
	public void compraConWac() throws Exception {
		// Gives vende an item with id wac_500; row 2, the 500-shield package, then shows the WAC
		// marker.
		AndroidWacPaymentService.vende(new Item("wac_500", "500 escudos"));
		Escudos escudos = abrir(DATOS);
		comprar(escudos, 2);
		assertEquals(View.VISIBLE, escudos.findViewById(R.id.metp_wac_on).getVisibility());
		escudos.findViewById(R.id.metp_wac).performClick();
		Intent reserva = shadowOf(escudos).getNextStartedActivity();
		assertEquals("wac_500", reserva.getStringExtra(AndroidWacPaymentService.EXTRA_ITEM_ID));

		// Result code 2008 with an access token makes the screen start a capture activity carrying
		// that token.
		shadowOf(escudos).receiveResult(reserva, 2008,
				new Intent().putExtra(AndroidWacPaymentService.EXTRA_ACCESS_TOKEN, "token-1"));
		Intent captura = shadowOf(escudos).getNextStartedActivity();
		assertEquals("token-1", captura.getStringExtra(AndroidWacPaymentService.EXTRA_ACCESS_TOKEN));
		// Result 2001 shows the completed message and sends a payment with oid from the code and
		// pvp from the amount.
		shadowOf(escudos).receiveResult(captura, 2001, new Intent()
				.putExtra(AndroidWacPaymentService.EXTRA_CODE, "WAC-9")
				.putExtra(AndroidWacPaymentService.EXTRA_AMOUNT, "3.99"));
		assertEquals(textoDB("escudos", "wac_pago_completado"), mensaje());
		idle();
		Map<String, String> pago = servidor.pagos.get(0);
		assertEquals("500", pago.get("escudos"));
		assertEquals("WAC-9", pago.get("oid"));
		assertEquals("3.99", pago.get("pvp"));

		// Result 2002 on the reservation shows the not-completed message.
		shadowOf(escudos).receiveResult(reserva, 2002, new Intent());
		assertEquals(textoDB("escudos", "wac_no_completado"), mensaje());
	}

	// La fila gratis pide a Tapjoy su vídeo y sus ofertas
	@Test
	public void escudosGratis() {
		Escudos escudos = abrir(DATOS);
		comprar(escudos, 0);
		Intent ofertas = shadowOf(escudos).getNextStartedActivity();
		assertEquals(TapjoyConnect.ACTION_OFFERS, ofertas.getAction());
	}

	// Con la versión obsoleta se vuelve al Login
	@Test
	public void versionObsoletaVaAlLogin() {
		// Reset first, so the last assertion proves the screen set it.
		Login.firstTime = false;
		Escudos escudos = abrir(DATOS.replace("\"version_obsoleta\":\"0\"", "\"version_obsoleta\":\"1\""));
		Intent login = shadowOf(escudos).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// The flags must be exactly CLEAR_TOP and NO_ANIMATION.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION, login.getFlags());
		assertTrue(Login.firstTime);
	}

	// Sin jugar, la cabecera de configuración; con datos del servidor los botones "+" se desactivan
	@Test
	public void sinJugarCabeceraDeConfiguracion() {
		// jugando is set to "0" in the database before opening, as well as in the received
		// session.
		Database.db.setVarSession("jugando", "0");
		Escudos escudos = abrir(DATOS.replace("\"jugando\":\"1\"", "\"jugando\":\"0\""));
		assertEquals(textoDB("mi_cuenta", "cerrar_ses"), texto(escudos.findViewById(android.R.id.content), R.id.cab_bot_logout));
		TextView mas = escudos.findViewById(R.id.hd_boton_plusshields);
		assertEquals("+", mas.getText().toString());
		assertFalse(mas.isEnabled());
		// 0xFF888888 is opaque grey in ARGB.
		assertEquals(0xFF888888, mas.getCurrentTextColor());
		assertFalse(escudos.findViewById(R.id.hd_boton_plusbudget).isEnabled());
	}
}
