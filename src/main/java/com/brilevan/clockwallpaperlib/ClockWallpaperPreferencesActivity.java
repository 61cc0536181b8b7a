/*
 * Builds the wallpaper's settings screen in code rather than from XML: a theme category sized by
 * how many wallpaper and clock themes ThemeManager already holds, an optional category filled by a
 * subclass extender, an optional recommended-apps category filled from bundled defaults and
 * refreshed after an online sync, and an about category with social links. The analytics tracker
 * is the shared singleton, so this activity starts and stops it only when
 * ClockWallpaper.sServiceRunning is false. The wallpaper engine listens for the same theme and
 * show-clock keys, so choices made here reach a running wallpaper through SharedPreferences.
 */
package com.brilevan.clockwallpaperlib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

public abstract class ClockWallpaperPreferencesActivity extends PreferenceActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener, 
			RecommendedAppsProvider.OnlineSyncFinishedListener, Preference.OnPreferenceClickListener {

	private static final String MOBILE_FB_PAGE_URI = "http://touch.social.example/pages/x/000000000000";
	/**
	 * onPreferenceClick tries this native-app URI first and falls back to the mobile web URI when
	 * no activity handles it.
	 */
	private static final String NATIVE_FB_PAGE_URI = "fb://page/000000000000";
	
	private static final String GOOGLE_PLUS_PAGE_URI = "https://plus.social.example/000000000000000000000";
	
	/**
	 * Read by the wallpaper engine on construction and then written as false, so it is true only
	 * for the first engine ever created.
	 */
	public static final String KEY_FIRST_START = "pref_key_first_start";
	/**
	 * This key and the clock key below hold theme ids that the engine resolves through
	 * ThemeManager, falling back to the default theme when the lookup fails.
	 */
	public static final String SELECTED_WP_THEME_KEY = "pref_key_selected_theme";
	public static final String SELECTED_CLOCK_THEME_KEY = "pref_key_selected_clock_theme";
	
	public static final String KEY_BILLING_FIRST_START = "pref_key_billing_first_start";
	
	/**
	 * Whether social items should be shown in the settings.
	 */
	public boolean isShowSocialItemsEnabled() {
		// Subclasses override this to return false and leave the Facebook and Google+ entries out
		// of the about category.
		return true;
	}
	
	protected static final String TAG = "WallpaperSettings";
	
	private PreferenceCategory mExtenderCategory;
	private PreferenceCategory mRecommendedCategory;
	
	private PreferenceActivityExtender mExtender;
	
	private RecommendedAppsProvider mRecAppsProvider;
	private GoogleAnalyticsTracker mAnalyticsTracker;
	
	/**
	 * Default of null means no extender category is added and preference changes are not forwarded
	 * anywhere.
	 */
	protected PreferenceActivityExtender createExtender() {
		return null;
	}
	
	/**
	 * Returns google analytics id.
	 * <p>
	 * 	This will be the tracking id for analytics.
	 * </p>
	 */
	public String getAnalyticsId() {
		return getResources().getString(R.string.google_analytics_id);
	}
	
	/**
	 * Returns xml resource id defining list of recommended apps to load by default.
	 * <p>
	 * 	These apps are loaded before the online sync starts. A value of 0 or less
	 * 	selects the library's default list.
	 * </p>
	 */
	protected abstract int getRecommendedAppsDefaultsXmlResId();
	
	/**
	 * Returns descriptor for recommended apps.
	 * <p>
	 * 	Providing a descriptor here will enable recommended apps functionality in your application.
	 * 	Returning null disables it.
	 * </p>
	 */
	protected abstract String getRecommendedAppsDescriptor();
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Stays null for any key other than the two social links, and then nothing is tracked.
		String trackToPath = null;
		// Only the two social items register this activity as their click listener, in
		// appendSocialItems.
		if (preference.getKey().equals("pref_key_facebook_link")) {
			// trying to open fb native page first
			try {
				// The page is opened in the native app first, then in the browser.
				startActivity(createFacebookPageIntent(true));
			} catch (ActivityNotFoundException e) {
				// native app not found, trying for the browser...
				Log.d(TAG, "failed to open page in facebook app, opening in browser...");
				try {
					startActivity(createFacebookPageIntent(false));
				} catch (ActivityNotFoundException e2) {
					Log.d(TAG, "failed to open facebook page!");
				}
			}
			trackToPath = "/facebookLinkInSettings";
		} else if (preference.getKey().equals("pref_key_googleplus_link")) {
			try {
				startActivity(createGooglePlusPageIntent());
			} catch (ActivityNotFoundException e) {
				Log.d(TAG, "failed to open google+ page!");
			}
			trackToPath = "/googlePlusLinkInSettings";
		}
		
		// Uses the shared tracker instance, started in onCreate or by the running wallpaper service.
		if (ClockWallpaper.ANALYTICS_TRACKING_ENABLED && trackToPath != null) {
			GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
			tracker.trackPageView(trackToPath);
		}

		// Returning true marks the click as handled even when no activity could open the page.
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (ClockWallpaper.ANALYTICS_TRACKING_ENABLED) {
			mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
			// a running wallpaper service has started the shared tracker already
			if (!ClockWallpaper.sServiceRunning)
				mAnalyticsTracker.start(getAnalyticsId(), this);
			// A page view is recorded each time the activity is created, including re-creation
			// after a configuration change.
			mAnalyticsTracker.trackPageView("/settingsScreen");
		}
		
		PreferenceScreen screen =
				getPreferenceManager().createPreferenceScreen(this);
		// Keeps categories in insertion order: themes, extender, recommended apps, then about.
		screen.setOrderingAsAdded(true);
		
		// adding theme list preference if supported
		final ThemeManager themeMgr = ThemeManager.getInstance(); 
		final int clockThemeCnt = themeMgr.getClockThemeCount();
		final int wpThemeCnt = themeMgr.getWallpaperThemeCount();
		
		// Example: one wallpaper theme and no clock themes shows no category; one wallpaper theme
		// and one clock theme shows the category with only the show-clock checkbox, since the
		// clock picker needs more than one clock theme.
		if (clockThemeCnt > 0 || wpThemeCnt > 1) {
			PreferenceCategory themeCat = new PreferenceCategory(this);
			themeCat.setTitle(R.string.theme_category_pref_title);
			screen.addPreference(themeCat);

			if (clockThemeCnt > 1) {
				themeCat.addPreference(
					new Preference(this) {
						{
							setKey(SELECTED_CLOCK_THEME_KEY);
							setTitle(R.string.select_clock_theme_pref_title);
							setSummary(R.string.select_clock_theme_pref_summary);
							
							// The picker is a separate activity; this preference only launches it
							// through its intent.
							Intent intent = new Intent(ClockWallpaperPreferencesActivity.this, SelectClockThemeActivity.class);
							setIntent(intent);
						}
					}
				);
			}
			
			if (wpThemeCnt > 1)
				themeCat.addPreference(new ThemeListPreference(this, themeMgr));
			
			if (clockThemeCnt > 0) {
				themeCat.addPreference(
					new CheckBoxPreference(this) {
						{
							setKey("pref_key_show_clock");
							setTitle(R.string.show_clock_pref_title);
							setSummary(R.string.show_clock_pref_summary);
							// Matches the default of true that the engine uses when reading
							// pref_key_show_clock, so an unset value means the clock is shown.
							setDefaultValue(true);
						}
					}
				);
			}
		}
		
		mExtender = createExtender();
        if (mExtender != null) {
        	mExtenderCategory = new PreferenceCategory(this);
        	screen.addPreference(mExtenderCategory);
    		// The extender receives its own category and later gets every preference change
    		// together with that category.
    		mExtender.buildPreferenceList(mExtenderCategory);
        }

        String recAppsDesc = getRecommendedAppsDescriptor();
        if (recAppsDesc != null) {
        	// this app links to other apps
        	int defaultsId = getRecommendedAppsDefaultsXmlResId();
        	if (defaultsId <= 0)
    			defaultsId = R.raw.default_rec_apps;

        	// The listener is set before the sync starts, and the category and its first fill
        	// happen before startOnlineSync, because onOnlineSyncFinished calls
        	// updateRecommendedApps, which needs mRecommendedCategory.
        	mRecAppsProvider = new RecommendedAppsProvider(this, recAppsDesc);
        	mRecAppsProvider.setOnlineSyncFinishedListener(this);
        	mRecAppsProvider.loadApps(defaultsId);

        	mRecommendedCategory = new PreferenceCategory(this);
        	screen.addPreference(mRecommendedCategory);
        	
        	// updating category with loaded apps
        	mRecommendedCategory.setTitle(R.string.recommended_category_pref_title);
			updateRecommendedApps();
			
        	mRecAppsProvider.startOnlineSync();
        }

        final PreferenceCategory aboutCat = new PreferenceCategory(this);
    	screen.addPreference(aboutCat);

    	if (isShowSocialItemsEnabled()) {
    		appendSocialItems(aboutCat);
    	}
    	
    	aboutCat.addPreference(
			new Preference(this) {
				{
					setKey("pref_key_about");
					setTitle(R.string.about_pref_title);
					Intent intent = new Intent(ClockWallpaperPreferencesActivity.this, Info.class);
					intent.putExtra("show_short_version", true);
					setIntent(intent);
				}

				@Override
				protected void onClick() {
					// super.onClick lets Preference launch the Info intent set above before the
					// page view is recorded.
					super.onClick();
					GoogleAnalyticsTracker.getInstance().trackPageView("/aboutScreen");
				}
        	}
        );

        setPreferenceScreen(screen);
        
        SharedPreferences prefs =
        		PreferenceManager.getDefaultSharedPreferences(this);
        // Registered only after the screen is set; onDestroy unregisters it so the listener does
        // not outlive the activity.
        prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	public Intent createFacebookPageIntent(boolean nativePath) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(nativePath ? NATIVE_FB_PAGE_URI : MOBILE_FB_PAGE_URI));
	}
	
	public Intent createGooglePlusPageIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLUS_PAGE_URI));
	}

	private void appendSocialItems(PreferenceCategory category) {
    	// Clicks on both social items go to onPreferenceClick, which matches them by the keys set
    	// here.
    	Preference facebookPref = 
				new IconPreferenceScreen(this, getResources().getDrawable(R.drawable.facebook_icon)) {
					{
						setKey("pref_key_facebook_link");
						setTitle(R.string.facebook_item_title);
						setSummary(R.string.facebook_item_summary);
					}
        	}
    	;

    	Preference gplusPref = 
				new IconPreferenceScreen(this, getResources().getDrawable(R.drawable.google_plus_icon)) {
					{
						setKey("pref_key_googleplus_link");
						setTitle(R.string.googleplus_item_title);
						setSummary(R.string.googleplus_item_summary);
					}
        	}
    	;

    	facebookPref.setOnPreferenceClickListener(this);
    	gplusPref.setOnPreferenceClickListener(this);
		
    	category.addPreference(facebookPref);
    	category.addPreference(gplusPref);
	}
	
	@Override
    protected void onDestroy() {
		SharedPreferences prefs =
        		PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is removed and the sync stopped before super.onDestroy, so no preference
        // change or sync result reaches this activity afterwards.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        
        if (mRecAppsProvider != null)
        	mRecAppsProvider.stopOnlineSync();
        
		super.onDestroy();
		
		if (ClockWallpaper.ANALYTICS_TRACKING_ENABLED && mAnalyticsTracker != null) {
			// Pending hits are always dispatched; the tracker is stopped only when no wallpaper
			// service is using it.
			mAnalyticsTracker.dispatch();
			if (!ClockWallpaper.sServiceRunning)
				mAnalyticsTracker.stop();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		
    	// Every key is forwarded, including theme keys, so the extender must ignore keys it does
    	// not own.
    	if (mExtender != null)
    		mExtender.onPreferenceChanged(mExtenderCategory, sharedPreferences, key);
	}

	@Override
	public void onOnlineSyncFinished(RecommendedAppsProvider.SyncResult result) {
		// updating UI only if the app list has been updated
		if (result == RecommendedAppsProvider.SyncResult.SYNC_OK_NEW_APPS_AVAILABLE)
			updateRecommendedApps();
	}
	
	private void updateRecommendedApps() {
		// The category is cleared and rebuilt from the provider, so a refresh after sync replaces
		// entries instead of appending duplicates; with zero apps it stays titled but empty.
		mRecommendedCategory.removeAll();
		
		final int count = mRecAppsProvider.getAppsCount();
    	for (int i = 0; i < count; ++i) {
    		Preference appPrefItem = new RecommendedAppPreference(this, mRecAppsProvider.getApp(i));
    		mRecommendedCategory.addPreference(appPrefItem);
    	}
	}
	
	/**
	 * Returns null when getRecommendedAppsDescriptor returned null, since the provider is then
	 * never created.
	 */
	protected RecommendedAppsProvider getRecommendedAppsProvider() {
		return mRecAppsProvider;
	}
}
