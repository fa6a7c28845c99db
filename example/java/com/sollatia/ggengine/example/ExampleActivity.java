/*
 * Binds the engine's activity to its native library and turns each packfile-install hook into an
 * info log under TAG. onCreate builds the game view and then starts the install. GGActivityTest
 * compares these exact message strings, so changing any wording breaks its assertions.
 */
package com.sollatia.ggengine.example;

import android.os.Bundle;
import android.util.Log;

import com.sollatia.ggengine.GGActivity;

/**
 * The example game: it starts the engine and installs the packfiles listed in
 * assets/Packfiles.json, logging each step under the tag "ExampleActivity".
 */
public class ExampleActivity extends GGActivity
{
	static
	{
		// Runs once when the class loads, so the native library is bound before any
		// ExampleActivity instance exists.
		System.loadLibrary("ggengine");
	}

	private static final String TAG = "ExampleActivity";

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		createGameViewController();
		installPackfiles();
	}

	@Override
	protected void installPackfilesFailed()
	{
		Log.i(TAG, "Packfile install failed");
	}

	@Override
	protected void installPackfilesComplete()
	{
		Log.i(TAG, "Packfile install complete");
	}

	@Override
	protected void showDownloadPackfilesProgressUI()
	{
		Log.i(TAG, "Downloading packfiles");
	}

	@Override
	protected void updateDownloadPackfilesProgressUI(long downloadedBytes, long totalDownloadBytes)
	{
		// Both counts arrive as longs; the tests see "0 of 0" while the requested file has no size
		// yet.
		Log.i(TAG, "Downloaded " + downloadedBytes + " of " + totalDownloadBytes + " bytes");
	}

	@Override
	protected void showValidatePackfilesProgressUI()
	{
		Log.i(TAG, "Validating packfiles");
	}

	@Override
	protected void updateValidatePackfilesProgressUI(long validatedFiles, long totalFiles)
	{
		Log.i(TAG, "Validating packfile " + validatedFiles + " of " + totalFiles);
	}
}
