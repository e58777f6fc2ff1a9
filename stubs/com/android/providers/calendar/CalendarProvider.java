/*
 * Stand-in for Android's calendar provider (authority "com.android.calendar"), which Robolectric
 * does not have: an in-memory SQLite store of the calendars, events, reminders and attendees
 * tables, with the events read through a view that joins each event to its calendar's columns.
 * The start and the tests register it with Robolectric.setupContentProvider.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class CalendarProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	private static final String[] TABLES = {"Calendars", "Events", "Reminders", "Attendees"};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Only these four paths are matched, so any other URL throws in match. Android's calendar
		// provider also serves instances, alerts and extended properties.
		String[] paths = {"calendars", "events", "reminders", "attendees"};
		for (int i = 0; i < paths.length; i++) {
			MATCHER.addURI(AUTHORITY, paths[i], 2 * i);
			MATCHER.addURI(AUTHORITY, paths[i] + "/#", 2 * i + 1);
		}
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null database name keeps every table in memory for the life of this provider object.
		// Android's calendar provider keeps its data in a database file.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER DEFAULT 0,"
						+ " calendar_access_level INTEGER DEFAULT 0, ownerAccount TEXT, visible INTEGER DEFAULT 1,"
						+ " sync_events INTEGER DEFAULT 1, calendar_timezone TEXT)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
						+ " title TEXT, description TEXT, eventLocation TEXT, eventTimezone TEXT, dtstart INTEGER,"
						+ " dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, hasAlarm INTEGER DEFAULT 0,"
						+ " hasAttendeeData INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
						+ " organizer TEXT, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " minutes INTEGER, method INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER,"
						+ " attendeeStatus INTEGER)");
				db.execSQL("CREATE VIEW view_events AS SELECT Events.*, calendar_displayName, calendar_color,"
						+ " calendar_access_level, account_name, account_type, ownerAccount, visible"
						+ " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
				db.execSQL("CREATE TRIGGER events_cleanup_delete DELETE ON Events BEGIN"
						+ " DELETE FROM Reminders WHERE event_id = old._id;"
						+ " DELETE FROM Attendees WHERE event_id = old._id; END");
				db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON Calendars BEGIN"
						+ " DELETE FROM Events WHERE calendar_id = old._id; END");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return code;
	}

	/** Adds the row id of an item URL to the selection */
	private static String where(int code, Uri uri, String selection) {
		if (code % 2 == 0) {
			return selection;
		}
		String id = "_id = ?";
		return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
	}

	/** For an item URL: the row id followed by the caller's arguments */
	private static String[] args(int code, Uri uri, String[] selectionArgs) {
		if (code % 2 == 0) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		all[0] = Long.toString(ContentUris.parseId(uri));
		for (int i = 0; i < n; i++) {
			all[i + 1] = selectionArgs[i];
		}
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		String table = (code / 2 == 1) ? "view_events" : TABLES[code / 2];
		Cursor c = helper.getReadableDatabase().query(table, projection, where(code, uri, selection),
				args(code, uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		if (code % 2 != 0) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		if (code == 2) {
			validateEvent(values);
		}
		long id = helper.getWritableDatabase().insertOrThrow(TABLES[code / 2], null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/** The rules of the system provider for an event written by an application */
	private static void validateEvent(ContentValues values) {
		if (values.getAsLong("calendar_id") == null) {
			throw new IllegalArgumentException("Event values must include a calendar_id");
		}
		if (TextUtils.isEmpty(values.getAsString("eventTimezone"))) {
			throw new IllegalArgumentException("Event values must include an eventTimezone");
		}
		if (values.getAsLong("dtstart") == null) {
			throw new IllegalArgumentException("DTSTART cannot be empty.");
		}
		boolean hasEnd = values.getAsLong("dtend") != null;
		boolean hasDuration = !TextUtils.isEmpty(values.getAsString("duration"));
		if (hasEnd == hasDuration) {
			throw new IllegalArgumentException("An event needs either DTEND or DURATION");
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		int n = helper.getWritableDatabase().update(TABLES[code / 2], values, where(code, uri, selection), args(code, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		int n = helper.getWritableDatabase().delete(TABLES[code / 2], where(code, uri, selection), args(code, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Every URL has no MIME type here, unlike Android's calendar provider, which gives one for
		// event URLs.
		return null;
	}

	/**
	 * Adds a local calendar, as its sync adapter would; returns its id
	 */
	public static long addLocalCalendar(Context context, String name, int accessLevel) {
		ContentValues values = new ContentValues();
		values.put("account_name", name);
		values.put("account_type", "LOCAL");
		values.put("name", name);
		values.put("calendar_displayName", name);
		values.put("calendar_color", 0xFF3366CC);
		values.put("calendar_access_level", accessLevel);
		values.put("ownerAccount", name);
		return ContentUris.parseId(context.getContentResolver().insert(
				Uri.parse("content://" + AUTHORITY + "/calendars"), values));
	}
}
