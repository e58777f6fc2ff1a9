/*
 * Runs TestScreen, an AccessibleStandardActivity, under Robolectric and checks what its
 * AccessibleActivityUtil does. That covers the spoken title and focus, the MENU quick menu and its
 * submenus, the licence and expiry notices, the About box, system notifications and message boxes.
 * start builds the activity and polls the main looper until ActivityBuildUI has run. startFocused
 * also accepts the licence dialog, drops the speech so far and cycles the window focus, so the
 * title is spoken afresh. The tests treat spoken() as giving what was said since its previous
 * call, so a call whose result is ignored discards earlier speech.
 */
package es.cylatro.android.lib.accessibility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static es.cylatro.android.app.ma.ScreenDriver.idle;
import static es.cylatro.android.app.ma.ScreenDriver.key;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.android.providers.contacts.CallLogProvider;
import com.android.providers.telephony.SmsProvider;

import es.cylatro.android.app.ma.Services;
import es.cylatro.android.app.ma.SpokenOutput;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleDefaultPreferences;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.activation.ActivationEngine;

/** An accessible screen run by AccessibleActivityUtil. */
@RunWith(RobolectricTestRunner.class)
public class AccessibleActivityUtilTest {
    private SpokenOutput speech;
    private Application app;
    /**
     * Kept so that startFocused can send window-focus changes to the running activity.
     */
    private ActivityController<TestScreen> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Services.bindSpeechAndBraille(app);
        speech = new SpokenOutput();
    }

    @After
    public void tearDown() {
        speech.close();
    }

    private List<String> spoken() {
        return speech.spoken();
    }

    /** Starts the screen as Android does and waits until the initialization screen has ended. */
    private TestScreen start() throws InterruptedException {
        controller = Robolectric.buildActivity(TestScreen.class).setup();
        TestScreen screen = controller.get();
        // built is volatile and may turn true on another thread's timing, so the loop alternates
        // an idle of the main looper with a 10 ms sleep, for up to 1000 rounds (about ten
        // seconds). The idle after the loop runs whatever the build posted.
        for (int i = 0; i < 1000 && !screen.built; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test if the screen was not built within that time.
        assertTrue(screen.built);
        return screen;
    }

    /** The screen, once built and the licence message accepted, has the window focus back. */
    private TestScreen startFocused() throws InterruptedException {
        TestScreen screen = start();
        // button1 is the positive button of the licence dialog shown when the screen starts.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Discards the speech up to here, so the first test sees only what the focus change makes
        // the screen say.
        spoken();
        // Losing and then regaining window focus makes the screen announce its title and focused
        // item again, as the first test expects.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        idle(500);
        return screen;
    }

    @Test
    public void screenSpeaksTitleAndFocusedItemAndArrowsMoveTheFocus() throws Exception {
        TestScreen screen = startFocused();
        List<String> speech = spoken();
        // The title comes first, then the label of the first button, which holds the focus at the
        // start.
        assertEquals("Test screen", speech.get(0));
        assertEquals("First", speech.get(1));

        // Each arrow key moves the focus by one button and speaks the new label.
        key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Second", spoken().get(0));
        key(screen, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("First", spoken().get(0));
    }

    /** Opens the quick menu with MENU; returns its options. */
    private static AccessibleOptionsMenu quickMenu(TestScreen screen, List<String> options) {
        key(screen, KeyEvent.KEYCODE_MENU);
        // The quick menu is the most recent dialog; the cast fails if MENU opened anything else.
        AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Gathers the labels in list order, so an index in options is also the list position that
        // choose clicks.
        for (int i = 0; i < items.getCount(); i++)
            options.add(items.getItem(i).toString());
        return menu;
    }

    private static void choose(AccessibleOptionsMenu menu, List<String> options, String option) {
        // Clicks by list position, so options must be in the order in which quickMenu gathered
        // them.
        int position = options.indexOf(option);
        menu.getListView().performItemClick(null, position, menu.getListView().getAdapter().getItemId(position));
        idle(0);
    }

    @Test
    public void quickMenuOffersCommonOptionsSettingsAboutAndSupport() throws Exception {
        TestScreen screen = startFocused();
        List<String> options = new ArrayList<>();
        AccessibleOptionsMenu menu = quickMenu(screen, options);
        String support = app.getString(R.string.access_quickmenu_command_support);
        // Exactly these four entries, in this order. About is present because TestScreen turns it
        // on with setShowAbout(true).
        assertEquals(Arrays.asList(app.getString(R.string.access_quickmenu_command_systemnotifications),
                app.getString(R.string.access_quickmenu_settings), app.getString(R.string.access_about_quickmenuoption), support),
                options);

        // Choosing Support replaces the list of the same menu with its submenu, which is why that
        // menu's adapter is read again below.
        choose(menu, options, support);
        List<String> supportOptions = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            supportOptions.add(items.getItem(i).toString());
        assertTrue(supportOptions.contains(app.getString(R.string.access_quickmenu_command_readmanual)));
        assertTrue(supportOptions.contains(app.getString(R.string.access_quickmenu_command_launchtutorial)));
        choose(menu, supportOptions, app.getString(R.string.access_quickmenu_command_readmanual));
        // Read manual starts an activity whose data is the online manual URL from the resources.
        assertEquals(app.getString(R.string.access_custom_onlinemanualurl), shadowOf(screen).getNextStartedActivity().getDataString());

        options.clear();
        // A new quick menu is opened for the settings entry.
        choose(quickMenu(screen, options), options, app.getString(R.string.access_quickmenu_settings));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccessibleDefaultPreferences.class.getName(), settings.getComponent().getClassName());
        // Settings opens AccessibleDefaultPreferences with the common preferences page first in
        // its pref_pages extra.
        assertEquals(R.xml.accessibility_common_preferences, settings.getIntArrayExtra("pref_pages")[0]);
    }

    @Test
    public void refusedLicenceIsStoredBroadcastAndTold() throws Exception {
        // Only this test grants READ_PHONE_STATE before start. It expects the screen to store the
        // licence as not activated, broadcast the change, and both show and speak the
        // invalid-licence message.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        start();
        // The default is true, so the test fails when the key is missing as well as when it is
        // true.
        assertFalse(ActivationEngine.getLicenseStatusPreferences(app).getBoolean(ActivationEngine.ACTIVATED_PREFS_KEY, true));
        boolean broadcast = false;
        // Any broadcast with the activation-change action counts; all others are ignored.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            broadcast |= ActivationEngine.ACTIVATION_CHANGE_ACTION.equals(intent.getAction());
        assertTrue(broadcast);
        Dialog box = ShadowDialog.getLatestDialog();
        String message = app.getString(R.string.access_invalid_license);
        assertEquals(message, ((TextView) box.findViewById(R.id.message)).getText().toString());
        // contains rather than equals, so speech before or after the message does not matter.
        assertTrue(spoken().contains(message));
    }

    @Test
    public void aboutShowsNameVersionEulaAndOpenSourceLicences() throws Exception {
        TestScreen screen = startFocused();
        // Robolectric's package manager gives an application icon only once one is set, as a device has
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable());
        List<String> options = new ArrayList<>();
        choose(quickMenu(screen, options), options, app.getString(R.string.access_about_quickmenuoption));
        Dialog about = ShadowDialog.getLatestDialog();
        // The expected name and version are read from the package manager, not written out, so
        // they match whatever the test package declares.
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                ((TextView) about.findViewById(R.id.access_about_appname)).getText().toString());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.access_about_version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.access_about_eula)).getText().toString().startsWith("End user licence agreement"));
        // The licence status belongs to partner builds only; this package is licensed through the Market
        assertEquals(View.GONE, about.findViewById(R.id.LayoutLicenseInfo).getVisibility());

        // The open-source button opens a second dialog, whose text is expected to begin with
        // liblouis.
        about.findViewById(R.id.access_about_opensource).performClick();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) licences.findViewById(R.id.accessibility_opensource_text)).getText().toString().startsWith("liblouis"));
    }

    /**
     * Writes one row with a fixed phone number. SMS URIs use the address column and call log URIs
     * use number. column and value give the call type or the read flag, and date is in
     * milliseconds.
     */
    private static void insert(String uri, String column, int value, long date) {
        ContentValues row = new ContentValues();
        row.put(uri.startsWith("content://sms") ? "address" : "number", "600100200");
        row.put(column, value);
        row.put("date", date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), row);
    }

    @Test
    public void systemNotificationsSpeakCallsAndMessagesSinceResetAndNotificationsAdded() throws Exception {
        // Both providers must be registered before the rows below are inserted; the call log
        // provider is the in-memory one from the stubs folder.
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        TestScreen screen = startFocused();
        MANotificationClient client = screen.getAccessibleActivityUtil().getNotificationClient();
        long now = System.currentTimeMillis();
        insert("content://call_log/calls", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, now - 60000);
        insert("content://sms/inbox", "read", 0, now - 60000);
        // The counts are expected to start from these resets, so the two rows dated a minute ago
        // are left out.
        client.resetMissedCallTime();
        client.resetSMSTime();
        // These rows are dated a minute in the future, so they fall after the reset even if the
        // reset read the clock later than now. Two missed calls count, while the incoming call and
        // the read message do not, which gives "2 missed calls" and "1 unread message".
        insert("content://call_log/calls", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, now + 60000);
        insert("content://call_log/calls", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, now + 60000);
        insert("content://call_log/calls", CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE, now + 60000);
        insert("content://sms/inbox", "read", 0, now + 60000);
        insert("content://sms/inbox", "read", 1, now + 60000);
        // The screen reader's client adds what the system notifies
        new MANotificationClient(app, null).addSystemNotification("Battery low");

        List<String> options = new ArrayList<>();
        AccessibleOptionsMenu menu = quickMenu(screen, options);
        // Discards the speech of opening the menu, so only the notifications remain to be checked.
        spoken();
        choose(menu, options, app.getString(R.string.access_quickmenu_command_systemnotifications));
        // Calls come first, then messages, then the added system notification; the words are
        // singular or plural to match each count.
        assertEquals(Arrays.asList("2 missed calls", "1 unread message", "Battery low"), spoken());
    }

    @Test
    public void messageBoxSpeaksAndReturnsTheChoicePromptTheTextTyped() throws Exception {
        TestScreen screen = start();
        final List<String> results = new ArrayList<>();
        spoken();
        screen.getAccessibleActivityUtil().messageBox(0, "Notes", "Delete the note?", "Yes", "No",
                (dialog, which) -> results.add("yes"), (dialog, which) -> results.add("no"), false);
        shadowOf(Looper.getMainLooper()).idle();
        // The box speaks its title and then its text; anything spoken after those two is not
        // checked.
        assertEquals(Arrays.asList("Notes", "Delete the note?"), spoken().subList(0, 2));
        Dialog box = ShadowDialog.getLatestDialog();
        // button2 is the negative button, so the no listener runs and the box closes.
        box.findViewById(android.R.id.button2).performClick();
        assertFalse(box.isShowing());

        // The prompt opens holding "note"; the "s" appended below makes it "notes", and button1
        // (OK) then passes that to the text listener.
        screen.getAccessibleActivityUtil().messagePrompt(0, "Notes", "Name of the note", "OK", "Cancel",
                text -> results.add(text), null, true, "note");
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(android.R.id.edit)).append("s");
        prompt.findViewById(android.R.id.button1).performClick();
        // Both results are recorded in order: the box's no, then the prompt's text.
        assertEquals(Arrays.asList("no", "notes"), results);
    }

    @Test
    public void unlicensedScreenClosesOnceItsTimeHasPassed() throws Exception {
        TestScreen screen = start();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(android.R.id.button1).performClick();
        assertFalse(screen.isFinishing());

        // Advancing the looper clock by ten minutes must bring up a second notice that differs
        // from the first and is showing; pressing its OK finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Dialog expired = ShadowDialog.getLatestDialog();
        assertTrue(expired != first && expired.isShowing());
        expired.findViewById(android.R.id.button1).performClick();
        assertTrue(screen.isFinishing());

        // BACK on the expired notice closes the screen as OK does
        TestScreen next = start();
        idle(500);
        // A full BACK press is a down event followed by an up event, so both are sent.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
        assertTrue(next.isFinishing());
    }
}
