/*
 * Lets a wallpaper engine draw under Robolectric without a real window. The engine's surface
 * holder is pointed at this Surface, whose canvases all draw into one bitmap and whose posts are
 * counted. attach then runs the engine's callbacks in the order Android uses. Tests wait on the
 * frame count and read pixels from the bitmap.
 */
package com.brilevan.snowvillagewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for a wallpaper engine on Robolectric: a window's surface, backed by a bitmap,
 * that counts the frames posted to it.
 */
public class BitmapSurface extends Surface {
	public final Bitmap bitmap;
	/**
	 * volatile because the thread that posts frames increments it while the test thread polls it
	 * in awaitFrames.
	 */
	public volatile int frames;

	public BitmapSurface(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
	@Override public Canvas lockHardwareCanvas() { return new Canvas(bitmap); }
	@Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
	@Override public boolean isValid() { return true; }

	/** Gives the engine this surface and starts it as Android does: created, sized, visible. */
	public void attach(WallpaperService.Engine engine) {
		BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
		holder.mSurface = this;
		holder.setSurfaceFrameSize(bitmap.getWidth(), bitmap.getHeight());
		// Set by reflection before the callbacks, since with no window attached nothing else
		// enables drawing.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, bitmap.getWidth(), bitmap.getHeight());
		engine.onVisibilityChanged(true);
	}

	/** Waits until the engine has posted count more frames. */
	public void awaitFrames(int count) throws InterruptedException {
		int target = frames + count;
		// Gives up after about 5 s (500 × 10 ms) without failing, so callers check the result
		// through their own asserts.
		for (int i = 0; i < 500 && frames < target; ++i)
			Thread.sleep(10);
	}

	/** The pixels of the drawn frame that are exactly this colour; read it while the engine is invisible. */
	public int count(int color) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int n = 0;
		for (int p : pixels)
			if (p == color)
				++n;
		return n;
	}
}
