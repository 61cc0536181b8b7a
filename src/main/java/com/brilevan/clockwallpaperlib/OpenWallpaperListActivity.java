package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Tiny activity that opens the live wallpaper chooser, or the Info activity if the chooser is not available.
 */
public class OpenWallpaperListActivity extends Activity {
	private static final String LOG_TAG = "FlowerParadeWallpaper";
	
    /**
     * Both the chooser and the Info fallback are started with this code, so onActivityResult
     * closes this activity when either one returns.
     */
    private static final int REQUEST_CODE = 2;
    
    private GoogleAnalyticsTracker mAnalyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// init google analytics
        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
        // Start the tracker in manual dispatch mode, unless a running wallpaper service shares it
        if (!ClockWallpaper.sServiceRunning)
            mAnalyticsTracker.start(getAnalitycsId(), this);
        mAnalyticsTracker.trackPageView("/openLiveWallpaperList");
        // The tracker runs in manual dispatch mode, so the page view is only sent by this
        // dispatch, and it has to happen before stop().
        mAnalyticsTracker.dispatch();
        if (!ClockWallpaper.sServiceRunning)
            mAnalyticsTracker.stop();
		
        // The toast is created before the launch so it can be cancelled if the chooser turns out
        // to be missing.
        Toast notification = Toast.makeText(this, R.string.open_wallpaper_list_toast, Toast.LENGTH_LONG);
        
		final Intent intent = new Intent();
		intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);

		// try to open LivePicker activity
		notification.show();		
		try
		{
		    // This throws ActivityNotFoundException when nothing on the device handles the live
		    // wallpaper chooser action.
		    startActivityForResult(intent, REQUEST_CODE);
		} 
		catch (ActivityNotFoundException e) 
		{
		    Log.d(LOG_TAG, "Failed to display LivePicker activity, launching Info instead");
		    
		    notification.cancel();
		    
		    // It was not possible to launch the standard LivePicker,
		    // launch our own Info activity instead.
		    final Intent alternate = new Intent(this, Info.class);
		    startActivityForResult(alternate, REQUEST_CODE);		    
		}
    }
    
    /**
     * 
     * @return value that will be used for Google Analytics initialization
     */
    public String getAnalitycsId()
    {
    	return getResources().getString(R.string.google_analytics_id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code leave the activity open.
        if (requestCode == REQUEST_CODE) {
            finish();
        }
    }
}
