/*
 * Browses the clock themes with a live preview. onCreate finds the index of the stored theme, the
 * prev and next buttons move that index, and a ClockWallpaperRenderer bound to the preview surface
 * draws the theme at the index. The renderer lives only between surfaceCreated and
 * surfaceDestroyed, so showTheme does nothing while mRenderer is null, and surfaceCreated hands
 * the theme over again. Select writes the id to the default shared preferences and closes.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brilevan.sevenartlib.Theme;

/**
 * Shows the clock themes one at a time with a preview; prev and next step through them, select
 * stores the shown theme's id under {@link ClockWallpaperPreferencesActivity#SELECTED_CLOCK_THEME_KEY}.
 */
public class SelectClockThemeActivity extends Activity
		implements SurfaceHolder.Callback, View.OnClickListener {
	
	private static final String TAG = "SelectClockTheme";
	
	private ThemeManager mThemeMgr;
	/**
	 * This is the index into ThemeManager's clock list. It stays 0, the default clock theme, when
	 * no id is stored or when the stored id matches no theme.
	 */
	private int mIndex;
	private ClockWallpaperRenderer mRenderer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_clock);
		setTitle(R.string.select_clock_activity_title);
		
		mThemeMgr = ThemeManager.getInstance();
		
		// starting at the theme selected now
		String selectedId = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, null);
		// The loop scans every theme, so if ids repeat, the last match wins.
		for (int i = 0; i < mThemeMgr.getClockThemeCount(); ++i) {
			if (selectedId != null && selectedId.equals(mThemeMgr.getClockTheme(i).getThemeId()))
				mIndex = i;
		}
		
		((SurfaceView) findViewById(R.id.render_view)).getHolder().addCallback(this);
		findViewById(R.id.prev_button).setOnClickListener(this);
		findViewById(R.id.next_button).setOnClickListener(this);
		findViewById(R.id.select_button).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		final int count = mThemeMgr.getClockThemeCount();
		final int id = v.getId();
		if (id == R.id.prev_button) {
			// Adding count before the modulo keeps the result non-negative. With 5 themes, prev at
			// index 0 gives (0 + 5 - 1) % 5 = 4, the last theme.
			mIndex = (mIndex + count - 1) % count;
			showTheme();
		} else if (id == R.id.next_button) {
			mIndex = (mIndex + 1) % count;
			showTheme();
		} else if (id == R.id.select_button) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString(ClockWallpaperPreferencesActivity.SELECTED_CLOCK_THEME_KEY, getShownTheme().getThemeId());
			// commit() writes at once, before the activity finishes.
			editor.commit();
			finish();
		}
	}
	
	private Theme getShownTheme() {
		return mThemeMgr.getClockTheme(mIndex);
	}
	
	/**
	 * Hands the shown theme to the preview renderer, once the preview surface exists.
	 */
	private void showTheme() {
		if (mRenderer != null) {
			Theme theme = getShownTheme();
			// The theme is handed over even when loading fails. The renderer skips it for as long
			// as resourcesAreLoaded() is false.
			if (!theme.loadResources(this))
				Log.d(TAG, "Failed to load clock theme " + theme.getThemeId());
			mRenderer.setClockTheme(theme);
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mRenderer = new ClockWallpaperRenderer(holder);
		mRenderer.setIsPreview(true);
		// The theme is set before start(), so the very first frame already has it.
		showTheme();
		mRenderer.start();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mRenderer.setSurfaceSize(width, height);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stop first, then join. The renderer thread must have ended before the surface goes away,
		// so that no frame locks a destroyed surface.
		mRenderer.stopPainting();
		boolean retry = true;
		while (retry) {
			try {
				mRenderer.join();
				retry = false;
			} catch (InterruptedException e) {
				// joining again until the thread has ended
			}
		}
		// Cleared so that showTheme() does nothing until a new surface creates a new renderer.
		mRenderer = null;
	}
}
