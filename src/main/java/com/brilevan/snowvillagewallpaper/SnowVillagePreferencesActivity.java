/*
 * Gives the inherited preferences screen the recommended-apps descriptor "snowvillage" and the raw
 * resource holding its default list.
 */
package com.brilevan.snowvillagewallpaper;

import com.brilevan.clockwallpaperlib.ClockWallpaperPreferencesActivity;

public class SnowVillagePreferencesActivity extends ClockWallpaperPreferencesActivity 
{

	@Override
	protected String getRecommendedAppsDescriptor() 
	{
		return "snowvillage";
	}
	
	@Override
	protected int getRecommendedAppsDefaultsXmlResId() 
	{
		return R.raw.sv_rec_apps;
	}

}
