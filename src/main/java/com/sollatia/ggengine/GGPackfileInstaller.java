package com.sollatia.ggengine;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps packfiles in the external files directory and tracks them in SharedPreferences. A file
 * counts as current only if it exists and its saved checksum matches the one in Packfiles.json.
 * The saved checksum is written only after MD5 validation.
 */
public class GGPackfileInstaller
{
	/**
	 * ChecksumKey and DownloadKey are preference keys. TempFilename is a file name; it has the
	 * same ".download" suffix as DownloadKey but lives in a different namespace.
	 */
	private static String ChecksumKey(String filename) { return filename + ".checksum"; } //e.g. "PackC.ggpack.checksum"
	private static String DownloadKey(String filename) { return filename + ".download"; } //e.g. "PackC.ggpack.download"
	private static String TempFilename(String filename) { return filename + ".download"; } //e.g. PackC.ggpack.download
	private final Context context;
	private final SharedPreferences preferences;

	// Packfile name -> expected MD5 checksum, for the selected groups.
	private final HashMap<String, String> packfiles = new HashMap<>();
	private PackfileMetadata packfileMetadata; //parsed from Packfiles.json

	// Whether each packfile is included in the setup
	public static class Group
	{
		/**
		 * Bit flags tested with &. COMMON is 0 and has no bit, so the common group is always
		 * loaded. HD|SD (3) loads both.
		 */
		public static final int COMMON = 0; // data that applies for both HD and SD builds
		public static final int HD = 1; // data for HD builds
		public static final int SD = 2; // data for SD builds
	}

	private static class ThreadState
	{
		/**
		 * Guards the flag between cancel() on the UI thread and reads on the worker threads. The
		 * flag is shared by the download and validation threads.
		 */
		ReentrantLock lock = new ReentrantLock();
		boolean cancelled = false;

		public void cancel()
		{
			lock.lock();
			cancelled = true;
			lock.unlock();
		}

		public boolean isCancelled()
		{
			lock.lock();
			boolean result = cancelled;
			lock.unlock();

			return result;
		}
	}
	// Checked by the background threads of downloadFilesAsync() and validateFilesAsync().
	// If cancelled, the background thread exits without notifying its listener.
	private final ThreadState threadState = new ThreadState();

	/**
	 * For downloads the arguments are bytes; for validation they are the file index and the file
	 * count.
	 */
	public interface UpdateProgress { void run(long downloadedBatches, long totalBatches); }

	public interface TaskComplete { void run(boolean taskSucceeded); }

	public static class PackfileMetadata
	{
		@SerializedName("url")
		public String url;

		@SerializedName("common")
		public Map<String, String> common;

		@SerializedName("hd")
		public Map<String, String> hd;

		@SerializedName("sd")
		public Map<String, String> sd;
	}

	/**
	 * Totals for one set of DownloadManager ids. "pending" also counts statuses the switch does
	 * not recognise.
	 */
	public static class DownloadStatus
	{
		public enum Status { NotStarted, InProgress, Completed }

		public Status status = Status.NotStarted;
		public int pending = 0;
		public int failed = 0;
		public int succeeded = 0;
		public int totalFiles = 0;
		public long downloadedBytes = 0;
		public long totalBytes = 0;
	}

	public GGPackfileInstaller(
		Context context,
		SharedPreferences preferences,
		AssetManager assetManager,
		String filepath,
		int optionalPacks)
	{
		this.context = context;
		this.preferences = preferences;
		loadMetadata(assetManager, filepath, optionalPacks);
	}

	@Override
	protected void finalize() {
		// notify background threads (if they're running)
		// to exit, instead of waiting for the Activity.onDestroy()
		// to run.
		threadState.cancel();
	}

