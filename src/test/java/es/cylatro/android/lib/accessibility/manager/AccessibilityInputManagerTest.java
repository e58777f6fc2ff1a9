/*
 * Checks the input engine on a small test screen and on the common settings screen by sending key
 * presses to the window's decor view and reading the focus, the shown quick menu and the visible
 * preference list. The screen records which quick-menu ids reach it and can veto the menu through
 * a flag. The settings activity refuses exactly one nested screen. All key helpers, the menu
 * lookup and the polling wait come from CommonSettingsTest, so every press already runs the main
 * looper before the assertions read the result.
 */
package es.cylatro.android.lib.accessibility.manager;

import static es.cylatro.android.lib.accessibility.preference.CommonSettingsTest.choose;
import static es.cylatro.android.lib.accessibility.preference.CommonSettingsTest.press;
import static es.cylatro.android.lib.accessibility.preference.CommonSettingsTest.shownMenu;
import static es.cylatro.android.lib.accessibility.preference.CommonSettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.cylatro.android.app.ma.Services;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceActivity;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

/**
 * The rules of the input engine that the screens rest on: arrow keys move the focus, MENU opens
 * the quick menu (whose options go to the focused view first), a screen may veto it, and a
 * settings screen may refuse a nested screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityInputManagerTest {

    /**
     * Test activity with two buttons and an edit field stacked vertically, so down and up arrows
     * move between them in that order; the tests set vetoMenu and read chosen to see what the
     * screen itself received.
     */
    public static class Screen extends AccessibleStandardActivity {
        boolean built;
        boolean vetoMenu;
        final List<Integer> chosen = new ArrayList<>();
        AccessibleButton first, second;
        AccessibleEditView edit;

        @Override
        protected void ActivityBuildUI() {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            first = new AccessibleButton(this, null);
            first.setText("First");
            second = new AccessibleButton(this, null);
            second.setText("Second");
            edit = new AccessibleEditView(this, null);
            layout.addView(first);
            layout.addView(second);
            layout.addView(edit);
            setContentView(layout);
            // Set last, after setContentView, so waitFor only sees true once the views exist and
            // can take focus.
            built = true;
        }

        @Override
        protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu menu) {
            // The option is added even when the menu is vetoed; the return value alone decides
            // whether the menu is shown.
            menu.addOption(7, "Seven");
            return !vetoMenu;
        }

        @Override
        protected void ActivityQuickMenuOptionSelected(int id) {
            chosen.add(id);
        }
    }

    public static class Settings extends AccessiblePreferenceActivity {
        @Override
        public void OnInitializeComplete() {
            addPreferencesFromResource(R.xml.accessibility_common_preferences);
            super.OnInitializeComplete();
        }

        @Override
        public boolean canEnterScreen(PreferenceScreen pref) {
            // Refuses only the preference screen with this key; every other nested screen,
            // including Sound and vibration, may still be entered.
            return !"accessibility_commonpref_braille".equals(pref.getKey());
        }
    }

    @Before
    public void setUp() {
        // Speech and braille are bound to the application before any accessible activity starts,
        // since the screens speak as they build.
        Services.bindSpeechAndBraille(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the activity and polls until ActivityBuildUI has run, because the build may finish
     * after setup() returns.
     */
    private Screen startScreen() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        waitFor(() -> screen.built);
        return screen;
    }

    @Test
    public void arrowKeysMoveTheFocusUntilTheLastView() throws Exception {
        Screen screen = startScreen();
        View decor = screen.getWindow().getDecorView();
        assertTrue(screen.first.isFocused());
        press(decor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(screen.second.isFocused());
        // Down from the second button reaches the edit field; the next down finds nothing below
        // the last view, so the focus stays on the edit field.
        press(decor, KeyEvent.KEYCODE_DPAD_DOWN);
        press(decor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(screen.edit.isFocused());
        press(decor, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(screen.second.isFocused());
    }

    @Test
    public void menuOpensTheQuickMenuWhoseOptionsGoToTheFocusedViewFirst() throws Exception {
        Screen screen = startScreen();
        View decor = screen.getWindow().getDecorView();
        screen.edit.requestFocus();
        screen.edit.setText("word");
        // Cursor at 4, the end of "word", so a jump to the top gives a visible change: 4 becomes
        // 0.
        screen.edit.setSelection(4);

        press(decor, KeyEvent.KEYCODE_MENU);
        AccessibilityInputManager aim = screen.getAccessibilityInputManager();
        assertTrue(aim.isShowingQuickMenu());
        AccessibleOptionsMenu menu = shownMenu();
        // The edit view's own options sit in a submenu whose label is the editor navigation page
        // name, not in the top level.
        openSubmenu(menu, screen.getString(R.string.access_quickmenu_editor_navigationpagename));
        choose(menu, 20005);                                // the edit view's "go to top"
        assertFalse(aim.isShowingQuickMenu());
        assertEquals(0, screen.edit.getSelectionStart());
        // Empty, because the edit view handled its own option and did not pass it on to the
        // screen.
        assertEquals(Arrays.asList(), screen.chosen);

        press(decor, KeyEvent.KEYCODE_MENU);
        choose(shownMenu(), 7);                             // the screen's own option
        assertEquals(Arrays.asList(7), screen.chosen);
    }

    @Test
    public void aVetoedQuickMenuIsNotShown() throws Exception {
        Screen screen = startScreen();
        screen.vetoMenu = true;
        // Whatever menu was showing before, possibly null; assertSame below proves that MENU
        // showed no new options menu.
        AccessibleOptionsMenu before = shownMenu();
        press(screen.getWindow().getDecorView(), KeyEvent.KEYCODE_MENU);
        assertFalse(screen.getAccessibilityInputManager().isShowingQuickMenu());
        assertSame(before, shownMenu());
    }

    @Test
    public void aNestedScreenRefusedByCanEnterScreenStaysClosed() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The common preferences root holds six items; later counts show which list is on screen.
        waitFor(() -> settings.getListView().getCount() == 6);
        View decor = settings.getWindow().getDecorView();

        // Four downs from the first item reach position 4, the Braille entry.
        for (int i = 0; i < 4; i++)
            press(decor, KeyEvent.KEYCODE_DPAD_DOWN);
        press(decor, KeyEvent.KEYCODE_DPAD_CENTER);        // Braille: refused
        // Still six items, so the root list is shown and the refused screen never opened.
        assertEquals(6, settings.getListView().getCount());
        assertEquals("Braille", settings.getListView().getItemAtPosition(4).toString());

        // Up to position 3, whose nested screen has two preferences, so a count of 2 proves it
        // opened and BACK returns to 6.
        press(decor, KeyEvent.KEYCODE_DPAD_UP);
        press(decor, KeyEvent.KEYCODE_DPAD_CENTER);        // Sound and vibration: entered
        assertEquals(2, settings.getListView().getCount());
        press(decor, KeyEvent.KEYCODE_BACK);
        assertEquals(6, settings.getListView().getCount());
    }

    /**
     * Clicks the first item whose label equals the given text, passing a null view and id -1, and
     * fails the test if no item matches.
     */
    private static void openSubmenu(AccessibleOptionsMenu menu, String label) {
        AccessibleListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(label)) {
                list.performItemClick(null, i, -1);
                return;
            }
        }
        throw new AssertionError("no submenu " + label);
    }
}
