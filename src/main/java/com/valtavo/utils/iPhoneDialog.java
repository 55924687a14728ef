package com.valtavo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;

/**
 * Diálogo del juego.
 */
public class iPhoneDialog extends AlertDialog {
	public iPhoneDialog(Context context) {
		super(context);
	}

	// Tiñe la imagen con el color dado; 0 quita el tinte
	public static void tintView(ImageView view, int color) {
		if (color == 0) view.clearColorFilter();
		else view.setColorFilter(color);
	}
}
