/*
 * Starts the location screen from the home screen with GPS on or off. The test feeds it fixes and
 * GNSS status through Robolectric's location manager shadow, and supplies addresses by setting
 * results on the shadow of the geocoder the screen itself holds. The fix helper waits until the
 * address field shows the geocoded text, so speech assertions come after the screen has handled
 * the fix. Preferences written before start change what is spoken or shown. The last test checks
 * that destroying the screen releases its wake lock and removes its location listeners.
 */
package es.cylatro.android.app.ma.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.ScreenDriver;

/** Where am I, from Robolectric's location manager and geocoder. */
@RunWith(RobolectricTestRunner.class)
public class MALocationTest {
	private ScreenDriver driver;
	/**
	 * Shadow of the application's LocationManager, the same one the screen uses.
	 */
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		driver = new ScreenDriver();
		locations = shadowOf((LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE));
	}

	@After
	public void tearDown() {
		driver.close();
	}

	private Activity start(boolean gps) throws Exception {
		// The provider state is set before start, because the screen chooses at start; with GPS
		// off it reports the network provider.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		Activity screen = driver.openFromHome(MALocationActivity.class);
		assertFalse(screen.isFinishing());
		return screen;
	}

	private void setting(String key, boolean value) {
		// commit writes at once, so the screen reads the value when it starts.
		PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putBoolean(key, value).commit();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The geocoder the screen asks finds this address. */
	private static void geocoder(Activity screen, String... lines) throws Exception {
		// The screen's private geo field is read by reflection so its shadow can be given the
		// address returned for any location.
		Field geo = MALocationActivity.class.getDeclaredField("geo");
		geo.setAccessible(true);
		Address address = new Address(Locale.US);
		// Each argument becomes one address line, in order from index 0.
		for (int i = 0; i < lines.length; i++)
			address.setAddressLine(i, lines[i]);
		shadowOf((Geocoder) geo.get(screen)).setFromLocation(Arrays.asList(address));
	}

	/** A fix of the provider; returns once the screen shows the address the geocoder found. */
	private void fix(Activity screen, String provider, String address) throws Exception {
		Location l = new Location(provider);
		l.setLatitude(40.4167754);
		l.setLongitude(-3.7037902);
		// Time and elapsed real time are both filled in, so the location is complete in Android's
		// terms.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locations.simulateLocation(l);
		// The address field holds each line followed by a newline.
		ScreenDriver.waitFor(() -> text(screen, R.id.location_field_address).equals(address));
	}

	@Test
	public void gpsStatusAddressCoordinatesRereadAndSystemSettings() throws Exception {
		setting("location_preferences_showcoordinates", true);
		Activity screen = start(true);
		List<String> spoken = driver.spoken();
		// The screen's name is spoken before the GPS status.
		assertTrue(spoken.toString(), spoken.indexOf("Location") >= 0 && spoken.indexOf("Location") < spoken.indexOf("GPS connecting"));

		geocoder(screen, "1 Main Street", "Springfield");
		fix(screen, LocationManager.GPS_PROVIDER, "1 Main Street\nSpringfield\n");
		// With the coordinates option on, each value is shown to five decimals: 40.4167754 becomes
		// 40.41678 and -3.7037902 becomes -3.70379.
		assertEquals("Latitude 40.41678 Longitude -3.70379", text(screen, R.id.location_coordinates));
		// Only the first address line is read out on a new fix.
		assertEquals(Arrays.asList("1 Main Street"), driver.spoken());

		locations.simulateGnssStatusFirstFix(1000);
		// Status speech comes after a delay, so one second of looper time passes before it is
		// checked.
		ScreenDriver.idle(1000);
		assertEquals("GPS connected", text(screen, R.id.location_provider_status));
		assertEquals(Arrays.asList("GPS connected"), driver.spoken());

		ScreenDriver.key(screen, KeyEvent.KEYCODE_DPAD_UP);
		// The up key rereads the whole address, lines joined by spaces with a trailing space.
		assertEquals(Arrays.asList("1 Main Street Springfield "), driver.spoken());

		ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.LocationSettings");
		shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(settings);
		IntentFilter filter = new IntentFilter(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A settings activity is registered with the default category, so the
		// ACTION_LOCATION_SOURCE_SETTINGS intent resolves.
		shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(settings, filter);
		ScreenDriver.choose(screen, "Location settings of the phone");
		// Nothing starts until the prompt is confirmed.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		ScreenDriver.answer(android.R.id.button1);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void networkWhenGpsIsOff() throws Exception {
		Activity screen = start(false);
		// With GPS off, the network provider is used and announced.
		assertTrue(driver.spoken().contains("Network location connected"));
		geocoder(screen, "2 High Street");
		fix(screen, LocationManager.NETWORK_PROVIDER, "2 High Street\n");
		assertEquals(Arrays.asList("2 High Street"), driver.spoken());
	}

	@Test
	public void repeatsStaySilent() throws Exception {
		Activity screen = start(true);
		driver.spoken();
		// Status flapping within a second: only the last state is spoken
		locations.simulateGnssStatusFirstFix(500);
		locations.simulateGnssStatusStopped();
		locations.simulateGnssStatusStarted();
		locations.simulateGnssStatusFirstFix(500);
		// Four changes within the same second leave a single spoken status.
		ScreenDriver.idle(1000);
		assertEquals(Arrays.asList("GPS connected"), driver.spoken());
		// The same address again, in other letter case, is not spoken again
		geocoder(screen, "1 Main Street");
		fix(screen, LocationManager.GPS_PROVIDER, "1 Main Street\n");
		// Five seconds pass between the two fixes; the second address differs only in letter case
		// and is still not spoken.
		ScreenDriver.idle(5000);
		geocoder(screen, "1 MAIN STREET");
		fix(screen, LocationManager.GPS_PROVIDER, "1 MAIN STREET\n");
		assertEquals(Arrays.asList("1 Main Street"), driver.spoken());
	}

	@Test
	public void settingsSilenceStatusAndAddress() throws Exception {
		setting("location_preferences_speakconnectionstatus", false);
		setting("location_preferences_autoreadlocation", false);
		Activity screen = start(true);
		assertFalse(driver.spoken().contains("GPS connecting"));
		geocoder(screen, "1 Main Street");
		fix(screen, LocationManager.GPS_PROVIDER, "1 Main Street\n");
		locations.simulateGnssStatusFirstFix(500);
		ScreenDriver.idle(1000);
		assertEquals("GPS connected", text(screen, R.id.location_provider_status));
		// The coordinates option is left unset here, and the coordinates view is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.location_coordinates).getVisibility());
		assertTrue(driver.spoken().isEmpty());
	}

	@Test
	public void leavingStopsUpdatesAndReleasesTheScreen() throws Exception {
		Activity screen = start(true);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Destroying the screen through instrumentation runs its onDestroy.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}
}
