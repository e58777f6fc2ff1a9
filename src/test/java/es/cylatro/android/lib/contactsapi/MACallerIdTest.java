/*
 * Stores one contact whose mobile number has a prefix and spaces, then checks that MACallerId
 * names it from the bare national digits, while an unknown number and an empty string give null.
 */
package es.cylatro.android.lib.contactsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The caller id that the phone, SMS and incoming-call screens show. */
@RunWith(RobolectricTestRunner.class)
public class MACallerIdTest
{
	@Test
	public void callerIdNamesAKnownNumberOnly()
	{
		Context ctx = ContactsTestSupport.setUp();
		ContactsTestSupport.addContact(ctx, "Ann", "Smith", "+34 600 111 222", MAContactsPhone.TYPE_MOBILE);
		MACallerId cid = MACallerId.create(ctx);
		// The first and last names are joined by two spaces.
		assertEquals("Ann  Smith", cid.buildCallerIdString("600111222"));
		assertNull(cid.buildCallerIdString("699000000"));
		assertNull(cid.buildCallerIdString(""));
	}
}
