/*
 * Shows the device's current location to a user who relies on speech. It uses GPS if it is enabled
 * and the network provider otherwise, asks for fixes every 5 seconds, and looks up an address for
 * each fix on a background thread. The address lines are posted to the UI, and the first line is
 * spoken when the address text changes. Provider and GPS/GNSS status events are mapped to
 * Connecting or Connected, held back through a Handler for one second, and then shown and spoken.
 * Nothing is registered until ActivityBuildUI runs; onResume and onPause skip their work while
 * locationManager is null.
 */
package es.cylatro.android.app.ma.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

import java.text.DecimalFormat;
import java.util.List;

public class MALocationActivity extends AccessibleStandardActivity implements
		LocationListener, GpsStatus.Listener {

	private Geocoder geo = null;
	private LocationManager locationManager = null;
	private String currentLocationProvider = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Last joined address text, compared case-insensitively to decide whether to speak; null until
	 * the first address, so the first non-empty address counts as a change.
	 */
	private String prevFullAddr = null;
	/**
	 * Last status that was reported; reportStatusChange ignores a status equal to this one.
	 */
	private TStatus prevStatus = TStatus.Unknown;
	/**
	 * Both speech switches start true and are overwritten by ActivitySharedPreferenceChanged.
	 */
	private boolean bSpeakConnectionStatus = true;
	private boolean bSpeakLocationAutomatically = true;
	private Handler messageHandler = null;
	/** GPS status source from Android 7 on (GpsStatus listeners are refused on Android 12+) */
	private GnssStatusForwarder gnssStatusCallback = null;
	/**
	 * Only the first focus change makes the initial announcement.
	 */
	private boolean bFirstTime = true;

	private static final int COMMAND_CONFIGURE_SYSTEM_LOC = 1;
	/**
	 * Delay in milliseconds before a queued status change is reported.
	 */
	private static final int STATUS_REPORT_TIMEOUT = 1000;
	private static final int EVENT_SPEAK_STATUS = 1;

	enum TStatus {
		Unknown, Connecting, Connected
	};

	@Override
	public void ActivityDestroy() {
		// gnssStatusCallback is non-null only when the GNSS callback was registered, so it picks
		// which status listener to remove.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			if (gnssStatusCallback != null)
				locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
			else
				locationManager.removeGpsStatusListener(this);
		}

		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

		// Background lookup threads test geo before locking it, so threads that have not reached
		// that test skip the lookup.
		geo = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Location updates and the wake lock stop on pause and restart in onResume; status
		// listeners stay registered until ActivityDestroy.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (locationManager != null && currentLocationProvider != null) {
			if (wakeLock != null && !wakeLock.isHeld())
				wakeLock.acquire();
			// 5000 ms minimum interval and 0 m minimum distance, so fixes are limited by time
			// only.
			locationManager.requestLocationUpdates(currentLocationProvider,
					5000, 0.0f, this);
		}
	}

	@Override
	public void ActivityPreInitialize() {
		setInitializationIcon(R.drawable.location_icon);
		addConfigurationPage(R.xml.location_preferences);

		// Receives the delayed messages queued by handleStatusChange; it must exist before any
		// status callback arrives, because handleStatusChange uses it without a null check.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case EVENT_SPEAK_STATUS:
					reportStatusChange((TStatus) msg.obj);
					break;
				}
			}
		};
	}

	@Override
	public void ActivityBuildUI() {
		setContentView(R.layout.location);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (powerManager != null) {
			// Keeps the screen on (dimmed) while the activity runs and wakes the device on
			// acquire; released on pause and in ActivityDestroy.
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE, this.toString());
			if (wakeLock != null)
				wakeLock.acquire();
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without a location service, currentLocationProvider stays null, so onResume requests
		// nothing.
		if (locationManager == null) {
			Log.e("EDIT", "No location service found.");
			ActivityDestroy();
			return;
		} else {

			// try and start gps first, use network in last resort
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// GPS is enabled
				currentLocationProvider = LocationManager.GPS_PROVIDER;
				setProviderStatus(getString(R.string.location_gps_connecting));
			} else {
				// GPS is not enabled
				currentLocationProvider = LocationManager.NETWORK_PROVIDER;
				setProviderStatus(getString(R.string.location_network_connected));
			}

			Log.v("EDIT", "currentProvider: " + currentLocationProvider);
			// On Android 7 and later the GNSS callback is used; it forwards its events to
			// onGpsStatusChanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				locationManager.registerGnssStatusCallback(gnssStatusCallback = new GnssStatusForwarder());
			else
				locationManager.addGpsStatusListener(this);
			locationManager.requestLocationUpdates(currentLocationProvider,
					5000, 0.0f, this);
			geo = new Geocoder(this);
		}
	}

	@Override
	public boolean ActivityUIReady() {
		return true;
	}

	@Override
	protected boolean ActivityFocusChanged(boolean hasFocus) {
		// Returns true only on the first call.
		if (bFirstTime) {
			bFirstTime = false;
			SpeechClient sc = getSpeechClient();
			if (sc != null) {
				if (AccessibilityApplicationBase
						.isNonMASystemAccessibilityTouchActive(getApplicationContext()) == false) {
					// The title is not spoken while the system's touch accessibility is active,
					// but the status and address are still spoken.
					sc.speak(1, getTitle().toString());
				}
				// Forces the initial announcement because prevStatus starts as Unknown; the
				// network provider is announced as connected, GPS as connecting.
				reportStatusChange(LocationManager.NETWORK_PROVIDER.equals(currentLocationProvider)
						? TStatus.Connected : TStatus.Connecting);
				speakFullAddress();
			}
			return true;
		} else
			return false;
	}

	public void onLocationChanged(Location loc) {
		if (loc == null)
			return;

		// The coordinates field is shown only when the show-coordinates preference is set. With
		// "###.#####" a latitude of 40.4167754 is shown as 40.41678.
		TextView view = (TextView) findViewById(R.id.location_coordinates);
		if (view.getVisibility() == View.VISIBLE) {
			DecimalFormat dec = new DecimalFormat("###.#####");
			String coordStr = getString(R.string.location_lat_prefix) + " "
					+ dec.format(loc.getLatitude()) + " "
					+ getString(R.string.location_lon_prefix) + " "
					+ dec.format(loc.getLongitude());

			view.setText(coordStr);
		}

		// Each fix starts its own thread. Locking geo means only one lookup runs at a time, and
		// each lookup asks for at most one address.
		try {
			// Reverse geocoding runs off the UI thread
			class LocationUpdater implements Runnable {
				private Location location = null;

				LocationUpdater(Location loc) {
					location = loc;
				}

				public void run() {
					try {
						if (geo != null)
							synchronized (geo) {
								List<Address> addressList = geo
										.getFromLocation(
												location.getLatitude(),
												location.getLongitude(), 1);
								if (addressList != null) {
									for (int i = 0; i < addressList.size(); i++)
										updateAddressUI(addressList.get(i));
								}
							}
					} catch (Exception e) {
						// do nothing
					}
				}
			}

			new Thread(new LocationUpdater(loc)).start();
		} catch (Exception e) {
			// do nothing
		}
	}

	public void onProviderDisabled(String provider) {
		Log.v("EDIT", "onProviderDisabled");
	}

	public void onProviderEnabled(String provider) {
		Log.v("EDIT", "onProviderEnabled");
	}

	/**
	 * Safe to call from any thread, because the TextView is changed through runOnUiThread.
	 */
	public void setProviderStatus(String status) {
		class StatusUpdater implements Runnable {
			private String statusText = null;

			StatusUpdater(String text) {
				statusText = text;
			}

			public void run() {
				TextView statusField = (TextView) findViewById(R.id.location_provider_status);

				if (statusField != null)
					statusField.setText(statusText);
			}
		}

		runOnUiThread(new StatusUpdater(status));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Arrow keys are always consumed. Only their ACTION_UP does anything, so ACTION_DOWN is
		// swallowed.
		boolean bResult = true;

		final int action = event.getAction();
		final int key = event.getKeyCode();

		//
		// Treat _only_ some keys specially, run the rest of the key events
		// through the superclass implementation (i.e. pass through volume
		// up/down, special MA keys, etc.)
		//
		// --- Left/Right arrows ---
		//
		if (key == KeyEvent.KEYCODE_DPAD_LEFT
				|| key == KeyEvent.KEYCODE_DPAD_RIGHT) {
			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null) {
				if (action == KeyEvent.ACTION_UP) {
					speechClient.stop(1);
				}
			}
		} else if (key == KeyEvent.KEYCODE_DPAD_UP
				|| key == KeyEvent.KEYCODE_DPAD_DOWN) {
			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null) {
				if (action == KeyEvent.ACTION_UP) {
					speechClient.stop(1);
					speakFullAddress();
				}
			}
		} else
			bResult = super.dispatchKeyEvent(event);

		return bResult;
	}

	/**
	 * Only AVAILABLE and TEMPORARILY_UNAVAILABLE are handled; OUT_OF_SERVICE and any other code is
	 * ignored.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		TStatus newStatus = TStatus.Unknown;

		switch (status) {
		case LocationProvider.AVAILABLE:
			newStatus = TStatus.Connected;
			handleStatusChange(newStatus);
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			newStatus = TStatus.Connecting;
			handleStatusChange(newStatus);
			break;
		}
	}

	public void onGpsStatusChanged(int event) {
		TStatus newStatus = TStatus.Unknown;

		// Starting and stopping both mean no fix yet, so both become Connecting; only the first
		// fix becomes Connected.
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
		case GpsStatus.GPS_EVENT_STOPPED:
			newStatus = TStatus.Connecting;
			handleStatusChange(newStatus);
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			newStatus = TStatus.Connected;
			handleStatusChange(newStatus);
			break;
		}
	}

	/** Hands the GnssStatus events on as the GpsStatus events they replace. */
	private class GnssStatusForwarder extends GnssStatus.Callback {
		@Override
		public void onStarted() {
			onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
		}

		@Override
		public void onStopped() {
			onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
		}

		@Override
		public void onFirstFix(int ttffMillis) {
			onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		}
	}

	/**
	 * Called from the geocoding thread. It posts the UI update to the main thread and drops null
	 * addresses.
	 */
	private void updateAddressUI(Address address) {
		class AddressUpdater implements Runnable {
			private Address address = null;

			AddressUpdater(Address addr) {
				this.address = addr;
			}

			public void run() {
				boolean bPleaseSpeak = false;
				try {
					TextView addressField = (TextView) findViewById(R.id.location_field_address);
					String addrStr = "";
					String firstLine = "";
					if (addressField != null) {
						// getMaxAddressLineIndex is -1 for an address with no lines, so the loop
						// is skipped and the field is hidden. Lines "A" and "B" give "A\nB\n", and
						// only "A" is spoken.
						int addrCount = address.getMaxAddressLineIndex();
						for (int j = 0; j <= addrCount; j++) {
							if (j == 0)
								firstLine = address.getAddressLine(j);

							addrStr += address.getAddressLine(j) + "\n";
						}

						// prevFullAddr is updated even when nothing is spoken, so a change made
						// while auto-reading is off is not announced later.
						if (prevFullAddr == null
								|| prevFullAddr.compareToIgnoreCase(addrStr) != 0)
							bPleaseSpeak = true;

						prevFullAddr = addrStr;

						if (addrStr.length() == 0)
							addressField.setVisibility(View.GONE);
						else {
							addressField.setVisibility(View.VISIBLE);
							addressField.setText(addrStr);

							if (bSpeakLocationAutomatically && bPleaseSpeak) {
								SpeechClient speechClient = getSpeechClient();
								if (speechClient != null) {
									speechClient.stop(1);
									speechClient.speakAnnounce(1, firstLine);
								}
							}
						}
					}
				} catch (Exception e) {
					Log.v("EDIT", "Address updater EXCEPTION: " + e);
				}
			}
		}

		if (address != null)
			runOnUiThread(new AddressUpdater(address));
	}

	/**
	 * Reads the text back from the field, so it speaks every shown line, or an empty string when
	 * no address has arrived; any failure is ignored.
	 */
	private void speakFullAddress() {
		try {
			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null) {
				String fullAddr = ((TextView) findViewById(R.id.location_field_address))
						.getText().toString();
				speechClient.speakAnnounce(1, fullAddr);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Drops any status still waiting and schedules the new one. For example, Connecting at 0 s
	 * followed by Connected at 0.5 s reports only Connected, at 1.5 s.
	 */
	private void handleStatusChange(TStatus status) {
		messageHandler.removeMessages(EVENT_SPEAK_STATUS);
		Message msg = Message.obtain();
		msg.what = EVENT_SPEAK_STATUS;
		msg.obj = status;

		messageHandler.sendMessageDelayed(msg, STATUS_REPORT_TIMEOUT);
	}

	@Override
	protected void ActivitySharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		// A null key reloads all three preferences at once.
		if (key == null
				|| key.equals("location_preferences_speakconnectionstatus"))
			bSpeakConnectionStatus = prefs.getBoolean(
					"location_preferences_speakconnectionstatus", true);

		if (key == null
				|| key.equals("location_preferences_autoreadlocation"))
			bSpeakLocationAutomatically = prefs.getBoolean(
					"location_preferences_autoreadlocation", true);

		if (key == null
				|| key.equals("location_preferences_showcoordinates")) {
			((TextView) findViewById(R.id.location_coordinates))
					.setVisibility(prefs.getBoolean(
							"location_preferences_showcoordinates", false) ? View.VISIBLE
							: View.GONE);
		}
	}

	/**
	 * The status text is set first and then read back from the TextView to be spoken. When this
	 * runs on the UI thread, runOnUiThread applies the text at once, so the new text is what gets
	 * read.
	 */
	private void reportStatusChange(TStatus newStatus) {
		try {
			if (newStatus != prevStatus) {
				// If currentLocationProvider is null, the exception is caught and prevStatus stays
				// unchanged, so a later call retries.
				if (currentLocationProvider.equals(LocationManager.GPS_PROVIDER)) {
					if (newStatus == TStatus.Connected) {
						setProviderStatus(getString(R.string.location_gps_connected));
					} else if (newStatus == TStatus.Connecting) {
						setProviderStatus(getString(R.string.location_gps_connecting));
					}
				} else {
					if (currentLocationProvider
							.equals(LocationManager.NETWORK_PROVIDER)) {
						if (newStatus == TStatus.Connected) {
							setProviderStatus(getString(R.string.location_network_connected));
						} else if (newStatus == TStatus.Connecting) {
							setProviderStatus(getString(R.string.location_network_connecting));
						}
					}
				}

				if (bSpeakConnectionStatus) {
					SpeechClient speechClient = getSpeechClient();
					if (speechClient != null) {
						String status = ((TextView) findViewById(R.id.location_provider_status))
								.getText().toString();
						speechClient.speakAnnounce(1, status);
					}
				}

				// prevStatus changes only after the display and speech steps finish without an
				// exception.
				prevStatus = newStatus;
			}
		} catch (Exception e) {
			// Nothing
		}
	}

	@Override
	protected void ActivityQuickMenuOptionSelected(int id) {
		if (id == COMMAND_CONFIGURE_SYSTEM_LOC) {
			final Runnable runConfigureLoc = new Runnable() {
				public void run() {
					try {
						startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					} catch (Exception e) {
					}

				}
			};

			// Opening the system location settings leaves this app, so the Runnable is handed to
			// warnExitOutside instead of being run here.
			getAccessibleActivityUtil().warnExitOutside(runConfigureLoc);
		}
	}

	@Override
	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		// The option id must match the one tested in ActivityQuickMenuOptionSelected.
		quickMenu.addOption(COMMAND_CONFIGURE_SYSTEM_LOC,
				getString(R.string.location_quickmenu_configuresystemloc));

		return true;
	}
}
