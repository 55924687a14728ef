/*
 * Sells packs of shields through four routes: Google Play in-app billing, PayPal in the browser,
 * WAC carrier billing, and Tapjoy offers. onCreate loads the WAC credentials, sets up WAC and
 * Google billing, then builds the pack rows from receivedData into the static BILLING_CATALOG.
 * Tapping a row stores its index in rowSelected and opens the payment-method panel. Each checkout
 * listener then reads the catalog entry at that index. Results come back asynchronously: Google
 * through EscudosPurchaseObserver, and WAC through onActivityResult. Failure dialogs are posted
 * through mHandler, and purchases are reported to server scripts.
 */
package com.valtavo.fmcore;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.billing.BillingService;
import com.valtavo.billing.Consts;
import com.valtavo.billing.PurchaseDatabase;
import com.valtavo.billing.PurchaseObserver;
import com.valtavo.billing.ResponseHandler;
import com.valtavo.compat.Compatibility;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Base64;
import com.valtavo.utils.Database;
import com.valtavo.utils.NetUtils;
import com.valtavo.utils.iPhoneDialog;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyVideoNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.wacapps.napi.android.AndroidWacPaymentService;
import net.wacapps.napi.android.WacNapiContext;
import net.wacapps.napi.api.NapiException;
import net.wacapps.napi.api.WacEndpoints;
import net.wacapps.napi.resource.jaxb.Item;
import net.wacapps.napi.resource.jaxb.ReservedTransaction;
import net.wacapps.napi.resource.jaxb.Transaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the shield shop; it also receives Tapjoy video callbacks, which only log.
 */
public class Escudos extends CommonActivity implements TapjoyVideoNotifier {
	// Debug
	private static final String TAG = "WACSAMPLE";
	private static final boolean DEBUG = true;
	
	// Prefijo que se antepone al código de usuario en PayPal
	private static String PAYPAL_PREFIX = "";
	
	
	// WAC Billing
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	/**
	 * Dialog ids passed to showDialog; DIALOG_CHARGE_PAYMENT_FAIL is always paired with a Bundle
	 * whose "failMessage" key carries the text.
	 */
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_TRANSACTIONS_LIST_SUCCESS = 3;
	private static final int DIALOG_TRANSACTIONS_LIST_FAIL = 4;
	private static final int DIALOG_CHARGE_PAYMENT_FAIL = 6;
	private static final int DIALOG_TRANSACTIONS_CHECK_SUCCESS = 7;
	
    /**
     * Parallel to precios, idItems and BILLING_CATALOG: index i describes catalog row i, as tagged
     * on its buy button.
     */
    String[] escudos;
	String[] precios;
	
	/**
	 * Dismissed when WAC setup finishes, if it has been set.
	 */
	private ProgressDialog pd;
	
	/**
	 * The panel's first child is the animated box; the panel itself is what gets shown or hidden.
	 */
	LinearLayout lista = null;
	TextView tvEscudos = null;
	LinearLayout llMetodosDePago = null;
	ImageView botGoogleCheckout = null;
    ImageView botPayPalCheckout = null;
    
	ImageView botWacCheckout = null;
	
	// Estado
	
	int rowSelected = -1;
	/**
	 * True when Google billing reports support, set both by the synchronous check in onCreate and
	 * by the observer callback.
	 */
	boolean inAppBilling = false;
	/**
	 * Whether the Google button may start a purchase for the current row; when false, its listener
	 * shows the "more methods" text instead.
	 */
	boolean bBotGoogleCheckoutOn = false;
	/**
	 * Whether the WAC button is active.
	 */
	boolean bBotWac = false;

	// InAppBilling (Google Play)
    private EscudosPurchaseObserver mEscudosPurchaseObserver;
    /**
     * Created in onCreate and released in onDestroy, which unbinds the service and closes the
     * database.
     */
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
    
    /**
     * WAC credentials from the asset wac.properties; initializeWac, InitializeWACTask,
     * verificarCredenciales and oclWacCheckout all read it.
     */
    private Properties mProps = null;
    
    //Wac
	private AndroidWacPaymentService mService = null;
	/**
	 * Not read or written by any shown method.
	 */
	private ArrayList<HashMap<String, String>> mOwnedItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Used to post dialogs to the UI thread from callbacks and from the WAC background task.
	 */
	Handler mHandler;
	
    /**
     * Property key for the WAC application id, used both for setup and as the merchant id at
     * checkout.
     */
    private static final String WAC_APPID_KEY = "wac.appid";

