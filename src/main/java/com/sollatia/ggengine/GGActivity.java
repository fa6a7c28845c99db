package com.sollatia.ggengine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import zipline.application.ZLGLSurfaceView;

// OVERVIEW
// The flow for GGActivity is:
//
// installPackfiles()
//			- If all packfiles are up to date, then install the validated packfiles by calling
//			  installPackfilesComplete().
//			- Otherwise, if we've never called validatePackfiles() before and nothing is downloading,
//			  then call validatePackfiles(true) to check which packfiles need installing.
//			- Otherwise, call downloadPackfiles() to get the stale packfiles.
//
// downloadPackfiles()
// 		If no network is available, calls installPackfilesFailed(). Otherwise calls
// 		showDownloadPackfilesProgressUI() and downloads the packfiles on a background thread using
// 		Android DownloadManager, posting progress updates to the UI thread. When download is complete,
// 		calls downloadPackfilesComplete(), which validates the packfiles on success.
//
// validatePackfiles(boolean retryDownloadIfInvalid)
//		Calls showValidatePackfilesProgressUI() and validates each packfile using MD5 checksum on a
//		background thread, posting progress updates to the UI thread. If validation fails and
//		retryDownloadIfInvalid, then call installPackfiles() to retry the downloads. Otherwise a failed
//		validation calls installPackfilesFailed().
//
// The subclass implementing GGActivity must implement the following:
//		installPackfilesComplete()
//		installPackfilesFailed()
//		showDownloadPackfilesProgressUI()
//		updateDownloadPackfilesProgressUI()
//		showValidatePackfilesProgressUI()
//		updateValidatePackfilesProgressUI()

public abstract class GGActivity extends AppCompatActivity
{
	/**
	 * Created per activity instance by createGameViewController(); stays null until then, so
	 * onResume() must only attach it once viewController exists.
	 */
	ZLGLSurfaceView gameView = null;
	/**
	 * Static, so it outlives any one activity: a recreated activity reuses the existing controller
	 * and only builds a new gameView around it.
	 */
	static GGViewController viewController = null;

	GGPackfileInstaller packfileInstaller = null;
	boolean hasStartedDownloadingPackfiles = false;
	/**
	 * Ensures installPackfiles() runs at most one validate-then-retry pass. After that, a failed
	 * validation goes straight to downloadPackfiles() instead of validating again.
	 */
	boolean hasEverValidatedPackfiles = false;

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		// The optionalPackfileGroups() override is called here, during onCreate(), so it must not
		// depend on state a subclass sets up later.
		this.packfileInstaller = new GGPackfileInstaller(
			this,
			getPreferences(Activity.MODE_PRIVATE),
			getAssets(),
			"Packfiles.json",
			optionalPackfileGroups());

