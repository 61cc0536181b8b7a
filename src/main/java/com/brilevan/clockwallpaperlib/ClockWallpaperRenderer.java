/*
 * Runs a frame loop on its own thread. Each turn waits while paused, draws one frame while holding
 * the object's monitor, and then sleeps for whatever is left of the 40 ms interval. The owner
 * calls start() once and may call the setters from any thread. The monitor also carries the
 * wake-ups from resumePainting() and stopPainting(). Each frame passes the time since the last
 * frame to both themes, so their animations advance by the real time that elapsed. After
 * stopPainting(), the owner joins the thread to wait for its end.
 */
package com.brilevan.clockwallpaperlib;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brilevan.sevenartlib.Theme;

/**
 * Thread that draws the wallpaper theme and the clock theme on a surface, frame after frame.
 * <p>
 * A frame and the setters exclude each other, so no theme is drawn while it is being changed.
 * </p>
 */
public class ClockWallpaperRenderer extends Thread {
	
	private static final String TAG = "ClockWallpaperRenderer";
	
	/**
	 * Time between the starts of two frames, in milliseconds (25 frames a second).
	 */
	private static final int FRAME_INTERVAL_MS = 40;
	
	private final SurfaceHolder mSurfaceHolder;
	
	private Theme mWallpaperTheme;
	private Theme mClockTheme;
	
	private int mWidth, mHeight;
	
	private boolean mShowClock = true;
	private boolean mIsPreview;
	private boolean mPaused;
	private boolean mRunning = true;
	
	/**
	 * Time of the last frame, in milliseconds; 0 when the next frame is the first after a start or
	 * a resume.
	 */
	private long mLastFrameTime;
	
	public ClockWallpaperRenderer(SurfaceHolder surfaceHolder) {
		super(TAG);
		mSurfaceHolder = surfaceHolder;
	}
	
	@Override
	public void run() {
		while (true) {
			long frameStart;
			synchronized (this) {
				// wait() releases the monitor so that resumePainting() and stopPainting() can get
				// in, and their notifyAll() wakes this loop. A stop that arrives while paused also
				// leaves the loop.
				while (mRunning && mPaused) {
					try {
						wait();
					} catch (InterruptedException e) {
						// checking the flags again
					}
				}
				// This check comes after the wait, so a stop ends the thread without drawing
				// another frame.
				if (!mRunning)
					break;
				
				// nanoTime is a monotonic clock, so a change to the wall clock cannot make the
				// delta jump or go negative.
				frameStart = System.nanoTime() / 1000000;
				// the first frame after a start or a resume advances the animations by one interval
				int timeDelta = mLastFrameTime == 0 ? FRAME_INTERVAL_MS : (int) (frameStart - mLastFrameTime);
				mLastFrameTime = frameStart;
				drawFrame(timeDelta);
			}
			
			// The sleep happens outside the lock so that setters are not held up. Example: a frame
			// starts at 1000 and drawing takes 15 ms, so at 1015 sleepTime is 40 - 15 = 25. A
			// frame that takes 50 ms gives -10, and the next frame starts at once.
			long sleepTime = FRAME_INTERVAL_MS - (System.nanoTime() / 1000000 - frameStart);
			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					// the loop checks the flags anyway
				}
			}
		}
		Log.d(TAG, "renderer stopped");
	}
	
	/**
	 * Draws in layers: the wallpaper background first, then the whole clock, then the wallpaper
	 * foreground over the clock. A theme whose resources are not loaded yet is skipped, so a frame
	 * may show only part of the scene. A null canvas drops the frame.
	 */
	private void drawFrame(int timeDelta) {
		Canvas canvas = mSurfaceHolder.lockCanvas();
		if (canvas == null)
			return;
		
		try {
			// This is checked once, so within one frame either both wallpaper layers are drawn or
			// neither is.
			boolean wallpaperReady = mWallpaperTheme != null && mWallpaperTheme.resourcesAreLoaded();
			if (wallpaperReady)
				mWallpaperTheme.renderBackground(canvas, timeDelta);
			
			if (mShowClock && mClockTheme != null && mClockTheme.resourcesAreLoaded()) {
				mClockTheme.renderBackground(canvas, timeDelta);
				mClockTheme.renderForeground(canvas, timeDelta);
			}
			
			if (wallpaperReady)
				mWallpaperTheme.renderForeground(canvas, timeDelta);
		} finally {
			// Because this runs in finally, the canvas is unlocked and posted even when a theme
			// throws.
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * Stops drawing until {@link #resumePainting()}; the thread keeps running.
	 */
	public synchronized void pausePainting() {
		mPaused = true;
	}
	
	public synchronized void resumePainting() {
		mPaused = false;
		// Example: after a minute paused, the first frame advances by 40 ms instead of by 60000
		// ms.
		mLastFrameTime = 0;
		notifyAll();
	}
	
	/**
	 * Ends {@link #run()}, so that the thread can be joined.
	 */
	public synchronized void stopPainting() {
		mRunning = false;
		// notifyAll wakes a paused loop so that it sees mRunning false and ends.
		notifyAll();
	}
	
	/**
	 * A null theme draws no wallpaper until another is set.
	 */
	public synchronized void setWallpaperTheme(Theme theme) {
		mWallpaperTheme = theme;
	}
	
	public synchronized Theme getWallpaperTheme() {
		return mWallpaperTheme;
	}
	
	/**
	 * The new clock theme gets the surface size already known.
	 */
	public synchronized void setClockTheme(Theme theme) {
		mClockTheme = theme;
		// A size of 0 means setSurfaceSize has not run yet. In that case the theme gets its size
		// from the next setSurfaceSize call.
		if (theme != null && mWidth > 0 && mHeight > 0)
			theme.onScreenSizeChanged(mWidth, mHeight);
	}
	
	public synchronized void setSurfaceSize(int width, int height) {
		// The size is kept so that a clock theme set later can be sized at once.
		mWidth = width;
		mHeight = height;
		if (mWallpaperTheme != null)
			mWallpaperTheme.onScreenSizeChanged(width, height);
		if (mClockTheme != null)
			mClockTheme.onScreenSizeChanged(width, height);
	}
	
	/**
	 * @param xOffset	position of the visible part of the wallpaper, from 0 (left) to 1 (right)
	 */
	public synchronized void setOffsetsChanged(float xOffset) {
		// Only the horizontal offset reaches the theme; the other three values are passed as 0.
		if (mWallpaperTheme != null)
			mWallpaperTheme.onBackgroundOffsetsChanged(xOffset, 0, 0, 0);
	}
	
	public synchronized void processTouchDown(float x, float y) {
		// Both themes see every touch, the wallpaper theme first.
		if (mWallpaperTheme != null)
			mWallpaperTheme.onTouchDown(x, y);
		if (mClockTheme != null)
			mClockTheme.onTouchDown(x, y);
	}
	
	public synchronized void processTouchMove(float x, float y) {
		if (mWallpaperTheme != null)
			mWallpaperTheme.onTouchMove(x, y);
		if (mClockTheme != null)
			mClockTheme.onTouchMove(x, y);
	}
	
	public synchronized void processTouchUp(float x, float y) {
		if (mWallpaperTheme != null)
			mWallpaperTheme.onTouchUp(x, y);
		if (mClockTheme != null)
			mClockTheme.onTouchUp(x, y);
	}
	
	public synchronized void setShowClockEnabled(boolean enabled) {
		mShowClock = enabled;
	}
	
	public synchronized void setIsPreview(boolean isPreview) {
		mIsPreview = isPreview;
	}
}
