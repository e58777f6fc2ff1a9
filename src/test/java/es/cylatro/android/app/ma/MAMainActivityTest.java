/*
 * Starts the suite's home screen through ScreenDriver with a MAIN intent and checks it as a user
 * meets it: what it speaks, the background service it starts, the first-run agreement dialog,
 * moving through and opening grid items with keys, quick-menu choices and the confirmation asked
 * on leaving. Robolectric's shadows record started activities, services and dialogs, and the tests
 * read them back after each step. Each spoken call drains the speech so far, so a later assertion
 * sees only what the last step said.
 */
package es.cylatro.android.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import es.cylatro.android.lib.accessibility.view.AccessibleGridView;

/** The home screen as the start runs it. */
@RunWith(RobolectricTestRunner.class)
public class MAMainActivityTest {
    private ScreenDriver driver;
    private MAMainActivity home;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        // The MAIN intent the launcher sends; start also waits out initialization and refocuses
        // the window.
        home = driver.start(MAMainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void homeSpeaksMovesOpensAndTellsTheTime() throws Exception {
        List<String> speech = driver.spoken();
        // The title must come before the first grid item. indexOf gives -1 for a missing line,
        // which would pass this check, so the next assertion requires the title to be present.
        assertTrue(speech.toString(), speech.indexOf("MA home") < speech.indexOf("Phone 1 of 13"));
        assertTrue(speech.toString(), speech.indexOf("MA home") >= 0);
        List<String> services = new java.util.ArrayList<>();
        // Drains every service start the shadow application recorded; getNextStartedService
        // returns null once none remain.
        for (Intent s; (s = shadowOf(home.getApplication()).getNextStartedService()) != null; )
            services.add(s.getComponent().getClassName());
        assertTrue(services.toString(), services.contains(MABackgroundService.class.getName()));

        // First start: the EULA is read; ENTER adds nothing to it, DOWN moves on to Accept, ENTER accepts.
        ScreenDriver.idle(1000);
        assertTrue(driver.spoken().contains("End user licence agreement"));
        // The first dialog that is still showing is taken, since the shadow's list also keeps
        // dialogs already dismissed.
        Dialog eula = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).findFirst().get();
        String eulaText = ((TextView) eula.findViewById(R.id.accessibility_eula_text)).getText().toString();
        for (int keyCode : new int[] { KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER }) {
            eula.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            eula.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        assertEquals(eulaText, ((TextView) eula.findViewById(R.id.accessibility_eula_text)).getText().toString());
        assertFalse(eula.isShowing());
        // Accepting writes true under ma_eula_accepted in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("ma_eula_accepted", false));
        // Drained so the next assertion sees only the speech for the move.
        driver.spoken();

        ScreenDriver.key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        // One DOWN from Phone, item 1 of 13, reaches Messages, item 2.
        assertEquals("Messages 2 of 13", driver.spoken().get(0));
        ScreenDriver.key(home, KeyEvent.KEYCODE_ENTER);
        // Robolectric does not start the activity; the shadow records the intent, whose component
        // names the SMS screen.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("es.cylatro.android.app.ma.sms.MASMSActivity", opened.getComponent().getClassName());

        ScreenDriver.choose(home, "Date and time");
        List<String> said = driver.spoken();
        // The time is checked only loosely: some spoken line must hold four digits and a comma
        // followed later by another digit, as a spoken date with a year would.
        assertTrue(said.toString(), said.stream().anyMatch(line -> line.matches(".*\\d{4}, .*\\d.*")));
        ScreenDriver.choose(home, "Phone settings");
        assertEquals("es.cylatro.android.app.ma.settings.MASettingsActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // About: the app's name, version and EULA, the open-source licences; Close closes it.
        ScreenDriver.choose(home, "About");
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("MA", ((TextView) about.findViewById(R.id.access_about_appname)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.access_about_version)).getText().toString());
        assertEquals(eulaText, ((TextView) about.findViewById(R.id.access_about_eula)).getText().toString());
        about.findViewById(R.id.access_about_opensource).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.accessibility_opensource_text)).getText().length() > 0);
        // The licences dialog is closed with its OK button before About's Close is pressed, so the
        // last check is about the About dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.accessibility_opensource_okbutton).performClick();
        about.findViewById(R.id.access_about_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void everyItemOpensADeclaredScreenOfTheSuite() throws Exception {
        // The grid must show exactly the items getApplicationItems returns.
        AccessibleGridView grid = (AccessibleGridView) home.findViewById(R.id.ma_GridView01);
        MAMainActivity.MAApplicationItem[] items = MAMainActivity.getApplicationItems(home);
        assertEquals(items.length, grid.getCount());
        PackageManager pm = home.getPackageManager();
        for (MAMainActivity.MAApplicationItem item : items) {
            // Throws if the class cannot be loaded, which fails the test before the manifest
            // lookup.
            Class.forName(item.className);
            assertNotNull(item.className, pm.resolveActivity(new Intent().setClassName(home, item.className), 0));
        }
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        driver.spoken();
        // BACK asks before leaving: button2 declines and keeps the home running, while button1
        // confirms and finishes it.
        ScreenDriver.key(home, KeyEvent.KEYCODE_BACK);
        assertEquals("Do you want to leave MA?", driver.spoken().get(0));
        ScreenDriver.answer(android.R.id.button2);
        assertFalse(home.isFinishing());
        ScreenDriver.key(home, KeyEvent.KEYCODE_BACK);
        ScreenDriver.answer(android.R.id.button1);
        assertTrue(home.isFinishing());
    }
}
