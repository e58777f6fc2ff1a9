package es.cylatro.android.app.ma.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The calendar manager's conversions and the views' interval rules, against the provider stand-in.
 * Tokyo (UTC+9) makes local and UTC days differ; the UK locale starts weeks on Monday.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MACalendarRulesTest {
    private TimeZone savedZone;
    private Locale savedLocale;
    private Activity activity;
    private MACalendarManager manager;
    private MACalendarObject calendar;
    /**
     * Each layout rebuilds its entries into this one list, so a later build replaces what an
     * earlier one left.
     */
    private final ArrayList<MACalendarGridEntry> entries = new ArrayList<MACalendarGridEntry>();
    private final ArrayList<Cursor> cursors = new ArrayList<Cursor>();

    @Before
    public void setUp() {
        // The defaults are process-wide, so they are saved here and restored in tearDown, keeping
        // them from leaking into other tests.
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Locale.setDefault(Locale.UK);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        long id = CalendarProvider.addLocalCalendar(activity, "Local", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        manager = new MACalendarManager(activity);
        calendar = manager.getAvailableCalendars().get(0);
        // The calendar just added must be the first one the manager reports.
        assertEquals(String.valueOf(id), calendar.getId());
    }

    @After
    public void tearDown() {
        for (Cursor c : cursors) {
            c.close();
        }
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months count from zero, hence month - 1. clear leaves seconds and milliseconds
        // at zero, so the times compare exactly.
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    private void add(String title, long start, long end, boolean allDay, int recurrence, int reminder, String invitations) {
        MACalendarEventObject event = new MACalendarEventObject();
        event.setSubject(title);
        event.setStartDateTime(start);
        event.setEndDateTime(end);
        event.setAllDay(allDay);
        event.setCalendar(calendar);
        event.setRecurrence(recurrence);
        event.setReminder(reminder);
        event.setInvitations(invitations);
        // Every add must succeed, so a failed insert stops the test at once.
        assertTrue(manager.AddCalendarEntry(event));
    }

    private Cursor query(String path, String selection) {
        Cursor c = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/" + path),
                null, selection, null, "_id");
        // The cursor is placed on its first row so single-row checks can read columns directly. On
        // an empty result only getCount is meaningful.
        c.moveToFirst();
        cursors.add(c);
        return c;
    }

    private static String text(MACalendarGridEntry entry) {
        return entry.getSpeakText();
    }

    @Test
    public void dayRowsCountEventsAtHourEdgesAndAllDayEventsInEveryHour() {
        add("Meeting", at(2024, 2, 14, 9, 0), at(2024, 2, 14, 10, 0), false, 0, 0, "");
        add("Call", at(2024, 2, 14, 10, 0), at(2024, 2, 14, 10, 0), false, 0, 0, "");
        add("Holiday", at(2024, 2, 14, 1, 0), at(2024, 2, 14, 1, 0), true, 0, 0, "");
        MACalendarLayoutDay day = new MACalendarLayoutDay(activity, manager, entries);
        day.setCurrentDate(at(2024, 2, 14, 15, 0));
        day.buildGridEntries();
        // The day view has one row per hour. The meeting ends at 10:00 and is not counted in hour
        // 10, while the zero-length call at 10:00 is. The all-day holiday counts in every hour, so
        // rows 9 and 10 show 2 each and the others 1.
        assertEquals(24, entries.size());
        assertTrue(text(entries.get(0)).endsWith(", 1 entries"));
        assertTrue(text(entries.get(8)).endsWith(", 1 entries"));
        assertTrue(text(entries.get(9)).endsWith(", 2 entries"));
        assertTrue(text(entries.get(10)).endsWith(", 2 entries"));
        assertTrue(text(entries.get(23)).endsWith(", 1 entries"));

        // The agenda entries carry the calendar's access level, so Edit and Delete are offered
        MACalendarLayoutAgenda agenda = new MACalendarLayoutAgenda(activity, manager, entries);
        // The agenda holds one entry per event, three in all.
        agenda.buildGridEntries();
        assertEquals(3, entries.size());
        assertEquals(CalendarContract.Calendars.CAL_ACCESS_OWNER, entries.get(0).getAccessLevel());
    }

    @Test
    public void allDayEventsKeepTheirDayWestOfUtc() {
        // Stored at the UTC midnight of the 14th, which is still the 13th in New York
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        add("Holiday", at(2024, 2, 14, 1, 0), at(2024, 2, 14, 1, 0), true, 0, 0, "");
        MACalendarLayoutDay day = new MACalendarLayoutDay(activity, manager, entries);
        day.setCurrentDate(at(2024, 2, 14, 15, 0));
        day.buildGridEntries();
        // The holiday still fills every hour of its own local day rather than the day before.
        assertTrue(text(entries.get(0)).endsWith(", 1 entries"));
        assertTrue(text(entries.get(23)).endsWith(", 1 entries"));
        MACalendarLayoutWeek week = new MACalendarLayoutWeek(activity, manager, entries);
        week.buildGridEntries();
        // With Monday first, entry 1 is the Tuesday, which stays empty, and entry 2 is the
        // Wednesday holding the holiday.
        assertFalse(text(entries.get(1)).contains("entries"));
        assertTrue(text(entries.get(2)).endsWith(", 1 entries"));
    }

    @Test
    public void weekAndMonthRangesAndDayCells() {
        // Leap February 2024 starts on a Thursday; the 14th is a Wednesday
        add("Late", at(2024, 2, 13, 23, 0), at(2024, 2, 14, 0, 30), false, 0, 0, "");
        add("Evening", at(2024, 2, 15, 22, 0), at(2024, 2, 16, 0, 0), false, 0, 0, "");
        add("Holiday", at(2024, 2, 18, 1, 0), at(2024, 2, 18, 1, 0), true, 0, 0, "");
        MACalendarLayoutWeek week = new MACalendarLayoutWeek(activity, manager, entries);
        week.setCurrentDate(at(2024, 2, 14, 15, 0));
        // The UK locale starts the week on Monday, two days before the current Wednesday.
        assertEquals(at(2024, 2, 12, 0, 0), week.getStartDate().getTime());
        // The end is the week's last second: 23:59 plus 59 000 ms is 23:59:59.000 on Sunday.
        assertEquals(at(2024, 2, 18, 23, 59) + 59000, week.getEndDate().getTime());
        week.buildGridEntries();
        assertEquals(7, entries.size());
        // Late runs from 23:00 Tuesday to 00:30 Wednesday, so it counts on entries 1 and 2.
        // Evening ends exactly at midnight and counts only on Thursday (entry 3), leaving Friday
        // (entry 4) empty. The holiday falls on Sunday, entry 6.
        assertFalse(text(entries.get(0)).contains("entries"));
        assertTrue(text(entries.get(1)).endsWith(", 1 entries"));
        assertTrue(text(entries.get(2)).endsWith(", 1 entries"));
        // The current day's entry is the default one.
        assertTrue(entries.get(2).isDefaultEntry());
        assertTrue(text(entries.get(3)).endsWith(", 1 entries"));
        assertFalse(text(entries.get(4)).contains("entries"));
        assertTrue(text(entries.get(6)).endsWith(", 1 entries"));
        assertEquals(MACalendarGridEntry.ENTRYTYPE_DAY, entries.get(1).getEntryType());

        MACalendarLayoutMonth month = new MACalendarLayoutMonth(activity, manager, entries);
        // The leap month runs from 00:00 on its first day to the last second of day 29.
        assertEquals(at(2024, 2, 1, 0, 0), month.getStartDate().getTime());
        assertEquals(at(2024, 2, 29, 23, 59) + 59000, month.getEndDate().getTime());
        month.buildGridEntries();
        // Seven weekday names, three blank cells before Thursday the 1st, then 29 days
        assertEquals(7 + 3 + 29, entries.size());
        // Indexes 0 to 6 are the day names and 7 to 9 the blanks. The last blank is still a header
        // entry, so day cells start at index 10.
        assertEquals(MACalendarGridEntry.ENTRYTYPE_HEADER, entries.get(9).getEntryType());
        // Day n sits at index 10 + n - 1, so the current day is at 10 + 13 and the holiday, four
        // days later, is at 10 + 17.
        MACalendarGridEntry the14th = entries.get(10 + 13);
        assertTrue(the14th.isDefaultEntry());
        assertEquals(at(2024, 2, 14, 0, 0), the14th.getStartDate());
        assertTrue(text(the14th).endsWith(", 1 entries"));
        assertTrue(text(entries.get(10 + 17)).endsWith(", 1 entries"));

        month.setCurrentDate(at(2024, 12, 31, 12, 0));
        // Moving past the year's last month gives the first month of the next year.
        month.moveNext();
        assertEquals(at(2025, 1, 1, 0, 0), month.getStartDate().getTime());
        week.setCurrentDate(at(2024, 12, 31, 12, 0));
        week.moveNext();
        // The week holding the year's last day starts on a Monday, and moving on gives the
        // following Monday.
        assertEquals(at(2025, 1, 6, 0, 0), week.getStartDate().getTime());
    }

    @Test
    public void recurrenceReminderAllDayAndInvitationConversions() {
        // The edit dialog gives an all-day event as 01:00 local, end equal to start
        add("Holiday", at(2024, 2, 14, 1, 0), at(2024, 2, 14, 1, 0), true, 3, 60, "");
        // The all-day event is stored at UTC midnight of its local day, with no end, a one-day
        // duration, the UTC zone and the alarm flag set. Its reminder row keeps the 60 minutes.
        Cursor c = query("events", "title='Holiday'");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // set is called directly here, so month 1 is the zero-based second month.
        utc.set(2024, 1, 14);
        assertEquals(utc.getTimeInMillis(), c.getLong(c.getColumnIndex("dtstart")));
        assertTrue(c.isNull(c.getColumnIndex("dtend")));
        assertEquals("P1D", c.getString(c.getColumnIndex("duration")));
        assertEquals("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", c.getString(c.getColumnIndex("rrule")));
        assertEquals("UTC", c.getString(c.getColumnIndex("eventTimezone")));
        assertEquals(1, c.getInt(c.getColumnIndex("hasAlarm")));
        int holiday = c.getInt(c.getColumnIndex("_id"));
        c = query("reminders", "event_id=" + holiday);
        assertEquals(60, c.getInt(c.getColumnIndex("minutes")));

        add("Meeting", at(2024, 2, 14, 9, 0), at(2024, 2, 14, 10, 30), false, 1, 0, "a@x.org, b@y.org");
        c = query("events", "title='Meeting'");
        int meeting = c.getInt(c.getColumnIndex("_id"));
        // A timed event keeps its end and the default zone. With reminder 0 it gets no alarm flag
        // and no reminder row.
        assertEquals(at(2024, 2, 14, 10, 30), c.getLong(c.getColumnIndex("dtend")));
        assertNull(c.getString(c.getColumnIndex("rrule")));
        assertEquals("Asia/Tokyo", c.getString(c.getColumnIndex("eventTimezone")));
        assertEquals(0, c.getInt(c.getColumnIndex("hasAlarm")));
        assertEquals(0, query("reminders", "event_id=" + meeting).getCount());
        // A comma-separated list of two invitees gives two attendee rows.
        assertEquals(2, query("attendees", "event_id=" + meeting).getCount());

        // An update sets the new reminder and adds only the new invitees
        MACalendarEventObject changed = new MACalendarEventObject();
        changed.setSubject("Meeting moved");
        changed.setStartDateTime(at(2024, 2, 15, 9, 0));
        changed.setEndDateTime(at(2024, 2, 15, 10, 0));
        changed.setCalendar(calendar);
        changed.setRecurrence(5);
        changed.setReminder(10080);
        // One address here is already an attendee, so only one row is added: two plus one makes
        // the three counted below.
        changed.setInvitations("b@y.org,c@z.org");
        assertTrue(manager.UpdateCalendarEntry(changed, meeting));
        c = query("events", "_id=" + meeting);
        assertEquals("Meeting moved", c.getString(c.getColumnIndex("title")));
        assertEquals("FREQ=MONTHLY", c.getString(c.getColumnIndex("rrule")));
        // After the update the span is stored as a duration in seconds, so one hour is P3600S.
        assertEquals("P3600S", c.getString(c.getColumnIndex("duration")));
        c = query("reminders", "event_id=" + meeting);
        // Exactly one reminder row exists, holding the new minutes.
        assertEquals(1, c.getCount());
        assertEquals(10080, c.getInt(c.getColumnIndex("minutes")));
        assertEquals(3, query("attendees", "event_id=" + meeting).getCount());

        assertTrue(manager.DeleteCalendarEntry(meeting));
        assertEquals(0, query("events", "_id=" + meeting).getCount());
        // Deleting the event also removes its reminder rows.
        assertEquals(0, query("reminders", "event_id=" + meeting).getCount());
        // Only the holiday is left in the events table.
        assertEquals(1, query("events", null).getCount());
    }
}
