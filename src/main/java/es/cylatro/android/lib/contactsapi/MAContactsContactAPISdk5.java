package es.cylatro.android.lib.contactsapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Contacts API implementation built on ContactsContract, keyed by a ContentResolver, one selected
 * account and one selected group; new contacts and added records go to them.
 */
public class MAContactsContactAPISdk5 extends MAContactsContactAPI {
	
	public static final String DEFAULT_ACCOUNT_TYPE = "com.google";
	
	/** Defaults to add contacts to */
	private static final String DEFAULT_SYSTEM_CONTACTS_GROUP = "System Group: My Contacts";
	
	/**
	 * Holds a phone number's original and current number and type with its raw contact id, so an
	 * edit can match the row by the old values.
	 */
	private class MAContactsPhoneBackingStore {
		public String strOrigNumber;
		public int nOrigType;
		public String strCurrNumber;
		public int nCurrType;
		public int nRawContactID;
	}
	
	
	/** Content Resolver */
	private ContentResolver cr = null;
	/** User's account to save contacts to */
	private Account currentAccount = null;
	/** The group id */
	private long currentGroupId = -1; 
		
	@Override
	public ContentResolver getCr() {
		return cr;
	}

	/**
	 * Must be called before other methods; it also picks the default account type and group, so a
	 * later setAccountAndGroup call overrides that choice.
	 */
	@Override
	public void setCr(Context currentContext, ContentResolver cr) {
		this.cr = cr;
		
		// Set the default user account and group to add contacts to
		setAccountAndGroup(currentContext,
				DEFAULT_ACCOUNT_TYPE, null, DEFAULT_SYSTEM_CONTACTS_GROUP);
	}

	/**
	 * Select the current account to add stuff to, and then its contacts group
	 * @param currentContext
	 * @param strAccountType - Account type, the default type when null
	 * @param strAccountname - Account name, the first account of the type when null or not found
	 * @param strGroupName
	 * @return True if an account and a group were found, false otherwise
	 */
	public boolean setAccountAndGroup(Context currentContext, String strAccountType,
			String strAccountname, String strGroupName) {
		boolean bRet = false;
		
		// Cleared first so a failed lookup leaves no account from an earlier call; commitContact
		// then does nothing for new or edited contacts.
		currentAccount = null;
		AccountManager manager = (AccountManager) currentContext.getSystemService(Context.ACCOUNT_SERVICE);
		
		Account[] list = manager.getAccountsByType(
				strAccountType == null ? DEFAULT_ACCOUNT_TYPE : strAccountType);
		if (list != null && list.length != 0) {
			if (strAccountname != null) { 
				for (int i = 0; i < list.length; i++) {
					// Names match case-insensitively, and the first match wins.
					if (list[i].name.equalsIgnoreCase(strAccountname)) {
						currentAccount = list[i];
						break;
					}
				}
			}
			// Default to the first one if doesn't exist by name
			if (currentAccount == null) 
				currentAccount = list[0]; 

			Log.i("EDIT", "Set Account to: " + currentAccount.name + " " + currentAccount.type);
			
			// Try and find the group in question
			bRet = setContactsGroup(strGroupName);
		}
		return bRet;
	}

	/**
	 * Pick the visible group of the current account, or the first visible group otherwise
	 * @param strGroupName
	 * @return True if a group was found, false otherwise
	 */
	public boolean setContactsGroup(String strGroupName) {

		boolean bRet = false;
		
		if (cr != null) {
			// The following give back all visible groups
			String[] projection = null;
			// Only visible groups are considered, in provider order; the requested group name
			// plays no part in the match.
			String where = ContactsContract.Groups.GROUP_VISIBLE + " > 0";
			String[] whereArgs = null;
			String sortOrder = null;
			Cursor cc = cr.query(ContactsContract.Groups.CONTENT_URI, projection,
									where, whereArgs, sortOrder);
			
			// Find our group
			currentGroupId= -1;
			if (cc != null) {
				while (cc.moveToNext()) {
					// Get the account_name so only to add contacts to a single account
					String strAccountColumn = ContactsContract.Groups.ACCOUNT_NAME;
					int nAccountColumn = cc.getColumnIndexOrThrow(strAccountColumn);
					String strAccountName = cc.getString(nAccountColumn);
					
					String strCurrGroupColumn = ContactsContract.Groups._ID;
					int nCurrGroupColumn = cc.getColumnIndexOrThrow(strCurrGroupColumn);
					long nCurrGroupID = cc.getLong(nCurrGroupColumn);
					// The first visible group of any account is kept as a fallback when no group
					// belongs to the current account.
					if (currentGroupId == -1) 
						currentGroupId = nCurrGroupID;
	
					// Match for account
					if (currentAccount == null ||
							currentAccount.name.equalsIgnoreCase(strAccountName)) {
						String strGroupColumn = ContactsContract.Groups.TITLE;
						int nGroupColumn = cc.getColumnIndexOrThrow(strGroupColumn);
						String strFoundGroupName = cc.getString(nGroupColumn);
	
						Log.w("EDIT", "Found Group Match: " + strFoundGroupName);
						currentGroupId = nCurrGroupID;
						// The first group of the current account wins, even if the account has
						// several visible groups.
						break;
					}
				}

				cc.close();
			}
			
			bRet = (currentGroupId == -1) ? false : true;
		}
		
		return bRet;
	}
	
