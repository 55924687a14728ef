package com.valtavo.fmcore;

import android.app.Application;

import com.valtavo.utils.Database;
import com.valtavo.utils.NetUtils;

/**
 * Arranque del juego: la base de datos y el servidor antes de abrir ninguna pantalla.
 */
public class Aplicacion extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetUtils.gameURL = getString(R.string.game_url);
		Database.db = new Database(this);
	}
}
