/*
 * Helper shared by the screen tests. Its constructor prepares the phone and opens a SpokenOutput
 * capture, and close must be called after each test. Screens start through Robolectric
 * controllers: start waits until the initialization dialog is gone, dismisses the invalid-licence
 * notice if it is showing, and refocuses the window. The static helpers send key pairs to a
 * window's decor view, pick quick-menu options by label and press dialog buttons, each running the
 * main looper afterwards so that posted work and speech take place. Time moves only through idle,
 * which advances the main looper's clock.
 */
package es.cylatro.android.app.ma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationScreen;

/**
 * Runs the phone and SMS screens as a user would: the phone's services, providers and contacts
 * account in place, screens started as Android starts them, keys, quick menu choices, dialog
 * buttons, and what reaches the speech engine. Unresolved explicit intents fail as on a device.
 */
public final class ScreenDriver {
	/**
	 * The current test's Robolectric application, the one Phone.prepare sets up.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	private final SpokenOutput out;

	public ScreenDriver() {
		// The phone is prepared before speech capture starts.
		Phone.prepare(app);
		out = new SpokenOutput();
	}

	public void close() {
		out.close();
	}

	/** What was spoken since the last call. */
	public List<String> spoken() {
		return out.spoken();
	}

	public static void idle(long millis) {
		// Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the main looper and the screens' worker threads run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds, each of 10 ms looper time and 10 ms real sleep (about 5 s of looper
		// time), give the worker threads a chance to finish; the final assert fails the test if
		// the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Starts the screen an intent names, waits for its initialization and accepts the licence notice. */
	public <T extends Activity> T start(Class<T> screenClass, Intent intent) throws InterruptedException {
		ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent).setup();
		// Waits only while the latest dialog is the initialization screen and is still showing.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof AccessibilityInitializationScreen)
				|| !ShadowDialog.getLatestDialog().isShowing());
		Dialog notice = ShadowDialog.getLatestDialog();
		// The message view is looked up by the accessibility library's id; a null latest dialog,
		// or one without that view, is left alone.
		TextView message = notice == null ? null : (TextView) notice.findViewById(es.cylatro.android.lib.accessibility.R.id.message);
		// Only the invalid-licence notice is dismissed, with its positive button; any other dialog
		// stays for the test to handle.
		if (message != null && notice.isShowing()
				&& message.getText().toString().equals(app.getString(es.cylatro.android.lib.accessibility.R.string.access_invalid_license)))
			notice.findViewById(android.R.id.button1).performClick();
		// Focus is lost and regained, so the screen gets a fresh window focus once its dialogs are
		// gone; 500 ms then let its speech run.
		controller.windowFocusChanged(false).windowFocusChanged(true);
		idle(500);
		return controller.get();
	}

	/** Starts the screen an activity asked for, as Android would. */
	public Activity start(Intent started) throws Exception {
		// Loads the class the intent's component names; asSubclass throws ClassCastException if it
		// is not an Activity.
		return start(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
	}

	/** Starts the home screen, moves to the application of the grid and opens it with Enter. */
	public Activity openFromHome(Class<? extends Activity> screenClass) throws Exception {
		MAMainActivity home = start(MAMainActivity.class, new Intent(Intent.ACTION_MAIN));
		// Presses DOWN once for each grid item before the wanted one; for a class not in the grid,
		// the index runs past the array and throws.
		for (int i = 0; !MAMainActivity.getApplicationItems(home)[i].className.equals(screenClass.getName()); i++)
			key(home, KeyEvent.KEYCODE_DPAD_DOWN);
		key(home, KeyEvent.KEYCODE_ENTER);
		// The home's speech is drained, so the started screen's words come first.
		spoken();
		// The home only records the intent; it is started here.
		return start(shadowOf(home).getNextStartedActivity());
	}

	public static void key(Activity screen, int keyCode) {
		key(screen, keyCode, 0);
	}

	/** Presses and releases a key, then lets the main looper run for the given time. */
	public static void key(Activity screen, int keyCode, long idleMillis) {
		// Down and up go to the decor view, so the window's normal key dispatch delivers them,
		// with no looper time between them.
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(idleMillis);
	}

	/** Moves down with the arrow key until the list's row at position is selected. */
	public static void select(android.app.ListActivity screen, int position) {
		// At most 20 presses, so the loop stops even if the position is never reached.
		for (int i = 0; i < 20 && screen.getListView().getSelectedItemPosition() != position; i++)
			key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
	}

	/** Opens the quick menu with MENU and chooses the options named, one level after another. */
	public static void choose(Activity screen, String... path) {
		choose(screen, 0, path);
	}

	/** As choose, letting the main looper run for the given time after each key and choice. */
	public static void choose(Activity screen, long idleMillis, String... path) {
		key(screen, KeyEvent.KEYCODE_MENU, idleMillis);
		// MENU must have opened the suite's options menu as the latest dialog; the cast fails
		// otherwise.
		AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
		for (String option : path) {
			ListAdapter items = menu.getListView().getAdapter();
			int position = 0;
			// Finds the option by its item's toString text, from the first row; each later option
			// is looked up in the same menu's list after the previous click.
			while (!items.getItem(position).toString().equals(option))
				position++;
			// The view is null; the click reaches the list's item listener with the row's position
			// and id.
			menu.getListView().performItemClick(null, position, items.getItemId(position));
			idle(idleMillis);
		}
	}

	/** Presses a button (android.R.id.button1 yes, button2 no) of the message box on show. */
	public static void answer(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// idle(0) runs what the click posted without moving the clock.
		idle(0);
	}
}
