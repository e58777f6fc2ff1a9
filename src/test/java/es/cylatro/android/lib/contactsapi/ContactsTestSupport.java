/*
 * Prepares a contacts store for tests and writes contacts through the app's own API. setUp must
 * run first in each test: it registers ContactsProvider2 under the contacts authority, adds a
 * Google account and inserts a visible group for it, then returns the application context.
 * addContact takes that context.
 */
package es.cylatro.android.lib.contactsapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsProvider2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The phone's contacts state for tests: the provider stand-in and a Google account with its group. */
public final class ContactsTestSupport
{
	public static final String ACCOUNT = "user@gmail.com";

	private ContactsTestSupport() {}

	public static Context setUp()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
		Shadows.shadowOf(AccountManager.get(ctx)).addAccount(new Account(ACCOUNT, "com.google"));
		ContentValues group = new ContentValues();
		group.put(ContactsContract.Groups.ACCOUNT_NAME, ACCOUNT);
		group.put(ContactsContract.Groups.ACCOUNT_TYPE, "com.google");
		group.put(ContactsContract.Groups.TITLE, "System Group: My Contacts");
		group.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
		ctx.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
		return ctx;
	}

	/** Stores a contact through the contacts API as the editor does; returns its contact id. */
	public static String addContact(Context ctx, String first, String last, String phone, int phoneType)
	{
		MAContactsContactAPI api = MAContactsContactAPI.getAPI();
		api.setCr(ctx, ctx.getContentResolver());
		MAContactsContact c = new MAContactsContact();
		// commitContact is handed the id "-1", and afterwards c.getId() gives the stored contact's
		// id, which is parsed as an int for the phone record and returned.
		c.setId("-1");
		c.setFirstName(first);
		c.setLastName(last);
		api.commitContact(c, ctx);
		// With a null phone, the contact is stored with no number.
		if (phone != null)
			api.addPhoneRecord(ctx, phone, phoneType, Integer.parseInt(c.getId()));
		return c.getId();
	}
}
