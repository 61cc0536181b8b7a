package com.brilevan.sevenartlib.inscene;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.brilevan.sevenartlib.AbstractTheme;

/**
 * This class implements an animatable element with some basic
 * properties like bitmap used for its representation and an array of different
 * animatable properties like rotation, displacement and alpha channel animations.
 * Different {@link Animation} implementations define different animation
 * properties, like linear animation (displacement) available
 * in {@link com.brilevan.sevenartlib.inscene.SceneElement.LinearAnimation} class. 
 */
public class SceneElement {
	private static final String TAG = "SceneElement";
	private final int mId;
	private int mDrawableId;
	private float mInitialPosX;
	private float mInitialPosY;
	private Animation mPositionAnimation;
	private Animation mRotateAnimation;
	private Animation mScaleAnimation;
	private Animation mAlphaAnimation;
	private Bitmap mBitmap;
	private Paint mPaint;

	/**
	 * Interface that defines all common logic of all animation objects to be used
	 * in this class. Each animation defines the time-based transformation logic
	 * for a single animatable property, for example linear displacement of the
	 * element over time. Each animation subclass might define multiple effective
	 * values, for example X and Y positions of the element. For the most part,
	 * all Animation classes are used by the {@link SceneElement} itself for
	 * specifying different transformation and animatable properties of the
	 * element. This interface can be also used as the basic starting point for
	 * the subclasses, that in general are not involved into any element related
	 * properties, but implement some custom animation affecting, for example,
	 * some effect property in the background theme.
	 */
	public static interface Animation {

		/**
		 * Sets the total duration of the animation.
		 *
		 * @param duration Duration of the animation in milliseconds. Value
		 *                 of 0 indicates zero-length animation, thus it becomes
		 *                 disabled.
		 */
		public void setDuration(int duration);

		/**
		 * Returns the duration of the animation, set via {@link #setDuration}
		 * call.
		 * @return The duration of the animation.
		 */
		public int getDuration();

		/**
		 * Sets the initial offset before the animation starts. As long as this
		 * offset is not consumed (timings matched), the animation won't progress.
		 *
		 * @param offset
		 *            Number of milliseconds before the animation needs to start
		 */
		public void setStartOffset(int offset);

		/**
		 * Returns the start offset as it was set using {@link #setStartOffset}
		 * call.
		 *
		 * @return The offset in milliseconds.
		 */
		public int getStartOffset();

		/**
		 * Should define the concrete update logic of the subclass, receiving
		 * time difference in milliseconds since the last update call.
		 * @param timeDelta number of milliseconds since the last update. This typically
		 *                  defines internal values (like period timer), allowing to plug
		 *                  into the animation effect.
		 */
		public void update(int timeDelta);

		/**
		 * Set the duration of the full repeatable period of the animation. This
		 * allows animation to get back to start position (as set by start value),
		 * waits till the end of the period and then continues doing the animation
		 * with the same from/to values.
		 *
		 * @param duration Duration of the full period of the animation in
		 *                 milliseconds.
		 */
		public void setRepeatPeriodDuration(int duration);

		/**
		 * Returns the duration of the full repeatable period as defined by
		 * {@link #setRepeatPeriodDuration}
		 *
		 * @return Number of milliseconds of the full period.
		 */
		public int getRepeatPeriodDuration();

		/**
		 * Sets the start time when we want to rewind the animation and go
		 * back to the start values. This option makes only sense when repeat
		 * period duration used. 0 means no rewinding is needed.
		 *
		 * @param duration number of milliseconds from the start of the full
		 *                 animation period.
		 */
		public void setRewindStartTime(int duration);

		/**
		 * Returns the time set using {@link #setRewindStartTime} when the
		 * animation should start to rewind to the initial values.
		 *
		 * @return Number of milliseconds when to start rewinding the animation.
		 */
		public int getRewindStartTime();

		/**
		 * Returns start effective values before the animation starts for all
		 * effective values used by the animation. Note, that not necessarily
		 * all values will be effective at the same time. For example of one
		 * value is bigger than the other first one might take longer to complete.
		 * But getStartValues() always returns all values for the animation, no
		 * matter in what states they are.
		 *
		 * @return Initial values of all effective value holders.
		 */
		public float[] getStartValues();

		/**
		 * Returns end values for the animation for all effective value holders.
		 * This is always end values for all properties, as they could be defined
		 * by the tearing operation of the animation using {@link #setValuesRange}
		 * call.
		 *
		 * @return End values of all effective value holders.
		 */
		public float[] getEndValues();

