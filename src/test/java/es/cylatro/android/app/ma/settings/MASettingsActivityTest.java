/*
 * Opens MASettingsActivity as the home screen does and drives it with real key events sent to
 * whichever window is in front. Assertions cover speech, the media players Robolectric creates,
 * the defaults RingtoneManager stores, the audio manager and shared preferences. PhoneTones serves
 * Robolectric's media store under the MediaStore authority as the internal volume, and
 * ShadowVibrateSetting keeps the vibrate settings. setUp installs the provider, records every
 * player created and adds three tones before any screen opens.
 */
package es.cylatro.android.app.ma.settings;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import es.cylatro.android.app.ma.ScreenDriver;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;

/**
 * The phone settings opened as the home screen opens them: tones listed, played and set,
 * ringer mode and vibration through the audio manager, call screen options stored for the
 * background service, the home chooser; then the ringer mode mapping, the tone menus and the
 * screens the activity intercepts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MASettingsActivityTest.ShadowVibrateSetting.class)
public class MASettingsActivityTest {
    private ScreenDriver driver;
    /**
     * Every player created, in creation order; the last one belongs to the tone being played.
     */
    private final List<ShadowMediaPlayer> played = new ArrayList<>();
    private Uri bells, chimes, ding;

    /** The phone's tones: Robolectric's media store (one volume) as the internal volume, where the system tones are. */
    public static class PhoneTones extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; setUp fills it in before the
         * provider is registered.
         */
        static FakeMediaProvider store;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the internal volume holds tones. Any other volume gets an empty cursor with the
            // asked columns, so lookups there find nothing.
            return uri.getPathSegments().get(0).equals("internal") ? store.query(uri, projection, selection, args, order) : new MatrixCursor(projection);
        }
        public Uri insert(Uri uri, ContentValues values) { return store.insert(uri, values); }
        public String getType(Uri uri) { return store.getType(uri); }
        /**
         * Delete and update change nothing and report 0 rows.
         */
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The audio service's vibrate settings, which Robolectric's audio manager does not keep: two bits a type, as the service keeps them. */
    @Implements(AudioManager.class)
    public static class ShadowVibrateSetting extends ShadowAudioManager {
        /**
         * Type t is kept in bits 2t and 2t+1. The value is static and cleared by the Resetter
         * between tests.
         */
        static int settings;
        /**
         * Clears the type's two bits, then sets the new value there. Setting ringer (type 0) to on
         * (1) from 0 gives 0 & ~3 | 1 = 1.
         */
        @Implementation protected void setVibrateSetting(int type, int setting) { settings = settings & ~(3 << type * 2) | setting << type * 2; }
        /**
         * With 1 stored, type 1 (notification) reads 1 >> 2 & 3 = 0, which is off, as the first
         * test expects.
         */
        @Implementation protected int getVibrateSetting(int type) { return settings >> type * 2 & 3; }
        @Resetter public static void resetSettings() { settings = 0; }
    }

    @Before
    public void setUp() {
        driver = new ScreenDriver();
        PhoneTones.store = Robolectric.buildContentProvider(FakeMediaProvider.class).create().get();
        Robolectric.setupContentProvider(PhoneTones.class, MediaStore.AUTHORITY);
        // Every player the screen creates is added to played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        bells = tone("Bells", "is_ringtone");
        chimes = tone("Chimes", "is_ringtone");
        ding = tone("Ding", "is_notification");
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private Uri tone(String title, String kind) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".ogg");
        values.put(kind, 1);
        // The insert goes through PhoneTones into the store, which returns the tone's Uri.
        Uri uri = driver.app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        // Each tone is given media info, 1000 ms long with no preparation delay, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(driver.app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return uri;
    }

    private MASettingsActivity open() throws Exception {
        Intent open = new Intent().setClassName(driver.app.getPackageName(), MASettingsActivity.class.getName());
        MASettingsActivity screen = driver.start(MASettingsActivity.class, open);
        // Drops what was spoken on opening.
        driver.spoken();
        return screen;
    }

    /** Presses a key in the window in front (a shown menu or message, else the screen); returns what was spoken. */
    private List<String> press(MASettingsActivity screen, int... keyCodes) {
        for (int keyCode : keyCodes) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog can return a dialog already closed, so keys go to the screen unless
            // that dialog is still showing.
            View window = (dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.getWindow()).getDecorView();
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            // Half a second of looper time after each key lets speech and menus settle before the
            // next key.
            ScreenDriver.idle(500);
        }
        return driver.spoken();
    }

    private static String last(List<String> spoken) {
        // Throws if nothing was spoken.
        return spoken.get(spoken.size() - 1);
    }

    private ShadowMediaPlayer playing() {
        ShadowMediaPlayer player = played.get(played.size() - 1);
        // Also asserts that the newest player is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        return player;
    }

    private Uri defaultTone(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(driver.app, type);
    }

    @Test
    public void tonesRingerVibrationCallScreenAndHomeChooser() throws Exception {
        MASettingsActivity screen = open();
        AudioManager audio = screen.getSystemService(AudioManager.class);

        // Ringtones: each one spoken, then played; Enter sets it as the phone's ringtone
        assertEquals(Arrays.asList("Bells 1 of 2"), press(screen, KEYCODE_DPAD_CENTER));
        assertEquals(DataSource.toDataSource(driver.app, bells), playing().getDataSource());
        assertEquals(Arrays.asList("Chimes 2 of 2"), press(screen, KEYCODE_DPAD_DOWN));
        assertEquals(DataSource.toDataSource(driver.app, chimes), playing().getDataSource());
        // Moving to another tone ends the previous player.
        assertEquals(ShadowMediaPlayer.State.END, played.get(0).getState());
        press(screen, KEYCODE_DPAD_CENTER);
        assertEquals(chimes, defaultTone(RingtoneManager.TYPE_RINGTONE));

        // Notification tones
        assertEquals(Arrays.asList("Notification tone 2 of 13"), press(screen, KEYCODE_DPAD_DOWN));
        assertEquals(Arrays.asList("Ding 1 of 1"), press(screen, KEYCODE_DPAD_CENTER));
        press(screen, KEYCODE_DPAD_CENTER);
        assertEquals(ding, defaultTone(RingtoneManager.TYPE_NOTIFICATION));

        // Ringer mode and vibration reach the audio manager
        assertEquals(Arrays.asList("Ringer mode, Normal 3 of 13"), press(screen, KEYCODE_DPAD_DOWN));
        assertEquals("Normal 1 of 3", last(press(screen, KEYCODE_DPAD_CENTER)));
        // Normal, Silent and Vibrate are rows 1 to 3; choosing one speaks its name.
        assertEquals(Arrays.asList("Silent 2 of 3", "Vibrate 3 of 3", "Vibrate"), press(screen, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // A checkbox speaks its new state when toggled.
        assertEquals(Arrays.asList("Vibrate on calls, not checked 4 of 13", "checked"), press(screen, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER));
        assertEquals(AudioManager.VIBRATE_SETTING_ON, audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
        assertEquals(AudioManager.VIBRATE_SETTING_OFF, audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));

        // The call screen options are stored where the background service reads them
        assertEquals(Arrays.asList("Vibrate on notifications, not checked 5 of 13", "Call screen 6 of 13"), press(screen, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN));
        // Entering Call screen speaks its title, "list", then its first row.
        assertEquals(Arrays.asList("Call screen", "list", "Use the system call screens, not checked 1 of 2"), press(screen, KEYCODE_DPAD_CENTER));
        // The second row, the volume-keys option, is checked.
        press(screen, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertTrue(AccessiblePreferenceUtil.getCommonSharedPreferences(driver.app).getBoolean("settings_phone_usevolumekeysforcalls", false));
        assertFalse(AccessiblePreferenceUtil.getCommonSharedPreferences(driver.app).getBoolean("settings_phone_usesystemcallscreens", true));

        // Default launcher: after the warning, the home chooser is asked for and the fake home is off again
        press(screen, KEYCODE_BACK);
        // Back at the top level, six more rows down reach the default launcher entry.
        for (int i = 0; i < 6; i++)
            press(screen, KEYCODE_DPAD_DOWN);
        press(screen, KEYCODE_DPAD_CENTER);
        // Confirms the warning shown before the home chooser.
        ScreenDriver.answer(android.R.id.button1);
        // Started from the application context, so the record is read there.
        Intent home = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // FakeHome is disabled again once the chooser has been asked for.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                driver.app.getPackageManager().getComponentEnabledSetting(new ComponentName(driver.app, FakeHome.class)));
    }

    @Test
    public void ringerModeListFollowsTheAudioManager() throws Exception {
        AudioManager audio = driver.app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        MASettingsActivity screen = open();
        // The row shows the mode set on the audio manager before opening.
        assertEquals(Arrays.asList("Notification tone 2 of 13", "Ringer mode, Vibrate 3 of 13"), press(screen, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN));
        // The menu opens on the current mode, Vibrate, row 3.
        assertEquals("Vibrate 3 of 3", last(press(screen, KEYCODE_DPAD_CENTER)));
        assertEquals(Arrays.asList("Silent 2 of 3", "Silent"), press(screen, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("Silent 2 of 3", last(press(screen, KEYCODE_DPAD_CENTER)));
        assertEquals(Arrays.asList("Normal 1 of 3", "Normal"), press(screen, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void toneMenuStartsOnThePhonesToneAndBackKeepsIt() throws Exception {
        RingtoneManager.setActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE, chimes);
        MASettingsActivity screen = open();
        // The menu opens on the stored ringtone, Chimes, not on row 1.
        assertEquals(Arrays.asList("Chimes 2 of 2"), press(screen, KEYCODE_DPAD_CENTER));
        ShadowMediaPlayer player = playing();
        // Back closes the menu and ends the player without changing the stored ringtone.
        press(screen, KEYCODE_BACK);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(chimes, defaultTone(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void toneAndLauncherScreensAreInterceptedOthersEntered() throws Exception {
        MASettingsActivity screen = open();
        for (String key : new String[] {"settings_phone_ringtoneselectionscreen", "settings_phone_notificationselectionscreen"}) {
            // These screens are not entered; a menu of the matching tones is shown instead, two
            // ringtones or one notification tone.
            assertFalse(screen.canEnterScreen((PreferenceScreen) screen.findPreference(key)));
            AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
            assertEquals(key.contains("ringtone") ? 2 : 1, menu.getListView().getCount());
            menu.cancel();
        }
        // The launcher screen is not entered either. Declining its warning starts nothing and
        // leaves FakeHome in its default state.
        assertFalse(screen.canEnterScreen((PreferenceScreen) screen.findPreference("settings_ma_setdefaultlauncher")));
        ScreenDriver.answer(android.R.id.button2);
        assertNull(shadowOf(driver.app).getNextStartedActivity());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                driver.app.getPackageManager().getComponentEnabledSetting(new ComponentName(driver.app, FakeHome.class)));
        // Any other screen is entered normally.
        assertTrue(screen.canEnterScreen((PreferenceScreen) screen.findPreference("accessibility_commonpref_phoneadvanced")));
    }
}
