package com.brilevan.sevenartlib.inscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.ParticleEngine;

/**
 * Theme class to be used to provide interactive scene animations. At the
 * heart  of this theme is the XML based scene configuration, which allows any
 * number of elements having various animations. In addition to that, this
 * theme also optionally allows to have a particle engine running (droplets,
 * leaves, etc.)
 */
public class InteractiveSceneTheme extends AbstractTheme {
	private int mSceneResId;
	private int mHeight;
	private int mBackgroundBitmapHeight;
	private boolean mDrawFromBottom;
	private boolean mParticlesEnabled;
	private ParticleEngine mParticleEngine;
	private int mParticlesNumStripes;
	private int mParticlesRowHeight;

	private SceneElement[] mSceneElements;
	private final Rect mCachedSrcRect = new Rect();
	private final Rect mCachedDstRect = new Rect();
	private Bitmap mBackgroundBitmap;
	private int mParticleBitmapsResIds[];
	private Bitmap mParticleBitmaps[];

	/**
	 * Returns resource ID for the scene this theme is displaying.
	 * @return Resource ID for the scene this theme is displaying.
	 */
	public int getSceneResource() {
		return mSceneResId;
	}

	/**
	 * Sets the resource ID for the scene this theme will display.
	 * @param id Resource ID for the scene.
	 */
	public void setSceneResource(int id) {
		this.mSceneResId = id;
		forceResourceUpdateOnNextLoad();
	}

	/**
	 * Sets flag indicating whether this theme should draw scene from bottom
	 * of the image (when image height > display height) 
	 * @param enable True to indicate that scene should be drawn starting from bottom.
	 */
	public void setDrawFromBottomEnabled(boolean enable) {
		this.mDrawFromBottom = enable;
	}

	/**
	 * Returns the flag indicating whether this theme should draw scene from bottom
	 * of the image (when image height > display height)
	 * @return True if theme should draw scene from bottom of the image.
	 */
	public boolean isDrawFromBottomEnabled() {
		return mDrawFromBottom;
	}

	/**
	 * Enables the particle engine, that allows rendering various effects on top
	 * of the scene (falling leaves, water droplets, etc.).
	 * @param enabled True if need to enable effects, false otherwise.
	 */
	public void setParticleEngineEnabled(boolean enabled) {
		this.mParticlesEnabled = enabled;
		if (mParticlesEnabled) {
			// The engine is created once and kept. Disabling only clears the flag, so enabling
			// again reuses the same instance.
			if (mParticleEngine == null) {
				mParticleEngine = new ParticleEngine();
			}
		}
	}

	/**
	 * Returns a flag indicating whether the particle engine effects are enabled.
	 * @return True if effects are enabled.
	 */
	public boolean isParticleEngineEnabled() {
		return mParticlesEnabled;
	}

	/**
	 * Configures the particle engine options, such as effect speed, types and
	 * distribution options.
	 *
	 * @param bitmapResIds Resource IDs of the bitmaps used for rendering different
	 *                     effects (leaves, drops, etc.)
	 * @param speed Effect speed
	 * @param stripes Number of stripes for effects distribution over the image.
	 *                Must be equal or greater than 1.
	 * @param stripeHeight Height in pixels for each stripe.
	 */
	public void setParticleEngineOptions(
			int[] bitmapResIds, int speed, int stripes, int stripeHeight) {

		// Options are dropped silently unless setParticleEngineEnabled(true) was called first,
		// because mParticleEngine only exists from that point on.
		if (!mParticlesEnabled) {
			return;
		}

		if (bitmapResIds == null || bitmapResIds.length == 0) {
			throw new IllegalArgumentException("bitmap resource list can't be null or empty");
		}

		if (stripes <= 0) {
			throw new IllegalArgumentException("number of stripes must be > 0");
		}

		// The same value is passed as both speed arguments of the engine.
		mParticleEngine.setSpeed(speed, speed);

		mParticleBitmapsResIds = bitmapResIds;
		mParticlesNumStripes = stripes;
		mParticlesRowHeight = stripeHeight;
	}