		/**
		 * Returns concrete effective values for each effective value holder in
		 * the animation. These values might be defined by the tearing operation
		 * of the animation. Note, that the size of the returned array must always
		 * match the effective count of the animation, as some effective values
		 * might be complete while the other are still in progress.
		 *
		 * @return Array of all effective values of the animation.
		 */
		public float[] getValues();

		/**
		 * Sets values range for the animation. Initial values are used at the
		 * start of the animation, while end values define when the animation is
		 * considered to be complete.
		 * 
		 * @param startValues values at the start of the animation
		 * @param endValues end values for all effective value holders.
		 */
		public void setValuesRange(float[] startValues, float[] endValues);
	}

	/**
	 * Base class for all concrete {@link Animation} implementations. Defines
	 * common logic like handling start/repeat/rewind offsets and timings, basic
	 * range values checks, etc.
	 */
	public static abstract class SceneAnimation implements Animation {	
		protected float[] mStartValues;
		protected float[] mEndValues;
		protected float[] mValues;
		/** Time in milliseconds elapsed since the animation started */
		private long mTimeSinceStart;
		protected int mDuration;
		private int mStartOffset;
		private int mRepeatPeriodDuration;
		private int mRewindStartTime;
		/**
		 * Indicates whether start/end values ranges where swapped do to rewind.
		 * The animation uses this flag to swap values back when full repeat cycle
		 * is complete.
		 */
		private boolean mValuesSwappedForRewind;
		/**
		 * Monitors the number of repeat cycles passed. This is necessary to
		 * synchronize all the effective values when full repeat cycle is complete.
		 * This field changes with each time repeat cycle is complete. Sub-period
		 * timings are always based on this period count.
		 */
		private int mRepeatPeriodCount;
		/**
		 * Average screen density, so that animations that operate with pixels
		 * can take this into account
		 */
		private static float mDensity = 1.0f;
		
		/**
		 * Returns number of milliseconds since this animation received first
		 * update call after restart or start.
		 *
		 * @return Number of milliseconds since the first update call.
		 */
		public long getTimeSinceStart() {
			return mTimeSinceStart;
		}
		
		/** {@inheritDoc} */
		public void setDuration(int duration) {
			checkDurationValues(duration, mRepeatPeriodDuration, mRewindStartTime);
			mDuration = duration;
		}

		/** {@inheritDoc} */
		public int getDuration() {
			return mDuration;
		}

		/** {@inheritDoc} */
		public final void update(int timeDelta) {

			mTimeSinceStart += timeDelta;

			if (mStartOffset != 0) {
				if (mTimeSinceStart < mStartOffset) {
					return;
				}

				// The start offset is used up once. With an offset of 500 and deltas of 300 and
				// 300, the first call returns early. The second call continues with 100 ms, the
				// clock is rebased to 100, and the offset is cleared.
				timeDelta = (int) (mTimeSinceStart - mStartOffset);
				mTimeSinceStart = timeDelta;
				mStartOffset = 0;
			}

			// Period handling needs a value range. For example, with a 4000 ms period and a time
			// of 9500, the count becomes 2, the values restart from the start values, and the
			// update continues with 1500 ms. Whole skipped periods are jumped over in one step.
			if (mRepeatPeriodDuration != 0 && mStartValues != null) {
				// possibly haven't completed full period (in case of single) or a
				// few periods in case of time delay between two calls is intentionally
				// skipped for jumps

				if (mTimeSinceStart / mRepeatPeriodDuration > mRepeatPeriodCount) {
					// starting from the beginning
					if (mValuesSwappedForRewind) {
						// swapping back
						setValuesRange(mEndValues, mStartValues);
						mValuesSwappedForRewind = false;
					}

					mRepeatPeriodCount = (int) (mTimeSinceStart / mRepeatPeriodDuration);

					// First, set values to start values before we proceed
					// with this time delta. This is needed to ensure smooth
					// repeat. Without that values will stay at the end, which
					// might be marginally incorrect in case of lower FPS.
					System.arraycopy(mStartValues, 0, mValues, 0, mStartValues.length);
					timeDelta = (int) (mTimeSinceStart % mRepeatPeriodDuration);
				}
			}

			// This is the position inside the current period, or the total elapsed time when there
			// is no repeat.
			long timeDeltaAdjusted = mRepeatPeriodDuration != 0
					? mTimeSinceStart % mRepeatPeriodDuration
					: mTimeSinceStart;

			// The rewind runs once per period, inside the window [rewindStart, rewindStart +
			// duration). The range is swapped so the animation moves back toward the old start.
			// For example, with rewind 2000, duration 1000 and period 4000, the first update at t
			// = 2300 swaps and advances by 300 ms.
			if (mRewindStartTime != 0 && mStartValues != null && !mValuesSwappedForRewind
					&& timeDeltaAdjusted >= mRewindStartTime
					&& timeDeltaAdjusted < mRewindStartTime + mDuration) {
				mValuesSwappedForRewind = true;
				timeDelta = (int) timeDeltaAdjusted;
				timeDelta -= mRewindStartTime;
				// swapping start and end values
				setValuesRange(mEndValues, mStartValues);
			}

			// timeDelta is either the raw frame delta or, right after a restart or rewind, the
			// time elapsed since that point.
			updateValues(timeDelta);
		}