	/**
	 * The session variable "jugando" selects which of the two layouts is current and which is the
	 * configuration layout. The WAC service must exist before verificarCredenciales runs, and the
	 * list is built last, from receivedData.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With "jugando" equal to "0", the configuration variant becomes the shown layout.
		if (Database.db.getVarSession("jugando", "").equals("0")){
    		currentLayout=R.layout.escudos_conf;
    		currentConfLayout=R.layout.escudos;
    	}
    	else{
    		currentLayout=R.layout.escudos;
    		currentConfLayout=R.layout.escudos_conf;
    	}
		currentHelpPage="portada&ancla=escudos";
		currentConsejero=null;
		// The base onCreate needs the layout and help fields set above, so they are assigned
		// before this call.
		super.onCreate(savedInstanceState);
		TapjoyConnect.requestTapjoyConnect(context, TAPJOY_API_ID, TAPJOY_API_KEY);
    	// Tapjoy tracks offers by the session's user_rm, or "0" when it is unset.
    	TapjoyConnect.getTapjoyConnectInstance().setUserID(Database.db.getVarSession("user_rm", "0"));

    	actualizarTextosEscudos();
		
	    lista = findViewById(R.id.lista);
	    tvEscudos = findViewById(R.id.esc_escudos);
	    llMetodosDePago = findViewById(R.id.ll_metododepago);
	    botGoogleCheckout = findViewById(R.id.metp_google);
	    botPayPalCheckout = findViewById(R.id.metp_paypal);
	    botWacCheckout = findViewById(R.id.metp_wac);
		// The payment panel starts hidden and only opens after a row is tapped.
		llMetodosDePago.setVisibility(View.GONE);
		mHandler = new Handler();
		
				//Cargamos el fichero de propiedades con las credenciales WAC	
		if(mProps == null){
			// The Properties object is created only after the asset stream opens, so an
			// IOException here leaves mProps null.
			try {
				InputStream propsStream = this.getResources().getAssets().open("wac.properties");
				mProps = new Properties();
				mProps.load(propsStream);
				Log.d(TAG, "The properties are now loaded: " + mProps.stringPropertyNames());				
				Log.v(TAG,"carga Propiedades WAC");
				
			} catch (IOException e) {
				Log.e(TAG,"error al cargar fichero propiedades");
				System.err.println("Failed to open wac property file");
				e.printStackTrace();
			}
		}		
		// Must come after the properties load, because both WAC setup and the credential check
		// read mProps.
		initializeWac();
				
		//verificación WAC	
		verificarCredenciales();
		
		// Pagos
	    botPayPalCheckout.setOnClickListener(oclPayPalCheckout);
	    
	    // InAppBilling
	    // Create the purchase observer and database.  These provide callbacks
        // for in-app billing.
        mEscudosPurchaseObserver = new EscudosPurchaseObserver(handler);
        // setContext must precede checkBillingSupported, which the service needs a context for.
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        mPurchaseDatabase = new PurchaseDatabase(this);
        
        // The observer is also registered in onStart and unregistered in onStop, so callbacks only
        // arrive while the screen is started.
        ResponseHandler.register(mEscudosPurchaseObserver);
                
        // Check if billing is supported.
        if (mBillingService.checkBillingSupported() ) {
        	// This records the immediate answer; the observer's onBillingSupported may later
        	// overwrite it.
        	inAppBilling=true;
			myLog("ERIC", "inApp : true");
		}
        else{
        	inAppBilling=false;
			myLog("ERIC", "inApp : false");
        }
        
        // se actualizan datos con lo que lleguen del servidor
	    actualizarDatos(receivedData);
	    // Rebuilds BILLING_CATALOG, which the WAC setup task's onPostExecute then annotates; that
	    // callback runs on the UI thread, so it cannot run before this onCreate returns.
	    populateList();
	}
	
	/**
	 * On every start, the observer is re-registered, and the user is sent back to Login when
	 * "version_obsoleta" is "1". That is also the default when the variable is missing.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		myLog("andres", "ENTRA EN EL ON-start DE ESCUDOS!!");
        // Register the observer to be notified of in-app billing events
        ResponseHandler.register(mEscudosPurchaseObserver);
        
        if (Database.db.getVarSession("version_obsoleta", "1").equals("1")) {
    		Intent loginAct = new Intent(context, Login.class);
    		// CLEAR_TOP drops the activities above Login from the back stack instead of stacking a
    		// new one.
    		loginAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		loginAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		Login.firstTime = true;
    		myStartActivity(loginAct);
    		Compatibility.Activity_overridePendingTransition(me, R.anim.slide_in_left, R.anim.slide_out_right);
		}

	}
	
	/**
	 * Stops in-app billing callbacks from reaching this screen while it is not visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(mEscudosPurchaseObserver);		
	}
	
	/**
	 * Releases the purchase database and the billing service binding that onCreate created.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        mPurchaseDatabase.close();
        mBillingService.unbind();
    }	

    /**
     * Back first closes an open payment panel and consumes the key; only with the panel hidden
     * does it reach the base handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (llMetodosDePago.getVisibility()==View.VISIBLE){
	    		closeMetodosDePago();
	    		return true;
	    	}
	    }
    	return super.onKeyDown(keyCode, event);
    }


    /**
     * Purchase observer for the in-app billing events of this screen.
     */
    private class EscudosPurchaseObserver extends PurchaseObserver {
        /**
         * Passes the activity and handler to the base observer, which uses them to deliver billing
         * callbacks.
         */
        public EscudosPurchaseObserver(Handler handler) {
            super(Escudos.this, handler);
        }

        /**
         * Keeps inAppBilling in step with the billing service's answer; oclComprar reads it on
         * every row tap.
         */
        @Override
        public void onBillingSupported(boolean supported) {
            if (Consts.DEBUG) {
                Log.i(TAG, "supported: " + supported);
            }
            if (supported) {
                myLog("Billing supported");
                inAppBilling=true;
            } else {
				myLog("Billing unsupported");
                inAppBilling=false;
            }
        }

        /**
         * A PURCHASED state is the only one that credits shields. Every state is logged, with the
         * developer payload when present.
         */
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
			myLog("Escudos.java: Entramos en onPurchaseStateChange");
            if (Consts.DEBUG) {
                Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            }

            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }

