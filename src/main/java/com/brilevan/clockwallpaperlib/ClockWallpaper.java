package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.Theme;

/**
 * The service owns one analytics tracker and the theme lists, which all its engines share.
 * Subclasses supply the two theme lists.
 */
public abstract class ClockWallpaper extends WallpaperService {
	
	/**
	 * Global flag that lets you disable analytics.
	 */
	public static final boolean ANALYTICS_TRACKING_ENABLED = true;
	
	private GoogleAnalyticsTracker mAnalyticsTracker;
	
	/**
	 * Set while the service runs. The tracker is a singleton shared with the settings and launcher
	 * screens, which then neither restart nor stop it.
	 */
	static boolean sServiceRunning;
	
	public ClockWallpaper() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		sServiceRunning = true;
		
		if (ANALYTICS_TRACKING_ENABLED) {
	    	mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
			mAnalyticsTracker.start(getAnalitycsId(), this);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		sServiceRunning = false;
		
		if (ANALYTICS_TRACKING_ENABLED) {
			if (mAnalyticsTracker != null) {
				mAnalyticsTracker.dispatch();
				mAnalyticsTracker.stop();
			}
		}
	}
	
	/**
	 * Retrieves {@link GoogleAnalyticsTracker} object used for analytics.
	 * 
	 * Returns an object only if {@link #ANALYTICS_TRACKING_ENABLED} is true.
	 * Otherwise returns null.
	 */
	public GoogleAnalyticsTracker getAnalitycs() {
		return ANALYTICS_TRACKING_ENABLED ? mAnalyticsTracker : null;
	}
	
	@Override
	public Engine onCreateEngine() {
		// preload wallpaper theme list
		ThemeManager themeMgr = ThemeManager.getInstance();
		// ThemeManager is a singleton that outlives each engine, so the lists are built only while
		// empty. Later engines of the same process reuse them instead of adding duplicates.
		if (themeMgr.getWallpaperThemeCount() == 0)
			themeMgr.populateWallpaperThemeList(this, buildWallpaperThemeList());
		
		// preload clock theme list
		if (themeMgr.getClockThemeCount() == 0)
			themeMgr.populateClockThemeList(this, buildClockThemeList());
		
		// Runs before the engine constructor below, so subclasses see the populated lists before
		// the engine reads the selected theme ids from preferences.
		onThemeListLoaded();
		
		return new ClockWallpaperEngine();
	}
	
	/**
	 * Returns google analytics id.
	 * <p>
	 *	This will be the tracking id for analytics.
	 * </p>
	 */
	public String getAnalitycsId() {
		return getResources().getString(R.string.google_analytics_id);
	}
	
    /**
     * Returns list of themes available in wallpaper.
     */
    protected abstract Theme[] buildWallpaperThemeList();
    
    /**
     * Returns list of clock themes available in wallpaper.
     */
    protected abstract Theme[] buildClockThemeList();
	
	/**
	 * Called when theme lists were loaded.
	 * <p>
	 * Being called before settings were loaded by engine.
	 * </p>
	 */
	protected void onThemeListLoaded() {
	}
	
	public class ClockWallpaperEngine extends Engine 
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		private static final String TAG = "Engine";
		
		private ClockWallpaperRenderer mRenderer;
		
		private Theme mCurrentWallpaperTheme;
		
		private Theme mCurrentClockTheme;
		
		private int mWidth, mHeight;
		
		/**
		 * Whether engine is started for the first time ever.
		 */
		private final boolean mIsFirstStart;
		
		public ClockWallpaperEngine() {
			super();
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ClockWallpaper.this);
			// Paired with the unregister call in onDestroy.
			prefs.registerOnSharedPreferenceChangeListener(this);

			loadDefaultThemeSettings(prefs);
			
