/*
 * Game database in the app-private SQLite file fmcore.db. The shared instance holds session
 * variables written from server replies, and screen texts reloaded from assets at every
 * construction.
 */
package com.valtavo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Base de datos del juego: variables de sesión y textos de las pantallas
 * (estos se cargan de assets/textos.tsv: sección, clave y texto separados por tabuladores).
 */
public class Database {
	/**
	 * Set once in Aplicacion.onCreate and read from everywhere afterwards.
	 */
	public static Database db;

	private final SQLiteDatabase sql;

	public Database(Context context) {
		sql = context.openOrCreateDatabase("fmcore.db", Context.MODE_PRIVATE, null);
		sql.execSQL("CREATE TABLE IF NOT EXISTS sesion (nombre TEXT PRIMARY KEY, valor TEXT)");
		sql.execSQL("CREATE TABLE IF NOT EXISTS textos (seccion TEXT, clave TEXT, texto TEXT, PRIMARY KEY (seccion, clave))");
		// All inserts share one transaction. If reading the asset fails, endTransaction rolls them
		// back and leaves the texts loaded earlier.
		sql.beginTransaction();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("textos.tsv"), "UTF-8"))) {
			for (String linea; (linea = in.readLine()) != null; ) {
				// A limit of 3 keeps any further tabs inside the text; "a\tb\tc\td" gives a, b and
				// "c\td". Lines with fewer fields are skipped.
				String[] campos = linea.split("\t", 3);
				// REPLACE lets each launch update existing keys instead of failing on the primary
				// key.
				if (campos.length == 3) sql.execSQL("INSERT OR REPLACE INTO textos VALUES (?, ?, ?)", campos);
			}
			sql.setTransactionSuccessful();
		} catch (IOException e) {
			Log.e("Database", "No se pueden cargar los textos: " + e);
		} finally {
			sql.endTransaction();
		}
	}

	private String consultar(String consulta, String porDefecto, String... args) {
		Cursor c = sql.rawQuery(consulta, args);
		try {
			// Only the first column of the first row is read; with no row the default is returned.
			return c.moveToFirst() ? c.getString(0) : porDefecto;
		} finally {
			c.close();
		}
	}

	public String getVarSession(String name) {
		return getVarSession(name, "");
	}

	public String getVarSession(String name, String porDefecto) {
		return consultar("SELECT valor FROM sesion WHERE nombre = ?", porDefecto, name);
	}

	public int getVarSessionInt(String name, int porDefecto) {
		try {
			// A missing variable reads as "", which fails to parse and returns porDefecto. A value
			// of " 42 " gives 42 after trim.
			return Integer.parseInt(getVarSession(name, "").trim());
		} catch (NumberFormatException e) {
			return porDefecto;
		}
	}

	public void setVarSession(String name, String valor) {
		sql.execSQL("INSERT OR REPLACE INTO sesion VALUES (?, ?)", new Object[] {name, valor});
	}

	// Texto de una pantalla; "" si falta
	public String getTextoDB(String seccion, String clave) {
		return consultar("SELECT texto FROM textos WHERE seccion = ? AND clave = ?", "", seccion, clave);
	}
}
