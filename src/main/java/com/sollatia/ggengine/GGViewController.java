/*
 * Bridges the engine to native code: init() and onTrimMemory() each pass the getSelf() value to a
 * native method, and onTrimMemory()'s boolean tells GGActivity whether to log native heap freed.
 */
package com.sollatia.ggengine;

import zipline.application.ZLViewController;

public class GGViewController extends ZLViewController
{
	//---------------------------------- native --------------------------------------------

	public native void GGViewControllerInit( long self );
	public native void GGViewControllerTrimMemory( long self );

	//--------------------------------------------------------------------------------------

	public GGViewController()
	{
		super( "GGViewController", true );
	}

	public void init()
	{
		// GGActivity.createGameViewController() calls this right after construction and before
		// setDisplayMetrics().
		GGViewControllerInit( getSelf() );
	}

	public boolean onTrimMemory( int level )
	{
		switch (level)
		{
		case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
		case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
			//Release any unused objects
			GGViewControllerTrimMemory( getSelf() );
			return true;
		case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
		case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
		case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
			GGViewControllerTrimMemory( getSelf() );
			return true;
		// Any other level trims nothing and returns false, so GGActivity skips its freed-memory
		// log.
		default:
			//ignore
			return false;
		}
 	}
}
