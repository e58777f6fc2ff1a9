/*
 * Runs the braille client and server end to end against a paired Bluetooth socket emulated by
 * Robolectric, recording the server's status broadcasts in status and each client's callbacks in
 * events. setUp pairs the display, registers the status receiver, binds the server through
 * Services and redirects System.out into out; spoken() reads the "[speech]" lines from out and
 * clears it, and tearDown restores System.out. The display side is driven through the socket's
 * shadow: what the server sends is read from its output sink, and key codes are written to its
 * input feeder. A reader thread handles that input off the main looper, so the tests sleep and
 * idle the looper until the expected broadcasts arrive.
 */
package es.cylatro.android.lib.accessibility.braille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import es.cylatro.android.app.ma.Phone;
import es.cylatro.android.app.ma.Services;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManagerTest.Screen;
import es.cylatro.android.lib.accessibility.preference.CommonSettingsTest;

/**
 * A client in the app drives a Bluetooth braille display through the real BrailleServer,
 * BrailleEngine and the CFBraille stand-in; Robolectric's Bluetooth stands in for the display.
 */
@RunWith(RobolectricTestRunner.class)
public class BrailleServiceTest {
    private static final String ADDRESS = Phone.BRAILLE_DISPLAY;
    private static final String MODEL = "{5F6EC83A-812D-4711-A052-F02C2A2BB4D1}/1";

