/*
 * Builds a preference entry from a RecommendedApp, taking its icon from the app's bitmap, its
 * title from the name, its summary from the description when present, and attaching a view intent
 * for the app's link. A click runs the inherited handling first, then logs an analytics event
 * labelled with the title.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.recommendedappslib.RecommendedApp;

/**
 * Preference that have icon on it, and opens an app link on google marketplace when pressed.
 */
public class RecommendedAppPreference extends IconPreferenceScreen
{
	private final String mLink;
	
	public RecommendedAppPreference( Context context, RecommendedApp app )
	{
		super(context, new BitmapDrawable(context.getResources(), app.iconBitmap));
		
		setTitle(app.name);
		// With no description, the summary is left unset.
		if ( app.description != null )
			setSummary(app.description);
		
		mLink = app.link;
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
		setIntent(intent);
	}
	
	public String getLink()
	{
		return mLink;
	}
	
	@Override
	protected void onClick() 
	{
		super.onClick();
		
        // log event
	    GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	    // The label is the title that the constructor set from the app name.
	    tracker.trackEvent("RecommendedApps", "OpenAppMarketPage", getTitle().toString(), 0);		
	}
}
