/*
 * Drives the suite's input method service against an EditText in a plain Robolectric activity, and
 * checks what it speaks and what reaches the field. setUp focuses the field before the service is
 * created, and each test first calls show, which hands the field's input connection to the service
 * and raises its window. touch and tap then send motion events to the newest window the window
 * manager holds, and key sends hardware arrow keys through the service. Speech is read back
 * through ScreenDriver.spoken, which returns only what was said since its previous call, so tests
 * drain it before the step they check.
 */
package es.cylatro.android.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManagerTest;

/**
 * The suite's keyboard, started as the system starts the selected input method, for an
 * edit field of another app: its touch keyboard overlay, typing and caret moves.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * Created first in setUp: its constructor prepares the phone before the other activity and the
     * service are built.
     */
    private ScreenDriver driver;
    private ServiceController<MAInputMethodService> imeController;
    private MAInputMethodService ime;
    /**
     * Set only by the test that enables the screen reader; tearDown destroys it only when it is
     * set.
     */
    private ServiceController<MAAccessibilityService> sr;
    private EditText field;

    @Before
    public void setUp() {
        driver = new ScreenDriver();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        field = new EditText(other.get());
        other.get().setContentView(field);
        field.requestFocus();
        // The field is focused inside a focused window, as it is when the system starts input for
        // it.
        other.windowFocusChanged(true);
        imeController = Robolectric.buildService(MAInputMethodService.class).create();
        ime = imeController.get();
        ime.onInitializeInterface();
    }

    @After
    public void tearDown() {
        imeController.destroy();
        if (sr != null)
            sr.destroy();
        driver.close();
    }

    /** The system starts input for the focused field and shows the keyboard. */
    private List<String> show(int inputType) {
        EditorInfo info = new EditorInfo();
        // The input type is set before the connection is created, so the EditorInfo that
        // onCreateInputConnection fills carries it.
        field.setInputType(inputType);
        // Input starts through the service's InputMethodImpl, as the system starts it;
        // onStartInputView and onWindowShown follow, in the order the keyboard window appears.
        ime.new InputMethodImpl().startInput(field.onCreateInputConnection(info), info);
        ime.onStartInputView(info, false);
        ime.onWindowShown();
        // 600 ms of main-looper time lets the announcements be spoken before they are collected.
        ScreenDriver.idle(600);
        return driver.spoken();
    }

    private View overlay() {
        // The keyboard overlay is taken to be the last view added to the window manager, so it
        // must be the newest window when touch runs.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(driver.app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return windows.get(windows.size() - 1);
    }

    /**
     * Start time of the current gesture, set on ACTION_DOWN so the MOVE and UP events that follow
     * carry the same down time.
     */
    private long downTime;

    /**
     * A finger on the touch keyboard at a point given as parts of the keyboard's width and height.
     * The keyboard is always landscape: on the upright screen it lies sideways.
     */
    private void touch(int action, float across, float down, long millis) {
        View screen = overlay();
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        // Turns keyboard coordinates onto the upright overlay: across runs along the overlay's
        // height, and down runs leftwards from its right edge. For example, down 1/8 on an overlay
        // 1080 wide gives x = 7/8 * 1080 = 945.
        screen.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, (1 - down) * screen.getWidth(), across * screen.getHeight(), 0));
        ScreenDriver.idle(millis);
    }

    @Test
    public void shownForAnEditFieldItSpeaksThatItIsActiveAndHiddenThatItIsNot() {
        assertEquals(Arrays.asList("Keyboard activated", "lower case letters"), show(InputType.TYPE_CLASS_TEXT));
        ime.onWindowHidden();
        ScreenDriver.idle(600);
        assertEquals(Arrays.asList("Keyboard deactivated"), driver.spoken());
    }

    @Test
    public void exploringSpeaksTheKeysAndLiftingTypesTheLastOne() {
        show(InputType.TYPE_CLASS_TEXT);
        // Top row: q to p and delete, 11 keys; the keyboard has 4 rows
        touch(MotionEvent.ACTION_DOWN, 1f / 22, 1f / 8, 600);
        touch(MotionEvent.ACTION_MOVE, 3f / 22, 1f / 8, 20);
        touch(MotionEvent.ACTION_MOVE, 3f / 22, 1f / 8, 20);       // the finger rests: lifting types
        touch(MotionEvent.ACTION_UP, 3f / 22, 1f / 8, 400);
        // Only the keys the finger entered are spoken; the second MOVE over w adds nothing.
        assertEquals(Arrays.asList("q", "w"), driver.spoken());
        assertEquals("w", field.getText().toString());
    }

    /**
     * An arrow key press; one the keyboard leaves unhandled reaches the field, which moves its caret
     * to caret (Robolectric's text layout has no glyph offsets to move it by). Returns whether it did.
     */
    private boolean key(int keyCode, int caret) {
        boolean passed = !ime.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        if (passed)
            field.setSelection(caret);
        // The key up is sent whatever the down returned, so every press reaches the service as a
        // matched pair.
        ime.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ScreenDriver.idle(200);
        return passed;
    }

    @Test
    public void arrowsMoveTheCaretByCharacterWordAndLineSpeakingWhatTheyPass() {
        field.setText("one two\nthree");
        field.setSelection(0);
        show(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // After the move the caret is at 1, and the character there, n, is what is spoken.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        assertEquals(Arrays.asList("n"), driver.spoken());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN, 9));
        assertEquals(Arrays.asList(" three"), driver.spoken());       // the line break before it is kept
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP, 1));
        assertEquals(Arrays.asList("one two"), driver.spoken());

        // Resting on the space key offers its alternatives: the navigation unit changes to words
        touch(MotionEvent.ACTION_DOWN, 0.5f, 7f / 8, 2000);
        // In the bottom row (down 7/8), across 0.5 lies inside the space key, which spans 2/8 to
        // 6/8; it is the 2000 ms hold before lifting that brings up its alternative.
        touch(MotionEvent.ACTION_UP, 0.5f, 7f / 8, 400);
        assertEquals(Arrays.asList("space", "Navigate by words"), driver.spoken());
        // In word mode the service handles the arrow itself, so key returns false and never
        // applies the -1 caret; the service moves the caret from 1 to 4, the start of two.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_RIGHT, -1));
        assertEquals(4, field.getSelectionStart());
        assertEquals(Arrays.asList("two"), driver.spoken());
    }

    private void tap(float across, float down) {
        // A 50 ms press, much shorter than the 2000 ms hold on the space key, then 400 ms for what
        // the lift sets off.
        touch(MotionEvent.ACTION_DOWN, across, down, 50);
        touch(MotionEvent.ACTION_UP, across, down, 400);
    }

    @Test
    public void tapsTypeKeysSwitchModesAndDelete() {
        show(InputType.TYPE_CLASS_TEXT);
        tap(1.5f / 8, 7f / 8);                      // bottom row: symbols, numbers, space (4 wide), enter (2 wide)
        assertEquals(Arrays.asList("numbers"), driver.spoken());
        tap(0.5f, 1.5f / 5);                        // numbers: 1 2 3 / 4 5 6 / 7 8 9 / letters 0 delete / ...
        // The numbers layout has 3 columns and 5 rows, so across 0.5 is the middle column: down
        // 1.5/5 is the second row, giving 5, and down 3.5/5 is the fourth row, giving 0.
        tap(0.5f, 3.5f / 5);
        assertEquals("50", field.getText().toString());
        // Across 2.5/3 in the fourth row is delete, which removes the last character typed.
        tap(2.5f / 3, 3.5f / 5);
        assertEquals("5", field.getText().toString());
    }

    @Test
    @Config(shadows = ScreenReaderTest.SystemConnection.class)
    public void shownItTurnsOffTheScreenReadersTouchExplorationEvenIfTheReaderStartedLater() throws Exception {
        // The reader is enabled before show, and sr is kept so that tearDown destroys it.
        sr = ScreenReaderTest.enable(driver.app);
        show(InputType.TYPE_CLASS_TEXT);
        assertFalse(ScreenReaderTest.touchExploration(sr.get()));
        // Touch exploration is back on as soon as the window hides; no looper time is run before
        // the check.
        ime.onWindowHidden();
        assertTrue(ScreenReaderTest.touchExploration(sr.get()));
    }

    @Test
    public void withTheLicenceRefusedItsOwnWordsAskToRegister() throws Exception {
        driver.start(AccessibilityInputManagerTest.Screen.class, null);   // the licence check refuses
        // The screen's own speech is drained, so show's list holds only the keyboard's words.
        driver.spoken();
        assertEquals(Arrays.asList("Please register MA to keep using it", "lower case letters"), show(InputType.TYPE_CLASS_TEXT));
    }
}