		/**
		 * Concrete {@link SceneAnimation} class should override this method,
		 * performing concrete transformation logic.
		 * @param timeDelta number of milliseconds since the last update. This typically
		 *                  defines internal values (like period timer), allowing to plug
		 *                  into the animation effect.
		 */
		protected abstract boolean updateValues(int timeDelta);

		/**
		 * Performs basic arrays checks for non-nullability and same size. Subclasses
		 * should override this method to perform more additional checks. Note, that
		 * this method in many cases should not be called directly - it is called
		 * automatically during {@link #setValuesRange}
		 *
		 * @param startValues Starting values for the range
		 * @param endValues End values for the range
		 */
		protected void checkRangeValues(float[] startValues, float[] endValues) {
			if (startValues == null || endValues == null) {
				throw new IllegalArgumentException("start/end values can't be null");
			}

			if (startValues.length != endValues.length) {
				throw new IllegalArgumentException("range value arrays must be of same size!");
			}
		}

		/**
		 * Runs logical checks for different duration related parameters of the
		 * animation (duration, repeat period, rewind time). Called whenever one
		 * of these parameters is set.
		 *
		 * @param duration Duration of the full animation
		 * @param repeatDuration Repeat period duration
		 * @param rewindStartTime Time when to start the rewind timer
		 */
		protected void checkDurationValues(int duration, int repeatDuration, int rewindStartTime) {
			// Duration 0 skips all checks, so repeat and rewind values set before the duration are
			// validated only when setDuration runs.
			if (duration == 0) {
				// no duration yet, nothing to check against
				return;
			}

			if (repeatDuration != 0 && repeatDuration < duration) {
				throw new IllegalArgumentException("repeat period duration can't be less than animation duration");
			}

			if (rewindStartTime != 0 && rewindStartTime < duration) {
				throw new IllegalArgumentException("rewind time can't be less than " + duration);
			}

			// With both repeat and rewind set, the period must fit the forward run and the rewind
			// run. For example, duration 1000 needs a period of at least 2000. With a period of
			// 4000, the rewind start must lie between 1000 and 3000.
			if (rewindStartTime != 0 && repeatDuration != 0
					&& duration * 2 > repeatDuration) {
				throw new IllegalArgumentException("repeat period is too short to allow rewind");
			}
			
			if (rewindStartTime != 0 && repeatDuration != 0
					&& duration + rewindStartTime > repeatDuration) {
				throw new IllegalArgumentException("rewind time can't be bigger than " + (repeatDuration - duration));
			}
		}

		/** {@inheritDoc} */
		public void setValuesRange(float[] startValues, float[] endValues) {
			checkRangeValues(startValues, endValues);
			// Inputs are copied, so callers may reuse their arrays. Current values always restart
			// at the start values, dropping any progress.
			mStartValues = new float[startValues.length];
			mEndValues = new float[endValues.length];
			mValues = new float[startValues.length];
			System.arraycopy(startValues, 0, mStartValues, 0, startValues.length);
			System.arraycopy(endValues, 0, mEndValues, 0, endValues.length);
			System.arraycopy(startValues, 0, mValues, 0, startValues.length);
		}

		/** {@inheritDoc} */
		public void setStartOffset(int startOffset) {
			mStartOffset = startOffset;
		}

		/** {@inheritDoc} */
		public int getStartOffset() {
			return mStartOffset;
		}

		/** {@inheritDoc} */
		public void setRepeatPeriodDuration(int duration) {
			checkDurationValues(mDuration, duration, mRewindStartTime);
			mRepeatPeriodDuration = duration;
		}

