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
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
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
import es.cylatro.android.lib.accessibility.R;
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
        org.robolectric.shadows.ShadowLog.stream = System.err;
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
