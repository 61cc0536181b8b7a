/*
 * Uses the preference_icon layout, and each time the row is bound, puts the drawable given at
 * construction into that layout's ImageView with id icon.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;

/**
 * Preference shown with an icon beside its title and summary.
 */
public class IconPreferenceScreen extends Preference {
	
	private final Drawable mIcon;
	
	public IconPreferenceScreen(Context context, Drawable icon) {
		super(context);
		mIcon = icon;
		// The layout is set before any binding, so the row inflates the layout that holds the icon
		// view.
		setLayoutResource(R.layout.preference_icon);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(mIcon);
	}
}
