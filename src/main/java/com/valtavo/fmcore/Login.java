package com.valtavo.fmcore;

import android.app.Activity;

/**
 * Pantalla de entrada al juego.
 */
public class Login extends Activity {
	// Se entra de nuevo desde otra pantalla (versión obsoleta, fin de sesión)
	public static boolean firstTime = false;
}