		/** {@inheritDoc} */
		public void setRewindStartTime(int duration) {
			checkDurationValues(mDuration, mRepeatPeriodDuration, duration);
			mRewindStartTime = duration;
		}

		/** {@inheritDoc} */
		public int getRewindStartTime() {
			return mRewindStartTime;
		}

		/** {@inheritDoc} */
		public int getRepeatPeriodDuration() {
			return mRepeatPeriodDuration;
		}

		/** {@inheritDoc} */
		public float[] getStartValues() {
			return mStartValues;
		}

		/** {@inheritDoc} */
		public float[] getEndValues() {
			return mEndValues;
		}

		/** {@inheritDoc} */
		public float[] getValues() {
			return mValues;
		}

		/**
		 * The density is static and shared by every animation instance.
		 */
		public static void setScreenDensity(float density) {
			mDensity = density;
		}

		public static float getScreenDensity() {
			return mDensity;
		}
	}
	
	/**
	 * Simple class that implements linear animation between two fixed points
	 * in time.
	 */
	public static class LinearAnimation extends SceneAnimation {
		
		private float mXSpeedPixSec;
		private float mYSpeedPixSec;
		private int mXDirection;
		private int mYDirection;
		private boolean mEffectiveValuesMoreThanOne;

		/** {@inheritDoc} */
		@Override
		protected void checkRangeValues(float[] startValues, float[] endValues) {
			super.checkRangeValues(startValues, endValues);
			int effectiveCount = getEffectiveValuesCount();
			// setEffectiveValuesCount must be called before setValuesRange. Otherwise arrays of
			// length 2 are rejected, because the default count is 1.
			if (startValues.length != effectiveCount) {
				throw new IllegalArgumentException("start/end value arrays "
						+ "size must equal effective values count: " + effectiveCount);
			}
		}

		/**
		 * Sets count of effective values for this animation. Default effective count
		 * for this animation class is 1.
		 *
		 * @param effectiveCount Effective count
		 */
		public void setEffectiveValuesCount(int effectiveCount) {
			if (effectiveCount == 0) {
				throw new IllegalArgumentException("wrong effective count");
			}

			if (effectiveCount > 2) {
				throw new IllegalArgumentException("currently only count <= 2 is supported");
			}

			// Only the flag is stored. Any accepted value other than 2, including negative ones,
			// counts as 1.
			mEffectiveValuesMoreThanOne = effectiveCount > 1;
		}

		/**
		 * @return Count of effective values for this animation (1 or 2).
		 */
		public int getEffectiveValuesCount() {
			return mEffectiveValuesMoreThanOne ? 2 : 1;
		}

		/** {@inheritDoc} */
		@Override
		public void setValuesRange(float[] startValues, float[] endValues) {
			super.setValuesRange(startValues, endValues);
			// The duration must be set before the range, because speed is distance divided by
			// mDuration. For example, 0 to 300 over 1500 ms gives 200 px/s. Equal start and end
			// values give direction -1 and speed 0.
			mXDirection = (endValues[0] - startValues[0]) > 0 ? 1 : -1;
			float distanceX = Math.abs(endValues[0] - startValues[0]);
			mXSpeedPixSec = distanceX / (mDuration / 1000f); // pix/sec
			if (mEffectiveValuesMoreThanOne) {
				mYDirection = endValues[1] - startValues[1] > 0 ? 1 : -1;
				float distanceY = Math.abs(endValues[1] - startValues[1]);
				mYSpeedPixSec = distanceY / (mDuration / 1000f); // pix/sec
			}
		}

		/** {@inheritDoc} */
		@Override
		protected boolean updateValues(int timeDelta) {
			// calculate state of X/Y and check if they have animation completed
			float diffX = mXSpeedPixSec * timeDelta / 1000f;
			boolean isXComplete = false;
			float valueX = mValues[0];
			valueX += mXDirection * diffX;
			if (mXDirection == 1) {
				isXComplete = valueX > mEndValues[0];
			} else {
				isXComplete = valueX < mEndValues[0];
			}
			// Overshooting the end value is clamped to it, so a large delta never passes the end.
			mValues[0] = isXComplete ? mEndValues[0] : valueX;

			boolean isYComplete = false;
			if (mEffectiveValuesMoreThanOne) {
				float diffY = mYSpeedPixSec * timeDelta / 1000f;
				float valueY = mValues[1];
				valueY += mYDirection * diffY;
				if (mYDirection == 1) {
					isYComplete = valueY > mEndValues[1];
				} else {
					isYComplete = valueY < mEndValues[1];
				}

				mValues[1] = isYComplete ? mEndValues[1] : valueY;
			}
			
			// With two values, the animation counts as complete only when both X and Y are
			// complete.
			return isXComplete && mEffectiveValuesMoreThanOne ? isYComplete : isXComplete;
		}
	}