	private void loadMetadata(AssetManager assetManager, String filepath, int options)
	{
		if (packfileMetadata != null) return;

		try {
			// Only need to load it once, and then we keep it forever
			InputStream input = assetManager.open(filepath);
			// Assumes available() reports the whole asset size; the JSON is parsed only if a
			// single read fills the buffer.
			byte[] buffer = new byte[input.available()];
			if (input.read(buffer, 0, buffer.length) == buffer.length)
			{
				String jsonString = new String(buffer);
				Gson gson = new Gson();
				packfileMetadata = gson.fromJson(jsonString, PackfileMetadata.class);
			}
			input.close();
		}
		catch (IOException e)
		{
		}

		// Groups are merged in order common, hd, sd, so a filename present in a later group takes
		// that group's checksum.
		packfiles.clear(); //output
		packfiles.putAll(packfileMetadata.common);
		if ((options & Group.HD) != 0)
			packfiles.putAll(packfileMetadata.hd);
		if ((options & Group.SD) != 0)
			packfiles.putAll(packfileMetadata.sd);
	}

	public ArrayList<String> getAllPackfiles() { return new ArrayList<>(packfiles.keySet()); }

	/**
	 * True if any packfile is missing or lacks a matching saved checksum. No file contents are
	 * hashed here.
	 */
	public boolean checkForUpdate()
	{
		// Quickly check for outdated packfiles without hashing their file contents.
		// For speed, quickly trust any files that already exist with the right name.
		ArrayList<String> outdatedFiles_noHashing = getOutdatedPackfiles(true);
		return outdatedFiles_noHashing.size() > 0;
	}

	/**
	 * Covers every recorded download id, not only outdated files.
	 */
	public boolean isDownloading()
	{
		DownloadStatus status = getDownloadStatus();
		return status.status == DownloadStatus.Status.InProgress;
	}

	public ArrayList<String> getOutdatedPackfiles(boolean verbose)
	{
		// Find files that have no cached checksum, or the checksum differs from server,
		// or not exists. This is fast because it doesn't check checksums on disk,
		// just whether the file exists at all. The returned list of outdated
		// packfiles may still have the wrong checksum, and must be deleted and
		// re-downloaded in that case. Can use validateFilesAsync() to do exhaustive checksum check.

		File externalDir = context.getExternalFilesDir(null);
		ArrayList<String> filesToUpdate = new ArrayList<String>();
		for (Map.Entry<String, String> entry : packfiles.entrySet())
		{
			String filename = entry.getKey();
			File file = new File(externalDir, filename);
			if (file.exists())
			{
				String serverChecksum = entry.getValue();
				// With no saved checksum, "???" is used; it is not an MD5 hex string, so the file
				// counts as outdated.
				String savedChecksum = preferences.getString(ChecksumKey(filename), "???");
				if (!savedChecksum.equals(serverChecksum))
				{
					if (verbose) Log.v("GGPackfileInstaller", filename + ": NEEDS UPDATE");
					filesToUpdate.add(filename);
				}
				else
				{
					if (verbose) Log.v("GGPackfileInstaller", filename + ": OKAY");
					//Okay as is.
				}
			}
			else
			{
				if (verbose) Log.v("GGPackfileInstaller", filename + ": NEEDS INSTALL");
				filesToUpdate.add(filename);
			}
		}
		return filesToUpdate;
	}

	///==================///
	/// DOWNLOAD PACKS ///
	///================///

