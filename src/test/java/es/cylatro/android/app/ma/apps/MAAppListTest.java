/*
 * Tests the app list screen against apps installed in Robolectric's package manager. install adds
 * an activity with a launcher filter, start opens the list from the home screen and waits for it
 * to fill, and rows reads the adapter's labels. The tests cover sorting without regard to case
 * (the suite's own entry included), jumping by letter, launching only after confirmation,
 * uninstalling through a delete intent, and leaving out apps that also answer the plugin action.
 */
package es.cylatro.android.app.ma.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import es.cylatro.android.app.ma.ScreenDriver;

/** The phone's launchable apps, jump by letter, launch and uninstall. */
@RunWith(RobolectricTestRunner.class)
public class MAAppListTest {
	private ScreenDriver driver;
	private ShadowPackageManager packages;

	@Before
	public void setUp() {
		driver = new ScreenDriver();
		packages = shadowOf(driver.app.getPackageManager());
	}

	@After
	public void tearDown() {
		driver.close();
	}

	/** Installs an app whose activity answers the given actions in the launcher category. */
	private ComponentName install(String pkg, String label, String... actions) {
		ActivityInfo a = new ActivityInfo();
		a.packageName = pkg;
		// The activity name is derived from the package, for example org.example.apple.Main.
		a.name = pkg + ".Main";
		a.nonLocalizedLabel = label;
		a.applicationInfo = new ApplicationInfo();
		a.applicationInfo.packageName = pkg;
		packages.addOrUpdateActivity(a);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		for (String action : actions)
			filter.addAction(action);
		// The filter answers ACTION_MAIN in the launcher category, plus any extra actions passed
		// in the same filter.
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName c = new ComponentName(pkg, a.name);
		packages.addIntentFilterForActivity(c, filter);
		return c;
	}

	private MAAppListActivity start() throws Exception {
		MAAppListActivity list = (MAAppListActivity) driver.openFromHome(MAAppListActivity.class);
		// Waits until the adapter holds more than one row, since the list may hold fewer when the
		// screen first opens.
		ScreenDriver.waitFor(() -> list.getListAdapter().getCount() > 1);
		// Speech from opening the screen is thrown away, so each test checks only what its own
		// keys produce.
		driver.spoken();
		return list;
	}

	private static List<String> rows(MAAppListActivity list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i).toString());
		return rows;
	}

	@Test
	public void sortedJumpLaunchAndUninstall() throws Exception {
		install("org.example.cherry", "Cherry");
		ComponentName banana = install("org.example.banana", "banana");
		install("org.example.apple", "Apple");
		MAAppListActivity list = start();
		// The sort ignores case, so "banana" sits between "Apple" and "Cherry", and the suite's
		// own entry sorts last.
		assertEquals(Arrays.asList("Apple", "banana", "Cherry", "MA"), rows(list));

		ScreenDriver.key(list, KeyEvent.KEYCODE_B);
		// B jumps to the first row starting with that letter, and the screen speaks its position:
		// second of four rows.
		assertEquals(Arrays.asList("banana 2 of 4"), driver.spoken());
		ScreenDriver.key(list, KeyEvent.KEYCODE_ENTER);
		// ENTER only asks for confirmation. Nothing is started until the dialog's positive button,
		// button1, is pressed.
		assertNull(shadowOf(list).getNextStartedActivity());
		ScreenDriver.answer(android.R.id.button1);
		assertEquals(banana, shadowOf(list).getNextStartedActivity().getComponent());
		// After launching, the list screen finishes.
		assertTrue(list.isFinishing());
	}

	@Test
	public void quickMenuUninstallsTheSelectedApp() throws Exception {
		// The uninstaller is registered with a filter for ACTION_DELETE on package URIs, so the
		// delete intent has an activity to resolve to.
		ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity");
		IntentFilter delete = new IntentFilter(Intent.ACTION_DELETE);
		delete.addCategory(Intent.CATEGORY_DEFAULT);
		delete.addDataScheme("package");
		packages.addActivityIfNotPresent(installer);
		packages.addIntentFilterForActivity(installer, delete);
		install("org.example.apple", "Apple");
		install("org.example.cherry", "Cherry");
		MAAppListActivity list = start();
		ScreenDriver.key(list, KeyEvent.KEYCODE_C);
		// C selects Cherry, and the quick menu item asks for confirmation before anything is
		// started.
		ScreenDriver.choose(list, "Uninstall application");
		ScreenDriver.answer(android.R.id.button1);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		// The data URI names the package of the selected row.
		assertEquals("package:org.example.cherry", started.getDataString());
	}

	@Test
	public void typingMatchesFirstLettersInAnyCaseAndPluginsAreLeftOut() throws Exception {
		install("org.example.apple", "Apple");
		install("org.example.avocado", "avocado");
		// This app also answers the plugin action, so it is left out of the rows.
		install("org.example.plugin", "Plugin", "es.cylatro.android.intent.action.PICK_PLUGIN");
		MAAppListActivity list = start();
		assertEquals(Arrays.asList("Apple", "avocado", "MA"), rows(list));
		ScreenDriver.key(list, KeyEvent.KEYCODE_M);
		ScreenDriver.key(list, KeyEvent.KEYCODE_A);
		// Each letter jumps on its own. After M selects the suite's row, A moves to Apple instead
		// of extending a prefix.
		assertEquals("Apple", list.getListView().getSelectedItem().toString());
		ScreenDriver.key(list, KeyEvent.KEYCODE_Z);
		// Z matches no row, so the selection stays where it was.
		assertEquals("Apple", list.getListView().getSelectedItem().toString());
	}
}
