/*
 * A process-wide singleton, created eagerly, that keeps two lists of Theme objects. The populate
 * methods clear a list and refill it, reading each theme's basic properties on the way. The
 * getters look themes up by position or by id. Every public method holds the instance's lock, so a
 * reader never sees a list half refilled.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;

import com.brilevan.sevenartlib.Theme;

import java.util.ArrayList;

/**
 * Holds the wallpaper and clock theme lists of the process. The service fills them, and its
 * engines and the settings screens read them.
 */
public class ThemeManager {
	
	private static final ThemeManager sInstance = new ThemeManager();
	
	private final ArrayList<Theme> mWallpaperThemes = new ArrayList<Theme>();
	private final ArrayList<Theme> mClockThemes = new ArrayList<Theme>();
	
	private ThemeManager() {
	}
	
	public static ThemeManager getInstance() {
		return sInstance;
	}
	
	/**
	 * Replaces the wallpaper theme list. A null list leaves it empty.
	 */
	public synchronized void populateWallpaperThemeList(Context context, Theme[] themes) {
		populate(mWallpaperThemes, context, themes);
	}
	
	/**
	 * Replaces the clock theme list. A null list leaves it empty: no clock themes.
	 */
	public synchronized void populateClockThemeList(Context context, Theme[] themes) {
		populate(mClockThemes, context, themes);
	}
	
	private static void populate(ArrayList<Theme> list, Context context, Theme[] themes) {
		list.clear();
		if (themes != null) {
			for (Theme theme : themes) {
				// Every theme has its basic properties read as it is added. The context is used
				// only here, so a null context is allowed together with a null list.
				theme.readBasicProperties(context);
				list.add(theme);
			}
		}
	}
	
	public synchronized int getWallpaperThemeCount() {
		return mWallpaperThemes.size();
	}
	
	public synchronized int getClockThemeCount() {
		return mClockThemes.size();
	}
	
	/**
	 * index runs from 0 to the count minus 1; any other index makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public synchronized Theme getWallpaperTheme(int index) {
		return mWallpaperThemes.get(index);
	}
	
	public synchronized Theme getClockTheme(int index) {
		return mClockThemes.get(index);
	}
	
	/**
	 * @return the wallpaper theme whose id is themeId, or null
	 */
	public synchronized Theme getWallpaperTheme(String themeId) {
		return find(mWallpaperThemes, themeId);
	}
	
	/**
	 * @return the clock theme whose id is themeId, or null
	 */
	public synchronized Theme getClockTheme(String themeId) {
		return find(mClockThemes, themeId);
	}
	
	/**
	 * A linear search by id, where the first theme with that id wins if ids repeat. themeId must
	 * not be null, since equals is called on it.
	 */
	private static Theme find(ArrayList<Theme> list, String themeId) {
		for (Theme theme : list) {
			if (themeId.equals(theme.getThemeId()))
				return theme;
		}
		return null;
	}
	
	/**
	 * @throws IndexOutOfBoundsException when there is no wallpaper theme
	 */
	public synchronized Theme getDefaultWallpaperTheme() {
		// The default is the first theme of the array last given to populate.
		return mWallpaperThemes.get(0);
	}
	
	/**
	 * @throws IndexOutOfBoundsException when there is no clock theme
	 */
	public synchronized Theme getDefaultClockTheme() {
		return mClockThemes.get(0);
	}
}