		// Prefer landscape, but allow the sensor to choose between landscape and reverse landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// The callback is always enabled, so back presses are consumed even before the controller
		// exists; in that case they do nothing.
		getOnBackPressedDispatcher().addCallback(this,
			new OnBackPressedCallback(true)
			{
				@Override
				public void handleOnBackPressed()
				{
					if (viewController != null)
						viewController.onBackPressed();
				}
			});
	}

	/**
	 * Safe to call repeatedly: the controller is built once per process and the view once per
	 * activity instance. The display size is taken from the maximum window bounds on API 30 and
	 * above.
	 */
	public void createGameViewController()
	{
		if (viewController == null)
		{
			int width;
			int height;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
			{
				// android.os.Build.VERSION_CODES.R is API 30
				Rect bounds = getWindowManager().getMaximumWindowMetrics().getBounds();
				width = bounds.width();
				height = bounds.height();
			}
			else //deprecated but still useful for compatibility
			{
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				width = displaymetrics.widthPixels;
				height = displaymetrics.heightPixels;
			}
			Configuration configuration = getResources().getConfiguration();
			//NOTE: For these densityDpi values we use densityDpi, not DENSITY_DEVICE_STABLE, because
			//we want these to be able to change if the user changes their Display Size via Android settings.
			viewController = new GGViewController();
			viewController.init();
			viewController.setDisplayMetrics(width, height, configuration.densityDpi);
		}
		if (gameView == null)
		{
			gameView = new ZLGLSurfaceView(getApplication(), viewController);
			gameView.createRenderer(8, 8, 8, 0, 0, 0);
		}
	}

	public View getGameView()
	{
		return gameView;
	}

	public GGViewController getViewController()
	{
		return viewController;
	}

	public GGPackfileInstaller getPackfileInstaller()
	{
		return packfileInstaller;
	}

	public void setFullScreenImmersive()
	{
		//This fullscreen technique should hide the navigation buttons, plus the toolbar at the top.
		//It should also make them move out of the way if the user swipes an invisible border.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
		
		final WindowInsetsControllerCompat windowInsetsController =
			WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		// Hide both the navigation bar and the status bar.
		windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
		// When we swipe from the edge, make the system bars appear again.
		windowInsetsController.setSystemBarsBehavior(
			WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}

	/**
	 * Re-hide the system bars whenever focus returns, since they can be shown while the window is
	 * not focused.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			setFullScreenImmersive();
	}
	
	/**
	 * True only when there is an active network using a Wi-Fi, cellular, Ethernet or Bluetooth
	 * transport; it does not test whether the internet is actually reachable.
	 */
	boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager
			= (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
		if (activeNetwork != null)
		{
			NetworkCapabilities networkCapabilities =
				connectivityManager.getNetworkCapabilities(activeNetwork);
			if (networkCapabilities != null
				&& (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
				|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
				|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
				|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A bit mask of GGPackfileInstaller.Group values; subclasses may override it, for example to
	 * return Group.SD.
	 */
	public int optionalPackfileGroups()
	{
		return GGPackfileInstaller.Group.HD;
	}
	protected abstract void installPackfilesFailed();
	protected abstract void installPackfilesComplete();
	protected abstract void showDownloadPackfilesProgressUI();
	protected abstract void updateDownloadPackfilesProgressUI(long downloadedBytes, long totalDownloadBytes);
	protected abstract void showValidatePackfilesProgressUI();
	protected abstract void updateValidatePackfilesProgressUI(long validatedFiles, long totalFiles);

	/**
	 * Runs on the UI thread. Both the first call and the retry from validatePackfilesComplete()
	 * arrive here on that thread.
	 */
	protected void installPackfiles()
	{
		if (packfileInstaller.checkForUpdate() == false)
			installPackfilesComplete();
		else
		{
			// While downloads are still running, validation would mark those files invalid, so the
			// existing downloads are resumed instead.
			if (hasEverValidatedPackfiles == false && packfileInstaller.isDownloading() == false)
				validatePackfiles(true);
			else
				downloadPackfiles();
		}
	}

	private void downloadPackfiles()
	{
		if (isNetworkAvailable())
		{
			hasStartedDownloadingPackfiles = true;
			showDownloadPackfilesProgressUI();
			// The installer calls these listeners on its background thread. runOnUiThread moves
			// the subclass UI callbacks onto the UI thread.
			packfileInstaller.downloadFilesAsync(
				( downloadedBytes, totalBytes ) -> runOnUiThread( () -> updateDownloadPackfilesProgressUI( downloadedBytes, totalBytes ) ),
				downloadSucceeded -> runOnUiThread( () -> downloadPackfilesComplete(downloadSucceeded) ) );
		}
		else
			installPackfilesFailed();
	}

	private void downloadPackfilesComplete(boolean downloadSucceeded)
	{
		if (downloadSucceeded)
			validatePackfiles(false);
		else
			installPackfilesFailed();
	}

	private void validatePackfiles(boolean retryDownloadIfInvalid)
	{
		// Set before the async work starts, so a retry through installPackfiles() takes the
		// download branch.
		hasEverValidatedPackfiles = true;
		showValidatePackfilesProgressUI();
		packfileInstaller.validateFilesAsync(
			( validatedFiles, totalFiles ) -> runOnUiThread( ()-> updateValidatePackfilesProgressUI( validatedFiles, totalFiles ) ),
			validationSucceeded -> runOnUiThread( () -> validatePackfilesComplete(validationSucceeded, retryDownloadIfInvalid) ) );
	}

	private void validatePackfilesComplete(boolean validationSucceeded, boolean retryDownloadIfInvalid)
	{
		if (validationSucceeded)
			installPackfilesComplete();
		else if (retryDownloadIfInvalid)
			installPackfiles();
		else
			installPackfilesFailed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (viewController != null)
			viewController.onStartActivity();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (viewController != null)
			viewController.onStopActivity();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		printMemoryStats();
		if (viewController != null)
		{
			//Attach the game view before the view controller resumes drawing.
			setFullScreenImmersive();
			setContentView(gameView);
			viewController.onResumeActivity();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (viewController != null)
			viewController.onPauseActivity();
	}

	/**
	 * The installer's cancel flag is never reset, so this installer cannot run async tasks again.
	 * A new activity builds a new installer in onCreate().
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Tell PackfileInstaller to cancel the thread
		// which is downloading/verifying the packs,
		// since it checks ThreadState::isCancelled() periodically.
		packfileInstaller.cancel();
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		printMemoryStats();
		if (viewController != null)
		{
			// Find the difference between 'before' and 'after' to prove that things we do in onTrimMemory() work.
			long before = android.os.Debug.getNativeHeapAllocatedSize(); //ANDROID ONLY!!!
			// Logs only when the controller reports it handled this trim level.
			if (viewController.onTrimMemory(level))
			{
				long after = android.os.Debug.getNativeHeapAllocatedSize(); //ANDROID ONLY!!!
				// Whole megabytes, truncated. For example, 314,572,800 bytes before and
				// 301,465,600 after gives 13,107,200 bytes, which is 12 MB. The value is negative
				// if the native heap grew in the meantime.
				long bytesFreed = (before - after) / (1024*1024);
				if (bytesFreed < 0)
					bytesFreed = 0;
				Log.w("GGActivity", "Trimmed " + bytesFreed + " MB");
				printMemoryStats();
			}
		}
	}

	/**
	 * All figures are in megabytes, truncated by integer division.
	 */
	public void printMemoryStats()
	{
		android.app.ActivityManager activityManager = (android.app.ActivityManager)
			getSystemService(android.content.Context.ACTIVITY_SERVICE);
		android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		Runtime runtime = Runtime.getRuntime(); // From Dalvik
		// Java heap in use: memory the runtime has reserved minus the free part of it.
		long javaMemoryUsage = runtime.totalMemory() - runtime.freeMemory();
		long maxMemory = runtime.maxMemory();

		String info = "vm " + (javaMemoryUsage / (1024*1024))
			+ "/" + (maxMemory / (1024*1024))
			+ " MB " + "  native "
			+ (android.os.Debug.getNativeHeapAllocatedSize() / (1024*1024)) + " MB "
			+ "  avail " + (memoryInfo.availMem / (1024*1024)) + " MB "
			+ "  total " + (memoryInfo.totalMem / (1024*1024)) + " MB "
			+ "  threshold " + (memoryInfo.threshold / (1024*1024)) + " MB";
		Log.v("GGActivity", "Memory: " + info);
	}
}
