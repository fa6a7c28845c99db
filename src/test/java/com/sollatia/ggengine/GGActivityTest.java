/*
 * Each test arranges files, preferences, network state or earlier download requests, then starts a
 * fresh activity through start(). It then pumps the main looper until an expected ExampleActivity
 * log line appears. The installer's progress is read only through those log strings, the files in
 * dir, and the requests in Robolectric's DownloadManager. The helpers share the game field, so
 * start() always closes the previous activity before building the next.
 */
package com.sollatia.ggengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.sollatia.ggengine.example.ExampleActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the example game as the host starts it. The test does the host's part of DownloadManager:
 * it writes the downloaded file and marks the request's status.
 */
@RunWith(RobolectricTestRunner.class)
public class GGActivityTest
{
	/** Each example packfile holds its own name; Packfiles.json gives the MD5 of that. */
	private static final String COMMON = "Common.ggpack";
	/**
	 * Along with COMMON and HD, the file names the installer selects by default; TexturesSD.ggpack
	 * replaces HD only for SdExampleActivity.
	 */
	private static final String LEVELS = "Levels.ggpack";
	private static final String HD = "TexturesHD.ggpack";

	/**
	 * Asking for the SD group makes the installer list TexturesSD.ggpack instead of
	 * TexturesHD.ggpack, as the groups test checks.
	 */
	public static class SdExampleActivity extends ExampleActivity
	{
		@Override
		public int optionalPackfileGroups()
		{
			return GGPackfileInstaller.Group.SD;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Packfiles and their ".download" files live here; the tests write and inspect files in this
	 * directory directly.
	 */
	private final File dir = context.getExternalFilesDir(null);
	private final DownloadManager downloadManager = context.getSystemService(DownloadManager.class);
	/**
	 * Holds the activity most recently started, so that tearDown can close it.
	 */
	private ActivityController<? extends ExampleActivity> game;

	@Before
	public void setUp()
	{
		// The field is static, and one test swaps in a RecordingViewController, so clearing it
		// keeps that controller out of later tests.
		GGActivity.viewController = null;
		// A real DownloadManager's ids start at 1, Robolectric's at 0, which the installer reads as none.
		downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/other")));
	}

	@After
	public void tearDown() throws InterruptedException
	{
		// game is null before the first start, and it is already destroyed when a test closed it
		// itself; driving pause on a destroyed activity would fail.
		if (game != null && !game.get().isDestroyed())
		{
			game.pause().stop().destroy();
			// A download thread sees the cancel at its next poll, a second on, while its downloads
			// still run: once Robolectric resets DownloadManager they would read as complete.
			Thread.sleep(1100);
		}
	}

	private ExampleActivity start(Class<? extends ExampleActivity> activityClass) throws InterruptedException
	{
		// Closing the previous game first lets one test start two activities in turn, as the
		// groups test does, without their download threads overlapping.
		tearDown();
		// setup() runs create through resume, so onCreate's view creation and install start are
		// done before this returns; an up-to-date install has already logged its completion.
		game = Robolectric.buildActivity(activityClass).setup();
		return game.get();
	}

	private List<String> logs(String tag)
	{
		// ShadowLog keeps every entry for the whole test, in order; only the message text is kept,
		// so equality checks compare exact strings.
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private void idleFor(long millis) throws InterruptedException
	{
		// Pumping every 10 ms delivers callbacks that the installer's threads post to the main
		// looper while time passes.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		// The final pass catches work posted during the last sleep, so even idleFor(0) drains the
		// queue once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForLog(String message) throws InterruptedException
	{
		// Up to 1000 rounds of at least 10 ms gives the installer ten seconds or more; on failure,
		// the assert message prints the whole log so far.
		for (int i = 0; i < 1000 && !logs("ExampleActivity").contains(message); i++)
			idleFor(10);
		assertTrue(logs("ExampleActivity").toString(), logs("ExampleActivity").contains(message));
	}

	/** Waits until the installer has enqueued count downloads, and returns the id of the last. */
	private long waitForDownloads(int count) throws InterruptedException
	{
		// The request that setUp enqueues is counted too, so count installer downloads means count
		// + 1 requests in total.
		for (int i = 0; i < 1000 && shadowOf(downloadManager).getRequestCount() <= count; i++)
			idleFor(10);
		assertEquals(count + 1, shadowOf(downloadManager).getRequestCount());
		// setUp's request took id 0, so the installer's requests take ids 1 onward, and the last
		// of count is id count; for example, waitForDownloads(3) sees four requests and returns 3.
		return count;
	}

	private void finishDownload(long id, int status, String content) throws IOException
	{
		DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
		// A null content stands for a download that produced no file, so nothing is written and
		// the size becomes 0.
		if (content != null)
			Files.writeString(new File(shadowOf(request).getDestination().getPath()).toPath(), content);
		// The string's length equals its byte count here because the packfile names are ASCII.
		shadowOf(request).setTotalSize(content == null ? 0 : content.length());
		shadowOf(request).setStatus(status);
	}

	private void writePackfiles(String... names) throws IOException
	{
		// Each file's content is its own name, which is what the listed checksums match.
		for (String name : names)
			Files.writeString(new File(dir, name).toPath(), name);
	}

	@Test
	public void startMakesTheGameViewAndLifecycleReachesTheController() throws InterruptedException
	{
		ExampleActivity activity = start(ExampleActivity.class);
		assertNotNull(activity.getViewController());
		// The game view must be the first child of the content view.
		assertSame(activity.getGameView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(logs("GGActivity").stream().anyMatch(log -> log.startsWith("Memory: vm ")));

		RecordingViewController controller = new RecordingViewController();
		GGActivity.viewController = controller;
		// This is a full lifecycle cycle after the swap, so the four lifecycle calls reach the
		// recording controller in this order.
		game.pause().stop().start().resume();
		activity.getOnBackPressedDispatcher().onBackPressed();
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		// Two trim levels are sent, but the expectations allow one TrimMemory call and one
		// "Trimmed" log, so only one of these levels reaches the controller.
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		assertEquals(List.of("ActivityPaused", "ActivityStopped", "ActivityStarted", "ActivityResumed", "BackPressed",
			"TrimMemory"), controller.calls);
		assertEquals(1, logs("GGActivity").stream().filter(log -> log.matches("Trimmed \\d+ MB")).count());
	}

	@Test
	public void upToDatePackfilesCompleteWithoutDownloading() throws Exception
	{
		writePackfiles(COMMON, LEVELS, HD);
		// With stored checksums for every file present, the install completes without validating
		// or downloading.
		context.getSharedPreferences("ExampleActivity", Activity.MODE_PRIVATE).edit()
			.putString(COMMON + ".checksum", "c632c1fe10905ae5ce164bb961fe76d9")
			.putString(LEVELS + ".checksum", "20cd56502d959c2681fb629c178f8fce")
			.putString(HD + ".checksum", "f3a489c4a972a0e4c3a0e1fe5116bc7e")
			.commit();
		start(ExampleActivity.class);
		assertEquals(List.of("Packfile install complete"), logs("ExampleActivity"));
		// Only setUp's request exists, so nothing was enqueued.
		assertEquals(1, shadowOf(downloadManager).getRequestCount());
	}

	@Test
	public void packfilesAreValidatedAndABadOneIsDownloadedAgain() throws Exception
	{
		writePackfiles(COMMON, HD);
		Files.writeString(new File(dir, LEVELS).toPath(), "wrong bytes");
		start(ExampleActivity.class);
		waitForLog("Downloading packfiles");
		// Only the corrupt Levels file is fetched again, as request id 1.
		long id = waitForDownloads(1);
		assertEquals("http://localhost:8080/packfiles/" + LEVELS, shadowOf(shadowOf(downloadManager).getRequest(id)).getUri().toString());
		finishDownload(id, DownloadManager.STATUS_SUCCESSFUL, LEVELS);
		waitForLog("Packfile install complete");
		// The sequence shows a full validation pass, one download, then a second full pass over
		// all three files before completion.
		assertEquals(List.of("Validating packfiles", "Validating packfile 1 of 3", "Validating packfile 2 of 3",
			"Validating packfile 3 of 3", "Downloading packfiles", "Downloaded 0 of 0 bytes", "Validating packfiles",
			"Validating packfile 1 of 3", "Validating packfile 2 of 3", "Validating packfile 3 of 3",
			"Packfile install complete"), logs("ExampleActivity"));
		assertEquals(LEVELS, Files.readString(new File(dir, LEVELS).toPath()));
		// The temporary ".download" file must be gone once the packfile is in place.
		assertFalse(new File(dir, LEVELS + ".download").exists());
	}

	@Test
	public void aPackfileWhoseChecksumChangedIsDownloadedAgainWhileAnotherDownloadRuns() throws Exception
	{
		// An earlier build downloaded and installed its Levels, and was still downloading TexturesHD.
		writePackfiles(COMMON);
		Files.writeString(new File(dir, LEVELS).toPath(), "earlier levels");
		// Ids 1 and 2 follow setUp's request, and the ids are stored in preferences below so the
		// installer finds these requests at start.
		long levelsId = downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost:8080/packfiles/" + LEVELS)));
		shadowOf(shadowOf(downloadManager).getRequest(levelsId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		long hdId = downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost:8080/packfiles/" + HD))
			.setDestinationUri(Uri.fromFile(new File(dir, HD + ".download"))));
		shadowOf(shadowOf(downloadManager).getRequest(hdId)).setStatus(DownloadManager.STATUS_RUNNING);
		// The stored Levels checksum differs from the listed one, so Levels is requested again, as
		// id 3, while the TexturesHD request with id 2 is still running.
		context.getSharedPreferences("ExampleActivity", Activity.MODE_PRIVATE).edit()
			.putString(COMMON + ".checksum", "c632c1fe10905ae5ce164bb961fe76d9")
			.putString(LEVELS + ".checksum", "checksum of the earlier levels")
			.putLong(LEVELS + ".download", levelsId).putLong(HD + ".download", hdId).commit();
		start(ExampleActivity.class);
		waitForLog("Downloading packfiles");
		// The loop waits up to 500 rounds for the new Levels request, id hdId + 1, to appear.
		for (int i = 0; i < 500 && shadowOf(downloadManager).getRequest(hdId + 1) == null; i++)
			idleFor(10);
		finishDownload(hdId + 1, DownloadManager.STATUS_SUCCESSFUL, LEVELS);
		finishDownload(hdId, DownloadManager.STATUS_SUCCESSFUL, HD);
		waitForLog("Packfile install complete");
	}

	@Test
	public void aFailedDownloadFailsTheInstall() throws Exception
	{
		start(ExampleActivity.class);
		// With no files present, all three packfiles are requested, with ids 1 to 3 in the order
		// Common, Levels, TexturesHD.
		long last = waitForDownloads(3);
		finishDownload(last - 2, DownloadManager.STATUS_SUCCESSFUL, COMMON);
		// One failed download among successful ones is enough to fail the whole install.
		finishDownload(last - 1, DownloadManager.STATUS_FAILED, null);
		finishDownload(last, DownloadManager.STATUS_SUCCESSFUL, HD);
		waitForLog("Packfile install failed");
		assertFalse(logs("ExampleActivity").contains("Packfile install complete"));
	}

	@Test
	public void noNetworkFailsTheInstall() throws Exception
	{
		// With no active network, the install fails before anything is enqueued, so the request
		// count stays at setUp's 1.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		start(ExampleActivity.class);
		waitForLog("Packfile install failed");
		assertFalse(logs("ExampleActivity").contains("Downloading packfiles"));
		assertEquals(1, shadowOf(downloadManager).getRequestCount());
	}

	@Test
	public void groupsSelectCommonAndHdByDefaultAndCommonAndSdWhenAsked() throws InterruptedException
	{
		// Set.copyOf drops order, so only which files are chosen is compared.
		assertEquals(Set.of(COMMON, LEVELS, HD), Set.copyOf(start(ExampleActivity.class).getPackfileInstaller().getAllPackfiles()));
		assertEquals(Set.of(COMMON, LEVELS, "TexturesSD.ggpack"),
			Set.copyOf(start(SdExampleActivity.class).getPackfileInstaller().getAllPackfiles()));
	}

	@Test
	public void validationDeletesUnlistedPackfilesAndRemoveDeletesListedOnes() throws Exception
	{
		// Old.ggpack is not listed, so validation deletes it even though the listed files are
		// complete.
		writePackfiles(COMMON, LEVELS, HD, "Old.ggpack");
		GGPackfileInstaller installer = start(ExampleActivity.class).getPackfileInstaller();
		waitForLog("Packfile install complete");
		assertFalse(new File(dir, "Old.ggpack").exists());
		// After a complete install, checkForUpdate is false; after a listed packfile is removed,
		// it becomes true.
		assertFalse(installer.checkForUpdate());

		installer.remove(COMMON);
		assertFalse(new File(dir, COMMON).exists());
		assertTrue(installer.checkForUpdate());
		installer.removeAll();
		// removeAll leaves the directory empty.
		assertEquals(List.of(), List.of(dir.list()));
	}

	@Test
	public void destroyingTheActivityStopsTheDownloadWithoutACallback() throws Exception
	{
		start(ExampleActivity.class);
		// This waits until the download loop has reported once, so a download thread is running
		// when the activity is destroyed.
		waitForLog("Downloaded 0 of 0 bytes");
		game.pause().stop().destroy();
		// 1200 ms passes the thread's one-second poll; the log taken afterwards must not grow
		// during the next 2200 ms or contain a failure.
		idleFor(1200);
		List<String> afterDestroy = logs("ExampleActivity");
		idleFor(2200);
		assertEquals(afterDestroy, logs("ExampleActivity"));
		assertFalse(afterDestroy.contains("Packfile install failed"));
	}
}
