/*
 * Displays the fixed help layout under the help title; it keeps no state and handles no input.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_help);
		setContentView(R.layout.help);
	}
}
