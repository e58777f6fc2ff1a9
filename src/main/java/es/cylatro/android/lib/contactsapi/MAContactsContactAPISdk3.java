/*
 * Implements the contacts API on the pre-2.0 provider classes in android.provider.Contacts,
 * turning each read into ContentResolver queries and each edit into an insert, update or delete on
 * a People URI or one of its sub-URIs. The resolver stored by setCr is shared state that every
 * data method dereferences, so setCr must be called first. getFullyPopulatedContact is the main
 * read path: it confirms the person row exists, then calls the per-kind getters for phones,
 * emails, postal addresses, IM and organization, each opening, walking and closing its own cursor.
 * The record-editing methods log exceptions thrown inside their try blocks and report the outcome
 * as a boolean.
 */
package es.cylatro.android.lib.contactsapi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import java.util.ArrayList;

public class MAContactsContactAPISdk3 extends MAContactsContactAPI
{
/**
 * Set only through setCr; it stays null until then, so any query or edit made before setCr fails
 * with a NullPointerException.
 */
private ContentResolver cr;
private boolean cancelBuildList;

public MAContactsContactAPISdk3 ()
{
	super ();
	cancelBuildList = false;
}

/**
 * @see MAContactsContactAPI#getCr
 */
public ContentResolver getCr ()
{
	return cr;
}

/**
 * @see MAContactsContactAPI#setCr
 */
public void setCr (Context c, ContentResolver cr)
{
	// The Context argument is not stored; only the resolver is kept for later calls.
	this.cr = cr;
}
/**
 * @see MAContactsContactAPI#getContactIntent
 */
public Intent getContactIntent()
{
	// ACTION_PICK on the People content URI asks the system to let the user choose one person row
	// from the old contacts table.
	return new Intent (Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
}

/**
 * @see MAContactsContactAPI#getFullyPopulatedContact
 */
public MAContactsContact getFullyPopulatedContact (String id)
{
	// A null or empty ID returns null before any query, so callers get the same result as for an
	// ID with no matching person.
	if ((id == null) || (id.length() == 0))
		return null;
	Uri uriContact = Uri.withAppendedPath( Contacts.People.CONTENT_URI, id);
	MAContactsContact c = null;
	// The URI already names one person, so the cursor holds at most that row; the sort order has
	// no visible effect on a single row.
	Cursor curContacts = cr.query (uriContact, null, null, null, Contacts.People.DISPLAY_NAME);
	if ((curContacts != null))
	{
		// The contact is built only when the person row exists; otherwise c stays null and the
		// method returns null after closing the cursor.
		if ((curContacts.getCount() > 0) && curContacts.moveToFirst())
		{
			c = new MAContactsContact ();
			c.setId (id);
			// Each getter runs its own query keyed by the same ID string, so one populated contact
			// costs five extra queries on top of this one.
			c.setPhoneList (getPhoneNumbers (id));
			c.setEmailList (getEmailAddresses (id));
			c.setAddresses (getContactAddresses (id));
			c.setImAddresses (getIM (id));
			c.setOrganization (getContactOrg (id));
			c.setDisplayName (curContacts.getString (curContacts.getColumnIndex (Contacts.People.DISPLAY_NAME)));
		}
		curContacts.close ();
	}
	return c;
}


/**
 * @see MAContactsContactAPI#commitContact
 */
public void commitContact (MAContactsContact ci, Context ctxt)
{
	// A null contact is ignored, so nothing is written.
	if ( ci != null)
	{
		String id = ci.getId();
		String fullname = ci.getDisplayName();
		ContentValues cv = new ContentValues();
		cv.put (Contacts.People.NAME, fullname);
		try
		{
			// The ID string decides insert versus update; a non-numeric ID throws here and is
			// caught below, so nothing is written.
			int nID = Integer.parseInt (id);
			// A negative ID marks a contact not yet stored, e.g. -1 inserts a new People row,
			// while 42 updates people/42.
			if (nID < 0)
			{
				Uri newContact = cr.insert (
				Contacts.People.CONTENT_URI, cv);
				// The provider returns the new row's URI, whose last path segment is the assigned
				// ID; storing it back lets later commits of the same object take the update
				// branch.
				String newID = newContact.getLastPathSegment ();
				if (newID != null)
					ci.setId (newID);
			}
			else
			{
				Uri contactUri = Uri.withAppendedPath( Contacts.People.CONTENT_URI, id);
				// Only the NAME column is written; phones, emails and other records are changed
				// through the separate add, update and delete methods.
				cr.update (contactUri, cv, null, null);
			}
		}
		catch (Exception e)
		{
			Log.d("Exception",e.getMessage());
		}
	}
}

/**
 * Maps a Android OS v1.0-1.6 phone type to the corresponding
 * ContactsContract.CommonDataKinds type found in Android OS v2.0 and up
 * @param strType The type value to map
 * @return The mapped type, or 0 if the value is not one of the known types
 */
private int mapSdk3TypeNameToType (String strType)
{
	int nMappedType = 0;
	// Integer.parseInt throws NumberFormatException for a null or non-numeric type string, and
	// callers do not catch it.
	int nType = Integer.parseInt (strType);
	// Types 1 through 7 are returned unchanged and any other number maps to 0, e.g. "3" gives 3
	// and "12" gives 0.
	switch (nType)
	{
	case 1:
		nMappedType = 1;
		break;
	case 2:
		nMappedType = 2;
		break;
	case 3:
		nMappedType = 3;
		break;
	case 4:
		nMappedType = 4;
		break;
	case 5:
		nMappedType = 5;
		break;
	case 6:
		nMappedType = 6;
		break;
	case 7:
		nMappedType = 7;
		break;
	default:
		break;
	}
	return nMappedType;
}

/**
 * Gets a list of phone numbers associated with a contact ID
 * 
 * @param id
 * The contact ID
 */
public ArrayList<MAContactsPhone> getPhoneNumbers (String id)
{
	ArrayList<MAContactsPhone> phones = new ArrayList<MAContactsPhone>();
	// Rows are selected from the global phones table by PERSON_ID, with the ID bound as a
	// selection argument.
	Cursor pCur = cr.query(
	Contacts.Phones.CONTENT_URI,
	null, 
	Contacts.Phones.PERSON_ID + " = ?", 
	new String[]{id}, null);
	while (pCur.moveToNext()) 
	{
		int nType = 0;
				// Get the type string
		String strType = pCur.getString (pCur.getColumnIndex (Contacts.PhonesColumns.TYPE));
		nType = mapSdk3TypeNameToType (strType);
		
		// getColumnIndexOrThrow fails loudly if the _ID column is missing, whereas getColumnIndex
		// elsewhere returns -1 and the later read fails instead.
		String strID = pCur.getString (pCur.getColumnIndexOrThrow (Contacts.Phones._ID));
		// The phone's row ID is stored with the number so update and delete calls can address that
		// exact row later.
		MAContactsPhone p = new MAContactsPhone
		(pCur.getString (pCur.getColumnIndex (Contacts.PhonesColumns.NUMBER)), nType, Integer.parseInt (strID));
		phones.add (p);
	}
	pCur.close();
	return phones;
}
/**
 * Gets a list of email addresses associated with a contact ID
 * 
 * @param id
 * The contact ID
 */
public ArrayList<MAContactsEmail> getEmailAddresses( String id)
{
	ArrayList <MAContactsEmail> emails = new ArrayList <MAContactsEmail>();
	Uri personUri = Uri.withAppendedPath (Contacts.People.CONTENT_URI, id);
	Uri itemUri = Uri.withAppendedPath (personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
	// The query runs under the person's contact_methods directory and also filters by PERSON_ID
	// and KIND_EMAIL, so only that person's email rows are returned.
	Cursor emailCur = cr.query (itemUri, null, Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethodsColumns.KIND + " = ?", new String[]{id, Integer.toString(Contacts.KIND_EMAIL)}, null);
	while(emailCur.moveToNext()) 
	{
		String strAddr = emailCur.getString(emailCur.getColumnIndex(Contacts.ContactMethodsColumns.DATA));
		String strRCID = emailCur.getString(emailCur.getColumnIndex(Contacts.ContactMethods._ID));
		String strType = emailCur.getString(emailCur.getColumnIndex(Contacts.ContactMethodsColumns.TYPE));
		// Type and row ID are read as strings and parsed, so a null or non-numeric value throws
		// out of this method.
		MAContactsEmail e = new MAContactsEmail (strAddr, Integer.parseInt (strType), Integer.parseInt (strRCID));
		emails.add (e);
	}
	emailCur.close ();
	return emails;
}
/**
 * Gets a list of addresses associated with a contact ID
 * 
 * @param id
 * The contact ID
 */
public ArrayList<MAContactsAddress> getContactAddresses( String id)
{
	ArrayList <MAContactsAddress> addrList = new ArrayList <MAContactsAddress>();
	String where = (Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethodsColumns.KIND + " = ?");
	String[] whereParameters = new String []
	{
		id, Integer.toString( Contacts.KIND_POSTAL)
	};
	// Postal addresses share the contact methods table with emails and IM, so KIND_POSTAL in the
	// selection keeps them apart.
	Cursor addrCur = cr.query (Contacts.ContactMethods.CONTENT_URI, null, where, whereParameters, null);
	while(addrCur.moveToNext()) 
	{
		String strAddr = addrCur.getString(addrCur.getColumnIndex(Contacts.ContactMethodsColumns.DATA));
		String strRCID = addrCur.getString(addrCur.getColumnIndex(Contacts.ContactMethods._ID));
		String strType = addrCur.getString(addrCur.getColumnIndex(Contacts.ContactMethodsColumns.TYPE));
		// The stored DATA string is passed whole to MAContactsAddress together with its type and
		// row ID.
		MAContactsAddress a = new MAContactsAddress (strAddr, Integer.parseInt(strType), Integer.parseInt(strRCID));
		addrList.add (a);
	}
	addrCur.close ();
	return addrList;
}

/**
 * Gets a list of IM addresses associated with a contact ID
 * 
 * @param id
 * The contact ID
 */
public ArrayList<MAContactsIM> getIM (String id)
{
	ArrayList <MAContactsIM> imList = new ArrayList <MAContactsIM>();
	String where = (Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethodsColumns.KIND + " = ?");
	String[] whereParameters = new String []
	{
		id, Integer.toString (Contacts.KIND_IM)
	};
	Cursor imCur = cr.query (Contacts.ContactMethods.CONTENT_URI, null, where, whereParameters, null);
	// Only the first matching row is read, so a person with several IM entries yields a list of at
	// most one.
	if (imCur.moveToFirst())
	{
		String imName = imCur.getString (imCur.getColumnIndex (Contacts.ContactMethodsColumns.DATA));
		String imType = imCur.getString (imCur.getColumnIndex (Contacts.ContactMethodsColumns.TYPE));
		// An empty DATA value adds nothing, leaving the list empty; a null value throws on
		// length().
		if (imName.length() > 0)
		{
			MAContactsIM im = new MAContactsIM (imName, imType);
			imList.add (im);
		}
	}
	imCur.close ();
	return imList;
}

/**
 * Gets the company for a contact ID
 * 
 * @param id
 * The contact ID
 */
public MAContactsOrganization getContactOrg (String id)
{
	// An organization object is returned even when no row matches, with its fields left at their
	// defaults.
	MAContactsOrganization org = new MAContactsOrganization ();
	String where = (Contacts.OrganizationColumns.PERSON_ID + " = ?");
	String[] whereParameters = new String []
	{
		id
	};
	Cursor orgCur = cr.query (Contacts.Organizations.CONTENT_URI, null, where, whereParameters, null);
	if (orgCur.moveToFirst())
	{
		String orgName = orgCur.getString (orgCur.getColumnIndex (Contacts.OrganizationColumns.COMPANY));
		String title = orgCur.getString (orgCur.getColumnIndex (Contacts.OrganizationColumns.TITLE));
		// Company and title are copied only when the company name is non-empty, so a row holding
		// just a title leaves both unset.
		if ((orgName != null) && (orgName.length() > 0))
		{
			org.setOrganization (orgName);
			org.setTitle (title);
		}
	}
	orgCur.close ();
	return org;
}

/**
 * @see MAContactsContactAPI#getContactPhoto
 */
public Bitmap getContactPhoto (int photoID)
{
	// Returns null for every photo ID, the documented result for a contact without a photo.
	return null;
}

/**
 * @see MAContactsContactAPI#addPhoneRecord
 */
public boolean addPhoneRecord (Context ctxt, String strNewNumber, int nNewType, int nContactID)
{
	boolean bResult = false;
	try
	{
		ContentValues values = new ContentValues();
		// PERSON_ID links the new phone row to its person; the type is stored as its decimal
		// string form.
		values.put (Contacts.Phones.PERSON_ID, Integer.toString (nContactID));
		values.put (Contacts.PhonesColumns.NUMBER, strNewNumber);
		values.put (Contacts.PhonesColumns.TYPE, Integer.toString (nNewType));
		// The inserted row's URI is not kept, so bResult reflects only that no exception was
		// thrown.
		cr.insert (Contacts.Phones.CONTENT_URI, values);
		bResult = true;
	}
	catch (Exception e)
	{
		Log.d("Exception", e.getMessage());
	}
	return bResult;
}

/**
 * @see MAContactsContactAPI#deletePhoneRecord
 */
public boolean deletePhoneRecord (Context ctxt, String strNumber, int nType, int nContactID, int nRCID)
{
	boolean bResult = false;
	try
	{
		Uri personUri = Uri.withAppendedPath (Contacts.People.CONTENT_URI, Integer.toString (nContactID));
		// The URI has the form people/<contactID>/phones/<rowID>, naming one phone row; strNumber
		// and nType play no part in choosing it.
		Uri itemUri = Uri.withAppendedPath (personUri, Contacts.People.Phones.CONTENT_DIRECTORY + "/" + Integer.toString (nRCID));
		// The always-true selection "1 == 1" adds no extra condition, leaving the row named by the
		// URI as the only target; the delete count decides the result.
		int result = cr.delete (itemUri, "1 == 1", null);
		if (result > 0)
			bResult = true;
	}
	catch (Exception e)
	{
		Log.d("Exception", e.getMessage());
	}
	return bResult;
}



/**
 * @see MAContactsContactAPI#updatePhoneRecord
 */
public boolean updatePhoneRecord (Context ctxt, String strOrigNumber, String strNewNumber, int nOrigType, int nNewType, int nContactID, int nRCID)
{
	boolean bResult = false;
	try
	{
		ContentValues cv = new ContentValues();
		cv.put(Contacts.PhonesColumns.NUMBER, strNewNumber);
		cv.put(Contacts.PhonesColumns.TYPE, Integer.toString(nNewType));
		Uri personUri = Uri.withAppendedPath (Contacts.People.CONTENT_URI, Integer.toString (nContactID));
		Uri itemUri = Uri.withAppendedPath (personUri, Contacts.People.Phones.CONTENT_DIRECTORY + "/" + Integer.toString (nRCID));
		// Number and type are both written even if only one changed; success requires the provider
		// to report at least one updated row.
		int result = cr.update (itemUri, cv, null, null);
		bResult = (result > 0);
	}
	catch (Exception e)
	{
		Log.d("Exception", e.getMessage());
	}
	return bResult;
}

/**
 * @see MAContactsContactAPI#addEmailRecord
 */
public boolean addEmailRecord (Context ctxt, String strNewAddr, int nNewType, int nContactID)
{
	// Starts true and turns false only when an exception is caught, so the result says nothing
	// about whether the insert produced a row.
	boolean bResult = true;
	try
	{

		ContentValues values = new ContentValues();
		values.put (Contacts.ContactMethods.PERSON_ID, Integer.toString(nContactID));
		values.put (Contacts.ContactMethods.KIND, Integer.toString (Contacts.KIND_EMAIL));
		values.put (Contacts.ContactMethods.DATA, strNewAddr);
		values.put (Contacts.ContactMethods.TYPE, Integer.toString(nNewType));
		Uri personUri = Uri.withAppendedPath (Contacts.People.CONTENT_URI, Integer.toString (nContactID));
		Uri itemUri = Uri.withAppendedPath (personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
		// The insert goes to the person's contact_methods directory, with KIND_EMAIL marking the
		// row as an email.
		cr.insert (itemUri, values);
	}
	catch(Exception e)
	{
		Log.d("Exception",e.getMessage());
		bResult = false;
	}
	return bResult;
}

/**
 * @see MAContactsContactAPI#deleteEmailRecord
 */
public boolean deleteEmailRecord (Context ctxt, String strAddr, int nType, int nContactID, int nRCID)
{
	boolean bResult = false;
	try
	{
		Uri personUri = Uri.withAppendedPath (Contacts.People.CONTENT_URI, Integer.toString (nContactID));
		// Addresses the single contact-method row by its row ID under the person, so strAddr and
		// nType do not select the row.
		Uri itemUri = Uri.withAppendedPath (personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY + "/" + Integer.toString (nRCID));
		int result = cr.delete (itemUri, "1 == 1", null);
		if (result > 0)
			bResult = true;
	}
	catch (Exception e)
	{
		Log.d ("Exception", e.getMessage ());
	}
	return bResult;
}


/**
 * @see MAContactsContactAPI#updateEmailRecord
 */
public boolean updateEmailRecord (Context ctxt, String strOrigAddr, String strNewAddr, int nOrigType, int nNewType, int nContactID, int nRCID)
{
	boolean bResult = false;
	try
	{
		ContentValues values = new ContentValues();
		// All four columns are rewritten, so the row keeps its email kind while data and type take
		// the new values.
		values.put (Contacts.ContactMethods.PERSON_ID, Integer.toString(nContactID));
		values.put (Contacts.ContactMethods.KIND, Integer.toString (Contacts.KIND_EMAIL));
		values.put (Contacts.ContactMethods.DATA, strNewAddr);
		values.put (Contacts.ContactMethods.TYPE, Integer.toString(nNewType));
		Uri personUri = Uri.withAppendedPath (Contacts.People.CONTENT_URI, Integer.toString (nContactID));
		Uri itemUri = Uri.withAppendedPath (personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY + "/" + Integer.toString (nRCID));
		int result = cr.update (itemUri, values, null, null);
		bResult = (result > 0);
	}
	catch (Exception e)
	{
		Log.d("Exception", e.getMessage());
	}
	return bResult;
}

/**
 * @see MAContactsContactAPI#addAddressRecord
 */
public boolean addAddressRecord (Context ctxt, MAContactsAddress newAddr, int contactID)
{
	// These reads happen outside the try block, so an exception from newAddr propagates instead of
	// yielding false.
	String strNewAddr = newAddr.getAsString ();
	int nNewType = newAddr.getType ();
	boolean bResult = true;
	try
	{

		ContentValues values = new ContentValues();
		values.put (Contacts.ContactMethods.PERSON_ID, Integer.toString(contactID));
		// KIND_POSTAL marks the new contact-method row as a postal address rather than an email or
		// IM entry.
		values.put (Contacts.ContactMethods.KIND, Integer.toString (Contacts.KIND_POSTAL));
		values.put (Contacts.ContactMethods.DATA, strNewAddr);
		values.put (Contacts.ContactMethods.TYPE, Integer.toString(nNewType));
		Uri personUri = Uri.withAppendedPath (Contacts.People.CONTENT_URI, Integer.toString (contactID));
		Uri itemUri = Uri.withAppendedPath (personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
		cr.insert (itemUri, values);
	}
	catch(Exception e)
	{
		Log.d("Exception",e.getMessage());
		bResult = false;
	}
	return bResult;
}

/**
 * @see MAContactsContactAPI#updateAddressRecord
 */
public boolean updateAddressRecord (Context ctxt, MAContactsAddress origAddr, MAContactsAddress newAddr, int nContactID)
{

	boolean bResult = false;
	try
	{
		String strNewAddr = newAddr.getAsString ();
		int nNewType = newAddr.getType ();
		// The row to update is taken from newAddr's raw contact ID; origAddr is not read, so
		// newAddr must carry the ID of the existing row.
		int nRCID = newAddr.getRawContactID ();
		ContentValues values = new ContentValues();
		values.put (Contacts.ContactMethods.PERSON_ID, Integer.toString(nContactID));
		values.put (Contacts.ContactMethods.KIND, Integer.toString (Contacts.KIND_POSTAL));
		values.put (Contacts.ContactMethods.DATA, strNewAddr);
		values.put (Contacts.ContactMethods.TYPE, Integer.toString(nNewType));
		Uri personUri = Uri.withAppendedPath (Contacts.People.CONTENT_URI, Integer.toString (nContactID));
		Uri itemUri = Uri.withAppendedPath (personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY + "/" + Integer.toString (nRCID));
		// Success means the provider reported at least one changed row; a row ID that matches
		// nothing gives 0 and so false.
		int result = cr.update (itemUri, values, null, null);
		bResult = (result > 0);
	}
	catch (Exception e)
	{
		Log.d("Exception", e.getMessage());
	}
	return bResult;
}

/**
 * @see MAContactsContactAPI#deleteAddressRecord
 */
public boolean deleteAddressRecord (Context ctxt, MAContactsAddress delAddr, int nContactID)
{
	boolean bResult = false;
	try
	{
		// The address object supplies only its row ID; the row is found by URI, not by comparing
		// address text.
		int nRCID = delAddr.getRawContactID ();
		Uri personUri = Uri.withAppendedPath (Contacts.People.CONTENT_URI, Integer.toString (nContactID));
		Uri itemUri = Uri.withAppendedPath (personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY + "/" + Integer.toString (nRCID));
		int result = cr.delete (itemUri, "1 == 1", null);
		if (result > 0)
			bResult = true;
	}
	catch (Exception e)
	{
		Log.d ("Exception", e.getMessage ());
	}
	return bResult;
}

/**
 * @see MAContactsContactAPI#deleteContact
 */
public boolean deleteContact (String id)
{
	// Returns false for every ID and touches no data.
	return false;
}

}
