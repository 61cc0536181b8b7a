/*
 * Stand-in for the analytics SDK's tracker, which no package registry serves. It has only the
 * members that this app calls, sends nothing anywhere and only logs what it is given.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "AnalyticsStandIn";

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		Log.d(TAG, "start " + accountId);
	}

	public void trackPageView(String pageUrl) {
		Log.d(TAG, "page view " + pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Only logs here; the SDK's tracker sends its queued page views and events at this call.
	 */
	public void dispatch() {
		Log.d(TAG, "dispatch: nothing is sent");
	}

	public void stop() {
		Log.d(TAG, "stop");
	}
}
