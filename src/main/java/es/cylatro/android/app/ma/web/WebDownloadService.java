package es.cylatro.android.app.ma.web;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import es.cylatro.android.app.ma.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WebDownloadService extends Service {

	public static final String MESSAGE = "message";
	public static final String MESSAGE2 = "message2";
	public static final String FILENAME = "fileName";
	public static final String MIMETYPE = "mimeType";
	public static final String DOWNID = "downloadid";

	public static final int MESSAGE_RESULT = 1;
	public static final int MESSAGE_SPEAK = 2;
	public static final int MESSAGE_SPEAK_DOWNLOAD_FINISHED = 3;
	public static final int MESSAGE_PERIODIC_ANNOUNCE = 4;
	
	private static final int NOTIFICATION_ID_DOWNLOADING = 5;
	private static final int NOTIFICATION_ID_FAILED = 6;
	private static final int NOTIFICATION_ID_FINISHED = 7;
	
	int mStartMode; // indicates how to behave if the service is killed
	private Messenger outMessenger; // Messenger to the activity. Used by the service to send information to the activity.
	private int result = 0;
	private DownloadManager dm = null;
	private Timer downloadNotificationTimer = null;

	public WebDownloadService() {
		android.util.Log.i("MESSAGE", "Service WebDownloadService constructor");
		dm = DownloadManager.getDownloadManager();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		android.util.Log.i("MESSAGE", "OnCreate service");
	}

	// The service is starting, due to a call to startService()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dm = DownloadManager.getDownloadManager();

		if (intent != null) {
			Bundle data = intent.getExtras(); // Get the stuff from the Intent
			if (data != null) {
				final String urlPath = data.getString(MESSAGE);
				final String fileName = data.getString(FILENAME);
				final String mimeType = data.getString(MIMETYPE);

				try {
					outMessenger = (Messenger) data.get("MESSENGER"); // Get the Messenger from the Intent (created by the Activity)
				} catch (Exception e) {
				}
				// If the starting Intent carried no Messenger, the one stored in dm is used, so a
				// restart can still reach the activity.
				if (outMessenger == null) {
					outMessenger = dm.getMessengerToActivity();
				}
				final int downloadID = data.getInt(DOWNID);

				// Create a new thread to run action on back-end
				Thread t = new Thread() {
					public void run() {
						// First of all, obtain the file from internet
						String outputPath = download(urlPath, fileName, mimeType, downloadID);
						// Download finished. Send the result to the activity.
						sendMsgToActivity(MESSAGE_RESULT, outputPath, "", "");
					}
				};
				t.start();
			}
		}

		// Do not restart this service automatically if it is killed.
		mStartMode = START_NOT_STICKY;
		return mStartMode;
	}

	// Return the binder (we are not binding with Activity)
	@Override
	public IBinder onBind(Intent intent) {
		android.util.Log.i("MESSAGE", "OnBind service");
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		android.util.Log.i("MESSAGE", "OnUnbind service");
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
		android.util.Log.i("MESSAGE", "OnRebind service");
	}

	@Override
	public void onDestroy() {
		android.util.Log.i("MESSAGE", "OnDestroy service");
	}

	private String download(String url, String filename, String mimetype, int downloadID) {
		// Download files to external Storage
		// Now it is temp then it renames to final path and returns it.
		File tempFile = null;
		File finalFile = null;

		String extStorageState = Environment.getExternalStorageState();
		// Without mounted external storage nothing is downloaded, and the activity is only told by
		// speech.
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			// If true means we can download files
			dm = DownloadManager.getDownloadManager();
			dm.setResources(getResources());
			URL u; // URL to download
			HttpURLConnection uc; // Http connection with the server
			BufferedInputStream in; // InputStream to read data
			FileOutputStream fos;// FileOutputStream to temp file
			BufferedOutputStream bout; // Write on temp file
			int updatevalue = 0, i;

			boolean cancel = false;
			boolean indeterminate = false;
			ArrayList<DownloadManager.Download> dList = null;
			ArrayList<DownloadManager.Download> dListActive = new ArrayList<DownloadManager.Download>();

			// A download without an ID is added to the download list as a new
			// one; an existing one is reset so it is active again
			if (dm != null) {
				synchronized (dm) {
					if (downloadID < 0) {
						// A negative ID means a new download. The parameter is replaced with the
						// ID that dm assigns, and that ID is used for every later lookup.
						downloadID = dm.getNewDownloadID(url, filename, mimetype);
					} else {
						// Reset the variable use to obtain the downloads list
						// to create the notifications from the last download
						// the user had cancelated
						if (dm.getLastIDForNotification() > downloadID) {
							dm.setLastIDForNotification(downloadID);
						}
						dm.moreActiveDownloads();
						dm.setCancel(downloadID, false);
						dm.setFailed(downloadID, false);
						dm.setFinished(downloadID, false);
					}
				}

				dm.setMessengerToActivity(outMessenger);
				tempFile = dm.getTemporaryFile(filename);
				finalFile = dm.getFinalFile(filename);

				int percentAverage = 0;
				dList = dm.getDownloadList();
				dListActive = new ArrayList<DownloadManager.Download>();
				// Only downloads from getLastIDForNotification() onward are summarised, so
				// downloads from an earlier, fully completed batch are left out. A download's
				// index in the list is used as its ID, which is why dList.get(downloadID) is used
				// elsewhere.
				for (i = dm.getLastIDForNotification(); i < dList.size(); i++) {
					if (dList.get(i).finished || dList.get(i).cancel || dList.get(i).failed) {
						// it is finished, cancelated or failed so we do
						// nothing with it
					} else {
						dListActive.add(dList.get(i));
						if (dList.get(i).percent > 0) {
							percentAverage += dList.get(i).percent;
						}
					}
				}
				if (dm.getActiveDownloads() > 0) {
					// The sum covers only positive percents, but it is divided by the active
					// count. A download that has not reported yet therefore pulls the average
					// down. For example, 60% and 0% across 2 active downloads gives 30%.
					percentAverage = percentAverage / dm.getActiveDownloads();
				}
				// Nuevo Notification
				// Con manager podemos envar una Notification.
				// En cada una controllamos el estado de el download.
				// We create normal Notification but we need a builder object
				// for more fancy style and inbox and then
				// we attach to the builder
				// the notification for the final inboxstyle object
				NotificationCompat.Builder normNot = buildNormal(percentAverage);
				NotificationCompat.InboxStyle bigStyleNot = buildBig(normNot);
				bigStyleNot.setSummaryText(getString(R.string.web_download_announceProgress) + " " + percentAverage + "%");
				NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Running in the foreground with the progress notification keeps the service alive
				// while downloads are active. stopForeground(true) below removes it.
				startForeground(NOTIFICATION_ID_DOWNLOADING, bigStyleNot.build());

				// Each download starts without a result; only its own success sets RESULT_OK
				result = 0;
				boolean succeeded = false;
				uc = null;
				in = null;
				fos = null;
				bout = null;
				try {
					// Begin download connection
					sendMsgToActivity(MESSAGE_SPEAK, getString(R.string.web_download_start), "", "");
					synchronized (dm) {
						// The announce timer is shared by all downloads. Only the first download
						// to get here starts it, and the flag is reset when the last active
						// download ends. The period comes from a resource string and is parsed as
						// milliseconds.
						if (dm.timerNotSet()) {
							dm.setTimerNotSet(false);
							downloadNotificationTimer = new Timer();
							downloadNotificationTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									downloadTick.run();
								}
							}, Integer.parseInt(getString(R.string.web_download_voiceNotificationPeriod)), Integer.parseInt((getString(R.string.web_download_voiceNotificationPeriod))));
						}
					}
					u = new URL(url);
					uc = (HttpURLConnection) u.openConnection();
					in = new BufferedInputStream(uc.getInputStream());
					fos = new FileOutputStream(tempFile);

					// As we input 1024 bytes at a time we only update the UI
					// when the counter reaches 100 (about 100 KB)
					updatevalue = 0;

					bout = new BufferedOutputStream(fos, 1024);
					byte[] data = new byte[1024];
					long progress = 0;
					long lenghtRaw = uc.getContentLength();
					long progressPercent = 0;
					int x;
					cancel = false;
					indeterminate = false;
					// getContentLength() returns -1 when the server sends no length. Forcing the
					// length to 1 avoids a division by zero below. In that case indeterminate is
					// set, so no percent is published.
					if (lenghtRaw < 1) {
						// it is (probably) because it is negative we we use
						// indeterminate mode
						lenghtRaw = 1;
						indeterminate = true;
						dm.setIndeterminate(downloadID, indeterminate);
					}

					android.util.Log.i("MESSAGE", "DownloadService Starting Download.." + downloadID);
					while ((x = in.read(data, 0, 1024)) >= 0) {

						// write downloaded data into a file
						bout.write(data, 0, x);
						progress = progress + x;
						updatevalue = updatevalue + 1;
						// what to do every 100 reads (about 100 KB)
						if (updatevalue == 100) {
							// Check to see that we have not been cancelled
							dList = dm.getDownloadList();
							cancel = dList.get(downloadID).cancel;
							// The code multiplies before dividing, in long, so the integer
							// division keeps precision and large files do not overflow int. For
							// example, 51200 bytes of 204800 gives 5120000 / 204800 = 25%.
							progressPercent = 100 * progress;
							progressPercent = progressPercent / lenghtRaw;
							int completedpercent = (int) progressPercent;
							// A global cancel-all stops this download even when its own cancel
							// flag is still false.
							if (cancel || dm.getCancelAll()) {
								cancel = true;
								break;
							}
							if (!indeterminate) {
								dm.updateProgress(downloadID, completedpercent);
								dListActive.clear();
								// Sistema para hacer un bucle para calcular que
								// ejecuciones se han completado de
								// esta nueva pojo
								dList = dm.getDownloadList();
								percentAverage = 0;
								for (i = dm.getLastIDForNotification(); i < dList.size(); i++) {
									if (dList.get(i).finished || dList.get(i).cancel || dList.get(i).failed) {
										// it is finished, cancelated or failed
										// so we do nothing with it
									} else {
										dListActive.add(dList.get(i));
										if (dList.get(i).percent > 0) {
											percentAverage += dList.get(i).percent;
										}
									}
								}

								if (dm.getActiveDownloads() > 0) {
									percentAverage = percentAverage / dm.getActiveDownloads();
								}

								// To have the updating in the notification we
								// update the inbox style and builder but without
								// adding the lines to the inbox
								normNot = buildNormal(percentAverage);
								bigStyleNot = buildBig(normNot);
								bigStyleNot.setBuilder(normNot);
								bigStyleNot.setSummaryText(getString(R.string.web_download_announceProgress) + " " + percentAverage + "%");
								notManager.notify(NOTIFICATION_ID_DOWNLOADING, bigStyleNot.build());

							}
							// set initial values for next batch
							updatevalue = 0;
						}
					}

					// The download was cancelled
					if (cancel) {
						android.util.Log.i("MESSAGE", "DownloadService thread, user canceled download " + downloadID);

						// On cancel-all the user is not told about each download. Instead the
						// download is marked cancelled so the summaries below skip it.
						if (!dm.getCancelAll()) {
							sendMsgToActivity(MESSAGE_SPEAK, getString(R.string.web_download_canceled), "", "");
						} else {
							dm.setCancel(downloadID, true);
						}

						// Set progress to 0
						dm.setPercent(downloadID, 0);
						// Delete the file
						if (tempFile.exists()) {
							tempFile.delete();
						}

					} else { // Ok! File downloaded! Rename final file from the temporal
						// Rename with the filename and the extension already calculated
						tempFile.renameTo(finalFile);
						// The record keeps the name the file was saved with (a counter prefix when taken)
						dm.getDownloadList().get(downloadID).filename = finalFile.getName();
						result = Activity.RESULT_OK;
						succeeded = true;
						// Set progress to 100% to future check
						dList = dm.getDownloadList();
						dm.updateProgress(downloadID, 100);

						// Create normal notification plus bigstyle to attach
						// text inside

						NotificationCompat.Builder normNotFinished = buildFinished(finalFile, mimetype);
						bigStyleNot = new NotificationCompat.InboxStyle(normNotFinished);
						int numberFinished = 0;
						for (i = dm.getLastIDForNotification(); i < dList.size(); i++) {
							if (dList.get(i).finished) {
								bigStyleNot.addLine(dList.get(i).filename);
								numberFinished++;
							}
						}
						// The current download is counted and listed separately from the loop's
						// finished entries.
						numberFinished = numberFinished + 1;
						bigStyleNot.addLine(dList.get(downloadID).filename);
						bigStyleNot.setSummaryText(getString(R.string.web_download_finish) + ", " + numberFinished);
						notManager.notify(NOTIFICATION_ID_FINISHED, normNotFinished.build());
						sendMsgToActivity(MESSAGE_SPEAK_DOWNLOAD_FINISHED, filename + " " + getString(R.string.web_download_finish), finalFile.getAbsolutePath(), mimetype);
					}
				} catch (Exception e) { // The download did not work fine
					android.util.Log.e("MESSAGE", "DownloadService thread Exception downloading" + downloadID + e);
					// The temporary file is removed on any exception, whether it comes from the
					// connection, the read or the write.
					if (tempFile.exists()) {
						tempFile.delete();
					}
					dm.setFailed(downloadID, true);
					dm.setPercent(downloadID, 0);
					sendMsgToActivity(MESSAGE_SPEAK, filename + " " + getString(R.string.web_download_fail) + " " + e, "", "");

					// Notification listing the failed downloads
					NotificationCompat.Builder normNotFailed = buildFailed();
					NotificationCompat.InboxStyle bigStyleNotFailed = new NotificationCompat.InboxStyle(normNotFailed);
					int numberFailed = 0;
					// The failed list uses the same notification window, so it can include earlier
					// downloads from this batch that also failed.
					for (i = dm.getLastIDForNotification(); i < dList.size(); i++) {
						if (dList.get(i).failed) {
							bigStyleNotFailed.addLine(dList.get(i).filename + " " + e);
							numberFailed++;
						}
					}
					bigStyleNotFailed.setSummaryText(getString(R.string.web_download_fail) + ", " + numberFailed);
					notManager.notify(NOTIFICATION_ID_FAILED, bigStyleNotFailed.build());
				}
				// Log close of resources
				android.util.Log.i("MESSAGE", "Filedownload Download " + downloadID + " Finished..Closing connections..");
				// The buffered stream is closed before the FileOutputStream so that its buffer is
				// flushed into the file first.
				if (bout != null) {
					try {
						bout.close();
					} catch (IOException e) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (uc != null) {
					uc.disconnect();
				}
				// The active count is updated and checked under the same lock used for
				// registration, so only the last download to finish does the teardown.
				synchronized (dm) {
					dm.downloadFinished(downloadID);
					// Remove the ID from active downloads when it has finished
					// or being canceled
					if (dm.getActiveDownloads() == 0) {
						android.util.Log.e("Web", "UltimoDownload - Desactivamos timer");
						dm.setTimerNotSet(true);
						// downloadNotificationTimer is per service instance, while the flag that
						// says it is set lives in dm.
						downloadNotificationTimer.cancel();
						dm.setCancelAll(false);
						// Moving the notification start index to the list size makes the next
						// batch summarise only its own downloads.
						dm.setLastIDForNotification(dm.getDownloadList().size());
						// Last download has completed entirely
						stopForeground(true);
					}
				}
				// succeeded is local to this download, so only its own finished file gives its path
				if (succeeded) {
					return finalFile.getAbsolutePath();
				}

			}
		} else {
			// We warn user there is no External Storage avaliable and so it
			// cannot download the html page
			sendMsgToActivity(MESSAGE_SPEAK, getString(R.string.web_download_externalStorage), "", "");
		}
		// This fixed text, instead of a path, is what the activity receives as MESSAGE_RESULT when
		// the download did not produce a file.
		return "Download not ok";

	}

	// Sends a message to the Activity, containing a indicated string.
	private void sendMsgToActivity(int what, String message, String message2, String mimetype) {
		Message backMsg = Message.obtain();
		backMsg.what = what;
		// arg1 carries the current value of the shared result field with every message, not only
		// with MESSAGE_RESULT.
		backMsg.arg1 = result;
		Bundle bundle = new Bundle();
		bundle.putString(MESSAGE, message);
		bundle.putString(MESSAGE2, message2);
		bundle.putString(MIMETYPE, mimetype);
		backMsg.setData(bundle);

		try {
			// outMessenger may be replaced by a later start command, so messages go to whichever
			// activity registered most recently.
			outMessenger.send(backMsg);
		} catch (RemoteException ex) {
			android.util.Log.e("MESSAGE", "Exception sending message", ex);
		}
	}

	private Runnable downloadTick = new Runnable() {
		@Override
		public void run() {
			speakDownloads();
		}
	};

	private void speakDownloads() {
		sendMsgToActivity(MESSAGE_PERIODIC_ANNOUNCE, "", "", "");
	}

	// Helper method that reuses the managed ongoing notification builder,
	// creating it on first use
	private NotificationCompat.Builder buildNormal() {
		return buildNormal(-1);
	}

	private NotificationCompat.Builder buildNormal(int progress) {
		// The builder and inbox style are stored in dm, so all concurrent downloads update one
		// shared progress notification instead of each creating its own.
		NotificationCompat.Builder normal = dm.getManagedNotificationBuilder();
		if (normal == null) {
			normal = new NotificationCompat.Builder(this);
			Intent pendingIntent = new Intent(this, WebDownloadManagerActivity.class);
			normal.setAutoCancel(false).setOnlyAlertOnce(true).setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.web_download_start)).setContentIntent(PendingIntent.getActivity(this, 0, pendingIntent, 2097152)).setSmallIcon(android.R.drawable.stat_sys_download).setTicker(getString(R.string.web_download_start)).setPriority(NotificationCompat.PRIORITY_HIGH);
			dm.setManagedNotificationBuilder(normal);
		}
		// A negative progress, as passed by buildNormal(), leaves the existing progress bar and
		// text unchanged.
		if (progress >= 0) {
			normal.setProgress(100, progress, false).setContentText(getString(R.string.web_download_announceProgress) + " " + progress + "%");
		}
		// The badge number shows how many downloads are active at the moment of this call.
		normal.setNumber(dm.getActiveDownloads());
		return normal;
	}

	private NotificationCompat.InboxStyle buildBig(NotificationCompat.Builder normal) {
		// Create an inboxStyle style for the notification
		NotificationCompat.InboxStyle bigStyle = dm.getManagedNotificationInbox();
		if (bigStyle == null) {
			bigStyle = new NotificationCompat.InboxStyle(normal);
			dm.setManagedNotificationInbox(bigStyle);
		}
		return bigStyle;
	}

	// Helper method for creating notification when it fails.
	private NotificationCompat.Builder buildFailed() {
		NotificationCompat.Builder normNotFailed = new NotificationCompat.Builder(this);
		Intent pendingIntent = new Intent(this, WebDownloadManagerActivity.class);
		normNotFailed.setAutoCancel(true).setOnlyAlertOnce(true).setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.web_download_fail)).setContentText(getString(R.string.web_download_fail)).setContentIntent(PendingIntent.getActivity(this, 0, pendingIntent, 2097152)).setSmallIcon(android.R.drawable.stat_sys_warning).setTicker(getString(R.string.web_download_fail)).setPriority(NotificationCompat.PRIORITY_HIGH);
		return normNotFailed;
	}

	// Helper method for creating notification when it succeeds.
	private NotificationCompat.Builder buildFinished(File finalFile, String mimetype) {
		NotificationCompat.Builder normNotFinished = new NotificationCompat.Builder(this);
		Intent pendingIntent = new Intent(this, WebDownloadManagerActivity.class);
		normNotFinished.setAutoCancel(true).setOnlyAlertOnce(true).setWhen(System.currentTimeMillis()).setContentTitle(getString(R.string.web_download_finish)).setContentText(getString(R.string.web_download_finish)).setContentIntent(PendingIntent.getActivity(this, 0, pendingIntent, 2097152)).setSmallIcon(android.R.drawable.stat_sys_download_done).setTicker(getString(R.string.web_download_finish)).setPriority(NotificationCompat.PRIORITY_HIGH);
		return normNotFinished;
	}
}