    private Application app;
    private SharedPreferences prefs;
    private BrailleServer server;
    /**
     * Each status extra, in the order received, with 0 when the extra is missing.
     */
    private final List<Integer> status = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    /**
     * Records only connect, disconnect and key callbacks, as "<name> ..." strings; the other
     * callbacks do nothing.
     */
    private class Recorder implements BrailleClientCallback {
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void onBrailleConnected() { events.add(name + " connected"); }
        public void onBrailleDisconnected() { events.add(name + " disconnected"); }
        /**
         * isLongPress is dropped, so a press and its release record two identical entries.
         */
        public void onBrailleSimulateKey(int key, boolean isLongPress) { events.add(name + " key " + key); }
        public void onBrailleSimulateChar(char simC) { }
        public void onBrailleInvokeCommand(int commandType, int commandCode) { }
        public void onBrailleAddTextToCurrentControl(String text, boolean forceSelectionReplace) { }
        public void onBrailleTap(int tapIndex, int tapType) { }
        public void onBrailleRefreshContents() { }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Phone.pairBrailleDisplay(app);
        // Registered before the server is bound, so that no status broadcast from binding on is
        // missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_BRAILLESTATUSCHANGE"));
        // bindSpeechAndBraille returns an array whose second element is this app's server.
        server = (BrailleServer) Services.bindSpeechAndBraille(app)[1];
        stdout = System.out;
        // Autoflushing, so printed speech is in out as soon as println returns.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    /**
     * Connects, then sets the callback with the given timestamp, then idles so the connection's
     * posted work runs before the test goes on.
     */
    private BrailleClient client(String name, long timestamp) {
        BrailleClient client = new BrailleClient(app);
        client.connect();
        client.setCallback(new Recorder(name), timestamp);
        idle();
        return client;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the link's reader thread posts until the status broadcasts number n. */
    private void settle(int n) throws InterruptedException {
        // Waits up to 200 rounds of 50 ms, about ten seconds, for n broadcasts in all; the final
        // idle runs whatever was posted after the last one.
        for (int i = 0; i < 200 && status.size() < n; i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    private static BluetoothSocket display() throws Exception {
        return Phone.brailleDisplay();
    }

    private static String received(BluetoothSocket display) throws Exception {
        InputStream sink = shadowOf(display).getOutputStreamSink();
        // Reads only what is available now and decodes it as UTF-8, so each call returns what was
        // sent since the previous read.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, "UTF-8");
    }

    /** The display sends a key code byte; the link's reader thread hands it on. */
    private static void displayKey(int keyCode) throws Exception {
        // Writes a single byte and flushes; the 200 ms sleep gives the reader thread time to pass
        // it on before the looper runs its posts.
        shadowOf(display()).getInputStreamFeeder().write(keyCode);
        shadowOf(display()).getInputStreamFeeder().flush();
        Thread.sleep(200);
        idle();
    }

    /** A screen in front, built, with the window focus; the one under it loses the focus. */
    private static ActivityController<Screen> screen(ActivityController<Screen> under) throws Exception {
        // The screen underneath loses focus and is paused and stopped; the new one is built,
        // waited on until a view is focused, and toggled so it counts as newly focused.
        if (under != null)
            under.windowFocusChanged(false).pause().stop();
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        CommonSettingsTest.waitFor(() -> focused(screen) != null);
        screen.windowFocusChanged(false).windowFocusChanged(true);
        return screen;
    }

    /** The label of the screen's focused view. */
    private static String focused(ActivityController<Screen> screen) {
        // Looks only at the direct children of the content view's first child, and returns null
        // while none of them is focused.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; layout != null && i < layout.getChildCount(); i++)
            if (layout.getChildAt(i).isFocused())
                return ((TextView) layout.getChildAt(i)).getText().toString();
        return null;
    }

    private String spoken() {
        String s = out.toString();
        out.reset();
        return s;
    }

    /**
     * commit writes the preferences at once, so the next enable reads the new device.
     */
    private void configure(String address, String model) {
        prefs.edit().putString("access_commonprefs_brailledevice", address)
                .putString("access_commonprefs_brailledevicemodel", model).commit();
    }

    @Test
    public void enablesDisplaySendsMessagesReportsKeysAndDisables() throws Exception {
        configure(ADDRESS, MODEL);
        BrailleClient client = client("app", 1);

        client.enableBraille();
        settle(2);
        // Enabling records 2 and then 1, the client is told it is connected, and the enable is
        // spoken.
        assertEquals(Arrays.asList(2, 1), status);
        assertEquals(Arrays.asList("app connected"), events);
        assertTrue(client.isBrailleEnabled());
        assertTrue(spoken().contains("[speech] Braille enabled"));

        client.displayTransientMessage("Inbox");
        idle();
        assertEquals("Inbox", received(display()));

        displayKey(KeyEvent.KEYCODE_DPAD_DOWN);
        String key = "app key " + KeyEvent.KEYCODE_DPAD_DOWN;
        assertEquals(Arrays.asList("app connected", key, key), events);     // pressed, released

        client.disableBraille();
        settle(3);
        // Disabling adds 4, and the client's disconnect callback is the fourth event, after the
        // two key entries.
        assertEquals(Arrays.asList(2, 1, 4), status);
        assertEquals("app disconnected", events.get(3));
        assertFalse(client.isBrailleEnabled());
        assertTrue(spoken().contains("[speech] Braille disabled"));
    }

    @Test
    public void withNoOrAnInvalidDeviceEnablingFailsAloud() throws Exception {
        BrailleClient client = client("app", 1);
        client.enableBraille();
        idle();
        configure("not an address", MODEL);
        client.enableBraille();
        idle();
        // No device configured and an invalid address each give one broadcast of 3 and one spoken
        // failure.
        assertEquals(Arrays.asList(3, 3), status);
        assertEquals("[speech] Braille could not be enabled. Check the braille display settings.\n"
                + "[speech] Braille could not be enabled. Check the braille display settings.\n", spoken());
        assertFalse(client.isBrailleEnabled());
    }

    @Test
    public void aBrailleServerOfAnotherAppIsNotBound() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The app's own server is removed and another package declares the same action, so connect
        // returns false instead of binding to it.
        packages.removeService(new ComponentName(app, BrailleServer.class));
        ComponentName other = new ComponentName("org.example.other", BrailleServer.class.getName());
        packages.addServiceIfNotPresent(other);
        IntentFilter action = new IntentFilter(BrailleServer.class.getName());
        action.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForService(other, action);
        assertFalse(new BrailleClient(app).connect());
    }

    @Test
    public void losingTheDisplayDisconnects() throws Exception {
        configure(ADDRESS, MODEL);
        BrailleClient client = client("app", 1);
        client.enableBraille();
        settle(2);

        // Closing the input feeder ends the stream that the reader thread reads, and the server
        // reports the same 4 as a disable.
        shadowOf(display()).getInputStreamFeeder().close();
        settle(3);
        assertEquals(Arrays.asList(2, 1, 4), status);
        assertEquals(Arrays.asList("app connected", "app disconnected"), events);
        assertFalse(client.isBrailleEnabled());
    }

    @Test
    public void displayKeysGoToTheScreenInFront() throws Exception {
        configure(ADDRESS, MODEL);
        // With automatic reconnect on, the first screen enables braille without any client call,
        // so settle(2) waits for those two broadcasts.
        prefs.edit().putBoolean("access_commonprefs_brailleautomaticreconnect", true).commit();
        ActivityController<Screen> home = screen(null);
        settle(2);
        ActivityController<Screen> second = screen(home);
        // The key moves focus only in the screen in front: Second becomes focused there, while
        // home keeps First.
        displayKey(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Second", focused(second));
        assertEquals("First", focused(home));

        // Acts out BACK: the second screen is finished and destroyed, home is restarted and
        // focused, and the next key moves home's focus to Second.
        second.get().finish();                              // BACK
        second.windowFocusChanged(false).pause().stop().destroy();
        home.restart().start().resume().windowFocusChanged(true);
        displayKey(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Second", focused(home));

        // Outside the suite the screen reader takes the keys; back inside, its broadcast gives them to the screen in front
        client("reader", SystemClock.uptimeMillis());
        app.sendBroadcast(new Intent("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_MAFOCUS")
                .putExtra("timestamp", SystemClock.uptimeMillis()));
        idle();
        displayKey(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("First", focused(home));
        assertEquals(Arrays.asList(), events);
    }
}
