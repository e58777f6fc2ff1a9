/*
 * Tests the spoken options menu as it is opened by a single spinner, a multiple-choice spinner and
 * a hand-built menu with a submenu, all inside a plain activity. Speech is checked through
 * standard output: lines starting with "[speech] " are captured, and spoken() returns and then
 * clears them. Keys go to the activity, which opens a menu, or to the menu dialog, which moves and
 * chooses, and the looper is run after every press. A recording subclass of the speech client
 * notes the priority of every stop, which the focus test compares.
 */
package es.cylatro.android.lib.accessibility.optionsmenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.cylatro.android.app.ma.Services;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleCheckbox;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinner;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;

/**
 * The lists of choices of the accessible screens, in an activity that holds the view.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibleOptionsMenuTest {
    /**
     * Holds everything printed while a test runs; spoken() reads the speech lines from it and then
     * clears it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Activity activity;
    private RecordingSpeechClient speech;

    /** The real client, noting the priority of each stop it sends. */
    static class RecordingSpeechClient extends SpeechClient {
        final List<Integer> stops = new ArrayList<>();

        RecordingSpeechClient(Context context) {
            super(context);
        }

        @Override
        public void stop(int priority) {
            stops.add(priority);
            super.stop(priority);
        }
    }

    @Before
    public void setUp() {
        Services.bindSpeechAndBraille(RuntimeEnvironment.getApplication());
        stdout = System.out;
        // Autoflush makes every printed line reach the buffer at once, so spoken() never misses a
        // line that is still buffered.
        System.setOut(new PrintStream(out, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        speech = new RecordingSpeechClient(activity);
        // Connecting and then running the looper lets the client finish connecting before any view
        // speaks through it.
        speech.connect();
        idle();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs pending work first so queued speech is printed, keeps the lines with the prefix minus
     * its 9 characters ("[speech] "), and resets the buffer so the next call returns only newer
     * lines.
     */
    private List<String> spoken() {
        idle();
        List<String> lines = new ArrayList<>();
        for (String line : out.toString().split("\n"))
            if (line.startsWith("[speech] "))
                lines.add(line.substring(9).trim());
        out.reset();
        return lines;
    }

    /**
     * Works for the activity and for a menu dialog alike, since both are window callbacks; the
     * idle lets key handling and speech finish.
     */
    private static void press(Window.Callback window, int keyCode) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /**
     * Takes the most recent dialog and casts it, so it fails if that dialog is not an options menu
     * or is no longer showing.
     */
    private static AccessibleOptionsMenu shownMenu() {
        idle();
        AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    /** A layout's android:prompt, which the multiple spinner shows as its only item. */
    private static AttributeSet prompt(String reference) {
        return Robolectric.buildAttributeSet().addAttribute(android.R.attr.prompt, reference).build();
    }

    private void show(View view) {
        activity.setContentView(view);
        view.requestFocus();
        // Drains the speech caused by focusing the view, so assertions start from the menu.
        spoken();
    }

    @Test
    public void spinnerChoosesThroughTheSpokenMenuAndBackChoosesNothing() {
        AccessibleSpinner spinner = new AccessibleSpinner(activity, null);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                new String[] { "Red", "Green", "Blue" }));
        spinner.setSpeechClient(speech);
        show(spinner);

        press(activity, KeyEvent.KEYCODE_ENTER);
        AccessibleOptionsMenu menu = shownMenu();
        // Opening speaks the title, the word "list" and the current item with its position out of
        // the count.
        assertEquals(Arrays.asList("Select option", "list", "Red 1 of 3"), spoken());
        press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Arrays.asList("Green 2 of 3"), spoken());
        press(menu, KeyEvent.KEYCODE_ENTER);
        assertFalse(menu.isShowing());
        // ENTER chose Green, position 1, and closed the menu.
        assertEquals(1, spinner.getSelectedItemPosition());

        press(activity, KeyEvent.KEYCODE_ENTER);
        menu = shownMenu();
        // The reopened menu starts on the current selection rather than on the first item.
        assertEquals(Arrays.asList("Select option", "list", "Green 2 of 3"), spoken());
        press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        press(menu, KeyEvent.KEYCODE_BACK);
        assertFalse(menu.isShowing());
        // BACK after moving closes the menu and keeps the earlier selection.
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    @Test
    public void headerOpensItsSubMenuAndLeafGivesItsOptionId() {
        final List<Long> ids = new ArrayList<>();
        AccessibleOptionsMenu menu = new AccessibleOptionsMenu(activity);
        menu.setSpeechClient(speech);
        // A header item carries its own options and uses id -1; only its children report ids.
        AccessibleOptionsMenuItem browser = menu.addOption(-1, "Browser");
        browser.addOption(7, "Back");
        browser.addOption(8, "Reload");
        menu.addOption(3, "Exit");
        menu.setItemClickListener((parent, view, position, id) -> ids.add(id));
        menu.show();
        spoken();

        press(menu, KeyEvent.KEYCODE_ENTER);
        // ENTER on the header reported no id; instead the list now shows the header's two
        // children.
        assertTrue(ids.isEmpty());
        AccessibleListView list = menu.getListView();
        assertEquals(2, list.getCount());
        assertEquals(Arrays.asList("Back 1 of 2"), spoken());
        press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        press(menu, KeyEvent.KEYCODE_ENTER);
        // Down from Back reaches Reload, whose option id 8 reaches the listener as the long id.
        assertEquals(Arrays.asList(8L), ids);
    }

    @Test
    public void multipleChoiceKeepsChecksOnOkAndRestoresThemOnCancel() {
        AccessibleSpinnerMultiple days = new AccessibleSpinnerMultiple(activity, prompt("@string/access_datepicker_month_prompt"));
        days.setSpeechClient(speech);
        days.addOption(1, "Monday");
        days.addOption(2, "Tuesday");
        // Wednesday starts checked, so the menu opens with one check already set.
        days.addOption(4, "Wednesday", true);
        show(days);

        press(activity, KeyEvent.KEYCODE_ENTER);
        AccessibleOptionsMenu menu = shownMenu();
        spoken();
        // ENTER toggles the item under the cursor, Monday at position 0, and speaks only its new
        // state.
        press(menu, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList("checked"), spoken());
        menu.getOKButton().performClick();
        idle();
        assertFalse(menu.isShowing());
        // After OK the selection holds the ids of the checked items in list order: Monday 1 and
        // Wednesday 4.
        assertArrayEquals(new int[] { 1, 4 }, days.getSelection());

        press(activity, KeyEvent.KEYCODE_ENTER);
        menu = shownMenu();
        press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        press(menu, KeyEvent.KEYCODE_ENTER);
        // Tuesday, position 1, was toggled and then Cancel was pressed.
        menu.getCancelButton().performClick();
        idle();
        assertEquals(0, days.getSelection().length);

        press(activity, KeyEvent.KEYCODE_ENTER);
        AccessibleListView list = shownMenu().getListView();
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
        // The reopened list shows the checks as they were after OK: Tuesday's toggle before Cancel
        // was not kept.
        assertTrue(list.isItemChecked(2));
    }

    @Test
    public void rightArrowFocusTakesTheArrowKeySpeechPath() {
        AccessibleButton button = new AccessibleButton(activity, null);
        AccessibleCheckbox checkbox = new AccessibleCheckbox(activity, null);
        // One adapter is shared by the list and the single spinner, each getting a single item.
        ArrayAdapter<String> one = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "One" });
        AccessibleListView list = new AccessibleListView(activity, null);
        list.setAdapter(one);
        AccessibleSpinner spinner = new AccessibleSpinner(activity, null);
        spinner.setAdapter(one);
        AccessibleSpinnerMultiple spinnerMultiple = new AccessibleSpinnerMultiple(activity, prompt("@string/access_datepicker_month_prompt"));
        button.setSpeechClient(speech);
        checkbox.setSpeechClient(speech);
        list.setSpeechClient(speech);
        spinner.setSpeechClient(speech);
        spinnerMultiple.setSpeechClient(speech);
        LinearLayout row = new LinearLayout(activity);
        View[] views = { button, checkbox, list, spinner, spinnerMultiple };
        for (View v : views)
            row.addView(v);
        activity.setContentView(row);
        idle();

        for (View v : views) {
            speech.stops.clear();
            v.requestFocus(View.FOCUS_RIGHT);
            // Each view, focused from the left, must send exactly one stop with priority 20; the
            // class name in the message identifies the view that did not.
            assertEquals(v.getClass().getSimpleName(), Arrays.asList(20), speech.stops);
        }
    }
}
