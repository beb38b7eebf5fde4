/*
 * Shows the licence dialog and keeps the answer in the app's private preferences under
 * PREF_EULA_ACCEPTED. hasAcceptedEula reads that flag and returns false when it was never written.
 * Accept writes true; decline finishes the calling activity.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The licence agreement. It is shown until the user accepts it, and the acceptance is kept in the
 * preferences. Declining closes the activity.
 */
public class EulaHelper {
	public static final String PREF_EULA_ACCEPTED = "eula_accepted";

	public static boolean hasAcceptedEula(Context context) {
		return context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE)
				.getBoolean(PREF_EULA_ACCEPTED, false);
	}

	/**
	 * @param accepted whether the agreement was accepted before; only then can the dialog be
	 *            dismissed without an answer
	 */
	public static void showEula(boolean accepted, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.eula_text);
		// When the agreement was not accepted before, the back key and outside touches cannot
		// dismiss the dialog, so the user must pick a button.
		builder.setCancelable(accepted);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit writes the flag before returning, so a later hasAcceptedEula call returns
				// true.
				activity.getSharedPreferences(activity.getString(R.string.preference_name), Context.MODE_PRIVATE)
						.edit().putBoolean(PREF_EULA_ACCEPTED, true).commit();
			}
		});
		builder.setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.show();
	}
}
