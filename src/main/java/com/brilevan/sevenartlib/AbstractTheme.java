package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

/**
 * This abstract class implements all the needed functions except actual rendering.
 *
 */
public abstract class AbstractTheme implements Theme 
{
	private static final String LOG_TAG = "AWTheme";
	
	// /////////////// variables
	// source and dest rects
	private final Rect mSourceRect = new Rect(), mDestRect = new Rect();
	private int mWidth, mHeight, mUsedCanvasWidth;
	private float mXOffset;
	
	// product id performing a register
	private String mProductId;		
	
	// /////////////// methods
	/**
	 * {@inheritDoc}
	 */
	public void setProductId(String productId)
	{
		mProductId = productId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getProductId()
	{
		return mProductId;
	}
	
	// /////////////// resource loading / saving
	
	private boolean mResourcesAreLoaded = false;
	
	/**
	 * Last screen width for which resources was updated, needed in resource loading to decide if reloading is needed
	 */
	private int mLastResUpdateScreenWidth;
	/**
	 * Last screen height for which resources was updated, needed in resource loading to decide if reloading is needed
	 */
	private int mLastResUpdateScreenHeight;
	
	/**
	 * Flag specifying that on next load update of resources will be forced.
	 */
	private boolean mForceResLoadFlag;
	
	/**
	 * Checks if resource update should be done. If no, actual update will not be performed.
	 * Currently checks if screen size was changed, for which last resources loading was done.
	 * @param	context	application or service context
	 * @return	true if realoading resources is needed, false otherwise
	 */
	public boolean isResourcesUpdateNeeded(Context context)
	{
		// If nothing is loaded yet, or a reload was forced, a reload is always needed and the
		// screen size is not checked.
		if (!resourcesAreLoaded() || mForceResLoadFlag)
			return true;
		
		boolean sameScreenSize = false;
		
		// calc up-to-date screen metrics
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		
		// A stored size of 0 means no successful load has been recorded yet, so it counts as a
		// changed screen.
		if ( mLastResUpdateScreenWidth != 0 && mLastResUpdateScreenWidth == width
				&& mLastResUpdateScreenHeight != 0 && mLastResUpdateScreenHeight == height )
			sameScreenSize = true;
		
		return !sameScreenSize;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void forceResourceUpdateOnNextLoad()
	{
		mForceResLoadFlag = true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final synchronized boolean loadResources(Context context)
	{
		// The method is synchronized, so one theme never loads in two threads at once.
		if ( context == null )
			throw new IllegalArgumentException("Context parameter cannot be null");
		
		// if realoading is not needed - just return true
		if ( isResourcesUpdateNeeded(context) == false )
			return true;
		
		// just in case release resources which where loaded before
		releaseResources();
		
		// now call the particular theme resource loading function
		Rect newCanvasRect = performResourceLoading(context);
		
		// check if loading seccessfull
		if ( newCanvasRect == null || newCanvasRect.isEmpty() )
		{
			Log.d(LOG_TAG, "invalid canvas rect specified, loading aborted");
			return false;
		}
		
		// update all the needed variables
		mUsedCanvasWidth = newCanvasRect.width();
		mResourcesAreLoaded = true;
		
		// The screen size is recorded only after a successful load, so a failed load is retried on
		// the next call.
		mLastResUpdateScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		mLastResUpdateScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
		
		// The force flag is cleared only on success. A failed load leaves it set, and it also
		// leaves resources released and unloaded.
		mForceResLoadFlag = false;

		return true;
	}
	
    /**
     * {@inheritDoc}
     */
	public final void releaseResources()
	{
    	// The subclass release is called even when nothing is loaded, so performResourceReleasing
    	// must tolerate an empty state.
    	performResourceReleasing();
    	mResourcesAreLoaded = false;
	}
	
    /**
     * {@inheritDoc}
     */
	public boolean resourcesAreLoaded() {
		return mResourcesAreLoaded;
	}
	
    /**
     * Implements resource loading for the Theme.
     *
     * NOTICE: this method will be called only after previous resources (if some loaded) were releases by 
     * performResourceReleasing() method.
     *
     * @param	context	application or service context
     *
     * @return Rect of the canvas which will be used for displaying (see onBackgroundOffsetsChanged method),
     * null or empty if loading failed
     */
	protected abstract Rect performResourceLoading(Context context);
	
    /**
     * Should implement resources realeasing, needed to free memory for other stuff.
     *
     * NOTICE: this method will be called before resourceLoading would be.
     */
	protected abstract void performResourceReleasing( );
	
	// /////////////// rendering

    /**
     * {@inheritDoc}
     */
    public void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep) 
    {
    	mXOffset = xOffset;
    	
        // calculate actual blitting rect depending on offsets and constant screen size
        final int srcLeftCorner = (int)((mUsedCanvasWidth - mWidth) * xOffset); 
    	mSourceRect.set(srcLeftCorner, 0, srcLeftCorner + mWidth, mHeight);
    }
    
    /**
     * {@inheritDoc}
     */
    public void onScreenSizeChanged(int width, int height)
    {
		mWidth = width;
		mHeight = height;
		
		// destination rect only depends on the screen size, so configure it here
		mDestRect.set(0, 0, mWidth, mHeight);
		
		// recalculate the source rect for the new screen size
		onBackgroundOffsetsChanged(mXOffset, 1.0f, 1.0f, 1.0f);	
    }

    // ///////////////////// helper function
    
    /**
     * Scales bitmap by the factor calculated with calculateScaleFactor() for the current screen size.
     * 
     * @param	context		context to determine screen size
     * @param	src			bitmap which should be scaled
     * @return	resized bitmap of its size was changed, or original bitmap if no changes are needed.
     */
    public static Bitmap fitBitmapToScreenIfNeeded(Context context, Bitmap src)
    {
        // calc up-to-date screen metrics
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;

        // Bitmaps are only scaled up. A source that covers the screen on both sides is returned
        // unchanged.
        float scale = calculateScaleFactor(src.getWidth(), src.getHeight(), width, height);
        return scaleBitmap(src, scale);
    }
    
    /**
     * Scales bitmap according to scale factor.
     * 
     * @param	src		source bitmap
     * @param	scale	scale value to apply (1.0f does not apply anything)
     * @return	scaled bitmap, or src if scale is 1.0f
     */
    public static Bitmap scaleBitmap(Bitmap src, float scale)
    {
        // check if resize is needed
    	Bitmap result = src;
    	
        // The exact float comparison means a scale of 1.0f returns src itself, not a copy.
        if ( scale != 1.0f )
        {
        	// Adding 0.5f rounds to the nearest pixel. For example, 333 * 1.5 = 499.5, which
        	// becomes 500.
        	result = Bitmap.createScaledBitmap(src, (int)(src.getWidth() * scale + 0.5f), (int)(src.getHeight() * scale + 0.5f), true);
        }

        return result;
    }
    
    /**
     * Calculates the scale factor for the image of width X height size against a screen of screenWidth X screenHeight size.
     * A side that is smaller than the screen is scaled up to the screen; if both are smaller, one of them is chosen.
     * @param	width		width of the image
     * @param	height		height of the image
     * @param	screenWidth	width of the screen
     * @param	screenHeight	height of the screen
     * @return	scale factor, 1.0f if no scaling is needed
     */
    protected static float calculateScaleFactor(int width, int height, int screenWidth, int screenHeight)
    {
        // check if resize is needed
        boolean fitWidth		= true;
        boolean fitHeight	= true;
        float scale = 1.0f;
        
        // Only a side shorter than the screen asks for scaling, and a side equal to or longer than
        // the screen is left alone.
        if ( width < screenWidth )
        	fitWidth = true;
        else
        	fitWidth = false;
        
        if ( height < screenHeight )
        	fitHeight = true;
        else
        	fitHeight = false;
        
        // if resize needed - determine ratio to be used
    	if ( fitWidth && fitHeight )
    	{
    		// both sides are smaller than the screen, so only one can be used
        	if ( ( (float)screenWidth / (float)width ) > ( (float)screenHeight / (float)height ) )
        	{
        		// using width, its ratio is greater
        		fitWidth = true;
        		fitHeight = false;
        	}
        	else
        	{
        		// using height
        		fitWidth = false;
        		fitHeight = true;
        	}
    	}
    	
    	// When only the height is short, as with 1000x400 on 480x800, the scale is 2 and the
    	// result is 2000x800.
    	if ( fitHeight )
    	{
    		// scale to screen height
    		scale = (float)screenHeight / (float)height;
    		
    		Log.d(LOG_TAG, "Scaling to fit height, screenHeight: " + screenHeight);
    	}
    	else if ( fitWidth )
    	{
    		// scale to screen width
    		scale = (float)screenWidth / (float)width;

    		Log.d(LOG_TAG, "Scaling to fit width, screenWidth: " + screenWidth);
    	}

        return scale;
    }
    
    /**
     * @return	source rect to be used for blitting background 
     */
    public Rect getSourceRect() {
		// This is the live internal Rect, which is updated in place on every offset or size
		// change.
		return mSourceRect;
	}

    /**
     * 
     * @return	Destination rect to be used for blitting source rect on surface 
     */
	public Rect getDestRect() {
		// This is the live internal Rect, which is reset in place whenever the screen size
		// changes.
		return mDestRect;
	}
}
