/*
 * Sets up the Robolectric application as the phone the suite runs on; the ScreenDriver constructor
 * calls it once per test, before any screen starts. prepare pairs the braille display, binds
 * speech and braille, registers and creates the background service, installs the contacts, call
 * log, SMS and calendar providers, and adds a call screen that tel: calls resolve to.
 * brailleDisplay then gives tests the display's end of the Bluetooth link. backgroundService is
 * static and replaced on every prepare, so it holds the controller of the latest preparation.
 */
package es.cylatro.android.app.ma;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.CalendarContract;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import com.android.providers.calendar.CalendarProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import es.cylatro.android.lib.contactsapi.ContactsTestSupport;

/**
 * The phone the suite runs on, for the start and the tests: the app's service binds reach its
 * real services, and the system parts that Robolectric lacks stand in: the provider stand-ins of
 * stubs/ (contacts with the phone's Google account, call log, SMS, calendar with one writable
 * calendar), the SMS service, the phone's own call screen for the calls the app places, its
 * external storage, mounted (Robolectric's directory), and a braille display paired over
 * Robolectric's Bluetooth.
 */
public final class Phone {
    /**
     * Holds only static members and is never instantiated.
     */
    private Phone() {
    }

    /** The background service, bound by the notification clients and started by the home screen. */
    public static ServiceController<MABackgroundService> backgroundService;

    /** The Bluetooth address of the paired braille display. */
    public static final String BRAILLE_DISPLAY = "00:11:22:33:44:55";

    public static void prepare(Application app) {
        pairBrailleDisplay(app);
        Services.bindSpeechAndBraille(app);
        // Registered under the IMABackgroundService interface name and created at once, so the
        // service already exists before any screen binds to it.
        backgroundService = Services.register(app, MABackgroundService.class, IMABackgroundService.class.getName());
        backgroundService.create();
        ContactsTestSupport.setUp();
        PhoneSmsStandIns.install();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        // The calendar provider must be set up before a calendar is added to it; CAL_ACCESS_OWNER
        // gives this one local calendar owner access, so it can be written.
        CalendarProvider.addLocalCalendar(app, "Phone", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // With checkActivities on, starting an explicit intent that no declared activity resolves
        // fails, as on a device.
        shadowOf(app).checkActivities(true);
        // The package manager reports ma_icon as the app's application icon.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.ma_icon));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName callScreen = new ComponentName("com.android.server.telecom", "com.android.server.telecom.components.UserCallActivity");
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(callScreen);
        // The filter needs ACTION_CALL, the DEFAULT category and the tel scheme, so an intent such
        // as ACTION_CALL on tel:555 resolves to the call screen; addActivityIfNotPresent avoids
        // adding the activity twice.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(callScreen, call);
    }

    /** Bluetooth on, the braille display bonded, and the permission to connect to it granted. */
    public static void pairBrailleDisplay(Application app) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The connect permission is granted and the adapter turned on, and the bonded set is
        // replaced by just the display, so getBondedDevices returns that one device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(BRAILLE_DISPLAY)));
    }

    /** The display's side of its serial link with the phone. */
    public static BluetoothSocket brailleDisplay() throws IOException {
        // Creates an RFCOMM socket to the display's service record with the given UUID; creation
        // may throw IOException.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BRAILLE_DISPLAY)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }
}