	public void downloadFilesAsync(UpdateProgress updateListener, TaskComplete taskCompleteListener)
	{
		//Find list of cloud files that need to be downloaded
		final ArrayList<String> filesToDownload = getOutdatedPackfiles(false/*verbose*/);

		//Start background thread for the download callbacks
		new Thread(() ->
		{
			// Runs off the UI thread, and the listeners are called from here. The list of files
			// was computed on the calling thread before this thread started.
			SharedPreferences.Editor editor = preferences.edit();
			DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			File destination = context.getExternalFilesDir(null);
			for (String filename : filesToDownload)
				downloadFile(editor, downloadManager, destination, filename);
			editor.commit(); //ensure the download ids are stored in preferences

			//Occasionally call updateListener
			DownloadStatus status = getDownloadStatus(filesToDownload);
			// An empty list yields status NotStarted, so the loop is skipped and success is
			// reported at once.
			while (status.status == DownloadStatus.Status.InProgress)
			{
				//Thread cancelled. Stop the background thread without notifying the listener.
				if (threadState.isCancelled())
					return;

				//NOTE: This is a background thread, so we invoke updateListener as an
				//argument, and GGActivity will post it to ui thread.
				updateListener.run(status.downloadedBytes, status.totalBytes);
				try {
					Thread.sleep(1000); //once per second
				} catch (InterruptedException ex) {
					//continue
				}

				status = getDownloadStatus(filesToDownload);
			}

			// Succeeds when no DownloadManager row in the set has failed. Ids that no longer have
			// a row are not counted at all.
			if (status.failed == 0)
				taskCompleteListener.run(true);
			else
				taskCompleteListener.run(false);
		}
		).start(); //background thread
	}

