/*
 * Drives the calendar activity under Robolectric against a real calendar content provider,
 * registered in setUp with one local owner calendar, and checks what the app stores and what it
 * speaks. The helpers press keys, open the options menu and pick items by their shown text, click
 * dialog buttons and query provider tables. Each helper idles the main looper afterwards so the
 * next step sees the result. The single test runs in a fixed order: month navigation, creating an
 * event, finding it in the month, agenda, day and week views, editing it and deleting it. Each
 * step relies on the state the previous one left.
 */
package es.cylatro.android.app.ma.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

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

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.Services;
import es.cylatro.android.app.ma.contacts.MAContactsPickerActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleDatePickerCF;
import es.cylatro.android.lib.accessibility.view.AccessibleGridView;
import es.cylatro.android.app.ma.ScreenDriver;
import es.cylatro.android.app.ma.SpokenOutput;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

/** The calendar's views, and an event added, viewed, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MACalendarTest {
    /**
     * Created after the speech service is bound and closed in tearDown; the test calls spoken()
     * both to check speech and to discard what was said so far.
     */
    private SpokenOutput speech;
    private Application app;
    /**
     * Every cursor opened by rows() is collected here so tearDown can close them all; the test
     * body never closes one itself.
     */
    private final List<Cursor> cursors = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must come before adding the calendar and starting the activity, so that both the
        // activity's writes and rows() go to this provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        // Gives the provider one calendar with owner access before the activity starts.
        CalendarProvider.addLocalCalendar(app, "Local", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        Services.bindSpeechAndBraille(app);
        speech = new SpokenOutput();
    }

    @After
    public void tearDown() {
        for (Cursor c : cursors)
            c.close();
        speech.close();
    }

    private List<String> spoken() {
        return speech.spoken();
    }

    private static void idle() {
        ScreenDriver.idle(10);
    }

    private static void key(MACalendarActivity activity, int keyCode) {
        ScreenDriver.key(activity, keyCode, 10);
    }

    private static void menu(MACalendarActivity activity, String option) {
        key(activity, KeyEvent.KEYCODE_MENU);
        choose((AccessibleOptionsMenu) ShadowDialog.getLatestDialog(), option);
    }

    private static void choose(AccessibleOptionsMenu menu, String option) {
        ListAdapter items = menu.getListView().getAdapter();
        int position = 0;
        // The search has no bound, so the option text must be in the menu.
        while (!items.getItem(position).toString().equals(option))
            position++;
        // Clicks with a null view but the adapter's own position and id, the same pair a real tap
        // passes; the idle then lets the chosen action run.
        menu.getListView().performItemClick(null, position, items.getItemId(position));
        idle();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** The provider's rows of a table, on the first one; closed after the test. */
    private Cursor rows(String table) {
        // Queries every column of every row with no selection or order; callers read columns only
        // after a row was written, and on an empty table they use only getCount.
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null);
        c.moveToFirst();
        cursors.add(c);
        return c;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static void open(AccessibleGridView grid) {
        // Clicks the grid's selected position, like pressing enter on the focused cell.
        grid.performItemClick(null, grid.getSelectedItemPosition(), 0);
        idle();
    }

    @Test
    public void viewsAndEventLifeCycle() throws Exception {
        // Remembered so the code after setup can tell whether a new dialog appeared at start-up.
        Dialog before = latest();
        MACalendarActivity activity = Robolectric.buildActivity(MACalendarActivity.class).setup().get();
        // Waits up to 300 rounds of idling plus a 10 ms sleep, about 3 s, because the grid is
        // inflated only after setup returns.
        for (int i = 0; i < 300 && activity.findViewById(R.id.calendar_gridview) == null; i++) {
            idle();
            Thread.sleep(10);
        }
        // Only a new dialog that is still showing gets its positive button pressed; if none
        // appeared, nothing is pressed.
        if (latest() != before && latest().isShowing())
            latest().findViewById(android.R.id.button1).performClick();
        idle();
        AccessibleGridView grid = (AccessibleGridView) activity.findViewById(R.id.calendar_gridview);
        TextView title = (TextView) activity.findViewById(R.id.calendar_view_title);

        // Month view: weekday names, then the days; next and previous move by a month
        menu(activity, app.getString(R.string.calendar_month_view));
        // The title names the shown month, so next and then previous must bring back exactly this
        // text.
        String month = title.getText().toString();
        assertEquals(7, grid.getNumColumns());
        activity.findViewById(R.id.calendar_next_button).performClick();
        assertTrue(!month.equals(title.getText().toString()));
        activity.findViewById(R.id.calendar_previous_button).performClick();
        assertEquals(month, title.getText().toString());
        // Discards the speech so far, so the later checks only see speech from the event steps.
        spoken();

        // A new event on the focused day, with a reminder and an invitee picked from contacts
        menu(activity, app.getString(R.string.calendar_new_event));
        // The new-event dialog is the newest dialog right after the menu choice.
        Dialog edit = latest();
        ((EditText) edit.findViewById(R.id.calendar_subject_edit)).setText("Dentist");
        // A letter typed in the year leaves it as it was
        EditText year = ((AccessibleDatePickerCF) edit.findViewById(R.id.calendar_date_from_datepicker)).getYearEdit();
        String thisYear = year.getText().toString();
        year.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(thisYear, year.getText().toString());
        ((AccessibleTimePickerCF) edit.findViewById(R.id.calendar_time_from_timepicker)).setCurrentHour(9);
        ((AccessibleTimePickerCF) edit.findViewById(R.id.calendar_time_to_timerpicker)).setCurrentHour(10);
        // Enter on the spinner opens its choices as an options menu, which becomes the latest
        // dialog.
        edit.findViewById(R.id.calendar_reminder_spinner).onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AccessibleOptionsMenu reminders = (AccessibleOptionsMenu) latest();
        // The option text is "1 " followed by the hours string; the reminders table then holds 60
        // minutes.
        choose(reminders, "1 " + app.getString(R.string.calendar_hours));
        reminders.getOKButton().performClick();
        click(edit, R.id.calendar_add_invitation_button);
        // The add-invitation button starts the contacts picker for a result, and the test answers
        // in its place with an email address extra.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MAContactsPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("email_address", "ana@example.org"));
        // OK writes the event, its reminder and its attendee; each table holds only this one row,
        // so reading the first row of each is enough.
        click(edit, R.id.calendar_new_event_ok_button);
        Cursor event = rows("events");
        assertEquals("Dentist", event.getString(event.getColumnIndex("title")));
        // Kept so the agenda entry can be matched against the stored event.
        int id = event.getInt(event.getColumnIndex("_id"));
        Cursor reminder = rows("reminders");
        assertEquals(60, reminder.getInt(reminder.getColumnIndex("minutes")));
        Cursor attendee = rows("attendees");
        assertEquals("ana@example.org", attendee.getString(attendee.getColumnIndex("attendeeEmail")));

        // The day's cell counts it and opens the agenda of that day on it
        MACalendarGridEntry day = (MACalendarGridEntry) grid.getSelectedItem();
        // The count is appended as ", 1" directly followed by the entries string, with no space in
        // between.
        assertTrue(day.getSpeakText().endsWith(", 1" + app.getString(R.string.calendar_entries)));
        assertTrue(spoken().contains(day.getSpeakText()));
        // Opening the day switches to its agenda with the event selected.
        open(grid);
        MACalendarGridEntry entry = (MACalendarGridEntry) grid.getSelectedItem();
        assertEquals(id, entry.getEventId());
        // The agenda speaks the subject followed by the start hour, 9, set above.
        assertTrue(spoken().stream().anyMatch(line -> line.startsWith("Dentist 9")));

        // Viewing offers Edit and Delete; editing changes the event
        open(grid);
        Dialog view = latest();
        // The view dialog of the event shows the Delete button.
        assertEquals(View.VISIBLE, view.findViewById(R.id.calendar_delete_button).getVisibility());
        click(view, R.id.calendar_edit_button);
        edit = latest();
        EditText subject = (EditText) edit.findViewById(R.id.calendar_subject_edit);
        assertEquals("Dentist", subject.getText().toString());
        subject.setText("Dentist, second visit");
        click(edit, R.id.calendar_new_event_ok_button);
        // Queried again so the title is read as stored after the edit.
        event = rows("events");
        assertEquals("Dentist, second visit", event.getString(event.getColumnIndex("title")));

        // The day view has 24 hour rows, the week view seven days
        menu(activity, app.getString(R.string.calendar_day_view));
        // One row per hour; the event at 9:00 puts its count on row 9.
        assertEquals(24, grid.getCount());
        assertTrue(grid.getItemAtPosition(9).toString().endsWith(", 1" + app.getString(R.string.calendar_entries)));
        menu(activity, app.getString(R.string.calendar_week_view));
        assertEquals(7, grid.getCount());
        // The week view's selected day is the event's day, so it carries the same count.
        assertTrue(grid.getSelectedItem().toString().endsWith(", 1" + app.getString(R.string.calendar_entries)));

        // Deleting removes it from the provider and from the agenda
        menu(activity, app.getString(R.string.calendar_agenda_view));
        open(grid);
        click(latest(), R.id.calendar_delete_button);
        // Both the provider's events table and the agenda grid must end up empty.
        assertEquals(0, rows("events").getCount());
        assertEquals(0, grid.getCount());
    }
}
