package com.sollatia.ggengine;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager cursor lacks isAfterLast(), which the installer reads as a real
 * cursor answers it. Registered in robolectric.properties, so every test keeps one sandbox.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManagerCursor extends ShadowDownloadManager
{
	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query query)
	{
		return new CursorWrapper(super.query(query))
		{
			@Override
			public boolean isAfterLast()
			{
				return getCount() == 0 || getPosition() >= getCount();
			}
		};
	}
}