	private int getFileDownloadStatus(DownloadManager downloadManager, String filename)
	{
		// None of the DownloadManager STATUS_ values is 0. A missing preference also gives id 0,
		// which finds no row.
		int status = 0; //no DownloadManager entry found
		long downloadId = preferences.getLong(DownloadKey(filename), 0);
		try {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				/*
				  STATUS_FAILED (int): Value of COLUMN_STATUS when the download has failed.
				  STATUS_PAUSED (int): Value of COLUMN_STATUS when the download is waiting to retry or resume.
				  STATUS_PENDING (int): Value of COLUMN_STATUS when the download is waiting to start.
				  STATUS_RUNNING (int): Value of COLUMN_STATUS when the download is currently running.
				  STATUS_SUCCESSFUL (int): Value of COLUMN_STATUS when the download has successfully completed.
				*/
			}
			cursor.close();
		} catch ( NullPointerException e ) {}
		return status;
	}

	/**
	 * Leaves running entries alone, and finished ones whose temp file awaits validation. Otherwise
	 * it clears old entries and files, then enqueues a download to the temp name. The new id goes
	 * into the caller's editor, which the caller must commit.
	 */
	private void downloadFile(SharedPreferences.Editor editor, DownloadManager downloadManager, File destination, String filename)
	{
		String tempFilename = TempFilename(filename);
		File tempFile = new File(destination, tempFilename);
		// For example, the metadata url followed by "/PackC.ggpack".
		Uri source = Uri.parse(packfileMetadata.url + "/" + filename);
		Uri temp = Uri.parse(tempFile.toURI().toString());
		int status = getFileDownloadStatus(downloadManager, filename);
		if (status == DownloadManager.STATUS_PAUSED
			|| status == DownloadManager.STATUS_PENDING
			|| status == DownloadManager.STATUS_RUNNING)
		{
			// Download is not complete, or has paused.
			// Don't touch the DownloadManager entry, so the download can resume.
			Log.v("GGPackfileInstaller", "Resuming Download " + source);
		}
		else if (status == DownloadManager.STATUS_SUCCESSFUL && tempFile.exists())
		{
			//Nothing to do. The outdated file is already downloaded, and will be renamed during verification.
			Log.v("GGPackfileInstaller", "Finished Download " + source);
		}
		else
		{
			// No download entry, a failed one, or one whose file was already renamed into place.
			// Delete any previous download entry and files, then start a new download.
			removeDownload(downloadManager, filename);
			removeFile(destination, filename);

			DownloadManager.Request request = new DownloadManager.Request(source);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			request.setDestinationUri(temp); //To intermediate file which will be checksummed and renamed to e.g. "PackD.ggpack"

			// This is the long ID of Android DownloadManager which we used to get a DownloadManager.Request.
			// This is our "handle" for referring to this download later.
			Log.v("GGPackfileInstaller", "Starting Download " + source);
			long downloadId = downloadManager.enqueue(request);
			editor.putLong(DownloadKey(filename), downloadId);
		}
	}

	/**
	 * An id of 0 means no download was recorded, so it is skipped.
	 */
	private long[] getAllDownloads()
	{
		// Gets all current downloads that have not been deleted yet.
		// These may be entries that finished downloading long ago.

		// If packfiles.size()==0, then we never started filling the hashmap,
		// so there are no downloads.
		if (packfiles.size() == 0)
			return new long[0];

		ArrayList<Long> active = new ArrayList<>();
		for (Map.Entry<String, String> entry : packfiles.entrySet())
		{
			String filename = entry.getKey();
			long downloadId = preferences.getLong(DownloadKey(filename), 0);
			if (downloadId != 0)
				active.add(downloadId);
		}
		long []downloadIds = new long[active.size()];
		for (int i = 0; i < downloadIds.length; ++i)
			downloadIds[i] = active.get(i);
		return downloadIds;
	}

	// Gets download status for all recorded packfile downloads.
	private DownloadStatus getDownloadStatus()
	{
		long []allDownloads = getAllDownloads();
		return getDownloadStatus(allDownloads);
	}

	// Gets download status for subset of files that are outdated.
	private DownloadStatus getDownloadStatus(ArrayList<String> outdatedFiles)
	{
		long[] downloads = new long[outdatedFiles.size()];
		int i = 0;
		for (String filename : outdatedFiles)
			downloads[i++] = preferences.getLong(DownloadKey(filename), 0);
		return getDownloadStatus(downloads);
	}

	private DownloadStatus getDownloadStatus(long[] downloads)
	{
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadStatus out = new DownloadStatus();
		if (downloads.length > 0)
		{
			// Starts as Completed for a non-empty set, and any row still in progress turns it into
			// InProgress. An empty set stays NotStarted.
			out.status = DownloadStatus.Status.Completed;
			try {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloads);
				Cursor cursor = downloadManager.query(query);
				cursor.moveToFirst();

				while (!cursor.isAfterLast())
				{
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					switch (status)
					{
						// An unrecognised status is treated as in progress, so polling continues.
						default:
						case DownloadManager.STATUS_PAUSED:
						case DownloadManager.STATUS_PENDING:
						case DownloadManager.STATUS_RUNNING:
							// Rows in progress add the bytes received so far; successful rows add
							// their full size.
							out.downloadedBytes += cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							out.status = DownloadStatus.Status.InProgress;
							out.pending += 1;
							break;
						case DownloadManager.STATUS_SUCCESSFUL:
							out.downloadedBytes += cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
							out.succeeded += 1;
							break;
						case DownloadManager.STATUS_FAILED: {
							String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
							int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
							Log.w("GGPackfileInstaller", "Failed downloading " + url + " (error " + reason + ")");
							out.failed += 1;
							break;
						}
					}
					out.totalBytes += cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					out.totalFiles += 1;
					cursor.moveToNext();
				}
				cursor.close();
			} catch ( NullPointerException e ) {
			} //other Query methods return null besides 'cursor'
		}
		return out;
	}

	///=======================///
	/// VERIFY DOWNLOADED PACKS ///
	///=========================///

	// Renames downloaded files and updates checksums.
	public void validateFilesAsync(UpdateProgress updateListener, TaskComplete taskCompleteListener)
	{
		/// NOTE: threads do not keep the app alive, so it is possible for the GGActivity app
		/// to shutdown while this background thread is still running.
		/// At regular points, we check if the task was cancelled so this background thread
		/// knows to stop.

		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		File dir = context.getExternalFilesDir(null);

		//Start background thread for the verification callbacks
		new Thread(() ->
		   {
			  // Runs first on the background thread, so packfiles dropped from the list are
			  // deleted before the files are hashed.
			  removeUnusedFiles(); //Remove packfiles that are not part of the current packfile list.
			  boolean allValid = true;
			  int index = 0;

			  // Checks every packfile, not only the outdated ones, and hashes each one.
			  for (final Map.Entry<String, String> entry : packfiles.entrySet())
			  {
				  //Thread cancelled. Stop the background thread without notifying the listener.
				  if (threadState.isCancelled())
					  return;

				  // Progress is reported before each file is checked: with 3 files the calls are
				  // (1,3), (2,3), (3,3). updateListener may be null; taskCompleteListener must not
				  // be.
				  index += 1;
				  if (updateListener != null)
					  updateListener.run(index, packfiles.size());
				  // There is no early exit, so every file's stale checksum is cleared even after
				  // an earlier file has failed.
				  boolean fileValidated = validateFile(downloadManager, dir, entry.getKey(), entry.getValue());
				  if (!fileValidated)
					  allValid = false;
			  }

			  if (allValid)
				  taskCompleteListener.run(true);
			  else
				  taskCompleteListener.run(false);
		  }
		).start();
	}

	/**
	 * With no download entry (status 0), the file already in place is hashed. After a successful
	 * download, the temp file is renamed and then hashed. If the download is still running or
	 * failed, the file is invalid but its download id is kept, so downloadFile() can resume or
	 * restart it.
	 */
	private boolean validateFile(DownloadManager downloadManager, File destination, String filename, String serverChecksum)
	{
		Log.v("GGPackfileInstaller", "Validating " + filename);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(filename); //Remove any stale preference stored under the bare filename.

		File file = new File(destination, filename);
		//If the download is complete,
		int status = getFileDownloadStatus(downloadManager, filename);
		if (status == DownloadManager.STATUS_SUCCESSFUL)
		{
			//Rename the file downloaded by Android to its correct name, e.g. PackD.ggpack
			String tempFilename = TempFilename(filename);
			File tempFile = new File(destination, tempFilename);
			if (tempFile.exists())
			{
				Log.v("GGPackfileInstaller", "Renaming " + tempFilename + " to " + filename);
				if (file.exists())
					file.delete(); //Delete the old file before renaming
				tempFile.renameTo(file);
			}
		}

		//If there is no download entry, or the download is complete,
		if (status == 0
		||  status == DownloadManager.STATUS_SUCCESSFUL)
		{
			//Calculate the MD5 checksum
			String checksum = generateMD5(file, serverChecksum);
			Log.v("GGPackfileInstaller", filename + ": checksum = " + checksum);
			//Check if MD5 is as expected
			if (checksum.equals(serverChecksum))
			{
				//Save the valid checksum
				editor.putString(ChecksumKey(filename), checksum);
				editor.commit();
				return true;
			}
			else
			{
				//Remove the checksum and the download id
				editor.remove(ChecksumKey(filename));
				editor.remove(DownloadKey(filename));
				editor.commit();
			}
		}
		else
		{
			//Download still in progress or failed
			editor.remove(ChecksumKey(filename));
			editor.commit();
		}
		return false; //download error, file does not exist, or checksum difference
	}

	private String generateMD5(File file, String serverChecksum)
	{
		try
		{
			if (!file.exists())
				return "";
			MessageDigest digest = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(file);
			byte[] byteArray = new byte[4096];
			int bytesCount;
			while ((bytesCount = fis.read(byteArray)) != -1) {
				digest.update(byteArray, 0, bytesCount);
			}
			fis.close();
			byte[] bytes = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
				// keeping zero padding. For example, byte 0x0A gives 266, then "10a", then "0a".
				// The result is 32 lowercase hex characters.
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
		}
		catch (IOException e) //no checksum error, but no checksum
		{
			return "";
		}
		catch (NoSuchAlgorithmException e) //this should not occur, MD5 always exists!
		{
			return serverChecksum; //always equal
		}
	}

	/**
	 * Logs every row the unfiltered query returns, not only packfile downloads.
	 */
	public void printDownloads()
	{
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		try {
			Cursor cursor = downloadManager.query(new DownloadManager.Query());
			cursor.moveToFirst();

			// Print the matching results.
			while (!cursor.isAfterLast())
			{
				int id = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
				String targetUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
				String actualUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				Log.v("GGPackfileInstaller", "Download " + id + ":"
					+ "\n\t" + targetUri
					+ "\n\t" + actualUri
					+ "\n\t" + status);
				cursor.moveToNext();
			}
			cursor.close();
		} catch ( NullPointerException e ) {
		} //other Query methods return null besides 'cursor'
	}

	/**
	 * Temp ".download" files are excluded here; removeFile() deletes a packfile's temp file
	 * together with it.
	 */
	private static class PackfileFilter implements FilenameFilter
	{
		@Override
		public boolean accept( File dir, String name )
		{
			//Return true for packfiles, e.g. Pack1.ggpack
			return name.contains(".ggpack") && !name.endsWith(".download"); //ignores PackD.ggpack.download
		}
	}

	private void removeUnusedFiles()
	{
		// Removes packfiles (and their .download files) that are not in the current packfile list.
		File dir = context.getExternalFilesDir(null);
		String[] filenames = dir.list(/*FilenameFilter*/ new PackfileFilter());
		if (filenames != null)
		{
			for (String filename : filenames)
			{
				//If the file is not the current build then delete it
				if (!packfiles.containsKey(filename))
					removeFile(dir, filename);
			}
		}
	}

	/**
	 * Matches by source URL, so every entry for that file is removed whatever its id. The stored
	 * download id preference is left unchanged.
	 */
	private void removeDownload(DownloadManager downloadManager, String filename)
	{
		try {
			Uri source = Uri.parse(packfileMetadata.url + "/" + filename);
			Cursor cursor = downloadManager.query(new DownloadManager.Query());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
				//If this is the same URL then remove the DownloadManager entry
				if (url.equals(source.toString())) {
					int id = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
					Log.v( "GGPackfileInstaller", "Removing previous download of " + filename);
					downloadManager.remove(id);
				}
				cursor.moveToNext();
			}
			cursor.close();
		} catch ( NullPointerException e ) {} //other Query methods return null besides 'cursor'
	}

	private void removeFile(File destination, String filename)
	{
		//If the file exists then delete it
		File file = new File( destination, filename );
		String tempFilename = TempFilename(filename);
		File tempFile = new File(destination, tempFilename);
		if (file.exists())
		{
			Log.v("GGPackfileInstaller", "Deleting " + filename);
			file.delete();
		}
		if (tempFile.exists())
		{
			Log.v("GGPackfileInstaller", "Deleting " + tempFilename);
			tempFile.delete();
		}
	}

	/**
	 * Only files in the current list are affected. With both keys cleared, checkForUpdate()
	 * afterwards reports every file as outdated.
	 */
	public void removeAll()
	{
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		SharedPreferences.Editor ed = preferences.edit();
		File destination = context.getExternalFilesDir(null); //'null' returns the files folder itself
		for (Map.Entry<String, String> entry : packfiles.entrySet())
		{
			String filename = entry.getKey();
			removeDownload(downloadManager, filename);
			removeFile(destination, filename);
			ed.remove(ChecksumKey(filename));
			ed.remove(DownloadKey(filename));
		}
		ed.commit();
	}

	/**
	 * Works for any name, even one not in the current packfile list.
	 */
	public void remove(String filename) {
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		removeDownload(downloadManager, filename);
		File destination = context.getExternalFilesDir(null); //'null' returns the files folder itself
		removeFile(destination, filename);
		SharedPreferences.Editor ed = preferences.edit();
		ed.remove(ChecksumKey(filename));
		ed.remove(DownloadKey(filename));
		ed.commit();
	}

	/**
	 * Permanent for this installer; running threads exit without calling their listeners.
	 */
	public void cancel() {
		threadState.cancel();
	}
}
