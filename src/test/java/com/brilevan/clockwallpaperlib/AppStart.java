/*
 * Drives the app in Robolectric and saves what it draws. The wallpaper service's engine draws into
 * a bitmap-backed surface, once at the start offset and once scrolled. Then the launcher activity
 * runs, then the settings activity, whose recommended apps sync is awaited by idling the main
 * looper. Native graphics mode makes Canvas draw real pixels, so the saved images show the real
 * output.
 */
package com.brilevan.clockwallpaperlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import com.brilevan.recommendedappslib.RecommendedAppsProvider;
import com.brilevan.snowvillagewallpaper.AnimatedSceneWallpaper;
import com.brilevan.snowvillagewallpaper.BitmapSurface;
import com.brilevan.snowvillagewallpaper.SnowVillagePreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric as Android would, doing Android's part and no more; the README's
 * start command runs it (the plain test run leaves it out). It saves what the wallpaper and the
 * settings show as PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * PNG is lossless, so the quality of 100 has no effect. The directory named in file must
	 * already exist, or FileOutputStream throws.
	 */
	static void save(Bitmap bitmap, String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}

	/**
	 * Prints one line per preference and recurses into groups with two more spaces of indent, so
	 * the output mirrors the screen's tree.
	 */
	static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); ++i) {
			Preference pref = group.getPreference(i);
			System.out.println(indent + pref.getTitle() + (pref.getSummary() != null ? " - " + pref.getSummary() : ""));
			if (pref instanceof PreferenceGroup)
				print((PreferenceGroup) pref, indent + "  ");
		}
	}

	@Test
	public void start() throws Exception {
		// the wallpaper picker creates the service and an engine, and the window gives it a surface
		AnimatedSceneWallpaper service = Robolectric.setupService(AnimatedSceneWallpaper.class);
		ClockWallpaper.ClockWallpaperEngine engine = (ClockWallpaper.ClockWallpaperEngine) service.onCreateEngine();
		BitmapSurface surface = new BitmapSurface(service.getResources().getDisplayMetrics().widthPixels,
				service.getResources().getDisplayMetrics().heightPixels);
		surface.attach(engine);
		// Gives the renderer thread time to draw, at most about 37 frames of 40 ms each.
		Thread.sleep(1500);
		engine.onVisibilityChanged(false);
		System.out.println("wallpaper: " + surface.frames + " frames drawn");
		save(surface.bitmap, "target/wallpaper.png");

		// An xOffset of 1 with a step of 0.5 puts the view on the last of three home screen pages,
		// so the second image shows the right end of the scene.
		engine.onOffsetsChanged(1, 0, 0.5f, 0, 0, 0);
		engine.onVisibilityChanged(true);
		Thread.sleep(500);
		engine.onVisibilityChanged(false);
		save(surface.bitmap, "target/wallpaper-scrolled.png");

		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		service.onDestroy();

		// the launcher icon
		Activity launcher = Robolectric.buildActivity(OpenWallpaperListActivity.class).setup().get();
		// Printing the intent that the launcher activity started during setup shows where it
		// leads.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		System.out.println("launcher started: " + started);

		// the wallpaper picker's Settings button
		ActivityController<SnowVillagePreferencesActivity> controller =
				Robolectric.buildActivity(SnowVillagePreferencesActivity.class).create();
		SnowVillagePreferencesActivity settings = controller.get();
		RecommendedAppsProvider.SyncResult[] result = new RecommendedAppsProvider.SyncResult[1];
		// The listener is set before the main looper is idled, so the sync's posted outcome
		// reaches it. It records the result for the loop below and still forwards it, so the
		// settings screen updates as usual.
		settings.getRecommendedAppsProvider().setOnlineSyncFinishedListener(r -> {
			result[0] = r;
			settings.onOnlineSyncFinished(r);
		});
		controller.start().postCreate(null).resume().visible();
		// The outcome is posted to the main looper and runs when the looper is idled here. Up to
		// 1000 turns of 10 ms give the server about 10 s.
		for (int i = 0; i < 1000 && result[0] == null; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("online sync: " + result[0]);
		print(settings.getPreferenceScreen(), "  ");

		// The view is measured and laid out at the window's current size so the whole screen, the
		// list included, is drawn into the bitmap.
		View view = settings.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getWidth(), view.getHeight());
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		save(screen, "target/settings.png");
	}
}
