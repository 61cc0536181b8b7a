/*
 * Runs the real AnimatedSceneWallpaper engine on a BitmapSurface with native Robolectric graphics,
 * then checks the drawn pixels, the render thread's life, and how touches and preference changes
 * reach the themes. start creates the service and engine and attaches the surface, which starts
 * the renderer. stop tears these down in reverse order. Tests let frames post, make the engine
 * invisible before reading the bitmap, and look for the exact colours below. Because ThemeManager
 * is a singleton, the lists are cleared before each test, and a test installs any RecordingTheme
 * before start.
 */
package com.brilevan.snowvillagewallpaper;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.brilevan.clockwallpaperlib.ClockWallpaper;
import com.brilevan.clockwallpaperlib.ThemeManager;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.inscene.InteractiveSceneTheme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/**
	 * Pixels must equal these values exactly; a colour that differs in any channel does not count.
	 */
	static final int SKY = Color.rgb(20, 30, 80), SANTA = Color.rgb(200, 20, 20),
			BEARS = Color.rgb(120, 70, 30), FLAKE = Color.WHITE;

	/** A scene theme with an id, recording the touches and foreground frames it gets. */
	static class RecordingTheme extends InteractiveSceneTheme {
		final String id;
		final List<String> touches = new ArrayList<String>();
		/**
		 * Incremented on the render thread and read by the test thread.
		 */
		volatile int foregroundFrames;
		/**
		 * Loads the app's scene so the theme has something to draw; only the overridden callbacks
		 * record anything.
		 */
		RecordingTheme(String id) { this.id = id; setSceneResource(R.xml.scene); }
		@Override public String getThemeId() { return id; }
		@Override public void onTouchDown(float x, float y) { touches.add("down"); }
		@Override public void onTouchMove(float x, float y) { touches.add("move"); }
		@Override public void onTouchUp(float x, float y) { touches.add("up"); }
		@Override public void renderForeground(Canvas c, int timeDelta) { foregroundFrames++; }
	}

	AnimatedSceneWallpaper service;
	ClockWallpaper.ClockWallpaperEngine engine;
	BitmapSurface surface;

	@Before
	public void clearThemes() {
		ThemeManager.getInstance().populateWallpaperThemeList(null, null);
		ThemeManager.getInstance().populateClockThemeList(null, null);
	}

	void start() {
		service = Robolectric.setupService(AnimatedSceneWallpaper.class);
		engine = (ClockWallpaper.ClockWallpaperEngine) service.onCreateEngine();
		surface = new BitmapSurface(service.getResources().getDisplayMetrics().widthPixels,
				service.getResources().getDisplayMetrics().heightPixels);
		surface.attach(engine);
	}

	@After
	public void stop() {
		// Tears down only while the renderer runs: a test that destroyed the surface has already
		// ended it, and a test that never called start leaves engine null.
		if (engine != null && engine.getRenderer().isAlive()) {
			engine.onVisibilityChanged(false);
			engine.onSurfaceDestroyed(engine.getSurfaceHolder());
			engine.onDestroy();
			service.onDestroy();
		}
	}

	/**
	 * Scans column by column, so this returns the smallest x holding the colour, or −1 when no
	 * pixel does.
	 */
	int leftmost(int color) {
		for (int x = 0; x < surface.bitmap.getWidth(); ++x)
			for (int y = 0; y < surface.bitmap.getHeight(); ++y)
				if (surface.bitmap.getPixel(x, y) == color)
					return x;
		return -1;
	}

	@Test
	public void showsTheAnimatedSceneWithFallingSnow() throws Exception {
		start();
		assertEquals(1, ThemeManager.getInstance().getWallpaperThemeCount());
		assertEquals(0, ThemeManager.getInstance().getClockThemeCount());
		assertTrue(engine.isFirstStart());
		// The first start also stores pref_key_first_start as false, so a later start would not
		// count as the first.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("pref_key_first_start", true));

		// Making the engine invisible right after the frames keeps the bitmap on one finished
		// frame while its pixels are counted.
		surface.awaitFrames(5);
		engine.onVisibilityChanged(false);
		assertTrue(surface.count(SKY) > 0);
		assertTrue(surface.count(BEARS) > 0);
		assertTrue(surface.count(FLAKE) > 0);
		int santaX = leftmost(SANTA);
		assertTrue(santaX >= 0);

		engine.onVisibilityChanged(true);
		// Runs for a second so that the santa's animation carries it right of where it was first
		// seen.
		Thread.sleep(1000);
		surface.awaitFrames(2);
		engine.onVisibilityChanged(false);
		assertTrue("santa moves right", leftmost(SANTA) > santaX);
	}

	@Test
	public void scrollingShowsAnotherPartOfTheScene() throws Exception {
		start();
		surface.awaitFrames(3);
		engine.onVisibilityChanged(false);
		assertTrue(surface.count(BEARS) > 0);

		// xOffset 1 is the far right of the scroll range (with a 0.5 step, the last of three
		// pages), where the bears, standing on the left, are out of view while the sky still
		// shows.
		engine.onOffsetsChanged(1, 0, 0.5f, 0, 0, 0);
		engine.onVisibilityChanged(true);
		surface.awaitFrames(3);
		engine.onVisibilityChanged(false);
		assertEquals("the bears stand on the left", 0, surface.count(BEARS));
		assertTrue(surface.count(SKY) > 0);
	}

	@Test
	public void invisibleStopsDrawingAndSurfaceLossEndsTheRenderer() throws Exception {
		start();
		surface.awaitFrames(2);
		engine.onVisibilityChanged(false);
		int frames = surface.frames;
		Thread.sleep(300);
		assertEquals(frames, surface.frames);

		engine.onVisibilityChanged(true);
		surface.awaitFrames(2);
		assertTrue(surface.frames >= frames + 2);

		Thread renderer = engine.getRenderer();
		// isAlive is checked at once with no wait, so onSurfaceDestroyed must end the render
		// thread before it returns.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertFalse(renderer.isAlive());
	}

	@Test
	public void touchesReachTheThemes() throws Exception {
		RecordingTheme theme = new RecordingTheme("touch");
		ThemeManager.getInstance().populateWallpaperThemeList(null, new Theme[] {theme});
		start();
		// Touches are delivered only when FLAG_NOT_TOUCHABLE is clear, which the engine's touch
		// setting controls.
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		assertEquals("touch events enabled", 0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			engine.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, 20, 0));
		assertEquals(List.of("down", "move", "up"), theme.touches);
	}

	@Test
	public void settingsChangesReachTheRunningRenderer() throws Exception {
		RecordingTheme a = new RecordingTheme("a"), b = new RecordingTheme("b");
		RecordingTheme clock1 = new RecordingTheme("clock1"), clock2 = new RecordingTheme("clock2");
		ThemeManager.getInstance().populateWallpaperThemeList(null, new Theme[] {a, b});
		ThemeManager.getInstance().populateClockThemeList(null, new Theme[] {clock1, clock2});
		start();
		// With nothing stored, the first wallpaper theme is in use.
		assertSame(a, engine.getRenderer().getWallpaperTheme());

		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		// The renderer is checked right after commit, so the preference change must switch its
		// theme while commit runs.
		prefs.edit().putString("pref_key_selected_theme", "b").commit();
		assertSame(b, engine.getRenderer().getWallpaperTheme());
		// An id that no theme has leaves the current theme in place.
		prefs.edit().putString("pref_key_selected_theme", "unknown").commit();
		assertSame(b, engine.getRenderer().getWallpaperTheme());

		prefs.edit().putString("pref_key_selected_clock_theme", "clock2").commit();
		// Sampled after the switch: clock1 must draw in none of the next three frames while clock2
		// draws.
		int clock1Frames = clock1.foregroundFrames;
		surface.awaitFrames(3);
		assertTrue(clock2.foregroundFrames > 0);
		assertEquals(clock1Frames, clock1.foregroundFrames);

		prefs.edit().putBoolean("pref_key_show_clock", false).commit();
		// With the clock hidden, clock2's count must stay put across three more frames.
		int clock2Frames = clock2.foregroundFrames;
		surface.awaitFrames(3);
		assertEquals(clock2Frames, clock2.foregroundFrames);
	}
}
