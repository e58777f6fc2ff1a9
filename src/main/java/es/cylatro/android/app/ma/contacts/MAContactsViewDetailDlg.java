/*
 * Shows one contact's details as a list in an accessible dialog and lets the user act on a row.
 * SetCurrentContact stores the contact and rebuilds an in-memory cursor: fillContactData adds a
 * name row, then phone, email and address rows through AddRow, and refreshContactDetails binds
 * that cursor to the list through a SimpleCursorAdapter. Tapping a phone row asks the parent list
 * activity to call the number, and tapping an email row asks it to write to the address; any tap
 * closes the dialog. The parent context is cast to MAContactsListActivity, so the dialog must be
 * created from that activity.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

public class MAContactsViewDetailDlg extends AccessibleDialog
{
	/**
	 * Row kinds, stored as text in the detail_type column; the click handler parses them back to
	 * choose an action, and name and address rows have no action.
	 */
	private static final int CONTACTS_VIEW_DETAIL_TYPE_NAME = 1;
	private static final int CONTACTS_VIEW_DETAIL_TYPE_PHONE = 2;
	private static final int CONTACTS_VIEW_DETAIL_TYPE_EMAIL = 3;
	private static final int CONTACTS_VIEW_DETAIL_TYPE_ADDR = 4;
	/**
	 * Context the dialog was built with; it is cast to MAContactsListActivity for type labels and
	 * actions, and to AccessibleActivity for speech.
	 */
	Context parentContext = null;
	MAContactsContact currContact = null;
	/**
	 * Adapter for the current cursor; the click handler reads its rows through it.
	 */
	private SimpleCursorAdapter detailListAdapter;
	/**
	 * Cursor for the contact being shown; each refresh replaces it with a new one, so rows do not
	 * pile up across contacts.
	 */
	private MAContactsDetailCursor matcur;

	MAContactsViewDetailDlg(Context parent) 
	{
		super(parent);
		
		parentContext = parent;
		
		setContentView(R.layout.contacts_viewdetails);
		
		ListView detaillist = (ListView) findViewById(R.id.contacts_ContactDetailList);
		detaillist.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// Column 1 is detail_data and column 3 is detail_type, matching the column
					// order built in refreshContactDetails; moving to the clicked position first
					// makes getString read that row.
					MAContactsDetailCursor matcur = (MAContactsDetailCursor) detailListAdapter.getItem(position);
					matcur.moveToPosition(position);
					String strData = matcur.getString(1);
					String strDataType = matcur.getString(3);
					int nType = Integer.parseInt(strDataType);
					MAContactsListActivity parentActivity = (MAContactsListActivity) parentContext;

					if (parentActivity != null)
					{
						switch(nType)
						{
							case CONTACTS_VIEW_DETAIL_TYPE_PHONE:
								parentActivity.onSelectPhoneNumber(strData,MAContactsActivity.COMMAND_CALL_CONTACT);
								break;
							case CONTACTS_VIEW_DETAIL_TYPE_EMAIL:
								parentActivity.onSelectEmailAddress(strData,MAContactsActivity.COMMAND_EMAIL_CONTACT);
								break;
						}
					}
					
					// Runs for every row kind, so tapping a name or address row simply closes the
					// dialog.
					dismiss();
				}
		});
	}

	/**
	 * fillContactData dereferences currContact, so a contact must be set here before any refresh.
	 */
	public void SetCurrentContact(MAContactsContact contact)
	{
		currContact = contact;
		refreshContactDetails();
	}

	private void AddRow(MAContactsDetailCursor mcur, String strData, String strDesc, int nType)
	{
		// newRow raises the cursor count before getCount is read, so _id values run 1, 2, 3 in the
		// order rows are added; the four values follow the columns _id, data, description, type.
		MatrixCursor.RowBuilder rb = mcur.newRow();
		rb.add(Integer.toString(mcur.getCount()));
		rb.add(strData);
		rb.add(strDesc);
		rb.add(Integer.toString(nType));
 	}

 	private void fillContactData()
 	{
		if (parentContext != null)
		{
			MAContactsListActivity parentCLA = (MAContactsListActivity) parentContext;
			ContentResolver cr = parentContext.getContentResolver();
			if (cr != null) 
			{
				String fname = currContact.getFirstName();
				String mname = currContact.getMiddleName();
				String lname = currContact.getLastName();
				String dname = currContact.getDisplayName();
				// With no stored display name, one is built from first, middle and last names
				// joined by single spaces, skipping nulls: first "A", middle null, last "B" gives
				// "A B"; if all three are null it stays null and no name row is added.
				if (dname == null)
				{
					if (fname != null) dname = fname;
					if (mname != null) 
					{
						if (dname != null && dname.length() > 0) dname = dname + " ";
						dname = (dname != null ? dname : "") + mname;
					}
					if (lname != null) 
					{
						if (dname != null && dname.length() > 0) dname = dname + " ";
						dname = (dname != null ? dname : "") + lname;
					}
				}
				if (dname != null) AddRow(matcur, dname, parentContext.getString(R.string.contacts_contactname), CONTACTS_VIEW_DETAIL_TYPE_NAME);
					
				ArrayList<MAContactsPhone> phoneList = currContact.getPhone();
				if (phoneList != null)
				{
					for(int whichnum = 0; whichnum < phoneList.size(); whichnum++)
					{
						MAContactsPhone phone = phoneList.get(whichnum);
						if (phone != null)
						{
							String strNumber = phone.getNumber();
							int nType = phone.getType();
							boolean bFoundDup = false;
								
							// Keeps only the first entry for each number: each phone is compared
							// with all earlier ones, so a number listed twice shows once, labelled
							// with the first entry's type.
							for(int checkdup = 0; checkdup < whichnum; checkdup++)
							{
								MAContactsPhone phoneCheckDup = phoneList.get(checkdup);
								if (phoneCheckDup != null)
								{
									String strCheckDupNumber = phoneCheckDup.getNumber();
									if (strCheckDupNumber.equals(strNumber))
									{
										bFoundDup = true;
										break;
									}
								}
							}
								
							if (!bFoundDup)
							{
								AddRow(matcur, strNumber, parentCLA.getPhoneTypeString(nType), CONTACTS_VIEW_DETAIL_TYPE_PHONE);
							}
						}
					}
				}
					
				ArrayList<MAContactsEmail> emailList = currContact.getEmailList();
				if (emailList != null)
				{
					for(int whichemail = 0; whichemail < emailList.size(); whichemail++)
					{
						MAContactsEmail email = emailList.get(whichemail);
						if (email != null)
						{
							String emailAddr = email.getAddress();
							int nType = email.getType();
							boolean bFoundDup = false;
								
							// Same first-occurrence rule as for phones, by exact string equality,
							// so addresses differing only in case both show.
							for(int checkdup = 0; checkdup < whichemail; checkdup++)
							{
								MAContactsEmail emailCheckDup = emailList.get(checkdup);
								if (emailCheckDup != null)
								{
									if (emailCheckDup.getAddress().equals(emailAddr))
									{
										bFoundDup = true;
										break;
									}
								}
							}
								
							if (!bFoundDup)
							{
								AddRow(matcur, emailAddr, parentCLA.getEmailTypeString(nType), CONTACTS_VIEW_DETAIL_TYPE_EMAIL);
							}
						}
					}
				}
					
				ArrayList<MAContactsAddress> addrlist = currContact.getAddresses();
				if (addrlist != null)
				{
					// Addresses are not deduplicated; each one adds a row.
					for(int whichaddr = 0; whichaddr < addrlist.size(); whichaddr++)
					{
						MAContactsAddress addr = addrlist.get(whichaddr);
							
						int nType = addr.getType();
						String street = addr.getStreet();
						String neighborhood = null;
						String city = addr.getCity();
						String region = addr.getState();
						String postcode = addr.getPostalCode();
						String country = addr.getCountry();
							
						// The street is followed by each non-empty part, space separated: street
						// "S", city "C", empty region, postcode "P" gives "S C P".
						String strCompositeAddr = street;
						if (neighborhood != null && neighborhood.length() > 0)
						{
							strCompositeAddr = strCompositeAddr + " " + neighborhood;
						}
							
						if (city != null && city.length() > 0)
						{
							strCompositeAddr = strCompositeAddr + " " + city;
						}
							
						if (region != null && region.length() > 0)
						{
							strCompositeAddr = strCompositeAddr + " " + region;
						}

						if (postcode != null && postcode.length() > 0)
						{
							strCompositeAddr = strCompositeAddr + " " + postcode;
						}
							
						if (country != null && country.length() > 0)
						{
							strCompositeAddr = strCompositeAddr + " " + country;
						}
							
						AddRow(matcur, strCompositeAddr, parentCLA.getAddrTypeString(nType), CONTACTS_VIEW_DETAIL_TYPE_ADDR);
					}
				}
			}					
		}
	}

	/**
	 * Rebuilds the whole list from currContact: a fresh cursor is filled, then bound with a new
	 * adapter that puts detail_data and detail_desc into the two text views of each item. Does
	 * nothing without a parent context.
	 */
	public void refreshContactDetails() 
	{
		if (this.parentContext != null)
		{
			// The columns of the detail cursor
			String[] matrix = new String[] {
					"_id"
					,"detail_data"
					,"detail_desc"
					,"detail_type"
			};

			// Create a matrix cursor, in which we will publish the info from current contact
			// in a cursor compatible way
			matcur = new MAContactsDetailCursor(matrix);

			fillContactData();

			// Reference to the ListView
			ListView detailList = (ListView) findViewById(R.id.contacts_ContactDetailList);

			// The columns to display in the list
			String[] from = new String[] {"detail_data",
					"detail_desc"};

			// The corresponding Views to display the data
			int[] to = new int[] { R.id.contacts_view_text_1, R.id.contacts_view_text_2};

			// Create an Adapter to bind MatrixCursor data to list 
			detailListAdapter = 
					new SimpleCursorAdapter(parentContext,
											R.layout.contacts_contactviewitem,
											matcur,
											from, to);
			
			detailList.setAdapter(detailListAdapter);
		}
	}

	/**
	 * With rows, focus goes to the list; with none, no view gets focus and, if the parent is an
	 * AccessibleActivity with a speech client, the text of the no-details view is spoken instead.
	 */
	@Override
	public void onStart()
	{
		ListView detaillist = (ListView) findViewById(R.id.contacts_ContactDetailList);
		if (detaillist.getCount() > 0)
		{
			setFocusOnShow(findViewById(R.id.contacts_ContactDetailList));
		}
		else
		{
			setFocusOnShow(null);
			
			if ((parentContext != null) && (parentContext instanceof AccessibleActivity))
			{
				SpeechClient speechClient = ((AccessibleActivity) parentContext).getSpeechClient();			
				if (speechClient != null)
				{
					TextView tvNoDetails = (TextView) findViewById(R.id.contacts_nodetails);
					speechClient.speak(20, tvNoDetails.getText().toString()); 
				}
			}
		}

		super.onStart();
	}
	
	/**
	 * The quick menu gesture cancels this dialog and returns false instead of adding options.
	 */
	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu)
	{
		cancel();
		return false;
	}

    /**
     * Cursor whose toString reads the current row and gives its description, a space, then its
     * data.
     */
    private class MAContactsDetailCursor extends MatrixCursor
    {
    	public MAContactsDetailCursor(String[] columnNames)
    	{
    		super(columnNames);
    	}
    	
    	public MAContactsDetailCursor(String[] columnNames, int initialCapacity)
    	{
    		super(columnNames, initialCapacity);
    	}
    	
    	@Override
        public String toString() 
    	{
    		String strDisplayData = getString(getColumnIndex("detail_data"));
    		String strDisplayDesc = getString(getColumnIndex("detail_desc"));
    		return strDisplayDesc + " " + strDisplayData;
        }
    }
}
