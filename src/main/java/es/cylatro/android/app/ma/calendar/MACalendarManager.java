/*
 * Wraps the calendar content provider, addressing tables by string path. Reads go through an
 * activity-managed query, which requires the context to be an Activity because of the cast, or
 * through a plain query for the calendar list. Add and update share one ContentValues set from
 * getEventValues. Once the event row is written, they insert the reminder and any attendees not
 * yet present under the event id. The event's recurrence option picks a rule from
 * RECURRENCE_RULES, which switches the stored end from dtend to a duration.
 */
package es.cylatro.android.app.ma.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads and writes the user's events, calendars, reminders and attendees through the system
 * calendar provider.
 */
public class MACalendarManager {
	/** Base address of the calendar provider */
	private static final String CALENDAR_URI			= "content://com.android.calendar/";
	/**
	 * A fixed 24-hour day, used for all-day ends and durations. All-day values are in UTC, where
	 * every day has this length.
	 */
	private static final long DAY_MILLIS				= 24*60*60*1000L;

	/** Recurrence rules, indexed by the recurrence option id of the edit dialog (0 none chosen, 1 single) */
	static final String[] RECURRENCE_RULES = {
		null,
		null,
		"FREQ=DAILY",
		"FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR",
		"FREQ=WEEKLY",
		"FREQ=MONTHLY",
		"FREQ=YEARLY"
	};

	/** Activity that owns the managed cursors */
	private Context context = null;

	/**
	 * The context is kept as given and cast to Activity for managed queries.
	 */
	public MACalendarManager(Context context) {
		this.context = context;
	}

	/**
	 * Queries a table of the calendar provider through the activity, which then manages the
	 * cursor along its own life cycle.
	 * 
	 * @param projection Columns to return, or null for all
	 * @param selection Selection with its values inline
	 * @param path Table path, such as "events"
	 * @param sortOrder Sort order
	 * @return The cursor with the matching rows
	 */
	public Cursor getCalendarManagedCursor(String[] projection, String selection, String path, String sortOrder) {
		// There is no selection-arguments array, so any values must be written into the selection
		// text. managedQuery ties the cursor to the activity's life cycle.
		return ((Activity)context).managedQuery(Uri.parse(CALENDAR_URI + path), projection, selection, null, sortOrder);
	}

	/**
	 * Tells if two intervals overlap; an interval of zero length coincides with the other one when
	 * it lies at its start or inside it.
	 */
	public boolean intervalCoincidence(long start1, long end1, long start2, long end2) {
		// Two cases are covered. Half-open intervals overlap: [10,20) and [15,30) match, while
		// [10,20) and [20,30) do not. Or the first interval is an instant t with start2 <= t <
		// end2: t=10 in [10,20) matches, t=20 does not. A zero-length second interval gets no such
		// case.
		return (start1 < end2 && start2 < end1) || (start1 == end1 && start1 >= start2 && start1 < end2);
	}

	/**
	 * Gets the user's calendars with their identifier, name and access level
	 * 
	 * @return The list of calendars
	 */
	public ArrayList<MACalendarObject> getAvailableCalendars() {
		ArrayList<MACalendarObject> calendars = new ArrayList<MACalendarObject>();
		String sName = "calendar_displayName";
		String sAccessLevel = "calendar_access_level";
		// Before API level 14, the calendars table is read under the older column names.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			sName = "displayName";
			sAccessLevel = "access_level";
		}
		Cursor cursor = context.getContentResolver().query(Uri.parse(CALENDAR_URI + "calendars"),
				new String[] {"_id", sName, sAccessLevel}, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// All three columns are read as strings, so the id and access level stay text, as
				// MACalendarObject keeps them.
				calendars.add(new MACalendarObject(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
			}
			cursor.close();
		}
		return calendars;
	}

	/**
	 * Adds a new event with its reminder and its invitations
	 * 
	 * @param event The event to add
	 * @return True if the event was added
	 */
	public boolean AddCalendarEntry(MACalendarEventObject event) {
		ContentResolver cr = context.getContentResolver();
		// A null uri means the insert failed, and no reminder or attendee rows are written.
		Uri uri = cr.insert(Uri.parse(CALENDAR_URI + "events"), getEventValues(event));
		if (uri == null) {
			return false;
		}
		// The new event id is parsed from the returned uri and keys the reminder and attendee
		// rows.
		long nEventId = ContentUris.parseId(uri);
		addReminder(event, nEventId);
		addAttendees(event, nEventId);
		return true;
	}

	/**
	 * Updates an event and replaces its reminder; the invitations not yet in the event are added
	 * 
	 * @param event The new values of the event
	 * @param nEventId The identifier of the event to update
	 * @return True if the event was updated
	 */
	public boolean UpdateCalendarEntry(MACalendarEventObject event, int nEventId) {
		ContentResolver cr = context.getContentResolver();
		// Zero updated rows means no such event, and reminders and attendees are left untouched.
		if (cr.update(ContentUris.withAppendedId(Uri.parse(CALENDAR_URI + "events"), nEventId),
				getEventValues(event), null, null) == 0) {
			return false;
		}
		// All reminders of the event are deleted before addReminder, so afterwards it has at most
		// the one reminder requested, or none when that is 0. Attendees are never deleted, so
		// addresses removed from the invitations remain.
		cr.delete(Uri.parse(CALENDAR_URI + "reminders"), "event_id=?", new String[] {String.valueOf(nEventId)});
		addReminder(event, nEventId);
		addAttendees(event, nEventId);
		return true;
	}