			myLog(purchaseState + " " + itemId + " " + quantity + " " + purchaseTime + " " + developerPayload);

            
            // The payload is the web-safe Base64 JSON that oclGoogleCheckout sent. Any decoding or
            // parse error leaves payload null and leads to the error dialog.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
            	JSONObject payload = null;
            	if (developerPayload!=null){
            		try{
            			payload = new JSONObject(new String(Base64.decodeWebSafe(developerPayload)));
            		}
            		catch(Exception e){
            		}
            	}
            	if (payload!=null){
            		// optInt parses the string that CatalogEntry stored under "esc". For example,
            		// a session count of 10 plus esc 25 stores "35", with cab_escudos as the
            		// fallback when the session has no value.
            		int iEscudos = payload.optInt("esc", 0);
            		// TODO PROVISIONAL. DEBE HACERLO EL SERVIDOR
            		Database.db.setVarSession("escudos", ""+(Database.db.getVarSessionInt("escudos", cab_escudos)+iEscudos));
            		// Null data refreshes the header and the shield label from the session values
            		// only.
            		actualizarCabecera(null);
            		actualizarDatos(null);
            		// The text's "$$$" placeholder is replaced with the number of shields just
            		// bought.
            		showDialog(Database.db.getTextoDB("pasarela", "compra_checkout_ok").replace("$$$", ""+iEscudos));
            		
            		
            	}
            	else{
            		showDialog(Database.db.getTextoDB("pasarela", "compra_checkout_error"));
            	}
            }
        }

        /**
         * Handles the billing service's reply to requestPurchase. Only RESULT_OK reports to the
         * server; a cancel and any other code both show the "canceled" text.
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            if (Consts.DEBUG) {
                Log.d(TAG, request.mProductId + ": " + responseCode);
            }
			myLog("ERIC", "Escudos.java: responseCode="+responseCode);

            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Fields missing from the payload, or a payload that fails to decode, leave empty
                // strings, and the report is still sent.
                try {
                	// Se envía informacion al servidor
                	String oid = "";
                	String pvp = "";
                	String esc = "";
                	
                	try{
                		JSONObject payload = new JSONObject(new String(Base64.decodeWebSafe(request.mDeveloperPayload)));
                		oid = payload.optString("oid");
                		pvp = payload.optString("pvp");
                		esc = payload.optString("esc");
                	}
                	catch(Exception e){
                		e.printStackTrace();
                	}
					final String foid = oid;
					final String fpvp = pvp;
					final String fesc = esc;
					// The report runs on its own thread so the network call stays off the UI
					// thread. The user id travels as a small JSON object in "misesion".
					new Thread(new Runnable(){
						public void run(){
							NetUtils.doConnect("pagos_envio_android.php",
									"oid="+foid+"&pvp="+fpvp+"&escudos="+fesc+"&misesion={\"user_rm\":\""+Database.db.getVarSession("user_rm")+"\"}");
						}
					}).start();

                	if (Consts.DEBUG) {
                        Log.i(TAG, "purchase was successfully sent to server");
                    }
                    logProductActivity(request.mProductId, "sending purchase request");
                } catch (Exception e) {
                	e.printStackTrace();
                    if (Consts.DEBUG) {
                        Log.i(TAG, "error procesing purchaseResponse");
                    }
                    showDialog(Database.db.getTextoDB("error", "compra_error"));
                }
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                if (Consts.DEBUG) {
                    Log.i(TAG, "user canceled purchase");
                }
                logProductActivity(request.mProductId, "dismissed purchase dialog");
                showDialog(Database.db.getTextoDB("pasarela", "compra_checkout_canceled"));
            } else {
                if (Consts.DEBUG) {
                    Log.i(TAG, "purchase failed");
                }
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
                showDialog(Database.db.getTextoDB("pasarela", "compra_checkout_canceled"));
            }
        }

        /**
         * A successful restore sets "db_initialized" in the activity's private preferences; errors
         * are only logged.
         */
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                if (Consts.DEBUG) {
                    Log.d(TAG, "completed RestoreTransactions request");
                }
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("db_initialized", true);
                edit.commit();
            } else {
                if (Consts.DEBUG) {
                    Log.d(TAG, "RestoreTransactions error: " + responseCode);
                }
            }
        }
    }
	
	/**
	 * The panel is hidden only in onAnimationEnd, so the zoom-out stays visible until it finishes;
	 * hiding it right away would cut the animation.
	 */
	private void closeMetodosDePago(){
		// Animación Bot
		Animation zoom = AnimationUtils.loadAnimation(context, R.anim.zoom_out_center);
		zoom.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
			    llMetodosDePago.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		// Only the panel's first child is animated; the panel itself stays visible until the
		// animation ends.
		llMetodosDePago.getChildAt(0).startAnimation(zoom);
	}
	
	/**
	 * Makes the panel visible before animating, since the animation would not show on a hidden
	 * view.
	 */
	private void openMetodosDePago(){
		llMetodosDePago.setVisibility(View.VISIBLE);
		myStartAnimation(llMetodosDePago.getChildAt(0), R.anim.zoom_in_center);
	}
	
	/**
	 * Home stays shown unless data is non-null and "jugando" is "0". In that case the budget and
	 * shield "more" buttons are disabled and greyed out.
	 */
	@Override
	protected void actualizarDatos(JSONObject data){
	    // Shows the session's shield count, or an empty label when it is unset.
	    tvEscudos.setText(""+Database.db.getVarSession("escudos", ""));
        // Cerrar sesión (jugando = 0) / Home (jugando = 1)
        boolean mostrarHome = true;

        // se extraen los datos de la sesion
        if (data != null) {
	        // The session object is read here but not used; visibility depends only on the
	        // "jugando" session variable.
	        data.optJSONObject("session");
            if (Database.db.getVarSession("jugando", "").equals("0")){
                mostrarHome = false;
            }
            else{
            	mostrarHome = true;
            }
        }
        
        if (mostrarHome) {
        	myLog("ERIC", "Escudos.java: Debería mostrarse botón Home"); 
            findViewById(R.id.pie_boton_home).setVisibility(View.VISIBLE);
        }
        else {
			myLog("ERIC", "Escudos.java: NO debería mostrarse botón Home"); 
            findViewById(R.id.hd_boton_plusbudget).setEnabled(false);
            findViewById(R.id.hd_boton_plusshields).setEnabled(false);
            ((TextView)findViewById(R.id.hd_boton_plusbudget)).setTextColor(0xFF888888);
            ((TextView)findViewById(R.id.hd_boton_plusshields)).setTextColor(0xFF888888);
        }
        
	    // The base update runs after this screen's own widgets have been set.
	    super.actualizarDatos(data);
	}

	/**
	 * Runs the base header refresh first, so cab_escudos holds the new count when it is copied to
	 * this screen's label.
	 */
	@Override
	protected void actualizarCabecera(JSONObject data) {
	    super.actualizarCabecera(data);
		// The check covers calls made before onCreate has looked up the label.
		if (tvEscudos!=null) tvEscudos.setText(""+cab_escudos);
		myLog("ERIC", "Escudos.java: actualizarCabecera(). Disponible: "+formatearDinero(Database.db.getVarSessionInt("disponible", 0)));
	}

	/**
	 * The prefix is static, so it applies to every instance, and is placed before user_rm in the
	 * PayPal item text.
	 */
	public static void setPaypalPrefix(String prefix) {
		PAYPAL_PREFIX = prefix;
	}
	
	/**
	 * One pack for sale. The payload JSON starts with "esc" and "pvp" as strings;
	 * oclGoogleCheckout later adds "oid", and the whole object is sent as the Google developer
	 * payload.
	 */
	static private class CatalogEntry {
        public String sku;
        public String escudos;
        public String precio;
        public int refCode;
        public JSONObject payload;
        public Consts.Managed managed;
        //Wac
        public String itemIdWac;
        public String nameWac;

        /**
         * Builds the default payload; for example, 100 shields at 1.99 give
         * {"esc":"100","pvp":"1.99"}.
         */
        public CatalogEntry(String sku, String escudos, String precio, Consts.Managed managed) {
            this.sku = sku;
            this.escudos = escudos;
            this.precio = precio;
            this.managed = managed;
            try {
				this.payload = new JSONObject("{}");
				this.payload.put("esc", ""+escudos);
				this.payload.put("pvp", ""+precio);
            } catch (JSONException e) {
				e.printStackTrace();
				
			}
        }
    	/**
    	 * Takes a ready-made payload string; if it is not valid JSON, payload stays null.
    	 */
    	public CatalogEntry(String sku, String escudos, String precio, Consts.Managed managed, String payload) {
            this.sku = sku;
            this.escudos = escudos;
            this.precio = precio;
            this.managed = managed;
            try {
				this.payload = new JSONObject(payload);
            } catch (JSONException e) {
				e.printStackTrace();
				
			}
            
        }
        //Wac
        public CatalogEntry(String sku, String escudos, String precio, Consts.Managed managed, String itemIdWac, String nameWac) {
            // WAC variant: the same default payload, plus the WAC item id and name.
            this.sku = sku;
            this.escudos = escudos;
            this.precio = precio;
            this.managed = managed;
            this.itemIdWac = itemIdWac;
            this.nameWac = nameWac;
            try {
				this.payload = new JSONObject("{}");
				this.payload.put("esc", ""+escudos);
				this.payload.put("pvp", ""+precio);
            } catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }

	// Catálogo de paquetes de escudos a la venta
	static private CatalogEntry[] BILLING_CATALOG = null; 
	/**
	 * Product ids from the catalog, indexed like escudos and precios.
	 */
	String[] idItems; 
	
	/**
	 * Closes the screen when there is no server data. Otherwise it rebuilds the list: first an
	 * offers row, then one row per catalog pack. For example, three packs give four rows and
	 * arrays of length 3.
	 */
	void populateList() {
		Log.v(TAG,"populateList");
	    if (receivedData==null){
	    	if (Compatibility.debuggable) Log.e(TAG, "**** Escudos.java: receivedData == null !!!");
	    	myFinish();
	    }
	    else{
		    // When this array is missing, only the offers row is shown and BILLING_CATALOG keeps
		    // its earlier contents.
		    JSONArray catalogo = receivedData.optJSONArray("datos_catalogo");
	    
		    
		    // Clears old rows so that calling this again does not duplicate them.
		    lista.removeAllViews();
		    LayoutInflater inflate = LayoutInflater.from(context);
		    View view = inflate.inflate(R.layout.item_escudos, lista, false);	
		    actualizarTextosEscudosItemEscudos(view);
			((TextView)view.findViewById(R.id.iesc_escudos)).setText("");
			((TextView)view.findViewById(R.id.iesc_precio)).setText(Database.db.getTextoDB("recompensa", "tit_propia2"));
			// The offers row opens Tapjoy offers through its own listener. Its tag of -1 marks it
			// as outside the catalog, and oclComprar is never attached to it.
			TextView boton = view.findViewById(R.id.iesc_bot_buy);
			boton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TapjoyConnect.getTapjoyConnectInstance().initVideoAd(Escudos.this);
					TapjoyConnect.getTapjoyConnectInstance().showOffers();
				}
			});
			boton.setTag(-1);
			lista.addView(view);
		
		    if (catalogo!=null){
				// All four arrays are sized to the catalog, so a row's tag indexes each of them.
				idItems=new String[catalogo.length()];
				escudos=new String[catalogo.length()];
				precios=new String[catalogo.length()];
				BILLING_CATALOG = new CatalogEntry[catalogo.length()];
				// A JSONException stops the loop, so later slots of the arrays stay null and get
				// no row.
				for (int i=0; i<catalogo.length(); i++){
					try {
						JSONObject paquete = catalogo.getJSONObject(i);
						idItems[i]=paquete.optString("product");
						escudos[i]=paquete.optString("escudos");
						precios[i]=paquete.optString("precio");
						view = inflate.inflate(R.layout.item_escudos, lista, false);	
						actualizarTextosEscudosItemEscudos(view);
						((TextView)view.findViewById(R.id.iesc_escudos)).setText(escudos[i]);
						((TextView)view.findViewById(R.id.iesc_precio)).setText(precios[i]+"€");
						boton = view.findViewById(R.id.iesc_bot_buy);
						boton.setOnClickListener(oclComprar);
						boton.setTag(i);
						lista.addView(view);

				        // Google packs are sent as UNMANAGED items; itemIdWac is filled in later
				        // by InitializeWACTask.
				        BILLING_CATALOG[i] = new CatalogEntry(idItems[i], escudos[i], precios[i], Consts.Managed.UNMANAGED);
						
					}
					catch (JSONException e) {
						break;
					}
				} // for
		    }
		    
	    }
	}
	
	/**
	 * Sets up the panel for the tapped row, using the button tag as the catalog index.
	 */
	View.OnClickListener oclComprar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			rowSelected = (Integer)v.getTag();
			// Google is offered only when billing is supported, the session config
			// CONFIG_ANDROID_INAPPBILLING is 1, and the pack has a non-empty sku.
			if (inAppBilling && Database.db.getVarSessionInt("CONFIG_ANDROID_INAPPBILLING", 0)==1 && !BILLING_CATALOG[rowSelected].sku.equals("") ) {
				bBotGoogleCheckoutOn = true;
				botGoogleCheckout.setOnClickListener(oclGoogleCheckout);
				iPhoneDialog.tintView(botGoogleCheckout, 0);
				findViewById(R.id.metp_google_on).setVisibility(View.VISIBLE);
			}
			else{
				bBotGoogleCheckoutOn = false;
				// The listener is attached in both cases, so tapping a disabled Google button
				// shows the "more methods" message instead of doing nothing. The tint dims the
				// button.
				botGoogleCheckout.setOnClickListener(oclGoogleCheckout);
				iPhoneDialog.tintView(botGoogleCheckout, 0xF0000000);
				findViewById(R.id.metp_google_on).setVisibility(View.GONE);
			}
			//Comprobacion WAC
			if(BILLING_CATALOG[rowSelected].itemIdWac == null){
				// Packs with no WAC match get no WAC listener, so tapping that button does
				// nothing.
				findViewById(R.id.metp_wac_on).setVisibility(View.INVISIBLE);
				botWacCheckout.setOnClickListener(null);
			}
			else{
				findViewById(R.id.metp_wac_on).setVisibility(View.VISIBLE);
				botWacCheckout.setOnClickListener(oclWacCheckout);
			}
			
			openMetodosDePago();
		}
	};
	
	/**
	 * Starts a Google purchase for rowSelected, or explains that the method is unavailable.
	 */
	View.OnClickListener oclGoogleCheckout = new View.OnClickListener() {
        public void onClick(View v) {
        	if (!bBotGoogleCheckoutOn){
        		showDialog(Database.db.getTextoDB("pasarela", "mas_metodos"));
        		
        	}
        	else {
	        	try {
					// The current time in milliseconds becomes the order id in the shared entry's
					// payload; a later checkout of the same pack overwrites it.
					BILLING_CATALOG[rowSelected].payload.put("oid", System.currentTimeMillis());
					myLog("ERIC","Escudos.java: Hemos añadido oid al payload en Checkout");
				} catch (JSONException e) {
					myLog("ERIC","Escudos.java: No hemos podido añadir oid al payload en Checkout");
				}
				myLog("ERIC","Escudos.java: Payload enviado: "+Base64.encodeWebSafe(BILLING_CATALOG[rowSelected].payload.toString().getBytes(), false));
	            try {
					// The payload goes out as web-safe Base64 JSON, and the observer decodes it
					// the same way. Exceptions are only printed, and the panel closes either way.
					mBillingService.requestPurchase(BILLING_CATALOG[rowSelected].sku, Base64.encodeWebSafe(BILLING_CATALOG[rowSelected].payload.toString().getBytes(), false));
	            } catch (Exception e) {
					e.printStackTrace();
				}
				closeMetodosDePago();
	            
        	}
        }
    };
    
    /**
     * Shows an info dialog and then opens the PayPal payment page in the browser for the selected
     * pack.
     */
    View.OnClickListener oclPayPalCheckout = new View.OnClickListener() {
		public void onClick(View v) {
			iPhoneDialog dlg = new iPhoneDialog(Escudos.this);
			dlg.setTitle(Database.db.getTextoDB("pasarela", "txt_paypal"));
			dlg.setMessage(Database.db.getTextoDB("pasarela", "info_paypal"));
			dlg.setCancelable(false);
			dlg.setButton(DialogInterface.BUTTON_NEUTRAL, Database.db.getTextoDB("comun", "btn_aceptar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					// The item text names the pack, the app and a code made of PAYPAL_PREFIX plus
					// user_rm.
					String texto = Database.db.getTextoDB("pasarela", "txt_comprar")+" "+escudos[rowSelected]+" "+Database.db.getTextoDB("comun", "escudos")+" \""+getString(R.string.app_name)+"\" cod:"+PAYPAL_PREFIX+Database.db.getVarSession("user_rm");
					String url = "https://www.paypal.com/cgi-bin/webscr" +
							"?cmd=_xclick" +
							"&business=payments@shop.example" +
							"&lc=ES" +
							"&item_name=$$$" +
							"&item_number=###" +
							"&amount=@@@" +
							"&currency_code=EUR" +
							"&button_subtype=services&no_note=1&bn=ShopButton";
				// The placeholders are filled in: "$$$" with the URL-encoded text, "###" with the
				// row index, and "@@@" with the price. notify_url is appended after the
				// replacements, pointing at the game server's paypal/ipn.php.
				url=url.replace("$$$", URLEncoder.encode(texto)).replace("###", rowSelected + "").replace("@@@", precios[rowSelected]) + "&notify_url="+gameURL+"paypal/ipn.php";

					myLog("andres",url);
					myLog("andres","url paypal ->&notify_url="+gameURL+"paypal/ipn.php");
				Intent launchBrowser = new Intent(
    					"android.intent.action.VIEW",
    					 Uri.parse(url)
    					);
				startActivity(launchBrowser);
				}
			});
			// The cancel label sits on the positive button, and its listener does nothing, so the
			// dialog just closes.
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun", "btn_cancelar"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 
				}
			});
			dlg.show();
			
			// The panel closes as soon as the dialog is shown, without waiting for the user's
			// choice.
			closeMetodosDePago();
		}
	};
	
	/**
	 * WAC reports its outcomes through resultCode, not requestCode. Codes with no case are
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult called");
		final Bundle b = new Bundle();
		Transaction transaction;
		iPhoneDialog dlg;
		// The labels beside each case name the WAC outcome that each code stands for.
		switch(resultCode) {
			case 2001: // RESULT_PAYMENT_OK
				Log.d(TAG, "onActivityResult called + RESULT_PAYMENT_OK");
				//Mostramos dialogo
				dlg = new iPhoneDialog(this);
				dlg.setTitle("WAC");
				dlg.setMessage(Database.db.getTextoDB("escudos","wac_pago_completado")); 
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun","btn_aceptar"), (DialogInterface.OnClickListener)null);
				dlg.show();
				
				// Once the charge result is parsed, the server gets the selected pack's shields,
				// the charging code as oid and the charged amount as pvp.
				transaction = mService.processChargePaymentTransactionResults(data);
				
				//Se notifica el pago al servidor
				new ConnectToServerAsyncTask().execute(new Connect_Holder("pagos_wac_android.php", 
						"escudos="+BILLING_CATALOG[rowSelected].escudos+"&oid="+
					transaction.getAmountTransaction().getPaymentAmount().getChargingInformation().getCode()+
					"&pvp="+transaction.getAmountTransaction().getPaymentAmount().getChargingInformation().getAmount().toString(), 0, null, new Runnable(){
						public void run(){
						}
					}));
				
				// The panel closes only on success; the failure cases leave it open.
				closeMetodosDePago();
				break;
			case 2002: // RESULT_PAYMENT_BAD
				Log.d(TAG, "onActivityResult called + RESULT_PAYMENT_BAD");
				//Mostramos dialogo
				dlg = new iPhoneDialog(this);
				dlg.setTitle("WAC");
				dlg.setMessage(Database.db.getTextoDB("escudos","wac_no_completado")); 
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun","btn_aceptar"), (DialogInterface.OnClickListener)null);
				dlg.show();
				// processError posts the failure dialog with WAC's own message when one is
				// provided.
				processError(data);
				
				break;
			case 2006: // RESULT_OPERATOR_BAD
				Log.d(TAG, "onActivityResult called + RESULT_OPERATOR_BAD");
				//Mostramos dialogo
				dlg = new iPhoneDialog(this);
				dlg.setTitle("WAC");
				dlg.setMessage(Database.db.getTextoDB("escudos","wac_operador_invalido")); 
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun","btn_aceptar"), (DialogInterface.OnClickListener)null);
				dlg.show();
				
				processError(data);
				break;
			case 2007: // RESULT_CHECK_TRANSACTION_OK
				
				Log.d(TAG, "onActivityResult called + RESULT_CHECK_TRANSACTION_OK");
				try {
					// A transaction counts as checked only when it is non-null and has a server
					// reference code; anything else, including an exception, posts the failure
					// dialog.
					transaction = mService.processTransactionCheckResults(data);
					
					if ( transaction != null && 
						 transaction.getAmountTransaction().getServerReferenceCode() != null ) {
						Log.d (TAG,"Check Transaction Success!!! "+
								transaction.getAmountTransaction().getServerReferenceCode());
						showDialog(DIALOG_TRANSACTIONS_CHECK_SUCCESS);
					} else {
						b.putString("failMessage", "Invalid transaction!");
						mHandler.post(new Runnable(){
							public void run() {showDialog(DIALOG_CHARGE_PAYMENT_FAIL,b);
						}});
					}
				} catch (Exception e) {
					e.printStackTrace();
					b.putString("failMessage", "Invaid transaction!");
					mHandler.post(new Runnable(){
						public void run() {showDialog(DIALOG_CHARGE_PAYMENT_FAIL,b);
					}});
				}

				break;
			case 2003: // RESULT_TRANSACTION_LIST_OK
				
				Log.v(TAG, "RESULT_TRANSACTION_LIST_OK");
				// Only the number of transactions in the list is passed on to the dialog.
				int tSize = mService.processTransactionListResults(data).getPaymentTransactionList().getAmountTransaction().size();
				Log.d(TAG, "TxList size " + tSize);
				b.putInt("tSize", tSize);
				mHandler.post(new Runnable() { public void run() {showDialog(DIALOG_TRANSACTIONS_LIST_SUCCESS,b);}});
				
				break;
			case 2004: // RESULT_TRANSACTION_LIST_BAD
				
				Log.d(TAG, "onActivityResult called + RESULT_TRANSACTION_LIST_BAD");
				//Mostramos dialogo
				dlg = new iPhoneDialog(this);
				dlg.setTitle("WAC");
				dlg.setMessage("RESULT_TRANSACTION_LIST_BAD"); 
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, Database.db.getTextoDB("comun","btn_aceptar"), (DialogInterface.OnClickListener)null);
				dlg.show();
	
				processError(data);
				break;
			case 2008: // RESULT_RESERVE_PAYMENT_OK
				Log.d(TAG, "onActivityResult called + RESULT_RESERVE_PAYMENT_OK");
				
				// Reserving does not charge yet; capturePayment completes the reservation that
				// oclWacCheckout started.
				ReservedTransaction reserve = mService.processReservePaymentResults(data);
				Log.d(TAG, "got reserve with token " + (reserve.getAccessToken() != null));

				Log.v(TAG,"Dar escudos");
				
				try {
					// A NapiException posts the failure dialog, but the "sent" line below is
					// logged in either case.
					mService.capturePayment(this, reserve);
				} catch (NapiException e) {
					e.printStackTrace();
					b.putString("failMessage", "Capture payment failed!");
					mHandler.post(new Runnable(){public void run(){	showDialog(DIALOG_CHARGE_PAYMENT_FAIL, b);}});
				}
				
				Log.d(TAG, "Capture payment request sent");
 
				break;
		}
	}
	
	/**
	 * Builds the failure dialog text from the WAC fail-message extra. When data is null or lacks
	 * the extra, a fixed message is used instead.
	 */
	private void processError(Intent data) {
		String errorMessage = "Unable to communicate with WAC servers, please try again later.";
		final Bundle b = new Bundle();
		// The extra is read only when present, so getStringExtra is never asked for a missing key.
		if (data != null && data.hasExtra("wacapps.net.payment.result.fail.message") ) {
			errorMessage = data.getStringExtra("wacapps.net.payment.result.fail.message");
			Log.d(TAG, "Error Message : " + errorMessage);
			b.putString("failMessage",errorMessage);
		} else {
			b.putString("failMessage", errorMessage);
		}
		// Posting puts showDialog on the UI thread after the current callback returns.
		mHandler.post(new Runnable() { public void run() {showDialog(DIALOG_CHARGE_PAYMENT_FAIL,b);}});

	}
	
	/**
	 * Writes the product and event to the debug log only.
	 */
	private void logProductActivity(String product, String activity) {
        myLog("logProduct: " + product + " # " + activity);
    }
	/**
	 * Carga los textos de la pantalla desde la base de datos.
	 */
	private void actualizarTextosEscudos() {
		((TextView)findViewById(R.id.escudos_comun_tienes)).setText(Database.db.getTextoDB("comun", "tienes"));
		((TextView)findViewById(R.id.escudos_escudos_compra_mas)).setText(Database.db.getTextoDB("escudos", "compra_mas"));
		((TextView)findViewById(R.id.escudos_comun_escudos)).setText(Database.db.getTextoDB("comun", "escudos"));
		// The header texts depend on "jugando", matching the layout chosen in onCreate: the logout
		// and "more" buttons when it is "0", otherwise the in-game header.
		if (Database.db.getVarSession("jugando", "").equals("0")){
			((TextView)findViewById(R.id.cab_bot_logout)).setText(Database.db.getTextoDB("mi_cuenta", "cerrar_ses"));
			((TextView)findViewById(R.id.hd_boton_plusbudget)).setText(Database.db.getTextoDB("comun", "mas"));
			((TextView)findViewById(R.id.hd_boton_plusshields)).setText(Database.db.getTextoDB("comun", "mas"));
		}
		else {
			((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_presupuesto)).setText(Database.db.getTextoDB("cabecera_iphone", "presupuesto"));
			((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_experiencia)).setText(Database.db.getTextoDB("cabecera_iphone", "experiencia"));
			((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_escudos)).setText(Database.db.getTextoDB("cabecera_iphone", "escudos"));
			((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_socios)).setText(Database.db.getTextoDB("cabecera_iphone", "socios"));
			((TextView)findViewById(R.id.mm_tv_energia_text)).setText(Database.db.getTextoDB("cabecera_iphone", "energia"));
			((TextView)findViewById(R.id.inc_cabecera_cabecera_iphone_nivel)).setText(Database.db.getTextoDB("cabecera_iphone", "nivel"));
		}
		((TextView)findViewById(R.id.pie_boton_atras)).setText(Database.db.getTextoDB("comun", "atras"));
		((TextView)findViewById(R.id.inc_dlg_selecciona_metodo_pago_pasarela_sel_metodo)).setText(Database.db.getTextoDB("pasarela", "sel_metodo"));
	}
	
	/**
	 * Fills the localized texts of one inflated pack row; it is called for every row, including
	 * the offers row.
	 */
	private void actualizarTextosEscudosItemEscudos(View view) {
		((TextView)view.findViewById(R.id.item_escudos_comun_escudos)).setText(Database.db.getTextoDB("comun", "escudos"));
		((TextView)view.findViewById(R.id.iesc_bot_buy)).setText(Database.db.getTextoDB("comun", "comprar"));
	}

	@Override
	public void videoComplete() {
		myLog("EASY_APP","VIDEO COMPLETE");
	}

	@Override
	public void videoError(int statusCode) {
		myLog("EASY_APP","VIDEO ERROR: " + statusCode);
	}

	@Override
	public void videoReady() {
		myLog("EASY_APP","VIDEO READY");
	}

	// Se solicita información para la cabecera y se actualiza al recibirla
	@Override
	protected void onResume() {
		// On each resume the header data is requested from index_android.php, and the callback
		// refreshes the header from receivedData.
		super.onResume();
		
		new ConnectToServerAsyncTask().execute(
				new Connect_Holder("index_android.php", null, 256, null, 
						new Runnable(){
							@Override
							public void run() {
								actualizarCabecera(receivedData);
							}
				}));
	}
	
	// Inicio Lógica WAC
    
	public void initializeWac() {
		// The payment service is kept in the shared WacNapiContext, so it is only created and set
		// up once. Later instances reuse it, and for them the setup task does not run again.
		if (WacNapiContext.getInstance().getPaymentService() == null) {

			WacNapiContext.getInstance().setEndPoints(new WacEndpoints(10111));
			// Debug mode is switched on unconditionally, so the staging branch below always runs.
			AndroidWacPaymentService.setDebug(true);
			if ( AndroidWacPaymentService.isDebug() ) {
				// dirección del servidor en el proxy
				WacNapiContext.getInstance().getEndPoints();
				WacEndpoints.setSpoofedDiscoverySourceIPForStaging("12.207.19.228");
			}

			// Obtenemos el servicio
			this.mService = new AndroidWacPaymentService();

			//Lo introducimos en el contexto NAPI

			WacNapiContext.getInstance().setPaymentService(mService);

			Log.v("andres","InitializeWac");
			// Setup runs in the background; product matching happens in the task's onPostExecute.
			new InitializeWACTask().execute();

			Log.v(TAG,mProps.stringPropertyNames().toString());
			// Only logged; verificarCredenciales repeats this check and acts on its result.
			boolean isWacAvailable = mService.checkBillingAvailability(
					mProps.getProperty(WAC_APPID_KEY),
					mProps.getProperty("wac.credential"),
					mProps.getProperty("wac.secret"),
					mProps.getProperty("wac.devname"));
			if (!isWacAvailable) {
				Log.v(TAG,"error en las credenciales WAC");
			}
			else Log.v(TAG,"credenciales WAC OK");
		}
		else mService = WacNapiContext.getInstance().getPaymentService();
	}
	
	/**
	 * Initializes the WAC service off the UI thread. It returns the service on success and null
	 * after posting the failure dialog.
	 */
	private class InitializeWACTask extends AsyncTask<String, Void, Object> {

		@Override
		protected Object doInBackground(String... params) {
			Log.d(TAG, "Background thread for initialize starting");
			try {
				Log.v(TAG,mProps.stringPropertyNames().toString());
				// The redirect URI property is used only here, not in the availability checks.
				mService.initialize(
						mProps.getProperty(WAC_APPID_KEY),
						mProps.getProperty("wac.credential"),
						mProps.getProperty("wac.secret"),
						mProps.getProperty("wac.devname"),
						mProps.getProperty("wac.redirectUriOAuth"));
			} catch (Exception e) {
				e.printStackTrace();
				final Bundle b = new Bundle();
				b.putString("failMessage", e.getMessage());
				// doInBackground is off the UI thread, so the dialog is posted through mHandler.
				mHandler.post(new Runnable(){public void run(){
					showDialog(DIALOG_CHARGE_PAYMENT_FAIL, b);
				}});
				return null;
			}

			// A non-null result tells onPostExecute that setup succeeded.
			return mService;
		}

		
		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, where the catalog entries can be updated.
			if ( pd != null ) pd.dismiss();
			if ( result != null ) {
				// Se asocia cada producto WAC con la entrada del catálogo con los mismos escudos
			    List<Item> items = mService.listProductItems();		
				// A WAC item is linked to a pack when the first word of its description equals the
				// pack's shield count. For example, "100 escudos" gives "100".
				for (Item item : items) {
					String []wacDesc=item.getDescription().split(" ");
					// The scan runs from the last entry down; setting i to -1 ends it at the first
					// match, so only the highest-index pack with that count is linked.
					for(int i=BILLING_CATALOG.length-1;i>=0;i--){
						if(wacDesc[0].equals(BILLING_CATALOG[i].escudos)){
							Log.v("andres","itemID: "+BILLING_CATALOG[i].escudos+" "+wacDesc[0]);
							BILLING_CATALOG[i].itemIdWac=item.getItemId();
							i=-1;
						}
					}
				}
			} else {
				Log.d(TAG, "Service setup failure!!!");
			}
		}
	}
	
	/**
	 * Starts a WAC reservation for the selected pack; the outcome returns through onActivityResult
	 * as RESULT_RESERVE_PAYMENT_OK or an error code.
	 */
	View.OnClickListener oclWacCheckout = new View.OnClickListener() {
        public void onClick(View v) {
			Log.v(TAG,"comprar por wac");
			String merchantAppId=mProps.getProperty(WAC_APPID_KEY);
			String itemId=BILLING_CATALOG[rowSelected].itemIdWac;
			// A random UUID string has 36 characters with hyphens. The first 32 of them form the
			// reference code, hyphens included.
			String uuid = UUID.randomUUID().toString();
			String referenceCode = uuid.substring(0, 32);
			WacNapiContext.getInstance().getPaymentService()
				.reservePayment(Escudos.this, merchantAppId, itemId, referenceCode);
        }
    };

	/**
     * Se comprueban las credenciales WAC
     */
    public boolean verificarCredenciales(){
	    	
		    //Comprobar credenciales
			boolean isWacAvailable = mService.checkBillingAvailability(
				mProps.getProperty(WAC_APPID_KEY),
				mProps.getProperty("wac.credential"),
				mProps.getProperty("wac.secret"),
				mProps.getProperty("wac.devname"));
			// Only the log differs here; the visibility below is where the result takes effect.
			if (!isWacAvailable) {
				Log.v(TAG,"error en las credenciales WAC");
			}
			else Log.v(TAG,"credenciales WAC OK");
			
			// This sets the initial indicator; oclComprar later sets it per row according to
			// whether the pack has a WAC item id.
			if(isWacAvailable)
				findViewById(R.id.metp_wac_on).setVisibility(View.VISIBLE);
			else 
				findViewById(R.id.metp_wac_on).setVisibility(View.GONE);
	    // The result is returned, although onCreate does not use it.
	    return isWacAvailable;
    }
    
    //Fin Lógica WAC
	
}
