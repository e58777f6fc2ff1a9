/*
 * Drives the incoming-call flow under Robolectric. The shadowed TelephonyManager is switched
 * through ringing, off-hook and idle, and the tests check both the call window the background
 * service adds to the window manager and the MAIncomingCall activity. ShadowCallTelecom records
 * each telecom request in its static asked list, and SpokenOutput collects speech. setUp stores
 * the contact Ann Smith for NUMBER, turns on volume keys for calls and clears asked, so every test
 * starts from the same state.
 */
package es.cylatro.android.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManagerTest;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.contactsapi.ContactsTestSupport;

/** The call screen of the background service and MAIncomingCall, run by the phone's call states. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCallTelecom.class)
public class IncomingCallTest {
    private static final String NUMBER = "600111222";
    /**
     * Tests call spoken() before a step to discard earlier output, then call it again to get only
     * that step's speech.
     */
    private SpokenOutput speech;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Services.bindSpeechAndBraille(app);
        ContactsTestSupport.setUp();
        ContactsTestSupport.addContact(app, "Ann", "Smith", NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit().putBoolean("settings_phone_usevolumekeysforcalls", true).commit();
        // asked is static, so it must be cleared before each test or requests from an earlier test
        // would remain.
        ShadowCallTelecom.asked.clear();
        speech = new SpokenOutput();
    }

    @After
    public void tearDown() {
        speech.close();
    }

    private List<String> spoken() {
        // idle runs first so that speech queued by the last step is included.
        idle();
        return speech.spoken();
    }

    private static void idle() {
        ScreenDriver.idle(100);
    }

    private void callState(int state, String number) {
        // This sets the shadow's call state and number, which reaches the registered listeners,
        // then idles so they can react.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        idle();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The service's call window is looked for among the views added to the window manager.
        return wm.getViews();
    }

    private static void key(View window, int keyCode) {
        // A full press is sent, down then up, so handlers acting on either event see it.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the background service as the home screen does. */
    private ServiceController<MABackgroundService> startService() {
        // startCommand gets flags 0 and start id 1.
        return Robolectric.buildService(MABackgroundService.class).create().startCommand(0, 1);
    }

    /** The phone rings and the call screen activity is started for the number; waits until its screen is built. */
    private ActivityController<MAIncomingCall> startScreen(String number) throws InterruptedException {
        callState(TelephonyManager.CALL_STATE_RINGING, number);
        Intent intent = new Intent(app, MAIncomingCall.class).putExtra("phone_number", number);
        ActivityController<MAIncomingCall> controller = Robolectric.buildActivity(MAIncomingCall.class, intent).setup();
        // The caller name view may appear only after setup returns. The loop polls for it for up
        // to 1000 rounds of idle plus 10 ms, about 10 seconds.
        for (int i = 0; i < 1000 && controller.get().findViewById(R.id.ma_incoming_caller_id_name) == null; i++) {
            idle();
            Thread.sleep(10);
        }
        // This discards whatever the screen spoke on opening, so each test hears only its own
        // steps.
        spoken();
        return controller;
    }

    @Test
    public void ringingCallShowsTheCallerAndVolumeKeysAnswerAndReject() {
        startService();
        // With the service running, a ringing state alone brings up exactly one call window.
        callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        assertEquals(1, windows().size());
        View screen = windows().get(0);
        assertEquals("Incoming call", text(screen, R.id.ma_IncomingCallStatus));
        String name = text(screen, R.id.ma_incoming_caller_id_name);
        // Only the start and end of the name are checked, leaving open what separates the first
        // and last name.
        assertTrue(name, name.startsWith("Ann") && name.endsWith("Smith"));
        assertEquals(NUMBER, text(screen, R.id.ma_incoming_caller_id_number));

        spoken();
        // Enter repeats the caller's name and nothing else.
        key(screen, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList(name), spoken());
        // Volume up on a ringing call sends two requests in order: silence the ringer, then
        // answer.
        key(screen, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(Arrays.asList("silence", "answer"), ShadowCallTelecom.asked);

        // After off-hook, the same window shows the active state, and volume down ends the call as
        // the third request.
        callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals("Call active", text(screen, R.id.ma_IncomingCallStatus));
        key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("end", ShadowCallTelecom.asked.get(2));
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        // Going back to idle removes the window.
        assertTrue(windows().isEmpty());
    }

    @Test
    public void incomingCallScreenAnswersSilencesAndHangsUpWithItsKeys() throws Exception {
        MAIncomingCall screen = startScreen(NUMBER).get();
        View decor = screen.getWindow().getDecorView();
        String name = text(decor, R.id.ma_incoming_caller_id_name);
        assertTrue(name, name.startsWith("Ann") && name.endsWith("Smith"));

        key(decor, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList(name), spoken());
        // On the activity, down silences and answers while ringing, and hangs up once the call is
        // active.
        key(decor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Arrays.asList("silence", "answer"), ShadowCallTelecom.asked);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals("Call active", text(decor, R.id.ma_IncomingCallStatus));
        key(decor, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("end", ShadowCallTelecom.asked.get(2));
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        // Going back to idle finishes the activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void volumeKeysActOnlyWithTheirSettingAndEndTheActiveCall() {
        AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit().putBoolean("settings_phone_usevolumekeysforcalls", false).commit();
        startService();
        callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        View screen = windows().get(0);
        key(screen, KeyEvent.KEYCODE_VOLUME_UP);
        key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With the setting off, neither volume key sends any request for a ringing call.
        assertTrue(ShadowCallTelecom.asked.isEmpty());

        // Turning the setting on after the window is shown takes effect for that same window.
        AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit().putBoolean("settings_phone_usevolumekeysforcalls", true).commit();
        callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        spoken();
        key(screen, KeyEvent.KEYCODE_VOLUME_UP);
        key(screen, KeyEvent.KEYCODE_ENTER);
        // During an active call, volume up ends the call, and Enter only asks to silence and
        // speaks nothing.
        assertEquals(Arrays.asList("end", "silence"), ShadowCallTelecom.asked);
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void unknownCallerIsAnnouncedByNumberOnBothScreens() throws Exception {
        startService();
        callState(TelephonyManager.CALL_STATE_RINGING, "699000000");
        View window = windows().get(0);
        // An unknown number leaves the name field empty.
        assertEquals("", text(window, R.id.ma_incoming_caller_id_name));
        key(window, KeyEvent.KEYCODE_ENTER);
        // The number is spoken digit by digit, separated by spaces, on both the window and the
        // activity.
        assertEquals(Arrays.asList("6 9 9 0 0 0 0 0 0"), spoken());

        View decor = startScreen("699000000").get().getWindow().getDecorView();
        key(decor, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList("6 9 9 0 0 0 0 0 0"), spoken());
    }

    @Test
    public void incomingCallScreenHangsUpWithUpAndKeepsTheCallWhenStopped() throws Exception {
        ActivityController<MAIncomingCall> controller = startScreen(NUMBER);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // Pausing and stopping the activity during a call neither finishes it nor sends any
        // request.
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        assertTrue(ShadowCallTelecom.asked.isEmpty());
        // Up on the activity hangs up with a single end request.
        key(controller.get().getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(Arrays.asList("end"), ShadowCallTelecom.asked);
    }

    @Test
    public void aScreenOfTheSuiteShowsTheCallWindowAgainAfterTheDialpad() throws Exception {
        ScreenDriver driver = new ScreenDriver();   // the phone's background service, which the screens bind
        callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // Menu during an active call removes the call window.
        key(windows().get(0), KeyEvent.KEYCODE_MENU);
        assertTrue(windows().isEmpty());
        driver.start(AccessibilityInputManagerTest.Screen.class, null);
        driver.close();
        // Starting and closing a screen of the suite while the call is still off-hook brings the
        // call window back.
        assertTrue(windows().stream().anyMatch(window -> window.findViewById(R.id.ma_IncomingCallStatus) != null));
    }

    @Test
    public void windowIsShownOverTheLockOnlyWithoutSystemScreensAndGoesWithTheService() {
        AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit().putBoolean("settings_phone_usesystemcallscreens", true).commit();
        ServiceController<MABackgroundService> service = startService();
        callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // While system call screens are in use, ringing adds no window.
        assertTrue(windows().isEmpty());

        AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit().putBoolean("settings_phone_usesystemcallscreens", false).commit();
        // With the setting turned off and ringing reported again, the window appears.
        callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        assertEquals(1, windows().size());
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
        // While the window shows, the keyguard lock is disabled and a wake lock is held.
        assertFalse(lock.isEnabled());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Destroying the service removes the window, enables the keyguard again and releases the
        // wake lock; a later ringing state then shows nothing.
        service.destroy();
        assertTrue(windows().isEmpty());
        assertTrue(lock.isEnabled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        callState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        assertTrue(windows().isEmpty());
    }
}
