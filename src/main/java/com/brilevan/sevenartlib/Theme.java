package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Wallpaper "theme" interface. It describes a Theme which can be rendered.
 *
 */
public interface Theme
{
    /**
     * Specifies product id for this theme.
     * 
     * @param productId	product id to be set
     */
    abstract public void setProductId(String productId);
 
    /**
     * @return product id set with setProductId(String productId) function
     */
    abstract public String getProductId();

    /**
     * Returns user-friendly description of the theme.
     * @return	text description of the theme
     */
    abstract public String getThemeDescription();
    
    /**
     * @return	unique theme id
     */
    abstract public String getThemeId();
    
    /**
     * @return	user friendly theme title
     */
    abstract public String getThemeTitle();

    /**
     * @return	true if resourcess are loaded, and is ready to render. This does not garanties anything if theme is usable atm
     */
    abstract public boolean resourcesAreLoaded();

    /**
     * Checks if resources have to be (re)loaded.
     * @param 	context		application or service context
     * @return	true if reloading resources is needed, false otherwise
     */
    abstract public boolean isResourcesUpdateNeeded(Context context);

    /**
     * Function should load resources and allocate needed stuff for rendering if loadSuccessed becomes true.
     * @param 	context		application or service context
     * @return	true if resources was laoded OK, or were already loaded, false otherwise
     */
    abstract public boolean loadResources(Context context);
    
    /**
     * Releases all the loaded resources / freeing up memory. After that, resourceAreLoaded() will return false, also
     * loadResources will be applied as if invoked for the very first time (for instance, if caching is used, first load will use cache,
     * second won't)
     */
    abstract public void releaseResources();
    
    /**
     * Reads basic theme properties (like name, etc..)
     * Called from GUI.
     * 
     * @param 	context		application or service context
     * @return	true 	if basic theme properties was read successfully	
     */
    abstract public boolean readBasicProperties(Context context);
    
    /**
     * Called when the screen size changes.
     */
    abstract public void onScreenSizeChanged(int width, int height);
    
    /**
     * AbstractTheme leaves the touch handlers to each concrete theme.
     */
    abstract public void onTouchDown(float x, float y);
    abstract public void onTouchMove(float x, float y);
    abstract public void onTouchUp(float x, float y);
    
    /**
     * In AbstractTheme this makes the next loadResources() reload even when the screen size has
     * not changed. The flag is cleared only by a successful load.
     */
    abstract public void forceResourceUpdateOnNextLoad();
    
    /**
     * Called on each frame to render the background
     * 
     * @param	timeDelta	time delta in milliseconds between each call to the renderBackground(), you can just ignore it
     * if using frameRate X, and just declare its value as (1000/X).
     * @param	canvas	surface canvas to draw.
     */
    abstract public void renderBackground(Canvas canvas, int timeDelta);

    /**
     * This uses the same timeDelta convention as renderBackground, in milliseconds between calls.
     */
    abstract public void renderForeground(Canvas canvas, int timeDelta);
    
    /**
     * AbstractTheme uses only xOffset, which runs from 0 to 1 between the left and right edges of
     * the canvas. The y offset and both steps are ignored there.
     */
    abstract public void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep);
}
