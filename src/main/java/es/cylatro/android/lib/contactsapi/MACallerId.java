/*
 * Maps a phone number to the name of a contact through the contacts provider's phone lookup.
 * create wraps the context's content resolver, and buildCallerIdString runs one query per call and
 * keeps no other state.
 */
package es.cylatro.android.lib.contactsapi;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Caller id: the name of the contact that holds a phone number, looked up in the contacts
 * provider. It may be called from a background thread.
 */
public class MACallerId
{
	private ContentResolver cr;

	private MACallerId(ContentResolver cr)
	{
		this.cr = cr;
	}

	/**
	 * Returns null when the context gives no content resolver.
	 */
	public static MACallerId create(Context context)
	{
		ContentResolver resolver = (context != null) ? context.getContentResolver() : null;
		return (resolver != null) ? new MACallerId(resolver) : null;
	}

	/**
	 * Returns the display name of the first contact whose number matches, or null for a null or
	 * empty number, an unknown number or a failed lookup (for example without READ_CONTACTS).
	 */
	public String buildCallerIdString(String number)
	{
		String name = null;
		if (number == null || number.length() == 0)
			return null;
		try
		{
			// The number is URI-encoded before it is appended to the filter URI, so characters
			// such as '+' or '#' stay part of the number; the provider does the matching.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor c = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (c != null)
			{
				// When several contacts share the number, only the first row is used; with no rows
				// the name stays null.
				if (c.moveToFirst())
					name = c.getString(0);
				c.close();
			}
		}
		catch (Exception e)
		{
			// An exception is logged and leaves name as it was, so the method returns null or a
			// name already read.
			Log.e("MACallerId", "buildCallerIdString: " + e);
		}
		return name;
	}
}
