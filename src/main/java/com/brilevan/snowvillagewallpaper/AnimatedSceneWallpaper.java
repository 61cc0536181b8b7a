/*
 * Builds the wallpaper's only theme: an interactive scene loaded from an XML resource and drawn
 * from the bottom, plus a particle engine fed two snowflake drawables. Two of the particle options
 * are pixel values derived from the screen density.
 */
package com.brilevan.snowvillagewallpaper;

import com.brilevan.clockwallpaperlib.ClockWallpaper;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.inscene.InteractiveSceneTheme;

public class AnimatedSceneWallpaper extends ClockWallpaper 
{

	@Override
	protected Theme[] buildClockThemeList() {
		return null;
	}
	
	
	@Override
	protected Theme[] buildWallpaperThemeList() 
	{
		InteractiveSceneTheme sceneTheme = new InteractiveSceneTheme();
		sceneTheme.setSceneResource(R.xml.scene);
		sceneTheme.setDrawFromBottomEnabled(true);
		
		float density = getResources().getDisplayMetrics().density;
		
        // falling snowflake particles, sizes scaled to the screen density
        int[] flakeIds = new int[] {R.drawable.sneg_1, R.drawable.sneg_2};
        sceneTheme.setParticleEngineEnabled(true);
        // Adding 0.5 before the int cast rounds 20 dp to the nearest pixel, e.g. density 1.33
        // gives 26.6 + 0.5 = 27.1, which becomes 27.
        sceneTheme.setParticleEngineOptions(flakeIds, (int) (20*density+0.5f), 12, (int) (20*density+0.5f));
		
		return new Theme[] {sceneTheme};
	}

} /*END OF CLASS AnimatedSceneWallpaper*/
