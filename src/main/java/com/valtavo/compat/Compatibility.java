/*
 * Static helpers: a debug switch and a direct call to overridePendingTransition.
 */
package com.valtavo.compat;

import android.app.Activity;

public class Compatibility {
	/**
	 * While false, CommonActivity.myLog writes nothing.
	 */
	public static boolean debuggable = false;

	public static void Activity_overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		activity.overridePendingTransition(enterAnim, exitAnim);
	}
}
