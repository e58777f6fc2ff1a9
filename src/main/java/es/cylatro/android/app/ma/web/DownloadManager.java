/*
 * Keeps one process-wide registry of downloads that are saved into the device's public Download
 * folder. A caller registers a download with getNewDownloadID, which returns an ID that is also
 * the entry's index in downList. Every per-download getter and setter indexes that list by ID.
 * Callers update the status flags, the percent and the activeDownloads count as work proceeds, and
 * the icon and string lookups turn those flags into display resources. clearManager resets the
 * counters and the list together, so IDs restart at zero.
 */
package es.cylatro.android.app.ma.web;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import es.cylatro.android.app.ma.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadManager 
{
	/**
	 * One registered download. The adapter reads its fields directly, and the manager's setters
	 * write them by ID.
	 */
	class Download
	{
		/**
		 * Set once by getNewDownloadID to this entry's index in downList.
		 */
		int downloadID;
		int currentID;
		String url;
		String filename;
		String mimetype;
		boolean indeterminate = false;
		int percent = 0;
		boolean cancel = false;
		boolean finished = false;
		boolean failed = false;
		
		@Override
		public String toString()
		{
			// Uses the outer manager's res, so setResources must be called first. The state is
			// looked up by this entry's own ID, and the percent is appended only when progress is
			// known, e.g. "<finished text> song.mp3 100%".
			String text = res.getString(getDownloadStringState(downloadID));
			text += " " + filename;
			if (!indeterminate)
				text += " " + percent + "%";
			return text;
		}
	};
	

	
	/**
	 * Single instance, created lazily by getDownloadManager.
	 */
	private static DownloadManager downloadManager = null;
	
	private Resources res = null;
	
	private Messenger messenger = null;
	
	/**
	 * Last ID handed out. It starts at -1 so that the first getNewDownloadID returns 0.
	 */
	private int downloadID = -1;
	private int activeDownloads = 0;
	private int lastIDForNotification = 0;
	
	private ArrayList<Download> downList = null;
	private String downloadPath = null;
	
	private boolean timerNotSet = true;
	private boolean cancelAll = false;
	
	
	private NotificationCompat.Builder managedNotificationBuilder = null;
	private NotificationCompat.InboxStyle managedNotificationInbox = null;
	
	private DownloadManager()
	{
		downList = new ArrayList<Download>();
		// The public-directory call is used only above ECLAIR_MR1, and older devices build the
		// path by hand under the external storage root.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		else
			downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
		
		File dirPath = new File(downloadPath);
		if (!dirPath.exists())
		{
			// A failed mkdirs is only logged, and the constructor still completes.
			if (!dirPath.mkdirs())
				Log.e("DownloadManager", "Couldn't create directories for download! ");
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized DownloadManager getDownloadManager()
	{
		if (downloadManager == null)
			downloadManager = new DownloadManager();
		
		return downloadManager;
	}
	
	public void setResources(Resources r) { res = r; }
	
	public void resetDownloadID() { downloadID = -1; }
	
	public int getDownloadID() { return downloadID; }
	
	public Messenger getMessengerToActivity() { return messenger; }
	
	public void setMessengerToActivity(Messenger m) { messenger = m; }
	
	public int getActiveDownloads() { return activeDownloads; }
	
	public void resetActiveDownloads() { activeDownloads = 0; }
	
	public void moreActiveDownloads() { ++activeDownloads; }
	
	public void lessActiveDownloads() { --activeDownloads; }
	
	public void setCancelAll(boolean c) { cancelAll = c; }
	
	public boolean getCancelAll() { return cancelAll; }
	
	/**
	 * The id must be a valid index into downList, or get throws IndexOutOfBoundsException; the
	 * same holds for every accessor below that takes an id.
	 */
	public boolean getCancel(int id) { return downList.get(id).cancel; }
	
	public void setCancel(int id, boolean cancel) { downList.get(id).cancel = cancel; }
	
	public int getPercent(int id) { return downList.get(id).percent; }
	
	public void setPercent(int id, int percent) { downList.get(id).percent = percent; }
	
	public boolean getFailed(int id) { return downList.get(id).failed; }
	
	public void setFailed(int id, boolean failed) { downList.get(id).failed = failed; }
	
	public void setIndeterminate(int id, boolean ind) { downList.get(id).indeterminate = ind; }
	
	public boolean getIndeterminate(int id) { return downList.get(id).indeterminate; }
	
	public void setFinished(int id, boolean finished) { downList.get(id).finished = finished; }
	
	public boolean getFinished(int id) { return downList.get(id).finished; }
	
	public int getLastIDForNotification() { return lastIDForNotification; }
	
	public void setLastIDForNotification(int id) { lastIDForNotification = id; }
	
	public int getDownloadImage(int id)
	{
		// Checks run in priority order: cancelled, then failed, then still running, then finished.
		// A download that is both cancelled and finished therefore shows the fail icon.
		int resId = R.drawable.web_download_fail;
		
		if (downList.get(id).cancel)
			resId = R.drawable.web_download_fail;
		else if (downList.get(id).failed)
			resId = R.drawable.web_download_fail;
		else if (!downList.get(id).finished)
			resId = R.drawable.web_download_in_progress;
		else if (downList.get(id).finished)
			resId = R.drawable.web_download_finished;
		
		return resId;
	}
	
	public int getDownloadStringState(int id) 
	{
		// Same precedence as getDownloadImage, except that a cancelled download gets its own text:
		// cancelled plus finished yields web_download_canceled.
		int resId = R.string.web_download_fail;
		
		if (downList.get(id).cancel)
			resId = R.string.web_download_canceled;
		else if (downList.get(id).failed)
			resId = R.string.web_download_fail;
		else if (!downList.get(id).finished)
			resId = R.string.web_download_start;
		else if (downList.get(id).finished)
			resId = R.string.web_download_finish;
		
		return resId;
	}
	
	public int getNewDownloadID(String url, String filename, String mime)
	{
		// Counts this download as active until downloadFinished reverses it.
		++activeDownloads;
		// The pre-increment keeps the ID equal to the index the entry is about to take in
		// downList, as long as the counter and the list are reset together.
		++downloadID;
		Download down = new Download();
		down.downloadID = downloadID;
		down.url = url;
		down.filename = filename;
		down.mimetype = mime;
		downList.add(down);

		return downloadID;
	}
	
	public ArrayList<Download> getDownloadList() { return downList; }
	
	public String getDownloadPath() { return downloadPath; }
	
	public boolean timerNotSet() { return timerNotSet; }
	
	public void setTimerNotSet(boolean set) { timerNotSet = set; }
	
	public void updateProgress(int id, int percent)
	{
		downList.get(id).percent = percent;
	}
	
	public void downloadFinished(int id)
	{
		// Each call decrements activeDownloads, whether or not the entry was already marked
		// finished.
		downList.get(id).finished = true;
		--activeDownloads;
	}
	
	/**
	 * Appends ".tmp" before the clash check, so "a.pdf" becomes "a.pdf.tmp", or "1a.pdf.tmp" if
	 * that name exists.
	 */
	public File getTemporaryFile(String name) { return getFinalFile(name + ".tmp"); }
	
	public File getFinalFile(String name) 
	{ 
		File outFile = new File(downloadPath, name);
		// On a name clash a counter is put in front of the name: with "song.mp3" and "1song.mp3"
		// present, the loop returns "2song.mp3". Only existence is checked, and no file is created
		// here.
		int cont = 1;
		while (outFile.exists())
			outFile = new File(downloadPath, cont++ + name);
		return outFile; 
	}
	
	public NotificationCompat.Builder getManagedNotificationBuilder() { return managedNotificationBuilder; }
	
	public void setManagedNotificationBuilder(NotificationCompat.Builder b) { managedNotificationBuilder = b; }
	
	public NotificationCompat.InboxStyle getManagedNotificationInbox() { return managedNotificationInbox; }
	
	public void setManagedNotificationInbox(NotificationCompat.InboxStyle i) { managedNotificationInbox = i; }
	
	/**
	 * Resets the counters, flags and list in one step, so new IDs start again at 0 and match the
	 * list indexes. The notification builder and inbox are left as they are.
	 */
	public void clearManager()
	{
		downloadID = -1;
		activeDownloads = 0;
		lastIDForNotification = 0;
		timerNotSet = true;
		cancelAll = false;
		downList.clear();
	}
	
	/**
	 * Refuses cloning, so the singleton cannot be copied.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		throw new CloneNotSupportedException();
	}

}
