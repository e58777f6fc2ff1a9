/*
 * Opens the common settings from the quick menu of a minimal screen, moves through the speech
 * preferences and changes two of them. It checks the stored values, the speech client's rate and
 * the spoken lines. SpokenOutput collects the speech. The static helpers (press, choose,
 * shownMenu, idle, waitFor) are also used by AccessibilityInputManagerTest; each of them runs the
 * main looper so the result is ready when it returns.
 */
package es.cylatro.android.lib.accessibility.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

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
import es.cylatro.android.app.ma.SpokenOutput;
import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.activity.AccessibleDefaultPreferences;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

/**
 * The quick menu's Settings opens the common settings, where moving speaks each
 * preference with its value and a changed speech setting is stored and used by the next speech.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonSettingsTest {
    /**
     * Collects the lines spoken during the test; created in setUp and closed in tearDown.
     */
    private SpokenOutput speech;

    /**
     * A screen with a single button, enough for MENU to open the quick menu with its common
     * entries.
     */
    public static class Screen extends AccessibleStandardActivity {
        boolean built;

        @Override
        protected void ActivityBuildUI() {
            LinearLayout layout = new LinearLayout(this);
            AccessibleButton button = new AccessibleButton(this, null);
            button.setText("Start");
            layout.addView(button);
            setContentView(layout);
            built = true;
        }
    }

    @Before
    public void setUp() {
        Services.bindSpeechAndBraille(RuntimeEnvironment.getApplication());
        speech = new SpokenOutput();
    }

    @After
    public void tearDown() {
        speech.close();
    }

    @Test
    public void settingsFromQuickMenuSpeakAndApplyChanges() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        waitFor(() -> screen.built);
        press(screen.getWindow().getDecorView(), KeyEvent.KEYCODE_MENU);
        choose(shownMenu(), AccessibleActivityUIManager.COMMON_QUICK_MENU_SETTINGS);

        // Choosing Settings only starts an activity; the test reads the recorded intent and builds
        // the settings activity from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AccessibleDefaultPreferences settings = Robolectric.buildActivity(AccessibleDefaultPreferences.class, intent).setup().get();
        waitFor(() -> settings.getListView().getCount() == 6);
        View decor = settings.getWindow().getDecorView();
        // Drains the speech of opening the settings so the next assertion sees only the nested
        // screen.
        spoken();

        // Entering the speech screen and moving speak each preference with its value
        press(decor, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("Speech", "list", "Speech rate, 5, normal 1 of 9"), spoken());
        press(decor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Arrays.asList("Speech pitch, 5, normal 2 of 9"), spoken());

        // A new speech rate is stored and used by the screen's speech
        press(decor, KeyEvent.KEYCODE_DPAD_UP);
        press(decor, KeyEvent.KEYCODE_DPAD_CENTER);
        // Option id 8 of the rate menu is stored as the string "8" and applied to the settings
        // screen's own speech client.
        choose(shownMenu(), 8);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("8", prefs.getString("access_commonprefs_speechrate", null));
        assertEquals(8, settings.getSpeechClient().getSpeechRate());

        // With all punctuation, the next item is read with its comma
        for (int i = 0; i < 3; i++)
            press(decor, KeyEvent.KEYCODE_DPAD_DOWN);
        press(decor, KeyEvent.KEYCODE_DPAD_CENTER);
        choose(shownMenu(), 3);
        assertEquals("3", prefs.getString("access_commonprefs_punctuation", null));
        spoken();
        press(decor, KeyEvent.KEYCODE_DPAD_DOWN);
        // The next item, position 5, is now read with its comma spoken as a word.
        assertEquals(Arrays.asList("Numbers comma  Whole numbers 5 of 9"), spoken());
    }

    /** Chooses the option with this id in a shown options menu */
    public static void choose(AccessibleOptionsMenu menu, long id) {
        AccessibleListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                list.performItemClick(null, i, id);
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + id);
    }

    /**
     * Searches newest first and returns the latest options menu that is still showing, skipping
     * other dialogs and closed menus; returns null when there is none.
     */
    public static AccessibleOptionsMenu shownMenu() {
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i) instanceof AccessibleOptionsMenu && dialogs.get(i).isShowing())
                return (AccessibleOptionsMenu) dialogs.get(i);
        return null;
    }

    /**
     * Sends down then up to the decor view, so the normal focus and key handling runs, then idles.
     */
    public static void press(android.view.View decor, int keyCode) {
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, running the looper each round, then asserts the
     * condition, so a timeout fails the test instead of returning quietly.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    private List<String> spoken() {
        return speech.spoken();
    }
}