	/**
	 * Deletes an event, with its reminders and attendees
	 * 
	 * @param nEventId The identifier of the event to delete
	 * @return True if the event was deleted
	 */
	public boolean DeleteCalendarEntry(int nEventId) {
		// Returns true only when at least one row was deleted.
		return context.getContentResolver().delete(
				ContentUris.withAppendedId(Uri.parse(CALENDAR_URI + "events"), nEventId), null, null) > 0;
	}

	/**
	 * Builds the provider values of an event. All-day events are moved to the UTC midnights of their
	 * local days, ending at the midnight after their last day; recurring events keep a duration
	 * instead of an end.
	 */
	ContentValues getEventValues(MACalendarEventObject event) {
		ContentValues values = new ContentValues();
		long nStart = event.getStartDateTime();
		long nEnd = event.getEndDateTime();
		String sTimeZone = TimeZone.getDefault().getID();
		if (event.isAllDay()) {
			// For all-day events, a start on local day D becomes D at 00:00 UTC, and an end on
			// local day D+2 becomes D+3 at 00:00 UTC, so the stored range covers three whole days.
			nStart = getUTCMidnight(nStart);
			nEnd = getUTCMidnight(nEnd) + DAY_MILLIS;
			sTimeZone = "UTC";
		}
		// The calendar id is kept as text and parsed here; an id that is not numeric throws
		// NumberFormatException.
		values.put("calendar_id", Integer.parseInt(event.getCalendar().getId()));
		values.put("title", event.getSubject());
		values.put("description", event.getDescription());
		values.put("eventLocation", event.getLocation());
		values.put("dtstart", nStart);
		values.put("allDay", event.isAllDay() ? 1 : 0);
		values.put("eventTimezone", sTimeZone);
		String sRule = null;
		// Values 0 and 1, and any out-of-range value, give no rule, so the event is stored as a
		// single occurrence.
		if (event.getRecurrence() >= 0 && event.getRecurrence() < RECURRENCE_RULES.length) {
			sRule = RECURRENCE_RULES[event.getRecurrence()];
		}
		values.put("rrule", sRule);
		// Without a rule, dtend is stored and duration is cleared; with a rule, dtend is cleared
		// and duration carries the length.
		if (sRule == null) {
			values.put("dtend", nEnd);
			values.putNull("duration");
		} else {
			values.putNull("dtend");
			// The duration is written in iCalendar form. All-day events count whole days, so three
			// days gives P3D; timed events count seconds, so 90 minutes gives P5400S.
			values.put("duration", event.isAllDay() ? "P" + ((nEnd - nStart) / DAY_MILLIS) + "D" : "P" + ((nEnd - nStart) / 1000) + "S");
		}
		// hasAlarm uses the same reminder > 0 test as addReminder, so the flag matches whether a
		// reminder row is written.
		values.put("hasAlarm", (event.getReminder() > 0) ? 1 : 0);
		return values;
	}

	/**
	 * Gets the UTC midnight that starts the local day of a time
	 */
	private static long getUTCMidnight(long nTime) {
		// The local calendar supplies year, month and day in the default time zone. clear() resets
		// every other UTC field, so the result is exactly midnight with zero milliseconds.
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(nTime);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		return utc.getTimeInMillis();
	}

	/**
	 * The reminder value is stored as its minutes; zero or a negative value adds no row.
	 */
	private void addReminder(MACalendarEventObject event, long nEventId) {
		if (event.getReminder() > 0) {
			ContentValues values = new ContentValues();
			values.put("event_id", nEventId);
			values.put("minutes", event.getReminder());
			// Alert method
			values.put("method", CalendarContract.Reminders.METHOD_ALERT);
			context.getContentResolver().insert(Uri.parse(CALENDAR_URI + "reminders"), values);
		}
	}

	/**
	 * Adds as required attendees the comma separated addresses of the invitations that the event
	 * does not have yet.
	 */
	private void addAttendees(MACalendarEventObject event, long nEventId) {
		// Null invitations add nobody. An empty string splits into one empty entry, which is
		// skipped below.
		if (event.getInvitations() == null) {
			return;
		}
		ContentResolver cr = context.getContentResolver();
		Uri attendeesUri = Uri.parse(CALENDAR_URI + "attendees");
		for (String sEmail : event.getInvitations().split(",")) {
			sEmail = sEmail.trim();
			if (sEmail.length() == 0) {
				continue;
			}
			// Each address is looked up before inserting, so repeated updates, or an address
			// listed twice, produce a single attendee row.
			Cursor cursor = cr.query(attendeesUri, new String[] {"_id"}, "event_id=? and attendeeEmail=?",
					new String[] {String.valueOf(nEventId), sEmail}, null);
			// A null cursor counts as not invited, so the address is inserted.
			boolean bInvited = (cursor != null) && cursor.moveToFirst();
			if (cursor != null) {
				cursor.close();
			}
			if (!bInvited) {
				ContentValues values = new ContentValues();
				values.put("event_id", nEventId);
				values.put("attendeeEmail", sEmail);
				// Attendee relationship, required type and invited status
				values.put("attendeeRelationship", CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
				values.put("attendeeType", CalendarContract.Attendees.TYPE_REQUIRED);
				values.put("attendeeStatus", CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
				cr.insert(attendeesUri, values);
			}
		}
	}
}
