/*
 * Serves the matched URIs from a local SQLite file, in which view_contacts and view_data work out
 * each contact's name, photo id and phone flag from its data rows at query time, and every write
 * notifies the authority URI.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: a small SQLite store with the URIs and columns the app uses. Each raw contact
 * is its own aggregate contact; a contact's display name is the display name of its first
 * structured name row. Register it with Robolectric.setupContentProvider(ContactsProvider2.class,
 * ContactsContract.AUTHORITY).
 * URIs: contacts, raw_contacts, data, data/emails, phone_lookup/NUMBER, groups.
 */
public class ContactsProvider2 extends ContentProvider
{
	private static final int CONTACTS = 1;
	private static final int RAW_CONTACTS = 2;
	private static final int DATA = 3;
	private static final int DATA_EMAILS = 4;
	private static final int PHONE_LOOKUP = 5;
	private static final int GROUPS = 6;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", DATA_EMAILS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
	}

	/** The rows of a contact's raw contacts' data of one mime type, for subqueries of view_contacts. */
	private static String contactData(String mimeType)
	{
		return " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id"
				+ " AND d.mimetype = '" + mimeType + "'";
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
				StringBuilder cols = new StringBuilder();
				for (int i = 1; i <= 15; i++)
					cols.append(", data").append(i).append(" TEXT");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL" + cols + ")");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, title TEXT, group_visible INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id,"
						+ " (SELECT d.data1" + contactData(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						+ " ORDER BY d._id LIMIT 1) AS display_name,"
						+ " (SELECT d._id" + contactData(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						+ " AND d.data15 IS NOT NULL ORDER BY d._id LIMIT 1) AS photo_id,"
						+ " EXISTS (SELECT 1" + contactData(Phone.CONTENT_ITEM_TYPE) + ") AS has_phone_number"
						+ " FROM contacts c");
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id,"
						+ " vc.display_name AS display_name, vc.photo_id AS photo_id"
						+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
						+ " JOIN view_contacts vc ON vc._id = r.contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		// Every URI has a null type here, while Android's contacts provider returns MIME types,
		// such as the contacts directory type for the contacts URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c;
		switch (MATCHER.match(uri))
		{
			case CONTACTS:
				c = db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case RAW_CONTACTS:
				c = db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case DATA:
				c = db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case DATA_EMAILS:
				c = db.query("view_data", projection, andSelection(selection, "mimetype = ?"),
						appendArg(selectionArgs, Email.CONTENT_ITEM_TYPE), null, null, sortOrder);
				break;
			case PHONE_LOOKUP:
				c = phoneLookup(db, uri.getLastPathSegment(), projection, sortOrder);
				break;
			case GROUPS:
				c = db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/** The contacts that hold a phone number equal to the given one under PhoneNumberUtils.compare. */
	private Cursor phoneLookup(SQLiteDatabase db, String number, String[] projection, String sortOrder)
	{
		ArrayList<String> ids = new ArrayList<String>();
		Cursor phones = db.query("view_data", new String[] { "contact_id", Phone.NUMBER }, "mimetype = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, "contact_id");
		while (phones.moveToNext())
		{
			String id = phones.getString(0);
			if (!ids.contains(id) && PhoneNumberUtils.compare(number, phones.getString(1)))
				ids.add(id);
		}
		phones.close();
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < ids.size(); i++)
			in.append(i == 0 ? "?" : ", ?");
		return db.query("view_contacts", projection, "_id IN (" + in + ")", ids.toArray(new String[0]),
				null, null, sortOrder != null ? sortOrder : "_id");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (MATCHER.match(uri))
		{
			case RAW_CONTACTS:
				db.beginTransaction();
				try
				{
					ContentValues rc = new ContentValues(values);
					rc.put(ContactsContract.RawContacts.CONTACT_ID, db.insertOrThrow("contacts", "_id", null));
					id = db.insertOrThrow("raw_contacts", null, rc);
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}
				break;
			case DATA:
				id = db.insertOrThrow("data", null, values);
				break;
			case GROUPS:
				id = db.insertOrThrow("groups", null, values);
				break;
			default:
				throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		if (count > 0)
			notifyChange();
		return count;
	}

	/**
	 * Deleting raw contacts also deletes their data rows and the contacts left without raw
	 * contacts.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = table(uri);
		int count;
		db.beginTransaction();
		try
		{
			// Rows are removed outright here; Android's provider, unless the caller is a sync
			// adapter, only sets deleted to 1 on a deleted raw contact and keeps its rows until
			// the sync adapter removes them.
			if (table.equals("raw_contacts"))
			{
				String where = (selection != null) ? " WHERE " + selection : "";
				db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")",
						selectionArgs != null ? selectionArgs : new String[0]);
			}
			count = db.delete(table, selection, selectionArgs);
			db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		if (count > 0)
			notifyChange();
		return count;
	}

	/**
	 * Only raw_contacts, data and groups can be changed here; Android's provider also takes
	 * updates and deletes on the contacts URI.
	 */
	private static String table(Uri uri)
	{
		switch (MATCHER.match(uri))
		{
			case RAW_CONTACTS:
				return "raw_contacts";
			case DATA:
				return "data";
			case GROUPS:
				return "groups";
			default:
				throw new IllegalArgumentException("Cannot change " + uri);
		}
	}

	private void notifyChange()
	{
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	private static String andSelection(String selection, String clause)
	{
		return (selection == null || selection.length() == 0) ? clause : "(" + selection + ") AND " + clause;
	}

	private static String[] appendArg(String[] args, String arg)
	{
		return DatabaseUtils.appendSelectionArgs(args, new String[] { arg });
	}
}
