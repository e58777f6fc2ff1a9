package es.cylatro.android.lib.contactsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MAContactsContactAPITest
{
	private Context ctx;
	private MAContactsContactAPI api;

	@Before
	public void setUp()
	{
		ctx = ContactsTestSupport.setUp();
		api = MAContactsContactAPI.getAPI();
		api.setCr(ctx, ctx.getContentResolver());
	}

	@Test
	public void newContactIsStoredAndReadBackWithItsTypes()
	{
		String id = ContactsTestSupport.addContact(ctx, "Ann", "Smith", "600111222", MAContactsPhone.TYPE_MOBILE);
		int nID = Integer.parseInt(id);
		assertTrue(api.addEmailRecord(ctx, "ann@example.com", MAContactsEmail.TYPE_WORK, nID));
		assertTrue(api.addAddressRecord(ctx, new MAContactsAddress(null, "Main St 1", "Madrid", null, "28001", "Spain",
				MAContactsAddress.TYPE_HOME, 0), nID));

		MAContactsContact c = api.getFullyPopulatedContact(id);
		assertEquals("Ann", c.getFirstName());
		assertEquals("Smith", c.getLastName());
		assertEquals("600111222", c.getPhone(0).getNumber());
		assertEquals(MAContactsPhone.TYPE_MOBILE, c.getPhone(0).getType());
		assertEquals("ann@example.com", c.getEmail(0).getAddress());
		assertEquals(MAContactsEmail.TYPE_WORK, c.getEmail(0).getType());
		MAContactsAddress a = c.getAddresses().get(0);
		assertEquals("Madrid", a.getCity());
		assertEquals(MAContactsAddress.TYPE_HOME, a.getType());

		Cursor list = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0", null, null);
		assertTrue(list.moveToFirst());
		assertEquals("Ann  Smith", list.getString(0));
		list.close();
	}

	@Test
	public void editUpdatesNameAndRecordsAndDeleteRemovesAll()
	{
		String id = ContactsTestSupport.addContact(ctx, "Ann", "Smith", "600111222", MAContactsPhone.TYPE_HOME);
		MAContactsContact c = api.getFullyPopulatedContact(id);
		int rcid = c.getPhone(0).getRawContactId();
		c.setFirstName("Anna");
		api.commitContact(c, ctx);
		assertTrue(api.updatePhoneRecord(ctx, "600111222", "600999888", MAContactsPhone.TYPE_HOME, MAContactsPhone.TYPE_WORK,
				Integer.parseInt(id), rcid));
		assertTrue(api.addPhoneRecord(ctx, "911", MAContactsPhone.TYPE_OTHER, Integer.parseInt(id)));
		assertTrue(api.deletePhoneRecord(ctx, "911", MAContactsPhone.TYPE_OTHER, Integer.parseInt(id), rcid));

		c = api.getFullyPopulatedContact(id);
		assertEquals("Anna", c.getFirstName());
		assertEquals(1, c.getPhoneCount());
		assertEquals("600999888", c.getPhone(0).getNumber());
		assertEquals(MAContactsPhone.TYPE_WORK, c.getPhone(0).getType());

		assertTrue(api.deleteContact(id));
		assertFalse(api.deleteContact(id));
		assertEquals(0, api.getFullyPopulatedContact(id).getPhoneCount());
	}

	@Test
	public void callerIdNamesAKnownNumberOnly()
	{
		ContactsTestSupport.addContact(ctx, "Ann", "Smith", "+34 600 111 222", MAContactsPhone.TYPE_MOBILE);
		MACallerId cid = MACallerId.create(ctx);
		assertEquals("Ann  Smith", cid.buildCallerIdString("+34600111222"));
		assertNull(cid.buildCallerIdString("699000000"));
		assertNull(cid.buildCallerIdString(""));
	}
}
