package es.cylatro.android.lib.contactsapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;

/**
 * This abstract class provides an API that allows applications to access the
 * contacts database in a way that's compatible with different API levels of the
 * Android OS. Rather than making multiple calls to different classes depending
 * on the version of the Android OS, an application only needs to call this
 * class. The application can find out at runtime which Android API level it is
 * running on and perform additional actions to get those features working on
 * the lower API level if need be.
 *
 */
public abstract class MAContactsContactAPI
{
	/**
	 * Holds the one instance that getAPI creates the first time it is called; after that every
	 * call returns this same object.
	 */
	private static MAContactsContactAPI api;
	public static final int API_VERSION_POST_V2 = 2;
	public static final int API_VERSION_PRE_V2 = 1; // The version of the API
													//that was present
												//in Android OS versions below 2.0
	// The following fields are for filtering which contacts to return when
	// building a list of contacts
	public static final int CONTACTS_FILTER_NONE = 0; // Filter No Contacts
	public static final int CONTACTS_FILTER_HAS_PHONE = 1; // Filter contacts
												// which have at least one
												// phone number
	public static final int CONTACTS_FILTER_HAS_EMAIL = 2; // Filter contacts
												// which have at least
												// one email address
	// The following fields are for deciding which fields to populate when
	// returning an MAContactsContact object
	public static final int CONTACTS_POPULATE_FLAGS_NAME = 0x1;
	public static final int CONTACTS_POPULATE_FLAGS_PHONE = 0x2;
	public static final int CONTACTS_POPULATE_FLAGS_EMAIL = 0x4;
	public static final int CONTACTS_POPULATE_FLAGS_ADDRESS = 0x8;
	public static final int CONTACTS_POPULATE_FLAGS_IM = 0x10;
	/**
	 * IM, organization and notes all share the bit 0x10, so testing any one of these three flags
	 * also matches the other two.
	 */
	public static final int CONTACTS_POPULATE_FLAGS_ORGANIZATION = 0x10;
	public static final int CONTACTS_POPULATE_FLAGS_NOTES = 0x10;
	/**
	 * -1 has every bit set, so ANDing it with any of the single flags above gives a nonzero
	 * result.
	 */
	public static final int CONTACTS_POPULATE_FLAGS_ALL = -1; // All fields,
													//equivalent to 0xffffffff
	// Columns to be included in the initial query for building a contact list.
	// These are the minimum columns needed to show a contact list. A consumer
	// class needs to decide which contacts it wants included in the query based
	// on which columns are present in the query.
	public static final String[] matcurcolumns =
	{ 
		BaseColumns._ID,
		Contacts.DISPLAY_NAME, Contacts.PHOTO_ID
	};


/**
 * Gets an implementation of the class that is appropriate for the Android OS
 * device running your application
 * @return A version of the class appropriate for the current Android OS version on the
 * phone
 */
public static MAContactsContactAPI getAPI()
{
	// The check and the assignment have no lock around them. Two threads calling this at the same
	// moment could each build their own instance, and the last one to assign wins.
	if (api == null)
	{
		String apiClass;
		// Build.VERSION.SDK is the API level held as a string. Level 5 or higher gets the
		// ContactsContract implementation and anything lower gets the legacy one, so a device on
		// level 4 loads the Sdk3 class.
		if (Integer.parseInt (Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
			apiClass = "es.cylatro.android.lib.contactsapi.MAContactsContactAPISdk5";
		else
			apiClass =  "es.cylatro.android.lib.contactsapi.MAContactsContactAPISdk3";
		try
		{
			// The class is loaded by name, so the implementation written for the other API level
			// is never linked on a device that lacks its provider classes. asSubclass throws if
			// the named class does not extend this type.
			Class<? extends MAContactsContactAPI> c =
				Class.forName (apiClass).asSubclass (MAContactsContactAPI.class);
			// newInstance needs a public no-argument constructor on the implementation class.
			api = c.newInstance ();
		}
		catch (Exception e)
		{
			// Any failure to load or build the class, such as a renamed class or a missing
			// constructor, becomes an unchecked exception, and api stays null.
			throw new IllegalStateException (e);
		}
	}
	return api;
}

/**
 * Determines whether this device is using the pre-v2 or post-v2 API
 * @return 1 if this is a pre-v2 API device, 2 if it is a post-v2 API device
 */
public static int getAPIVersion ()
{
	// This uses the same threshold of level 5 as getAPI, so the version it reports matches the
	// implementation getAPI returns.
	if (Integer.parseInt (Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
		return API_VERSION_POST_V2;
		else
			return API_VERSION_PRE_V2;
}

/**
 * Gets the current ContentResolver to be used for the class. Must be set be
 * before using the class.
 * @return The ContentResolver to be used
 */
public abstract ContentResolver getCr ();

/**
 * Sets the current ContentResolver to be used for the class
 * @param c The Context class, used as a container to get the ContentResolver
 * for the application
 * @param cr The ContentResolver to be used
 */
public abstract void setCr (Context c, ContentResolver cr);

/**
 * Gets the standard Intent that can be used to select a contact from the
 * contacts database.
 * @return A standard Intent for selecting a contact.
 */
public abstract Intent getContactIntent ();

/**
 * Instantiates and populates an MAContactsContact
 * 
 * @param id
 * The ID of the contact, in String form
 * 
 * @return the populated ContactInfo
 */
public abstract MAContactsContact getFullyPopulatedContact (String id);

/**
 * Commits additions, deletions for the fields for an MAContactsContact
 */
public abstract void commitContact (MAContactsContact uci, Context ctxt);


/**
 * Gets the photo for the specified contact
 * @param photoID The photo ID to retrieve
 * @return A Bitmap containing the photo for the specified contact, null if
 * there is no photo associated with that photo ID
 */
public abstract Bitmap getContactPhoto (int photoID);
/**
 * Deletes the specified contact
 * @param id The ID (also known as the Raw Contact ID in Android OS v2.0 and up)
 * to delete
 * @return True if the contact is successfully deleted, false if it is not
 */
public abstract boolean deleteContact (String id );
 
/**
 * Adds a phone number to the specified contact
 * @param strNewNumber The new phone number for the record
 * @param nNewType The type of number for the record. See MAContactsPhone for
 * definitions of possible types
 * @param nRCID The ID (also known as the Raw Contact ID in Android OS v2.0
 *  and up) of the record
 * @param ctxt The Context class of the activity to add the record to
 * @return True if the record is added successfully, false if it is not
 */
public abstract boolean addPhoneRecord (Context ctxt, String strNewNumber, int nNewType, int nRCID);
/**
 * Delete a phone number from the current contact.
 * @param ctxt The Context class of the activity to delete the record from.
 * @param strNumber The number to delete for the record.
 * @param nType The type of number for the record. See MAContactsPhone for
 * definitions of possible types.
 * @param nRCID The ID (also known as the Raw Contact ID in Android OS v2.0
 *  and up) of the record.
 * @see MAContactsPhone.
 * @return True if the record is deleted, false if it is not.
 */
public abstract boolean deletePhoneRecord (Context ctxt, String strNumber, int nType, int contactID, int nRCID);

/**
 * Updates an existing phone number for the specified contact
 * @param strOrigNumber The existing value of the phone number
 * @param strNewNumber The new value of the number. If set to the same as
 * strNumber, only the type will be updated
 * @param nNewType The new type of the number. If set to the same as nNewType,
 * only the number will be updated
 * @param nRCID The ID (also known as the Raw Contact ID in Android OS v2.0
 *  and up) of the record to update
 * @param ctxt The Context class of the activity to update the record for
 * @return True if the record is updated successfully, false if it is not
 */
public abstract boolean updatePhoneRecord (Context ctxt, String strOrigNumber, String strNewNumber, int nOrigType, int nNewType, int nContactID, int nRCID);

/**
 * Adds a new email record for the specified contact
 * @param strAddr The new email address for the record
 * @param nType The type of address
 * @param nContactID The ID (also known as the Person ID in Android OS v1.0-1.6
 * and the Contact ID in Android OS v2.0 and up)
 * @param ctxt The Context class of the activity to add the record to
 * @return True if the record is successfully added, false if it is not
 */
public abstract boolean addEmailRecord (Context ctxt, String strAddr, int nType, int nContactID);
/**
 * Deletes an existing email record for the specified contact
 * @param strAddr The existing email address for the record.
 * @param nType The type of address.
 * @param nContactID The ID (also known as the Person ID in Android OS v1.0-1.6
 * and the Contact ID in Android OS v2.0 and up).
 * @param nRCID The ID (also known as the Raw Contact ID in Android OS v2.0
 *  and up) of the record.
 * @param ctxt The Context class of the activity to update the record for.
 * @return True if the record is deleted successfully, false if it is not.
 */
public abstract boolean deleteEmailRecord (Context ctxt, String strAddr, int nType, int nContactID, int nRCID);

/**
 * Updates an existing email address for the specified contact
 * @param strOrigAddr The existing email address for the record
 * @param strNewAddr The new email address for the record
 * @param nOrigType The type for the existing email address for the record
 * @param nNewType The new type for email address for the record
 * @param nContactID The ID (also known as the Person ID in Android OS v1.0-1.6
 * and the Contact ID in Android OS v2.0 and up)
 * @param nRCID The ID (also known as the Raw Contact ID in Android OS v2.0
 *  and up) of the record
 * @param ctxt The Context class of the activity to update the record for
 * @return True if the record is updated successfully, false if it is not
 */
public abstract boolean updateEmailRecord (Context ctxt, String strOrigAddr, String strNewAddr, int nOrigType, int nNewType, int nContactID, int nRCID);

/**
 * Adds a postal address for the specified contact
 * @param newAddr The new address value
 * @param contactID The contact ID
 * @param ctxt The context of teh activity to add the record for
 * @return true if the address is added, false otherwise
 */
public abstract boolean addAddressRecord(Context ctxt, MAContactsAddress newAddr, int contactID);

/**
 * Updates a postal address for the specified contact
 * @param origAddr The old address to update
 * @param newAddr The new address value
 * @param contactID The contact ID
 * @param ctxt The context of teh activity to update the record for
 * @return true if the address is updated, false otherwise
 */
public abstract boolean updateAddressRecord(Context ctxt, MAContactsAddress origAddr, MAContactsAddress newAddr, int contactID);

/**
 * Deletes a postal address for the specified contact
 * @param delAddr The address to delete
 * @param contactID The contact ID
 * @param ctxt The context of the activity to delete the record for
 * @return true if the address is deleted, false otherwise
 */
public abstract boolean deleteAddressRecord(Context ctxt, MAContactsAddress delAddr, int contactID);


}