	/**
	 *
	 * @return Current bitmap used for displaying the element.
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	/**
	 * Creates an instance of the element with specified ID. Each element inside
	 * scene needs to have unique ID.
	 * @param id ID of the element.
	 */
	public SceneElement(int id) {
		this.mId = id;
	}
	
	/**
	 * Sets initial X position of the element on the scene. As soon as animation
	 * is set up (like moving through X/Y), this position will be automatically
	 * changed.
	 *
	 * @param X position in pixels.
	 */
	public void setInitialX(float X) {
		mInitialPosX = X;
	}

	/**
	 * Sets initial Y position of the element on the scene. As soon as animation
	 * is set up (like moving through X/Y), this position will be automatically
	 * changed.
	 *
	 * @param Y position in pixels.
	 */
	public void setInitialY(float Y) {
		mInitialPosY = Y;
	}

	/**
	 * Sets initial alpha value for the element, if different from default
	 * value of 255. Alpha animation automatically overwrites this value.
	 *
	 * @param alpha Alpha transparency of the element between 0 (fully transparent)
	 *              and 255 (fully opaque).
	 */
	public void setInitialAlpha(int alpha) {
		// The Paint is created lazily. Without it, drawing uses no paint and getAlpha reports 255.
		if (mPaint == null) {
			mPaint = new Paint();
		}

		mPaint.setAlpha(alpha);
	}

	/**
	 * Sets resource ID of the drawable to render on the screen.
	 * @param id Resource ID of the drawable.
	 */
	public void setBitmapResource(int id) {
		mDrawableId = id;
	}

	/**
	 * Sets the position animation for the element. Note, that each position
	 * animation should always set the effective values count to 2 (X/Y).
	 *
	 * @param anim Animation instance that defines displacement transformation
	 *             of the element.
	 */
	public void setPositionAnimation(Animation anim) {
		mPositionAnimation = anim;
	}

	/**
	 * Sets scene element rotation animation. 
	 *
	 * @param anim Rotation animation instance.
	 */
	public void setRotateAnimation(Animation anim) {
		mRotateAnimation = anim;
	}

	/**
	 * Sets scene element scale animation. 
	 *
	 * @param anim Scale animation instance.
	 */
	public void setScaleAnimation(Animation anim) {
		mScaleAnimation = anim;
	}

	/**
	 * Sets scene element alpha channel animation.
	 *
	 * @param anim Alpha animation instance.
	 */
	public void setAlphaAnimation(Animation anim) {
		mAlphaAnimation = anim;
		// The Paint must exist here because render sets its alpha from this animation on every
		// frame.
		if (mPaint == null) {
			mPaint = new Paint();
		}
	}

	/**
	 * @return Initial X coordinate of the element as originally set. 
	 */
	public float getInitialX() {
		return mInitialPosX;
	}

	/**
	 * @return Initial Y coordinate of the element as originally set. 
	 */
	public float getInitialY() {
		return mInitialPosY;
	}

	/**
	 * @return Alpha transparency of the element (from 0 - fully transparent,
	 *         to 255 - fully opaque). Note, that alpha transparency animation
	 *         will permanently ovewrite the point value, initially set via
	 *         {@link #setInitialAlpha}
	 */
	public int getAlpha() {
		return mPaint == null ? 255 : mPaint.getAlpha();
	}

	/**
	 * @return Unique ID of the element in the scene.
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @return Resource ID of the element's drawable.
	 */
	public int getBitmapResource() {
		return mDrawableId;
	}

	/**
	 * @return Position animation object for the element.
	 */
	public Animation getPositionAnimation() {
		return mPositionAnimation;
	}

	/**
	 * @return Rotation animation object for the element.
	 */
	public Animation getRotateAnimation() {
		return mRotateAnimation;
	}

	/**
	 * @return Scale animation object for the element.
	 */
	public Animation getScaleAnimation() {
		return mScaleAnimation;
	}

	/**
	 * @return Alpha transparency animation object for the element.
	 */
	public Animation getAlphaAnimation() {
		return mAlphaAnimation;
	}