			// Read before writing false, so this engine reports a first start for its whole
			// lifetime while every later engine reads false.
			mIsFirstStart = prefs.getBoolean(ClockWallpaperPreferencesActivity.KEY_FIRST_START, true);
			if (mIsFirstStart) {
				// let's save first start key back to preferences
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(ClockWallpaperPreferencesActivity.KEY_FIRST_START, false);
				editor.commit();
			}
		}
		
		private void loadDefaultThemeSettings(SharedPreferences prefs) {
			String selectedThemeId = prefs
					.getString(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY, null);
			if (selectedThemeId != null) {
				mCurrentWallpaperTheme = ThemeManager.getInstance().getWallpaperTheme(selectedThemeId);
			}

			if (mCurrentWallpaperTheme == null) {
				// something went wrong? Falling to default theme
				mCurrentWallpaperTheme = ThemeManager.getInstance().getDefaultWallpaperTheme();
			}

			selectedThemeId = prefs.getString(
					ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, null);
			// If getClockTheme throws, the default lookup is skipped as well. mCurrentClockTheme
			// then stays null, meaning no clock theme, and changeClockTheme ignores null.
			try {
				if (selectedThemeId != null) {
					mCurrentClockTheme = ThemeManager.getInstance().getClockTheme(selectedThemeId);
				}

				if (mCurrentClockTheme == null) {
					// something went wrong? Falling to default theme
					mCurrentClockTheme = ThemeManager.getInstance().getDefaultClockTheme();
				}
			} catch (IllegalArgumentException e) {
				Log.d("7art", "Failed to load theme with id: " + selectedThemeId);
			} catch (IndexOutOfBoundsException e) {
				Log.d("7art", "Failed to load theme with id: " + selectedThemeId);
				Log.d("7art", "Also no default theme was found => not using any clock theme");
			}
		}
		
		public ClockWallpaperRenderer getRenderer() {
			return mRenderer;
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// touch events reach onTouchEvent only when enabled
			setTouchEventsEnabled(true);
		}
		
		@Override
	    public void onDestroy() {
	        super.onDestroy();
	        
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ClockWallpaper.this);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	        
	       	// Only dispatches pending hits. The tracker itself is stopped in the service's
	       	// onDestroy because other engines may still use it.
	       	if (mAnalyticsTracker != null)
				mAnalyticsTracker.dispatch();
	    }
		
		/**
		 * Whether engine has been started for the first time ever.
		 */
		public boolean isFirstStart() {
			return mIsFirstStart;
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			if (mRenderer == null) {
				// the surface has not been created yet, so there is nothing to pause or resume
				Log.d(TAG, "warning! visibility change event arrived before surface creation. ignoring it.");
			} else {
			    if (visible)
			    	mRenderer.resumePainting();
			    else
			    	mRenderer.pausePainting();
			}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			// Must be stored before the theme calls, which pass these values to the renderer.
			mWidth = width;
			mHeight = height;
			
			// (re)apply the current themes with the new surface size
			changeWallpaperTheme(mCurrentWallpaperTheme, true);
			changeClockTheme(mCurrentClockTheme);
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ClockWallpaper.this);
			boolean showClock = prefs.getBoolean(
					"pref_key_show_clock", true);
			
			// a new renderer is created every time the surface is created
			mRenderer = new ClockWallpaperRenderer(getSurfaceHolder());
			mRenderer.setShowClockEnabled(showClock);
			mRenderer.setIsPreview(isPreview());
		    mRenderer.start();
		    
		    if (ANALYTICS_TRACKING_ENABLED && mAnalyticsTracker != null) {
				mAnalyticsTracker.trackPageView((isPreview()) ? "/previewScreen" : "/wallpaperOnHomeScreen");
				
				// engine is starting for the first time on this user's system
				if (mIsFirstStart)
					mAnalyticsTracker.trackEvent("General", "FirstStart", "FirstStart", 0);
				
				mAnalyticsTracker.dispatch();
		    }
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			
			// The renderer is a thread. Returning while it still draws would let it use a surface
			// that is being destroyed, so join is retried after every interrupt until the thread
			// has ended.
			mRenderer.stopPainting();
			boolean retry = true;
			while (retry) {
				try {
					mRenderer.join();
					retry = false;
				} catch (InterruptedException e) {
					// we will try again and again until it goes fine.
					Log.d(TAG, "catched interrupt exception!");
				}
			}
			
		    // Only a home screen engine counts as the wallpaper being unset. Closing a preview
		    // does not.
		    if (ANALYTICS_TRACKING_ENABLED && mAnalyticsTracker != null && !isPreview())
				mAnalyticsTracker.trackPageView("/wallpaperWasUnset");
		}
	    
	    @Override
	    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
	    		int xPixelOffset, int yPixelOffset) {
	    	mRenderer.setOffsetsChanged(xOffset);
	    }
	    
	    @Override
	    public void onTouchEvent(MotionEvent event) {
	    	final int action = event.getAction();

	    	if (action == MotionEvent.ACTION_DOWN) {
	    		mRenderer.processTouchDown(event.getX(), event.getY());

	    	} else if (action == MotionEvent.ACTION_MOVE) {
	    		mRenderer.processTouchMove(event.getX(), event.getY());
	    	} else if (action == MotionEvent.ACTION_UP) {
	    		mRenderer.processTouchUp(event.getX(), event.getY());
	    	}
	    }
	    
        @Override
        public void onSharedPreferenceChanged(
        		SharedPreferences sharedPreferences, String key) {
        	// Changes that arrive before a surface exists are ignored.
        	if (mRenderer != null) {
        		if (key.equals(ClockWallpaperPreferencesActivity.SELECTED_WP_THEME_KEY)) {
        			// user changed selected theme - do the actions
        			String selectedThemeId =
        					sharedPreferences.getString(key, null);
        			if (selectedThemeId != null) {
        				Log.d(TAG, "New theme selected, changing to \"" + selectedThemeId + "\"");
        				
        				// obtain the new theme from manager
        				Theme newTheme = ThemeManager.getInstance().
        						getWallpaperTheme(selectedThemeId);
        				if (newTheme == null) {
        					Log.d(TAG, "Theme '" + selectedThemeId + "' not found");
        				} else {
        					// actually changing the theme in renderer
        					changeWallpaperTheme(newTheme, false);
        				}
        			}
                } else if (key.equals(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY)) {
        			// user changed selected theme - do the actions
        			String selectedThemeId =
        					sharedPreferences.getString(key, null);
        			if (selectedThemeId != null) {
        				// obtain the new theme from manager
        				Theme newTheme = ThemeManager.getInstance().
        						getClockTheme(selectedThemeId);
        				if (newTheme == null) {
        					Log.d(TAG, "Theme '" + selectedThemeId + "' not found");
        				} else {
        					// actually changing the theme in renderer
        					changeClockTheme(newTheme);
        				}
        			}
        		} else if (key.equals("pref_key_show_clock")) {
        			boolean showClock = 
        					sharedPreferences.getBoolean(key, true);
        			mRenderer.setShowClockEnabled(showClock);

        		    if (ANALYTICS_TRACKING_ENABLED && mAnalyticsTracker != null) {
        		    	mAnalyticsTracker.trackEvent("Themes", "SetShowClock", showClock ? "enabled" : "disabled", 0);
        		    	mAnalyticsTracker.dispatch();
        		    }
        		}
        	}
        }

        private void changeWallpaperTheme(Theme newTheme, boolean allowSame) {
        	Theme oldTheme = mRenderer.getWallpaperTheme();
        	// allowSame forces a full reload even when the id matches. onSurfaceChanged uses it so
        	// a surface resize reloads the current theme.
        	if (allowSame || oldTheme == null || !newTheme.getThemeId().equals(oldTheme.getThemeId())) {
            	// The renderer holds no wallpaper theme while the old theme's resources are
            	// released and the new one's are loaded.
            	mRenderer.setWallpaperTheme(null);
            	
            	if (oldTheme != null) {
            		oldTheme.releaseResources();
            	}
            	
            	newTheme.loadResources(ClockWallpaper.this);
            	mRenderer.setWallpaperTheme(newTheme);
            	// Relies on mWidth/mHeight already set by onSurfaceChanged. Before the first
            	// surface change both are 0.
            	mRenderer.setSurfaceSize(mWidth, mHeight);
            	mCurrentWallpaperTheme = newTheme;
            	
            	// In preview the horizontal offset is reset to 0, the first home screen position.
            	if (isPreview())
            		onOffsetsChanged(0, 0, 1, 1, 1, 1);
        		
                if (ANALYTICS_TRACKING_ENABLED && mAnalyticsTracker != null) {
        			mAnalyticsTracker.trackEvent("Themes", "SetTheme", mCurrentWallpaperTheme.getThemeId(), 0);
        			mAnalyticsTracker.dispatch();
                }
        	} else {
        		Log.d(TAG, "Ignoring attempt to set the same theme");
        	}
        }
        
        /**
         * A null theme is ignored. If loading resources fails, the renderer and mCurrentClockTheme
         * keep the previous clock theme.
         */
        private void changeClockTheme(Theme newTheme) {
        	if (newTheme != null) {
        		if (newTheme.loadResources(ClockWallpaper.this)) {
                    mRenderer.setClockTheme(newTheme);
                    // the renderer no longer draws the previous theme, so its resources are released
                    if (mCurrentClockTheme != null && mCurrentClockTheme != newTheme)
                    	mCurrentClockTheme.releaseResources();
                    mCurrentClockTheme = newTheme;
        		}
        	}
        }

        /**
         * Guards {@link android.service.wallpaper.WallpaperService.Engine#isPreview() isPreview()}
         * against throwing a NullPointerException.
         */
		@Override
		public boolean isPreview() {
			boolean isPreview = false;
			try {
				isPreview = super.isPreview();
			} catch (NullPointerException e) {
				// do nothing
			}
			return isPreview;
		}
	}
}
