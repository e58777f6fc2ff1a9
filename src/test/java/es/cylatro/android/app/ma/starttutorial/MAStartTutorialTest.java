/*
 * Drives the start tutorial with synthetic touch events dispatched to the window's decor view,
 * checking what is spoken after each gesture. Each slide asks for one gesture: the right gesture
 * moves on and speaks the next slide, while any other speaks that slide's NO hint and stays. The
 * quick-menu commands step forward and back, Back asks before leaving, and the tutorial closes at
 * once while touch exploration is on. Because spoken() drains the speech heard so far, each check
 * compares against exactly the words of the last gesture.
 */
package es.cylatro.android.app.ma.starttutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.ScreenDriver;

/** The start tutorial, its slides led by the gestures each one asks for. */
@RunWith(RobolectricTestRunner.class)
public class MAStartTutorialTest {
	private ScreenDriver driver;

	@Before
	public void setUp() {
		driver = new ScreenDriver();
	}

	@After
	public void tearDown() {
		driver.close();
	}

	private Activity start() throws Exception {
		Activity tutorial = driver.openFromHome(MAStartTutorialActivity.class);
		// Lets 2200 ms of delayed work run, so the first prompt has been spoken before a test
		// begins.
		ScreenDriver.idle(2200);
		return tutorial;
	}

	private static void touch(Activity screen, long down, long at, int action, float x, float y) {
		// Builds a fresh event from its down time, event time, action and position, with meta
		// state 0.
		screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	private static void doubleTap(Activity screen) {
		// Two 50 ms taps on the same point, the second starting 150 ms after the first.
		long t = SystemClock.uptimeMillis();
		touch(screen, t, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(screen, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(screen, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
		touch(screen, t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100);
		ScreenDriver.idle(500);
	}

	/** A one-finger swipe of 300 pixels in 100 ms. */
	private static void swipe(Activity screen, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		touch(screen, t, t, MotionEvent.ACTION_DOWN, 400, 400);
		for (int i = 1; i <= 5; i++)
			touch(screen, t, t + 20 * i, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 400 + dx * 60 * i, 400 + dy * 60 * i);
		ScreenDriver.idle(500);
	}

	private String said(int id) {
		return driver.app.getString(id);
	}

	@Test
	public void slidesFollowTheirGesturesAndBackAsksBeforeLeaving() throws Exception {
		Activity tutorial = start();
		assertTrue(driver.spoken().contains(said(R.string.starttutorial_2tap)));
		doubleTap(tutorial);
		// The double tap answered the first prompt, so only slide 1 is spoken.
		assertEquals(Arrays.asList(said(R.string.starttutorial_slide1)), driver.spoken());
		swipe(tutorial, 0, 1);
		assertEquals(Arrays.asList(said(R.string.starttutorial_slide2)), driver.spoken());
		swipe(tutorial, 0, -1);
		assertEquals(Arrays.asList(said(R.string.starttutorial_slide3)), driver.spoken());
		swipe(tutorial, 1, 0);
		assertEquals(Arrays.asList(said(R.string.starttutorial_slide4)), driver.spoken());
		swipe(tutorial, -1, 0);
		// After the four swipes the tutorial asks for a triple tap.
		assertEquals(Arrays.asList(said(R.string.starttutorial_3tap)), driver.spoken());
		swipe(tutorial, 1, 0);
		// A swipe instead of the triple tap gets the NO hint, and the Next command skips the step.
		assertEquals(Arrays.asList(said(R.string.starttutorial_3tapNO)), driver.spoken());
		ScreenDriver.choose(tutorial, said(R.string.starttutorial_COMMAND_NextText));
		assertTrue(driver.spoken().contains(said(R.string.starttutorial_thanksScreen)));
		swipe(tutorial, 1, 0);
		assertEquals(Arrays.asList(said(R.string.starttutorial_input_right)), driver.spoken());

		ScreenDriver.key(tutorial, KeyEvent.KEYCODE_BACK);
		// The negative answer keeps the tutorial open; the positive answer below closes it.
		ScreenDriver.answer(android.R.id.button2);
		assertFalse(tutorial.isFinishing());
		ScreenDriver.key(tutorial, KeyEvent.KEYCODE_BACK);
		ScreenDriver.answer(android.R.id.button1);
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void otherGestureRepeatsTheSlideAndQuickMenuGoesBack() throws Exception {
		Activity tutorial = start();
		driver.spoken();
		swipe(tutorial, 0, 1);
		// A swipe where a double tap is asked repeats the slide with its NO hint.
		assertEquals(Arrays.asList(said(R.string.starttutorial_2tapNO)), driver.spoken());
		doubleTap(tutorial);
		assertEquals(Arrays.asList(said(R.string.starttutorial_slide1)), driver.spoken());
		ScreenDriver.choose(tutorial, said(R.string.starttutorial_COMMAND_BackText));
		assertTrue(driver.spoken().contains(said(R.string.starttutorial_2tap)));
		// Back on the first slide stays there and speaks its prompt again.
		ScreenDriver.choose(tutorial, said(R.string.starttutorial_COMMAND_BackText));
		assertTrue(driver.spoken().contains(said(R.string.starttutorial_2tap)));
		doubleTap(tutorial);
		assertEquals(Arrays.asList(said(R.string.starttutorial_slide1)), driver.spoken());
	}

	@Test
	public void closesWhileAnotherScreenReaderExploresByTouch() throws Exception {
		AccessibilityManager am = (AccessibilityManager) driver.app.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Both must be on: this is the state in which the tutorial finishes as soon as it starts.
		shadowOf(am).setEnabled(true);
		shadowOf(am).setTouchExplorationEnabled(true);
		assertTrue(driver.start(MAStartTutorialActivity.class, new Intent()).isFinishing());
	}
}
