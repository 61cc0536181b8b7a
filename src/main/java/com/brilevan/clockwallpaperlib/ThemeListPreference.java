/*
 * Builds the entries and entry values at construction from ThemeManager's wallpaper list, index by
 * index. The title at position i and the id at position i therefore belong to the same theme.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.preference.ListPreference;

/**
 * Lists the wallpaper themes by title and stores the chosen theme's id under
 * {@link ClockWallpaperPreferencesActivity#SELECTED_WP_THEME_KEY}, where the engine reads it.
 */
public class ThemeListPreference extends ListPreference {
	
	public ThemeListPreference(Context context, ThemeManager themeMgr) {
		super(context);
		setKey(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY);
		setTitle(R.string.select_theme_pref_title);
		setDialogTitle(R.string.select_theme_pref_title);
		setSummary(R.string.select_theme_pref_summary);
		
		// The list is read only once. Themes added to ThemeManager later do not appear until a new
		// preference is built.
		final int count = themeMgr.getWallpaperThemeCount();
		CharSequence[] titles = new CharSequence[count];
		CharSequence[] ids = new CharSequence[count];
		for (int i = 0; i < count; ++i) {
			titles[i] = themeMgr.getWallpaperTheme(i).getThemeTitle();
			ids[i] = themeMgr.getWallpaperTheme(i).getThemeId();
		}
		setEntries(titles);
		setEntryValues(ids);
	}
}
