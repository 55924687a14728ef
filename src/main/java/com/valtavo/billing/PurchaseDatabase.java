/*
 * Stores order rows in the app-private SQLite file purchase.db, creating the table on open.
 * ResponseHandler opens it for each notice and closes it in a finally.
 */
package com.valtavo.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Historial de las compras de Google Play: cada cambio de estado de cada orden.
 */
public class PurchaseDatabase {
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDb = context.openOrCreateDatabase("purchase.db", Context.MODE_PRIVATE, null);
		mDb.execSQL("CREATE TABLE IF NOT EXISTS history (orderId TEXT PRIMARY KEY, productId TEXT,"
				+ " state INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
	}

	void insertOrder(String orderId, String productId, Consts.PurchaseState state, long purchaseTime,
			String developerPayload) {
		// orderId is the primary key, so INSERT OR REPLACE keeps only the latest row per order.
		// The state is stored as its ordinal, 0 to 2.
		mDb.execSQL("INSERT OR REPLACE INTO history VALUES (?, ?, ?, ?, ?)",
				new Object[] {orderId, productId, state.ordinal(), purchaseTime, developerPayload});
	}

	public void close() {
		mDb.close();
	}
}
