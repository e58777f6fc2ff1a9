package es.cylatro.android.lib.accessibility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
import org.robolectric.shadows.ShadowDialog;

import com.android.providers.contacts.CallLogProvider;
import com.android.providers.telephony.SmsProvider;

import es.cylatro.android.app.ma.Services;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.activation.ActivationEngine;

/** Jobs 2, 4, 5 and 12: an accessible screen run by AccessibleActivityUtil. */
@RunWith(RobolectricTestRunner.class)
public class AccessibleActivityUtilTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Services.bindSpeechAndBraille(app);
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private List<String> spoken() {
        List<String> lines = new ArrayList<>();
        for (String line : out.toString().split("\n"))
            if (line.startsWith("[speech] "))
                lines.add(line.substring(9));
        out.reset();
        return lines;
    }

    /** Starts the screen as Android does and waits until the initialization screen has ended. */
    private TestScreen start() throws InterruptedException {
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        for (int i = 0; i < 500 && !screen.built; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.built);
        return screen;
    }

    @Test
    public void refusedLicenceIsStoredBroadcastAndTold() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        start();
        assertFalse(ActivationEngine.getLicenseStatusPreferences(app).getBoolean(ActivationEngine.ACTIVATED_PREFS_KEY, true));
        boolean broadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            broadcast |= ActivationEngine.ACTIVATION_CHANGE_ACTION.equals(intent.getAction());
        assertTrue(broadcast);
        Dialog box = ShadowDialog.getLatestDialog();
        String message = app.getString(R.string.access_invalid_license);
        assertEquals(message, ((TextView) box.findViewById(R.id.message)).getText().toString());
        assertTrue(spoken().contains(message));
    }

    @Test
    public void aboutShowsNameVersionEulaAndOpenSourceLicences() throws Exception {
        TestScreen screen = start();
        // Robolectric's package manager gives an application icon only once one is set, as a device has
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable());
        screen.getAccessibleActivityUtil().onQuickMenuOptionSelected(AccessibleActivityUtil.COMMON_QUICK_MENU_ABOUT);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                ((TextView) about.findViewById(R.id.access_about_appname)).getText().toString());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.access_about_version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.access_about_eula)).getText().toString().startsWith("End user licence agreement"));
        // The licence status belongs to partner builds only; this package is licensed through the Market
        assertEquals(View.GONE, about.findViewById(R.id.LayoutLicenseInfo).getVisibility());

        about.findViewById(R.id.access_about_opensource).performClick();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) licences.findViewById(R.id.accessibility_opensource_text)).getText().toString().startsWith("liblouis"));
    }

    private static void insert(String uri, String column, int value, long date) {
        ContentValues row = new ContentValues();
        row.put(uri.startsWith("content://sms") ? "address" : "number", "600100200");
        row.put(column, value);
        row.put("date", date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), row);
    }

    @Test
    public void systemNotificationsSpeakCallsAndMessagesSinceResetAndNotificationsAdded() throws Exception {
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        TestScreen screen = start();
        MANotificationClient client = screen.getAccessibleActivityUtil().getNotificationClient();
        long now = System.currentTimeMillis();
        insert("content://call_log/calls", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, now - 60000);
        insert("content://sms/inbox", "read", 0, now - 60000);
        client.resetMissedCallTime();
        client.resetSMSTime();
        insert("content://call_log/calls", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, now + 60000);
        insert("content://call_log/calls", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, now + 60000);
        insert("content://call_log/calls", CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE, now + 60000);
        insert("content://sms/inbox", "read", 0, now + 60000);
        insert("content://sms/inbox", "read", 1, now + 60000);
        // The screen reader's client adds what the system notifies
        new MANotificationClient(app, null).addSystemNotification("Battery low");

        spoken();
        screen.onQuickMenuOptionSelected(AccessibleActivityUtil.COMMON_QUICK_MENU_SYSTEMNOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idle();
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
        assertEquals(Arrays.asList("Notes", "Delete the note?"), spoken().subList(0, 2));
        Dialog box = ShadowDialog.getLatestDialog();
        box.findViewById(android.R.id.button2).performClick();
        assertFalse(box.isShowing());

        screen.getAccessibleActivityUtil().messagePrompt(0, "Notes", "Name of the note", "OK", "Cancel",
                text -> results.add(text), null, true, "note");
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(android.R.id.edit)).append("s");
        prompt.findViewById(android.R.id.button1).performClick();
        assertEquals(Arrays.asList("no", "notes"), results);
    }

    @Test
    public void unlicensedScreenClosesOnceItsTimeHasPassed() throws Exception {
        TestScreen screen = start();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(android.R.id.button1).performClick();
        assertFalse(screen.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Dialog expired = ShadowDialog.getLatestDialog();
        assertTrue(expired != first && expired.isShowing());
        expired.findViewById(android.R.id.button1).performClick();
        assertTrue(screen.isFinishing());
    }
}
