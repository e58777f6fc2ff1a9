package es.cylatro.android.lib.accessibility.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;

import es.cylatro.android.app.ma.IMABackgroundService;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the MA notification service: it binds the background service of MA with the
 * IMABackgroundService action and tells its listener when the connection is made or lost. It
 * counts the missed calls and unread text messages received since the user last saw them (the
 * reset times, kept in the common preferences) and keeps the system notifications added in this
 * process.
 */
public class MANotificationClient {

	private static final String TAG = "MANotificationClient";

	private static final String BACKGROUND_SERVICE = "es.cylatro.android.app.ma.MABackgroundService";
	private static final String PREF_MISSEDCALL_TIME = "access_notification_missedcalltime";
	private static final String PREF_SMS_TIME = "access_notification_smstime";
	private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

	/** System notifications added by any client of this process, oldest first. */
	private static final List<String> systemNotifications = new ArrayList<String>();

	private Context context = null;
	private AccessibleActivity listener = null;
	private SharedPreferences preferences = null;
	private IBinder service = null;
	private ServiceConnection connection = null;

	public MANotificationClient(Context context, AccessibleActivity listener) {
		this.context = context;
		this.listener = listener;
		this.preferences = AccessiblePreferenceUtil.getCommonSharedPreferences(context);
	}

	/**
	 * Binds the notification service; the listener is told once the connection is made.
	 * @return False if the service could not be bound
	 */
	public boolean connect() {
		if (connection != null)
			return true;
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = binder;
				if (listener != null)
					listener.onNotificationServiceConnected();
			}

			public void onServiceDisconnected(ComponentName name) {
				service = null;
				if (listener != null)
					listener.onNotificationServiceDisconnected();
			}
		};
		Intent intent = new Intent(IMABackgroundService.class.getName());
		intent.setClassName(context.getPackageName(), BACKGROUND_SERVICE);
		boolean bound = false;
		try {
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.e(TAG, "connect EXCEPTION: " + e);
		}
		if (!bound)
			connection = null;
		return bound;
	}

	public void disconnect() {
		if (connection != null) {
			try {
				context.unbindService(connection);
			} catch (Exception e) {
				Log.e(TAG, "disconnect EXCEPTION: " + e);
			}
			connection = null;
			service = null;
		}
	}

	/**
	 * @return The background service bound by this client, or null while it is not connected
	 */
	public IMABackgroundService getBackgroundService() {
		return IMABackgroundService.Stub.asInterface(service);
	}

	/** The user has seen the text messages received until now. */
	public void resetSMSTime() {
		preferences.edit().putLong(PREF_SMS_TIME, System.currentTimeMillis()).commit();
	}

	/** The user has seen the missed calls until now. */
	public void resetMissedCallTime() {
		preferences.edit().putLong(PREF_MISSEDCALL_TIME, System.currentTimeMillis()).commit();
	}

	public void addSystemNotification(String text) {
		if (text != null && text.trim().length() > 0) {
			synchronized (systemNotifications) {
				systemNotifications.add(text.trim());
			}
		}
	}

	/** @return The system notifications added, oldest first */
	public List<String> getSystemNotifications() {
		synchronized (systemNotifications) {
			return new ArrayList<String>(systemNotifications);
		}
	}

	/** @return The calls missed since the last resetMissedCallTime */
	public int getMissedCallCount() {
		return countSince(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE,
				preferences.getLong(PREF_MISSEDCALL_TIME, 0));
	}

	/** @return The unread text messages received since the last resetSMSTime */
	public int getUnreadSMSCount() {
		return countSince(SMS_INBOX_URI, "read", 0, preferences.getLong(PREF_SMS_TIME, 0));
	}

	/**
	 * Counts the rows whose column has the given value and whose date is after the given time.
	 */
	private int countSince(Uri uri, String column, int value, long time) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column, "date" }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				if (cursor.getInt(0) == value && cursor.getLong(1) > time)
					count++;
			}
		} catch (Exception e) {
			Log.e(TAG, "count EXCEPTION: " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}
}