	/**
	 * Returns the scene element with specified ID.
	 * @param id ID of the element to search for.
	 * @return SceneElement instance or null if not found.
	 */
	public SceneElement getSceneElementById(int id) {
		// IDs are not checked for uniqueness. If IDs repeat, the first match in array order wins.
		// Before loading, this returns null.
		if (mSceneElements != null) {
			for (SceneElement element : mSceneElements) {
				if (element.getId() == id) {
					return element;
				}
			}

			return null;
		}

		return null;
	}

	/**
	 * Returns the bitmap of the scene background.
	 * @return Background bitmap.
	 */
	public Bitmap getBackgroundBitmap() {
		return mBackgroundBitmap;
	}

	/**
	 * Returns list of scene elements.
	 * @return List of scene elements.
	 */
	public SceneElement[] getSceneElements() {
		return mSceneElements;
	}

	/**
	 * Returns cached source rectangle used to define subrectangle of
	 * the background bitmap.
	 * @return Source rectangle for the bitmap.
	 */
	public Rect getCachedSrcRect() {
		return mCachedSrcRect;
	}

	/**
	 * Returns destination rectangle used for drawing the background image
	 * on the canvas.
	 * @return Destination rectangle for the background image.
	 */
	public Rect getCachedDstRect() {
		return mCachedDstRect;
	}

	/**
	 * Returns the particle engine for this theme.
	 * @return particle engine instance
	 */
	public ParticleEngine getParticleEngine() {
		return mParticleEngine;
	}

	/**
	 * Returns the Bitmap list of particle engine bitmaps used to visualize
	 * various effects defined in the particle engine instance.
	 * @return Bitmap list for the particle engine.
	 */
	public Bitmap[] getParticleBitmaps() {
		return mParticleBitmaps;
	}

