package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for Android's call log provider (authority "call_log"), which Robolectric does not
 * have: content://call_log/calls and content://call_log/calls/# over a small SQLite table with the
 * CallLog.Calls columns the app reads (_id, number, date, duration, type, new, name, numbertype,
 * numberlabel). Queries default to "date DESC" like the real provider. Tests and the start register
 * it with Robolectric.setupContentProvider(CallLogProvider.class, "call_log").
 */
public class CallLogProvider extends ContentProvider
{
	private static final Uri CONTENT_URI = Uri.parse("content://call_log/calls");
	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		matcher.addURI("call_log", "calls", CALLS);
		matcher.addURI("call_log", "calls/#", CALLS_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), "calllog.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// Only these columns exist, so a row carrying another CallLog.Calls column, such
				// as countryiso, fails to insert and insert then gives null, where Android's call
				// log provider would store it.
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
						+ " duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1, name TEXT,"
						+ " numbertype INTEGER, numberlabel TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	/** For calls/#: "_id = ?" before the caller's selection. */
	private static String where(Uri uri, String selection)
	{
		if (matcher.match(uri) == CALLS)
			return selection;
		if (matcher.match(uri) != CALLS_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return selection == null || selection.length() == 0 ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	/** For calls/#: the row id followed by the caller's arguments. */
	private static String[] args(Uri uri, String[] selectionArgs)
	{
		if (matcher.match(uri) != CALLS_ID)
			return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		all[0] = Long.toString(ContentUris.parseId(uri));
		for (int i = 0; i < n; i++)
			all[i + 1] = selectionArgs[i];
		return all;
	}

	/**
	 * No permission is checked in query or the write methods. Android's call log provider refuses
	 * callers that lack READ_CALL_LOG or WRITE_CALL_LOG.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (sortOrder == null || sortOrder.length() == 0)
			sortOrder = "date DESC";
		Cursor c = helper.getReadableDatabase().query("calls", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		if (matcher.match(uri) != CALLS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		long rowId = helper.getWritableDatabase().insert("calls", null, values);
		if (rowId < 0)
			return null;
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().update("calls", values, where(uri, selection), args(uri, selectionArgs));
		if (count > 0)
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().delete("calls", where(uri, selection), args(uri, selectionArgs));
		if (count > 0)
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return matcher.match(uri) == CALLS_ID ? "vnd.android.cursor.item/calls" : "vnd.android.cursor.dir/calls";
	}
}
