/*
 * Reads a boolean extra from the starting intent and shows one of two info strings in the layout's
 * text view. When the extra is missing it defaults to false, so the full text is shown.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the info text: the short one when started with the extra show_short_version = true.
 */
public class Info extends Activity {
	
	private static final String EXTRA_SHOW_SHORT_VERSION = "show_short_version";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		
		boolean shortVersion = getIntent().getBooleanExtra(EXTRA_SHOW_SHORT_VERSION, false);
		((TextView) findViewById(R.id.text_hint))
				.setText(shortVersion ? R.string.info_text_short : R.string.info_text_full);
	}
}