	/** {@inheritDoc} */
	@Override
	public String getThemeTitle() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getThemeDescription() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getThemeId() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean readBasicProperties(Context context) {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void renderForeground(Canvas c, int timeDelta) {
		// empty
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void renderBackground(Canvas c, int timeDelta) {
		if (mDrawFromBottom) {
			// The offset aligns the bitmap's bottom edge with the bottom of the view. For example,
			// a view 800 high and a bitmap 1000 high give a shift of -200, so the top 200 rows are
			// cut off.
			c.translate(0, mHeight - mBackgroundBitmapHeight);
		}

		c.drawBitmap(
				mBackgroundBitmap,
				mCachedSrcRect,
				mCachedDstRect,
				null);

		// This assumes resources are loaded: mSceneElements and mBackgroundBitmap are null before
		// loading and after performResourceReleasing.
		for (SceneElement element : mSceneElements) {
			// Elements get the source rect's left edge so they scroll horizontally together with
			// the background.
			element.render(c, timeDelta, mCachedSrcRect.left);
		}

		// returning back to previous position
		if (mDrawFromBottom) {
			// The translation is undone before the particles are drawn, so particles are always
			// placed in plain view coordinates.
			c.translate(0, - (mHeight - mBackgroundBitmapHeight));
		}

		if (mParticlesEnabled) {
			mParticleEngine.update(timeDelta);

			int viewPortStart = mCachedSrcRect.left;
			int viewPortEnd = mCachedSrcRect.right;

			for (ParticleEngine.Particle particle: mParticleEngine.mParticles) {
				// Only particles inside the visible columns of the bitmap are drawn. Their x is
				// shifted into view space: with left 300, a particle at x 350 lands at 50.
				if (particle.x < viewPortStart || particle.x >= viewPortEnd) {
					continue;
				}

				c.drawBitmap(
					mParticleBitmaps[particle.type],
					particle.x - viewPortStart,
					particle.y,
					null);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onTouchDown(float x, float y) {
		// empty
	}

	/** {@inheritDoc} */
	@Override
	public void onTouchUp(float x, float y) {
		// empty
	}

	/** {@inheritDoc} */
	@Override
	public void onTouchMove(float x, float y) {
		// empty
	}

	/** {@inheritDoc} */
	@Override
	protected Rect performResourceLoading(Context context) {
		XmlSceneReader reader = new XmlSceneReader(context);
		reader.setSceneResource(mSceneResId);

		// If parsing fails, nothing is loaded and null is returned. The fields keep whatever they
		// held before.
		boolean result = reader.parse();

		if (result) {
			int bgResId = reader.getBackgroundResId();
			mBackgroundBitmap = BitmapFactory.decodeResource(context.getResources(), bgResId);
			mSceneElements = reader.getElements();

			for (SceneElement element : mSceneElements) {
				element.loadBitmaps(context);
			}

			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
			float scaleFactor = calculateScaleFactor(
				mBackgroundBitmap.getWidth(),
				mBackgroundBitmap.getHeight(),
				screenWidth,
				screenHeight);

			// Scaling happens only when the factor is above 1. The same factor goes to every
			// element, so element positions stay aligned with the enlarged background.
			if (scaleFactor > 1.0F) {
				// time for scaling and applying to everything
				Bitmap bitmap = fitBitmapToScreenIfNeeded(context, mBackgroundBitmap);
				// The old bitmap is recycled only if the scaling produced a new object.
				if (bitmap != mBackgroundBitmap) {
					mBackgroundBitmap.recycle();
					mBackgroundBitmap = bitmap;
				}

				for (SceneElement element : mSceneElements) {
					element.applyScaleFactor(scaleFactor);
				}
			}

			// The height is cached after any scaling. The draw-from-bottom shift and the cached
			// rects depend on this value.
			mBackgroundBitmapHeight = mBackgroundBitmap.getHeight();

			// Particle bitmaps load only if setParticleEngineOptions ran while particles were
			// enabled. Array index i equals the type id given to the engine.
			if (mParticlesEnabled && mParticleBitmapsResIds != null) {
				mParticleBitmaps = new Bitmap[mParticleBitmapsResIds.length];

				// setting up the particle engine and particle types
				int i = 0;

				for (int id : mParticleBitmapsResIds) {
					Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);

					mParticleEngine.addType(i, bmp.getWidth(), bmp.getHeight());
					mParticleBitmaps[i++] = bmp;
				}
			}
		}

		// The returned rect covers the whole background after scaling.
		return result
				? new Rect(
					0,
					0,
					mBackgroundBitmap.getWidth(),
					mBackgroundBitmapHeight)
				: null;
	}

	/** {@inheritDoc} */
	@Override
	protected void performResourceReleasing() {
		if (mBackgroundBitmap != null) {
			mBackgroundBitmap.recycle();
			mBackgroundBitmap =  null;
		}

		if (mSceneElements != null) {
			for (SceneElement element : mSceneElements) {
				if (element != null) {
					element.releaseBitmaps();
				}
			}

			// After release, the render methods must not run until the next successful load.
			mSceneElements = null;
		}

		if (mParticleBitmaps != null) {
			for (Bitmap bmp : mParticleBitmaps) {
				if (bmp != null) {
					bmp.recycle();
				}
			}

			mParticleBitmaps = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void onScreenSizeChanged(int width, int height) {
		super.onScreenSizeChanged(width, height);

		mHeight = height;

		if (mParticlesEnabled) {
			// this synchronizes screen and particle engine logical viewport
			mParticleEngine.setRect(0, 0, mBackgroundBitmap.getWidth(), mHeight);
			mParticleEngine.generate(mParticlesNumStripes, mParticlesRowHeight, true);
		}
	}

	@Override
	public synchronized void onBackgroundOffsetsChanged(float xOffset,
			float yOffset, float xOffsetStep, float yOffsetStep) {
		super.onBackgroundOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep);

		// adjusting source and destination rects
		Rect src = super.getSourceRect();
		Rect dst = super.getDestRect();
		// Vertically, both rects span the whole bitmap height; only the horizontal extent comes
		// from the base class. This needs mBackgroundBitmapHeight to be set by a load first.
		mCachedSrcRect.set(src.left, 0, src.right, mBackgroundBitmapHeight);
		mCachedDstRect.set(dst.left, 0, dst.right, mBackgroundBitmapHeight);
	}
}
