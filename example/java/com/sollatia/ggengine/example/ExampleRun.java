package com.sollatia.ggengine.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example game under Robolectric, which stands in for the Android host, prints its log,
 * runs it for a few seconds, then closes it: mvn test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
	@Test
	public void run() throws InterruptedException
	{
		ShadowLog.stream = System.out;
		ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
		for (int i = 0; i < 300; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		game.pause().stop().destroy();
	}
}
