/*
 * Drives the clock screen, the alarm editor, the ring screen and the alarm receivers under
 * Robolectric. It checks three things: the alarm list read back through MAAlarmManager, the alarms
 * set on the shadow AlarmManager, and the speech produced. Expected trigger times are computed
 * from the current clock, so the tests hold on any day. Times are compared in whole seconds and
 * sorted, so the order in which alarms were set and millisecond differences don't matter. Tests
 * fire scheduled alarms through the shadow, which delivers their PendingIntents, then read the
 * next started activity to learn whether a ring screen was launched.
 */
package es.cylatro.android.app.ma.clock;

import static es.cylatro.android.app.ma.ScreenDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.ScreenDriver;
import es.cylatro.android.app.ma.Services;
import es.cylatro.android.app.ma.SpokenOutput;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

/**
 * The clock screen started as the home screen starts it, with the real speech service;
 * Robolectric's AlarmManager holds what the app sets and fires it back to the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MAClockTest {
    private SpokenOutput speech;
    private Application app;
    /**
     * Shadow of the system AlarmManager: it keeps what the app schedules and can fire it on
     * demand.
     */
    private ShadowAlarmManager alarms;
    /**
     * Reads and writes the same alarm store the app uses; closed in tearDown.
     */
    private MAAlarmManager store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Services.bindSpeechAndBraille(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        store = new MAAlarmManager(app);
        speech = new SpokenOutput();
    }

    @After
    public void tearDown() {
        speech.close();
        store.close();
    }

    private List<String> spoken() {
        return speech.spoken();
    }

    private static void key(Activity activity, int keyCode) {
        ScreenDriver.key(activity, keyCode, 10);
    }

    /** Starts the activity, waits for its screen and accepts the licence message (once a process). */
    private <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent, int viewId) throws Exception {
        // Remembered so a dialog that is new after setup can be told apart from older ones.
        Dialog before = ShadowDialog.getLatestDialog();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Up to 1000 rounds of a 10 ms idle plus a 10 ms sleep, waiting until the given view
        // exists.
        for (int i = 0; i < 1000 && controller.get().findViewById(viewId) == null; i++) {
            idle(10);
            Thread.sleep(10);
        }
        Dialog licence = ShadowDialog.getLatestDialog();
        // Presses the positive button only on a dialog that appeared during this start and still
        // shows; later starts find no new dialog and press nothing.
        if (licence != before && licence.isShowing())
            licence.findViewById(android.R.id.button1).performClick();
        idle(10);
        // Drains the start-up speech so tests see only what follows.
        spoken();
        return controller;
    }

    /** The weekday option of today in the editor (1 Monday ... 7 Sunday); its bit is 1 << (option - 1). */
    private static int todayOption(int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        // Maps Calendar's Sunday-first DAY_OF_WEEK to Monday-first options: Monday 2 gives
        // (2+5)%7+1 = 1, Saturday 7 gives 6, Sunday 1 gives 7.
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /** The next time the clock shows hour:minute: today if still ahead, else tomorrow. */
    private static long next(int hour, int minute, int days) {
        // Builds today's date at hour:minute with zero seconds, then adds the given days.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Only with days 0 is a time already past moved to tomorrow; for example, at 15:00
        // next(14, 0, 0) is tomorrow 14:00, while next(7, 30, 1) is always tomorrow 7:30.
        if (days == 0 && c.getTimeInMillis() < System.currentTimeMillis())
            days = 1;
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private static long seconds(long millis) {
        // Integer division drops the milliseconds, so times within the same second compare equal.
        return millis / 1000;
    }

    /** The times in seconds, sorted. */
    private static List<Long> times(long... millis) {
        List<Long> times = new ArrayList<>();
        for (long m : millis)
            times.add(seconds(m));
        // A null comparator sorts in natural order, ascending.
        times.sort(null);
        return times;
    }

    /** Fills the open editor and presses OK; days are editor options, opened and confirmed in its menu. */
    private void save(String name, int hour, int minute, Boolean active, int... days) {
        // Expects the editor to be the latest dialog, opened by the new-alarm button or a list
        // click just before.
        AlarmEditDialog dialog = (AlarmEditDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.clock_alarmdescription_edit)).setText(name);
        AccessibleTimePickerCF time = (AccessibleTimePickerCF) dialog.findViewById(R.id.clock_alarmtime_picker);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        // With no days the recurrence is left as the editor has it, which for a new alarm stores
        // no repeat.
        if (days.length > 0) {
            AccessibleSpinnerMultiple repeat = (AccessibleSpinnerMultiple) dialog.findViewById(R.id.clock_alarmrecurrence_spinner);
            repeat.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
            // Each day is clicked at the list position, and with the id, equal to its option
            // number.
            for (int day : days)
                menu.getListView().performItemClick(null, day, day);
            menu.getOKButton().performClick();
        }
        // Null leaves the active checkbox as the editor set it.
        if (active != null)
            ((CheckBox) dialog.findViewById(R.id.clock_activealarm_checkbox)).setChecked(active);
        dialog.findViewById(R.id.clock_editalarm_okbutton).performClick();
        idle(10);
    }

    /** Opens the quick menu, chooses the option and answers yes. */
    private void menuYes(Activity activity, int option) {
        key(activity, KeyEvent.KEYCODE_MENU);
        AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int position = 0;
        // Matches the resolved string of the given resource id; the search has no bound, so the
        // option must be present.
        while (!items.getItem(position).toString().equals(app.getString(option)))
            position++;
        menu.getListView().performItemClick(null, position, items.getItemId(position));
        idle(10);
        // The chosen option asks for confirmation, answered with the positive button of the newest
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(10);
    }

    private List<MAAlarmEntry> stored() {
        ArrayList<MAAlarmEntry> list = new ArrayList<>();
        store.readAlarmList(list);
        return list;
    }

    private ScheduledAlarm scheduled(String action) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    /** The trigger times of the alarms set on the alarm manager, in seconds, sorted. */
    private List<Long> triggers() {
        // Copies each trigger time in milliseconds so that times() converts them to seconds and
        // sorts them.
        long[] millis = new long[alarms.getScheduledAlarms().size()];
        for (int i = 0; i < millis.length; i++)
            millis[i] = alarms.getScheduledAlarms().get(i).getTriggerAtMs();
        return times(millis);
    }

    @Test
    public void alarmsAreListedEditedFiredSnoozedAndDeleted() throws Exception {
        ActivityController<MAClockActivity> controller = start(MAClockActivity.class, null, R.id.clock_newalarm_button);
        MAClockActivity clock = controller.get();
        // Losing and regaining focus makes the screen announce itself; after the idle exactly the
        // title, then the focused button and its role, have been spoken.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        idle(600);
        assertEquals(Arrays.asList("Clock", "New alarm", "button"), spoken());
        key(clock, KeyEvent.KEYCODE_DPAD_UP);
        String now = ((TextView) clock.findViewById(R.id.clock_ClockTime)).getText().toString();
        // Up moves focus to the shown time, which is spoken with each ":" read as " colon ".
        assertEquals(Arrays.asList(now.replace(":", " colon ")), spoken());
        key(clock, KeyEvent.KEYCODE_DPAD_DOWN);

        // A repeating alarm (today and tomorrow) and a one-shot one
        clock.findViewById(R.id.clock_newalarm_button).performClick();
        // Repeats on today's and tomorrow's weekdays.
        save("Wake up", 7, 30, null, todayOption(0), todayOption(1));
        assertTrue(spoken().contains("Alarm set"));
        clock.findViewById(R.id.clock_newalarm_button).performClick();
        save("Nap", 14, 0, null);
        List<MAAlarmEntry> list = stored();
        // The store lists Nap first, even though it was added second.
        assertEquals("Nap, 2:00 PM, active", list.get(0).toString());
        assertEquals("Wake up, 7:30 AM, repeating, active", list.get(1).toString());
        // Minus binds tighter than shift, so each term is 1 << (option - 1); for example, options
        // 3 and 4 give 4 | 8 = 12.
        assertEquals((1 << todayOption(0) - 1) | (1 << todayOption(1) - 1), list.get(1).getRecurrenceFlags());
        // Both are set at their next time: 7:30 falls on a repeat day whether it is next today or
        // tomorrow, and 14:00 is set for its next time.
        assertEquals(times(next(7, 30, 0), next(14, 0, 0)), triggers());

        // The list speaks the focused alarm; editing the one-shot alarm turns it off
        ListView listView = clock.getListView();
        spoken();
        key(clock, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down enters the list, which speaks its role and then the focused item with its position.
        assertEquals(Arrays.asList("list", "Nap, 2 colon 00 PM, active 1 of 2"), spoken());
        // Item 0 is Nap; saving it inactive cancels its system alarm, leaving only the repeating
        // one scheduled.
        listView.performItemClick(null, 0, 0);
        save("Nap", 14, 0, false);
        assertTrue(spoken().contains("Alarm saved, not active"));
        assertFalse(stored().get(0).isActive());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The alarm manager fires the repeating alarm: re-armed for tomorrow, and it rings today
        ScheduledAlarm wake = alarms.getScheduledAlarms().get(0);
        alarms.fireAlarm(wake);
        idle(10);
        // Firing re-arms it for tomorrow's 7:30, since tomorrow's weekday is also set.
        assertEquals(seconds(next(7, 30, 1)), seconds(alarms.getScheduledAlarms().get(0).getTriggerAtMs()));
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmFireActivity.class.getName(), ring.getComponent().getClassName());
        AlarmFireActivity fire = start(AlarmFireActivity.class, ring, R.id.clock_alarm_fire_description).get();
        assertEquals("Wake up", ((TextView) fire.findViewById(R.id.clock_alarm_fire_description)).getText().toString());
        // Enter repeats the alarm's name as speech.
        key(fire, KeyEvent.KEYCODE_ENTER);
        assertEquals(Arrays.asList("Wake up"), spoken());

        // Up snoozes: ten minutes later the snooze fires the same alarm again; down dismisses it
        key(fire, KeyEvent.KEYCODE_DPAD_UP);
        // The 2100 ms wait lets the snooze message be spoken and the ring screen finish.
        idle(2100);
        assertEquals(Arrays.asList("Alarm snoozed for 10 minutes"), spoken());
        assertTrue(fire.isFinishing());
        ScheduledAlarm snooze = scheduled(AlarmReceiver.MA_SNOOZE_ITENT_ACTION);
        // A delta of 5 is passed, so the snooze must be 600 s ahead within 5 s.
        assertEquals(600, seconds(snooze.getTriggerAtMs() - System.currentTimeMillis()), 5);
        alarms.fireAlarm(snooze);
        idle(10);
        ring = shadowOf(app).getNextStartedActivity();
        // The snooze starts the ring screen again with the same name extra.
        assertEquals("Wake up", ring.getStringExtra("NAME"));
        fire = start(AlarmFireActivity.class, ring, R.id.clock_alarm_fire_description).get();
        key(fire, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(fire.isFinishing());

        // Delete the focused alarm, then all, each after confirmation
        menuYes(clock, R.string.clock_delete_alarm);
        assertEquals(1, stored().size());
        assertEquals("Wake up", stored().get(0).getName());
        key(clock, KeyEvent.KEYCODE_DPAD_DOWN);
        menuYes(clock, R.string.clock_delete_allalarms);
        assertEquals(0, stored().size());
        assertEquals(0, listView.getCount());
        // No alarm with the alarm action is left on the alarm manager.
        assertNull(scheduled(AlarmReceiver.MA_ALARM_ACTION));
    }

    /** Stores an alarm as the editor does and sets the system alarms again. */
    private MAAlarmEntry add(String name, int hour, int minute, int days, boolean active) {
        // Writes through the store and then sets the system alarms, so entries exist and are
        // scheduled before any activity starts.
        MAAlarmEntry entry = new MAAlarmEntry(app);
        entry.setName(name);
        entry.setHour(hour);
        entry.setMinute(minute);
        entry.setRecurrenceFlags(days);
        entry.setActive(active);
        store.addAlarmToDB(entry);
        store.updateSystemAlarms();
        return entry;
    }

    private ScheduledAlarm scheduled(MAAlarmEntry entry) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("ID", -1) == entry.getId())
                return alarm;
        return null;
    }

    /** Fires the entry's alarm; returns the name the ring screen was started with, or null. */
    private String fire(MAAlarmEntry entry) {
        alarms.fireAlarm(scheduled(entry));
        idle(10);
        // Null means firing the alarm started no ring screen.
        Intent ring = shadowOf(app).getNextStartedActivity();
        return ring == null ? null : ring.getStringExtra("NAME");
    }

    @Test
    public void oneShotAlarmTurnsOffAndRepeatingAlarmRingsOnItsDaysAndIsSetForTomorrow() throws Exception {
        // Bit masks for today's and tomorrow's weekdays, bit n-1 for option n.
        int today = 1 << todayOption(0) - 1, tomorrow = 1 << todayOption(1) - 1;
        MAAlarmEntry once = add("Once", 8, 0, MAAlarmEntry.RECURRENCE_NONE, true);
        // 0x7F covers the seven weekday bits, so clearing today's bit leaves every day but today.
        MAAlarmEntry notToday = add("Not today", 9, 15, 0x7F & ~today, true);
        MAAlarmEntry daily = add("Today", 10, 45, today | tomorrow, true);
        ActivityController<MAClockActivity> clock = start(MAClockActivity.class, null, R.id.clock_newalarm_button);
        // The list shows Once third.
        assertEquals("Once, 8:00 AM, active", clock.get().getListView().getItemAtPosition(2).toString());

        // A one-shot alarm rings, then is stored inactive and left unscheduled.
        assertEquals("Once", fire(once));
        assertFalse(store.readAlarmEntry(once.getId()).isActive());
        assertNull(scheduled(once));
        // Pausing and resuming makes the list show the stored change.
        clock.pause().resume();
        assertEquals("Once, 8:00 AM, not active", clock.get().getListView().getItemAtPosition(2).toString());

        // An alarm whose days exclude today fires without ringing, stays active and is set for
        // tomorrow's time.
        assertNull(fire(notToday));
        assertEquals(seconds(next(9, 15, 1)), seconds(scheduled(notToday).getTriggerAtMs()));
        assertTrue(store.readAlarmEntry(notToday.getId()).isActive());

        assertEquals("Today", fire(daily));
        assertEquals(seconds(next(10, 45, 1)), seconds(scheduled(daily).getTriggerAtMs()));
        // Once no longer scheduled leaves the other two.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void snoozeCancelledByDownBeforeItIsSetSetsNothing() throws Exception {
        MAAlarmEntry entry = add("Tea", 16, 0, MAAlarmEntry.RECURRENCE_NONE, true);
        // Starts the ring screen directly with the NAME and ID extras, without firing any alarm.
        Intent ring = new Intent(app, AlarmFireActivity.class).putExtra("NAME", "Tea").putExtra("ID", entry.getId());
        ActivityController<AlarmFireActivity> controller = start(AlarmFireActivity.class, ring, R.id.clock_alarm_fire_description);
        // Down right after up cancels the snooze; the activity is then destroyed and the 2100 ms
        // idle passes without any snooze being set.
        key(controller.get(), KeyEvent.KEYCODE_DPAD_UP);
        key(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        idle(2100);
        assertTrue(spoken().contains("Snooze cancelled"));
        assertNull(scheduled(AlarmReceiver.MA_SNOOZE_ITENT_ACTION));
    }

    @Test
    public void bootSetsEveryActiveAlarmAtItsNextTime() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        // Monday-only, at a time one minute in the past.
        add("Past", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), MAAlarmEntry.RECURRENCE_MONDAY, true);
        add("Later", 23, 59, MAAlarmEntry.RECURRENCE_NONE, true);
        add("Off", 6, 0, MAAlarmEntry.RECURRENCE_NONE, false);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();

        // cancelAll emptied the shadow, so only the broadcasts can set alarms; a time change sets
        // nothing here.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle(10);
        assertEquals(0, alarms.getScheduledAlarms().size());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        // Boot sets both active alarms at the next occurrence of their time, tomorrow for the past
        // one even though it repeats only on Mondays; the inactive one is not set.
        assertEquals(times(next(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 0), next(23, 59, 0)), triggers());
    }
}