	/**
	 * Intent with which one can gain access to a contact
	 * @return Intent which can activity result.
	 */
	@Override
	public Intent getContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}
	
	/**
	 * Delete the entire contact record
	 * @param strID Contact ID
	 * @return True for successfully deleted, false otherwise
	 */
	@Override
	public boolean deleteContact(String strID) {
		boolean bSuccess = false;
		
		// Deletes every raw contact joined under this contact id, across all accounts, so the
		// aggregate contact goes away.
		if (cr != null && strID != null && strID.length() != 0) {
			// build sql query to delete by id
			String strSelection = RawContacts.CONTACT_ID + " = ?";
			int deleted = cr.delete(RawContacts.CONTENT_URI, strSelection, new String[]{ strID });
			if (deleted > 0) { 
				bSuccess = true;
			}
		}
		
		return bSuccess;
	}

	/**
	 * Get the an entire contact
	 * @param strID - Contact's ID string
	 * @return MAContactsContact object
	 */
	@Override
	public MAContactsContact getFullyPopulatedContact(String strID) {
		MAContactsContact contactBlock = null;
		
		// Returns null for an empty id or a missing resolver; a contact with no structured name
		// row still comes back, with null name parts.
		if (strID == null || strID.length() == 0 || cr == null)
			return contactBlock;
		
		try {
			String strWhere = ContactsContract.Data.CONTACT_ID + " = ?" +
							" AND " + ContactsContract.Data.MIMETYPE + " = ?";
			String[] whereParameters = new String[] { strID,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
			
			// Projection: [contact_id, mimetype, First, Middle, Last]
			String[] projection = new String[] {
					ContactsContract.Data.CONTACT_ID,
					ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
			};
			
			Cursor curName = cr.query(ContactsContract.Data.CONTENT_URI,
					projection, strWhere, whereParameters,
					ContactsContract.Data.CONTACT_ID);	
			if (curName != null) {
				String strFirstName = null;
				String strMiddleName = null;
				String strLastName = null;
				if (curName.moveToFirst()) {
					strFirstName = curName.getString(curName.getColumnIndexOrThrow(
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
					strMiddleName = curName.getString(curName.getColumnIndexOrThrow(
							ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
					strLastName = curName.getString(curName.getColumnIndexOrThrow(
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				}
				
				contactBlock = new MAContactsContact();
				if (contactBlock != null) {
					contactBlock.setId(strID);
					contactBlock.setFirstName(strFirstName);
					contactBlock.setMiddleName(strMiddleName);
					contactBlock.setLastName(strLastName);
					
					// Get the phone numbers
					ArrayList<MAContactsPhone> phoneBlock = getPhoneNumbers(strID);
					contactBlock.setPhoneList(phoneBlock);
					
					// Get the emails
					ArrayList<MAContactsEmail> emailBlock = getEmailAddresses(strID);
					contactBlock.setEmailList(emailBlock);
					
					// Get the addresses
					ArrayList<MAContactsAddress> addrList = getContactAddresses(strID);
					contactBlock.setAddresses(addrList);
				}
				curName.close();
			}
		}
		catch (Exception exp) {
			Log.v("EDIT", "getFullyPopulatedContact EXCEPTION! " + exp);
		}		
		
		return contactBlock;
	}
	
	/**
	 * Commit the ENTIRE contact to the storage
	 * @param c - MAContactsContact object
	 */
	@Override
	public void commitContact(MAContactsContact c, Context ctxt) {

		// New and edited contacts are both skipped when no account was selected.
		if (c == null)
			return;
		
		if (currentAccount == null) 
			return;
		
		// A negative id is a new contact
		String strID = c.getId();
		// The id must be numeric; a negative value marks a new contact, and a non-number throws
		// NumberFormatException to the caller.
		int nID = Integer.parseInt(strID);

		// Create the display name
		String strFirstName = c.getFirstName();
		String strLastName = c.getLastName();
		// Two spaces join the parts, and a null part shows as "null", e.g. "Ann" and null give
		// "Ann  null".
		String strDisplayName = strFirstName + "  " + strLastName;
		
		String strNewID = null;

		if (nID < 0) {
			// NEW CONTACT
			try {
				ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
				// Index 0 is the raw contact insert; the name row refers to it by back reference
				// so both are created in one batch.
				int backRefIndex = 0;
				
				// Insert an empty contact and get the created id
				op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, currentAccount.type)
				    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, currentAccount.name)
					.withValue(ContactsContract.RawContacts.DELETED, 0)
				    .build());
				
				// Add the name
				op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
				    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, strDisplayName)
				    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, strFirstName)
				    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, strLastName)
				    .build());
				
				
				// Execute both inserts and get the new ID (index 0)
				ContentProviderResult[] result = cr.applyBatch(ContactsContract.AUTHORITY, op_list);
				if (result.length > 0) {
					Uri newContactURI = result[0].uri;
					// The URI's last segment is the new raw contact id, not the aggregate contact
					// id.
					strNewID = (newContactURI != null) ? newContactURI.getLastPathSegment() : null;
					// Now add contact to group
					if (currentGroupId >= 0) {
						ContentValues cv = new ContentValues();
						// Group membership is added by a separate insert after the batch, so the
						// contact can exist without membership if this insert fails.
						cv.put(ContactsContract.Data.RAW_CONTACT_ID, strNewID);
						cv.put(ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						cv.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, currentGroupId);
						cr.insert(ContactsContract.Data.CONTENT_URI, cv);
					}
				}
				
				// The new ID is the raw contact ID, look up the contact ID that belongs to it
				Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
						ContactsContract.RawContacts._ID + " = ?",
						new String[]{ strNewID }, null);
				
				if (curRaw != null) {
					if (curRaw.moveToFirst()) {
						String strContactID = curRaw.getString(
								curRaw.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
						
						c.setId(strContactID);
					}
					curRaw.close();
				}
				else {
					Log.e("EDIT", "NEW CONTACT NOT FOUND!");
				}
			}
			catch (OperationApplicationException exp) {
				exp.printStackTrace();
			}
			catch (RemoteException exp) {
				exp.printStackTrace();
			}
		}
		else {
			// Existing contact, find all rawid instances of the contact youre editing
			Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
					ContactsContract.RawContacts.CONTACT_ID + " = ?",
					new String[]{ strID }, null);
			
			if (curRaw != null) {
				// The name is rewritten on every raw contact of the contact, whatever account it
				// belongs to; each update is its own batch, so a failure on one leaves the others
				// changed.
				while (curRaw.moveToNext()) {
					final String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));
					
					// Create the new NAME ops
					ArrayList<ContentProviderOperation> ops =
					        new ArrayList<ContentProviderOperation>();
	
					ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					        .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + 
					    		ContactsContract.Data.MIMETYPE + " = ?",
					        new String[]{ strRawID, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE })
					            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, strDisplayName)
								.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, strFirstName)
							    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, strLastName)
					            .build());
	
					try {
				        cr.applyBatch(ContactsContract.AUTHORITY, ops);
					} 
					catch (Exception exp) {
					    Log.e("MACONTACTS", "Exception while contact updating: " + exp.getMessage());
					}
				}
				curRaw.close();
			}
		}
	}
		
	/**
	 * Get the list of phone numbers for contact
	 * @param strID - Contact ID
	 * @return Array of phone records
	 */
	public ArrayList<MAContactsPhone> getPhoneNumbers(String strID) {
		ArrayList<MAContactsPhone> phoneRecords = new ArrayList<MAContactsPhone>(); 
		

		Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts.CONTACT_ID + " = ?",
				new String[]{ strID }, null);

		if (curRaw != null) {
			while (curRaw.moveToNext()) {
				final String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));
				int nRawID = Integer.parseInt(strRawID);
				
				Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null,
									ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " +
									ContactsContract.Data.MIMETYPE + " = ?",
						new String[]{ strRawID,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
				try {
					while (c.moveToNext()) {
						String strNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						String strType = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						// A null type column makes parseInt throw; the cursor is still closed by
						// the finally block, but the exception reaches the caller.
						int nType = Integer.parseInt(strType);
						MAContactsPhone phoneRecord = new MAContactsPhone(strNumber, nType, nRawID);
						phoneRecords.add(phoneRecord);
					}
				} finally {
					c.close();
				}	
			}
			curRaw.close();
		}
			
		return phoneRecords;
	}
	
	/**
	 * Get a list of all email addresses for a contact
	 * @param strID - Contact ID
	 * @return Array of MAContactsEmail records
	 */
	public ArrayList<MAContactsEmail> getEmailAddresses(String strID) {
		ArrayList<MAContactsEmail> emailRecords = new ArrayList<MAContactsEmail>(); 

		Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts.CONTACT_ID + " = ?",
				new String[]{ strID }, null);

		if (curRaw != null) {
			while (curRaw.moveToNext()) {
				final String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));
				int nRawID = Integer.parseInt(strRawID);
				
				Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null,
									ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " +
									ContactsContract.Data.MIMETYPE + " = ?",
						new String[]{ strRawID,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }, null);
				try {
					while (c.moveToNext()) {
						String strAddr = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
						String strType = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
						int nType = Integer.parseInt(strType);
						MAContactsEmail emailRecord = new MAContactsEmail(strAddr, nType, nRawID);
						emailRecords.add(emailRecord);
					}
				} 
				finally {
					c.close();
				}
			}
			curRaw.close();
		}
		
		return emailRecords;
	}

	/**
	 * Get all the postal addresses for contact
	 * @param strID - Contact ID
	 * @return ArrayList of MAContactsAddress objects
	 */
	public ArrayList<MAContactsAddress> getContactAddresses(String strID) {
		ArrayList<MAContactsAddress> addrList = new ArrayList<MAContactsAddress>();
		
		Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts.CONTACT_ID + " = ?",
				new String[]{ strID }, null);

		if (curRaw != null) {
			while (curRaw.moveToNext()) {
				final String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));
				int nRawID = Integer.parseInt(strRawID);
				
				Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null,
						ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " +
						ContactsContract.Data.MIMETYPE + " = ?",
						new String[]{ strRawID,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE }, null);
				try {
					while (addrCur.moveToNext()) {
						String poBox = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
						String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
						String city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
						String state = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
						String postalCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
						String country = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
						String type = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
						long _id = addrCur.getLong(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal._ID));
						MAContactsAddress a = new MAContactsAddress(poBox, street,
								city, state, postalCode, country, Integer.parseInt(type), nRawID);
						a.setId(_id);
						addrList.add(a);
					}
				} 
				finally {
					addrCur.close();
				}
				
			}
			curRaw.close();
		}
				
		return addrList;
	}

	/**
	 * Load the photo with the given photo id; only done before Honeycomb
	 * @param id - Photo ID
	 * @return The decoded photo, or null
	 */
	@Override
	public Bitmap getContactPhoto(int id) {
		Bitmap imageBitmap = null;
		byte[] blobImage = null;
		// Position of PHOTO in the projection below.
		final int INDEX_THUMBNAIL = 2;
		
		// From Honeycomb on this always returns null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Uri uri = ContactsContract.Data.CONTENT_URI;
			String[] projection = new String[] {
					ContactsContract.Data._ID,
					ContactsContract.CommonDataKinds.Photo.PHOTO_ID,
					ContactsContract.CommonDataKinds.Photo.PHOTO,
			};
			
			String selection = ContactsContract.CommonDataKinds.Photo.PHOTO_ID + " == '" + 
			Integer.toString(id) + "'";
			
			Cursor c = cr.query(uri, projection, selection, null, null);
			if (c != null) {
				// If several rows carry a photo, the last non-null blob is used.
				while (c.moveToNext()) {
					byte[] blobCurrImage = c.getBlob(INDEX_THUMBNAIL);
					if (blobCurrImage != null) {
						blobImage = blobCurrImage;
					}				
				}
				c.close();
			}

			if (blobImage != null) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(blobImage);
				imageBitmap = BitmapFactory.decodeStream(inputStream);
			}
		}
		
		return imageBitmap;
	}
	

	/**
	 * Delete a phone record, since it's specific with compound keys, no need to worry about account_name
	 * @param ctxt - Active Context
	 * @param strNumber - Current Number
	 * @param nType - The phone type
	 * @param nContactID - Contact ID
	 * @param nRCID - RAW ID
	 * @return - True for successfully deleted phone record, false otherwise
	 */
	@Override
	public boolean deletePhoneRecord(Context ctxt, String strNumber, int nType, int nContactID, int nRCID) {
		boolean bSuccess = false;
		// Uses the resolver from the given context, not the one set by setCr.
		ContentResolver cr = ctxt.getContentResolver();
		
		if (cr != null) {
		    String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + 
		    		ContactsContract.Data.MIMETYPE + " = ? AND " +
		    		ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? AND " +
		    		ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";
		    
		    String strSelectValues[] = new String[] {Integer.toString(nRCID),
		    		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, strNumber, Integer.toString(nType)};

		    int resultDel = 0;
			resultDel = cr.delete(
						ContactsContract.Data.CONTENT_URI,
						strSelection, strSelectValues);			
	        
			if (resultDel != 0) {
				bSuccess = true;
			}
		}
	
		return bSuccess;
	}
	
	
	/**
	 * Update a phone record, matched by its original number and type.
	 * @param ctxt - Active Context
	 * @param strOrigNumber - The original number
	 * @param strNewNumber - The new number
	 * @param nOrigType - The original type
	 * @param nNewType - The new type
	 * @param nContactID
	 * @param nRCID
	 * @return - True for successfully updated phone record, false otherwise
	 */
	@Override
	public boolean updatePhoneRecord(Context ctxt, String strOrigNumber, String strNewNumber, int nOrigType, int nNewType, int nContactID, int nRCID) {
		boolean bSuccess = false;
		ContentResolver cr = ctxt.getContentResolver();
		
		if (cr == null)
			return bSuccess;
		
		// Set the new data
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, strNewNumber);
		// The type is stored as its decimal string, and the selection compares it as a string too.
		cv.put(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.toString(nNewType));

		try {
			String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + 
		    		ContactsContract.Data.MIMETYPE + " = ? AND " +
		    		ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? AND " +
		    		ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";
		    
			String strSelectValues[] = new String[] {Integer.toString(nRCID),
		    		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, strOrigNumber, Integer.toString(nOrigType)};
		    
		    int result = cr.update(Data.CONTENT_URI, cv, strSelection, strSelectValues);
			if (result != 0) {
				bSuccess = true;
			}
		} 
		catch (Exception exp) {
		    Log.e("MACONTACTS", "Exception while contact updating: " + exp.getMessage());
		}

		return bSuccess;
	}

	/**
	 * Add a phone record to the contact
	 * @param ctxt
	 * @param strNewNumber - New Number
	 * @param nNewType
	 * @param nContactID
	 * @return - Success of adding a phone record
	 */
	@Override
	public boolean addPhoneRecord(Context ctxt, String strNewNumber, int nNewType, int nContactID) {
		boolean bSuccess = false;
		
		// Adds go to the raw contact of the current account when there is one, else to the first
		// raw contact of the contact.
		int nRCID = getRawContactForAccountOrFirst(nContactID);
		if (nRCID == -1) {
			Log.e("EDIT", "addPhoneRecord. Unable to find raw contact");
		}
		else {
			ArrayList<ContentProviderOperation> ops =
		        new ArrayList<ContentProviderOperation>();

			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, nRCID)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, strNewNumber)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, nNewType)
					.build());
			
			try {
		        cr.applyBatch(ContactsContract.AUTHORITY, ops);
				// Success means the batch ran without throwing, not that a row count was checked.
				bSuccess = true;
			} catch (Exception exp) {
			    Log.e("MACONTACTS", "Exception while contact updating: " + exp.getMessage());
			}
		}
		
		return bSuccess;
	}

	/**
	 * Add an email record to the contact
	 * @param ctxt
	 * @param strNewAddr - New email address
	 * @param nNewType
	 * @param nContactID
	 * @return - Success of adding a email record
	 */
	@Override
	public boolean addEmailRecord(Context ctxt, String strNewAddr, int nNewType,
							int nContactID) {
		boolean bSuccess = false;
		int nRCID = getRawContactForAccountOrFirst(nContactID);
		if (nRCID == -1) {
			Log.e("EDIT", "addEmailRecord. Unable to find raw contact");
		}
		else {
			ArrayList<ContentProviderOperation> ops =
		        new ArrayList<ContentProviderOperation>();

			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, nRCID)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, strNewAddr)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, nNewType)
					.build());
			
			try {
		        cr.applyBatch(ContactsContract.AUTHORITY, ops);
				bSuccess = true;
			} catch (Exception exp) {
			    Log.e("MACONTACTS", "Exception while contact updating: " + exp.getMessage());
			}
		}
		
		return bSuccess;
	}

	
	/**
	 * Update the email record in question
	 * @param ctxt
	 * @param strOrigAddr
	 * @param strNewAddr
	 * @param nOrigType
	 * @param nNewType
	 * @param nContactID
	 * @param nRCID
	 * @return - True for successfully updated email record, false otherwise
	 */
	@Override
	public boolean updateEmailRecord(Context ctxt, String strOrigAddr, String strNewAddr, int nOrigType, int nNewType, int nContactID, int nRCID) {
		boolean bSuccess = false;
		ContentResolver cr = ctxt.getContentResolver();
		
		if (cr == null) {
			return bSuccess;
		}
		
		// Set the new data
		ContentValues cv = new ContentValues();
		// Email.DATA is the column the update both writes and matches on.
		cv.put(ContactsContract.CommonDataKinds.Email.DATA, strNewAddr);
		cv.put(ContactsContract.CommonDataKinds.Email.TYPE, Integer.toString(nNewType));
		
		try {
		    String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + 
		    		ContactsContract.Data.MIMETYPE + " = ? AND " +
		    		ContactsContract.CommonDataKinds.Email.DATA + " = ? AND " +
		    		ContactsContract.CommonDataKinds.Email.TYPE + " = ?";
		    
		    String strSelectValues[] = new String[] {Integer.toString(nRCID),
		    		ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, strOrigAddr, Integer.toString(nOrigType)};
			int result = cr.update(Data.CONTENT_URI, cv, strSelection, strSelectValues);
			if (result != 0) {
				bSuccess = true;
			}
		} 
		catch (Exception exp) {
			Log.e("MACONTACTS", "Exception while contact updating: " + exp.getMessage());
		}
		
		return bSuccess;
	}
	
	
	/**
	 * Delete an email record
	 * @param ctxt
	 * @param strAddr - Current email address
	 * @param nType
	 * @param nContactID
	 * @param nRCID
	 * @return - Success of deleting a email record
	 */
	@Override
	public boolean deleteEmailRecord(Context ctxt, String strAddr, int nType, int nContactID, int nRCID) {
		boolean bSuccess = false;
		ContentResolver cr = ctxt.getContentResolver();
		
		if (cr != null) {
		    String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + 
		    		ContactsContract.Data.MIMETYPE + " = ? AND " +
		    		ContactsContract.CommonDataKinds.Email.DATA + " = ? AND " +
		    		ContactsContract.CommonDataKinds.Email.TYPE + " = ?";
		    
		    String strSelectValues[] = new String[] {Integer.toString(nRCID),
		    		ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, strAddr, Integer.toString(nType)};

		    int resultDel = 0;
			resultDel = cr.delete(
						ContactsContract.Data.CONTENT_URI,
						strSelection, strSelectValues);			

			if (resultDel != 0) {
				bSuccess = true;
			}
		}
	
		return bSuccess;
	}
	

	/**
	 * Add a postal address record to the contact
	 * @param ctxt
	 * @param newAddr
	 * @param nContactID
	 * @return - Success of adding an address record
	 */
	@Override
	public boolean addAddressRecord(Context ctxt, MAContactsAddress newAddr, int nContactID) {
		boolean bSuccess = false;
		
		int nRCID = getRawContactForAccountOrFirst(nContactID);
		if (nRCID == -1) {
			Log.e("EDIT", "addAddressRecord. Unable to find raw contact");
		}
		else {
			ArrayList<ContentProviderOperation> ops =
		        new ArrayList<ContentProviderOperation>();

			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, nRCID)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, newAddr.getPoBox())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, newAddr.getStreet())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, newAddr.getCity())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, newAddr.getState())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, newAddr.getPostalCode())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, newAddr.getCountry())
					.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, Integer.toString(newAddr.getType()))
					.build());
			
			try {
		        cr.applyBatch(ContactsContract.AUTHORITY, ops);
				bSuccess = true;
			} catch (Exception exp) {
			    Log.e("EDIT", "Exception while contact updating: " + exp.getMessage());
			}
		}
		
		return bSuccess;
	}

	/**
	 * Update the existing address record
	 * @param ctxt
	 * @param origAddr
	 * @param newAddr
	 * @param nContactID
	 * @return - True for successfully updated address record, false otherwise
	 */
	@Override
	public boolean updateAddressRecord(Context ctxt, MAContactsAddress origAddr, MAContactsAddress newAddr, int nContactID) {

		boolean bSuccess = false;
		ContentResolver cr = ctxt.getContentResolver();
		
		if (cr == null) {
			return bSuccess;
		}

		// Null fields are stored as empty strings so an update clears them rather than leaving old
		// values.
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
				(newAddr.getPoBox() == null) ? "" : newAddr.getPoBox());
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
				(newAddr.getStreet() == null) ? "" : newAddr.getStreet());
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
				(newAddr.getCity() == null) ? "" : newAddr.getCity());
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
				(newAddr.getState() == null) ? "" : newAddr.getState());
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
				(newAddr.getPostalCode() == null) ? "" : newAddr.getPostalCode());
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
				(newAddr.getCountry() == null) ? "" : newAddr.getCountry());
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, Integer.toString(newAddr.getType()));

		// Matches on the data row id from getContactAddresses; an address object without a loaded
		// id matches nothing.
		String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + 
	    		ContactsContract.Data.MIMETYPE + " = ? AND " +
	    		ContactsContract.Data._ID + " = ?";
		String selectionArgs[] = new String[] {
				Integer.toString(origAddr.getRawContactID()),
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				Long.toString(origAddr.getId())};

		// Unlike the other updates this is not wrapped in a try, so provider exceptions reach the
		// caller.
		int result = cr.update(Data.CONTENT_URI, cv, strSelection, selectionArgs);
		
		Log.v("EDIT", "updateAddressRecord: " + result);
		if (result != 0) {
			bSuccess = true;
		}
		
		return bSuccess;
	}
	
	/**
	 * Delete a postal address record
	 * @param ctxt
	 * @param delAddr
	 * @param nContactID
	 * @return - True for successfully deleted address record, false otherwise
	 */
	@Override
	public boolean deleteAddressRecord(Context ctxt, MAContactsAddress delAddr, int nContactID) {
		boolean bSuccess = false;
		
		ContentResolver cr = ctxt.getContentResolver();
		if (cr != null) {
		    String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + 
		    		ContactsContract.Data.MIMETYPE + " = ? AND " +
		    		ContactsContract.Data._ID + " = ?";
		    
		    String selectionArgs[] = new String[] {
		    		Integer.toString(delAddr.getRawContactID()),
		    		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
		    		Long.toString(delAddr.getId())};

		    int resultDel = 0;
			resultDel = cr.delete(
						ContactsContract.Data.CONTENT_URI,
						strSelection, selectionArgs);			

			if (resultDel != 0) {
				bSuccess = true;
			}
		}
	
		return bSuccess;
	}
	
	/**
	 * Find the raw contact of the current account for the contact, or the first raw contact otherwise
	 * @param contactId
	 * @return The raw contact ID, or -1 if none found
	 */
	private int getRawContactForAccountOrFirst(int contactId) {
		int nRCID = -1;
		
		String strContactID = Integer.toString(contactId);
		
		// Firstly, find the contact in question if were using a specific account
		if (this.currentAccount != null) {
			Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
					ContactsContract.RawContacts.CONTACT_ID + " = ? AND " + 
					ContactsContract.RawContacts.ACCOUNT_NAME + " = ? ",
					new String[]{ strContactID, currentAccount.name }, null);
			
			if (curRaw != null) {
				if (curRaw.moveToNext()) {
					final String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));
					nRCID = Integer.parseInt(strRawID);
				}
				
				curRaw.close();			
			}				
		}
		
		// Otherwise get the first one
		if (nRCID == -1) {
			Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
					ContactsContract.RawContacts.CONTACT_ID + " = ? ",
					new String[]{ strContactID }, null);
			
			if (curRaw != null) {
				if (curRaw.moveToNext()) {
					final String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));
					nRCID = Integer.parseInt(strRawID);
				}
				curRaw.close();			
			}		
		}
		
		return nRCID;
	}

}