	/**
	 * Typically called only at startup by the Theme itself. Applies scale factor
	 * to coordinates, animations and bitmap of the element when the screen/background
	 * image size is different from the original image size where the element was
	 * initially placed.
	 *
	 * @param scaleFactor Scale factor. A value of 1.0F leaves the element unchanged.
	 */
	public void applyScaleFactor(float scaleFactor)
	{
		// A factor of exactly 1.0 leaves everything unchanged, bitmap included.
		if (scaleFactor == 1.0F) {
			return;
		}

		mInitialPosX *= scaleFactor;
		// Positions are truncated to whole pixels after scaling. For example, 101 × 1.5 = 151.5
		// becomes 151.
		mInitialPosX = (int) mInitialPosX;
		mInitialPosY *= scaleFactor;
		mInitialPosY = (int) mInitialPosY;

		boolean scaleX = false;
		Animation animation = null;

		// Only the position animation is scaled. It is indexed at [1], so it must have two
		// effective values. Rotation, scale and alpha animations are left unchanged.
		if (mPositionAnimation != null) {
			scaleX = true;
			animation = mPositionAnimation;
		}

		if (animation != null) {
			// The arrays returned here are the animation's own arrays, edited in place.
			// setValuesRange then copies them, recomputes the speeds for the new distances, and
			// resets progress to the start.
			float[] startValues = animation.getStartValues();
			startValues[0] *= scaleFactor;
			startValues[1] *= scaleFactor;

			float[] endValues = animation.getEndValues();
			endValues[0] *= scaleFactor;
			endValues[1] *= scaleFactor;

			if (scaleX) {
				startValues[0] = (int) startValues[0];
				startValues[1] = (int) startValues[1];
				endValues[0] = (int) endValues[0];
				endValues[1] = (int) endValues[1];
			}

			animation.setValuesRange(startValues, endValues);
		}

		// The bitmap is scaled only if it has already been loaded. The theme calls loadBitmaps
		// before applyScaleFactor.
		if (mBitmap != null) {
			Bitmap bitmap = AbstractTheme.scaleBitmap(mBitmap, scaleFactor);
			if (bitmap != mBitmap) {
				mBitmap.recycle();
				mBitmap = bitmap;
			}
		}
	}

	/**
	 * Performs loading of all involved bitmaps into the memory from the
	 * given context with drawable resources. Called by the theme just after
	 * the Theme XML file was parsed and animations and resource ids were
	 * initialized.
	 *
	 * @param context Valid context that allows to use resources of the theme.
	 */
	public void loadBitmaps(Context context) {
		try {
			Resources res = context.getResources();
			mBitmap = BitmapFactory.decodeResource(
					res,
					mDrawableId,
					null);
		} catch (OutOfMemoryError oome) {
			Log.d(TAG, "Failed to load bitmap(s) for element [id="
					+ mId + "]: OUT OF MEMORY");
			oome.printStackTrace();
			mBitmap = null;
		}
	}

	/**
	 * Releases all involved bitmaps of the element. Called by the theme when
	 * scene resources need to be released.
	 */
	public void releaseBitmaps() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * Called for each frame update, when the element needs to update its
	 * current alpha transparency and position based on the animations
	 * involved, and renders element's bitmap on top of the given canvas.
	 *
	 * @param c Canvas to draw element on.
	 * @param timeDelta Time difference in milliseconds compared to the previous
	 *                  update call.
	 *
	 * @param offsetXPixels Number of pixels to shift the whole scene to. Visible
	 *                      portion of the scene display is moved along the X
	 *                      coordinate. X can be negative or positive.
	 */
	public void render(Canvas c, int timeDelta, int offsetXPixels) {
		if (mAlphaAnimation != null) {
			mAlphaAnimation.update(timeDelta);

			// Alpha comes from the first animated value, truncated to an int.
			int alpha = (int) mAlphaAnimation.getValues()[0];
			if (alpha != mPaint.getAlpha()) {
				mPaint.setAlpha(alpha);
			}
		}

		if (mPositionAnimation != null) {
			mPositionAnimation.update(timeDelta);

			float[] values = mPositionAnimation.getValues();

			// Subtracting the scroll offset keeps the element fixed to the background: x 500 with
			// offset 300 draws at 200.
			c.drawBitmap(
				mBitmap,
				values[0] - offsetXPixels,
				values[1],
				mPaint);
		} else {
			// Without a position animation, the element stays at its initial, possibly scaled,
			// position.
			c.drawBitmap(
					mBitmap,
					mInitialPosX - offsetXPixels,
					mInitialPosY,
					mPaint);
		}
	}
}
