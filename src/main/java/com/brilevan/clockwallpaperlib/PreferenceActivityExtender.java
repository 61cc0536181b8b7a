package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.PreferenceCategory;

/**
 * Adds a wallpaper's own preferences to the settings screen. A subclass of
 * {@link ClockWallpaperPreferencesActivity} hands one in from createExtender().
 */
public interface PreferenceActivityExtender {
	
	/**
	 * Fills the extender's category of the settings screen.
	 */
	public void buildPreferenceList(PreferenceCategory category);
	
	/**
	 * Called when any preference changes while the settings screen is open.
	 */
	public void onPreferenceChanged(PreferenceCategory category, SharedPreferences prefs, String key);
}
