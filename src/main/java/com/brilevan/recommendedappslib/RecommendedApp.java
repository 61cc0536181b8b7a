/*
 * Holds the data of one recommended app, filled in by RecommendedAppsProvider's parser. equals and
 * hashCode compare the four attribute strings null-safely and leave out iconBitmap. Two lists
 * parsed from the same XML therefore compare equal, even though each parse decodes new bitmaps.
 */
package com.brilevan.recommendedappslib;

import android.graphics.Bitmap;

import java.util.Objects;

/**
 * One recommended app of a list. Two apps are equal when the list gives them the same name,
 * description, link and icon.
 */
public class RecommendedApp {
	
	public String name;
	
	/**
	 * May be null.
	 */
	public String description;
	
	/**
	 * The app's market page, a market:// URI.
	 */
	public String link;
	
	/**
	 * The name of the drawable that gives the icon.
	 */
	public String icon;
	
	/**
	 * Stays null when this package has no drawable of the icon's name.
	 */
	public Bitmap iconBitmap;
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RecommendedApp))
			return false;
		RecommendedApp app = (RecommendedApp) o;
		return Objects.equals(name, app.name) && Objects.equals(description, app.description)
				&& Objects.equals(link, app.link) && Objects.equals(icon, app.icon);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(name, description, link, icon);
	}
}
