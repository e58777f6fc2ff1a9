/*
 * Keeps threads and messages in a local SQLite file. The URI picks a type, id or thread filter,
 * which goes ahead of the caller's selection, and inserts fill in the missing type, thread and
 * date.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Stand-in for Android's SMS provider (authority "sms"), which Robolectric does not have. Messages
 * live in a small SQLite database; each message belongs to a thread, one thread per address, as on
 * a phone. URIs: content://sms (and /inbox, /sent: type 1 and 2), content://sms/#,
 * content://sms/conversations (one row per thread: thread_id, msg_count, snippet, date) and
 * content://sms/conversations/# (a thread's messages). Queries default to "date DESC" like the real
 * provider. Tests and the start register it with Robolectric.setupContentProvider(SmsProvider.class, "sms").
 */
public class SmsProvider extends ContentProvider
{
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;

	private static final Uri NOTIFY_URI = Uri.parse("content://sms/");
	private static final String DEFAULT_SORT_ORDER = "date DESC";
	private static final String CONVERSATIONS = "(SELECT thread_id, COUNT(*) AS msg_count, MAX(date) AS date,"
			+ " (SELECT body FROM sms AS last WHERE last.thread_id = sms.thread_id ORDER BY date DESC, _id DESC LIMIT 1) AS snippet"
			+ " FROM sms GROUP BY thread_id)";

	private static final int SMS_ALL = 0;
	private static final int SMS_INBOX = 1;
	private static final int SMS_SENT = 2;
	private static final int SMS_ID = 3;
	private static final int SMS_CONVERSATIONS = 4;
	private static final int SMS_CONVERSATIONS_ID = 5;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		matcher.addURI("sms", null, SMS_ALL);
		matcher.addURI("sms", "", SMS_ALL);
		matcher.addURI("sms", "inbox", SMS_INBOX);
		matcher.addURI("sms", "sent", SMS_SENT);
		matcher.addURI("sms", "#", SMS_ID);
		matcher.addURI("sms", "conversations", SMS_CONVERSATIONS);
		matcher.addURI("sms", "conversations/#", SMS_CONVERSATIONS_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), "mmssms.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
						+ " person INTEGER, date INTEGER, protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
						+ " status INTEGER DEFAULT -1, type INTEGER, body TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	/** The thread of an address, made on first use. */
	private long threadFor(SQLiteDatabase db, String address)
	{
		String key = address == null ? "" : address;
		// Addresses match here only as exact text, so "+1 555 0100" and "5550100" get two threads;
		// Android's thread lookup compares addresses as phone numbers.
		Cursor c = db.query("threads", new String[] { "_id" }, "address = ?", new String[] { key }, null, null, null);
		try
		{
			if (c.moveToFirst())
				return c.getLong(0);
		}
		finally
		{
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", key);
		return db.insert("threads", null, values);
	}

	/** Adds "column = ?" (the value from the URI) before the caller's selection. */
	private static String where(String column, String selection)
	{
		String clause = column + " = ?";
		return selection == null || selection.length() == 0 ? clause : clause + " AND (" + selection + ")";
	}

	/** The value of where()'s "?" followed by the caller's arguments. */
	private static String[] args(long value, String[] selectionArgs)
	{
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		all[0] = Long.toString(value);
		for (int i = 0; i < n; i++)
			all[i + 1] = selectionArgs[i];
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("sms");
		switch (matcher.match(uri))
		{
			case SMS_ALL:
				break;
			case SMS_INBOX:
				selection = where("type", selection);
				selectionArgs = args(MESSAGE_TYPE_INBOX, selectionArgs);
				break;
			case SMS_SENT:
				selection = where("type", selection);
				selectionArgs = args(MESSAGE_TYPE_SENT, selectionArgs);
				break;
			case SMS_ID:
				selection = where("_id", selection);
				selectionArgs = args(ContentUris.parseId(uri), selectionArgs);
				break;
			case SMS_CONVERSATIONS:
				qb.setTables(CONVERSATIONS);
				break;
			case SMS_CONVERSATIONS_ID:
				selection = where("thread_id", selection);
				selectionArgs = args(ContentUris.parseId(uri), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (sortOrder == null || sortOrder.length() == 0)
			sortOrder = DEFAULT_SORT_ORDER;
		Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), NOTIFY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		ContentValues values = new ContentValues(initialValues);
		switch (matcher.match(uri))
		{
			case SMS_ALL:
				if (!values.containsKey("type"))
					values.put("type", MESSAGE_TYPE_INBOX);
				break;
			case SMS_INBOX:
				values.put("type", MESSAGE_TYPE_INBOX);
				break;
			case SMS_SENT:
				values.put("type", MESSAGE_TYPE_SENT);
				break;
			default:
				throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		Long threadId = values.getAsLong("thread_id");
		if (threadId == null || threadId <= 0)
			values.put("thread_id", threadFor(db, values.getAsString("address")));
		if (!values.containsKey("date"))
			values.put("date", System.currentTimeMillis());
		long rowId = db.insert("sms", null, values);
		if (rowId < 0)
			return null;
		Uri row = ContentUris.withAppendedId(NOTIFY_URI, rowId);
		notifyChange(row);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		switch (matcher.match(uri))
		{
			case SMS_ALL:
				break;
			case SMS_INBOX:
				selection = where("type", selection);
				selectionArgs = args(MESSAGE_TYPE_INBOX, selectionArgs);
				break;
			case SMS_SENT:
				selection = where("type", selection);
				selectionArgs = args(MESSAGE_TYPE_SENT, selectionArgs);
				break;
			case SMS_ID:
				selection = where("_id", selection);
				selectionArgs = args(ContentUris.parseId(uri), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Cannot update " + uri);
		}
		int count = helper.getWritableDatabase().update("sms", values, selection, selectionArgs);
		if (count > 0)
			notifyChange(NOTIFY_URI);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		switch (matcher.match(uri))
		{
			case SMS_ALL:
				break;
			case SMS_ID:
				selection = where("_id", selection);
				selectionArgs = args(ContentUris.parseId(uri), selectionArgs);
				break;
			case SMS_CONVERSATIONS_ID:
				selection = where("thread_id", selection);
				selectionArgs = args(ContentUris.parseId(uri), selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Cannot delete " + uri);
		}
		int count = helper.getWritableDatabase().delete("sms", selection, selectionArgs);
		// As on Android, a thread left without messages goes, so a later message starts a new one.
		helper.getWritableDatabase().delete("threads", "_id NOT IN (SELECT thread_id FROM sms)", null);
		if (count > 0)
			notifyChange(NOTIFY_URI);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return matcher.match(uri) == SMS_ID ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
	}

	private void notifyChange(Uri uri)
	{
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
