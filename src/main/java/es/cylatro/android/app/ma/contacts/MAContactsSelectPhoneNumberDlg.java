package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

/**
 * This class handles the "Select Phone Number" Dialog.  This dialog will show a list
 * of all phone numbers for a given contact.  This is a simple dialog which will 
 * call back to the parent activity when a phone number is selected.
 *
 */
public class MAContactsSelectPhoneNumberDlg extends AccessibleDialog {

	//This stores the parent activity class
	private Context parentContext = null;
	
	private SimpleCursorAdapter detailListAdapter;
	private MAContactsPhoneSelectCursor matcur;
	
	//This stores the current contact whose phone numbers are shown
	private MAContactsContact currContact = null;

	private int mCommand = 0;	
	
	/**
	 * Class constructor
	 * @param parent
	 */
	MAContactsSelectPhoneNumberDlg(Context parent) {
		super(parent);
		parentContext = parent;
		setContentView(R.layout.contacts_viewdetails);

		//Attach an acton listener to the Contact Details list
		ListView detaillist = (ListView) findViewById(R.id.contacts_ContactDetailList);
		detaillist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the shared cursor, which must be moved to the clicked row before
				// reading.
				MAContactsPhoneSelectCursor matcur = (MAContactsPhoneSelectCursor)detailListAdapter.getItem(position);
				matcur.moveToPosition(position);
				// Column 1 is "detail_data", the phone number.
				String strData = matcur.getString(1);
				MAContactsActivity parentActivity = (MAContactsActivity)parentContext;
				if (parentActivity != null){
					parentActivity.onSelectPhoneNumber(strData, mCommand);
					dismiss();
				}
			}
		});
		
	}
	
	/**
	 * The list is rebuilt before mCommand changes, so building the rows must not depend on the new
	 * command.
	 */
	public void SetCurrentContact(MAContactsContact contact, int command){
		currContact = contact;
		refreshContactDetails();
		mCommand = command;
	}
	
	/**
	 * This method adds a row to a MAContactsPhoneSelectCursor.
	 * @param mcur the MAContactsPhoneSelectCursor to add the row to
	 * @param strData the string containing the phone number
	 * @param strDesc the string containing the phone type description
	 */
	private void AddRow(	MAContactsPhoneSelectCursor mcur,
							String strData,
							String strDesc	){
		MatrixCursor.RowBuilder rb = mcur.newRow();
		// The row count before adding gives ids "0", "1"... in order. detail_type stays unset.
		rb.add(Integer.toString(mcur.getCount()));
		rb.add(strData);
		rb.add(strDesc);
	}

	/**
	 * This method fills the contact data into the MAContactsPhoneSelectCursor so it
	 * can be displayed
	 */
	private void fillContactData(){
		
		//Declare variables to be used
		String strType = null;
		String strNumber = null;
		int nType = 0;
		
		// The context is cast to MAContactsActivity, so only that activity can host this dialog.
		if (parentContext != null){
			
			MAContactsActivity parentCLA = (MAContactsActivity)parentContext;
			
			//Add any phone numbers for this entry
			ArrayList<MAContactsPhone> phoneList = currContact.getPhone();
			if (phoneList != null){
				for (int whichnum = 0; whichnum < phoneList.size(); whichnum++){
					MAContactsPhone phone = phoneList.get(whichnum);
					if (phone != null){
						strNumber = phone.getNumber();
						nType = phone.getType();

						//Now we have a number and type.  We need to make sure
						//we don't have a duplicate data\address field sitting at the beginning
						//of our list.  We check for a duplicate by comparing the number
						//with every entry that comes before it in the list.
						boolean bFoundDup = false;
						// Only earlier entries are compared, so the first occurrence is kept, with
						// its type label. Numbers are compared as exact strings, so "555 1234" and
						// "5551234" both stay.
						for (int checkdup = 0; checkdup < whichnum; checkdup++){
							MAContactsPhone phoneCheckDup = phoneList.get(checkdup);
							if (phoneCheckDup != null){
								String strCheckDupNumber = phoneCheckDup.getNumber();
								// A null number on an earlier entry throws here.
								if (strCheckDupNumber.equals(strNumber)){
									bFoundDup = true;
									break;
								}
							}
						}

						if (bFoundDup == false){						
							strType = parentCLA.getPhoneTypeString(nType);
							AddRow(this.matcur, strNumber, strType);						
						}
					}
				}
			}
		}

	}
	
	public void refreshContactDetails(){
		if (parentContext != null){
			//Declare a matrix cursor based off of the column headings
			String[] matrix = new String[] {"_id",		//Index 0
					"detail_data",		//Index 1
					"detail_desc", 		//Index 2
					"detail_type"};		//Index 3

			// A new cursor per refresh drops all previous rows.
			matcur = new MAContactsPhoneSelectCursor(matrix);

			//Fill all of the contact details to the cursor
			fillContactData();

			//Map the data\desc fields to the list, and view layout		
			ListView lv = (ListView) findViewById(R.id.contacts_ContactDetailList);
			// Only data and description are bound; _id is still needed by SimpleCursorAdapter.
			String[] from = new String[] { "detail_data", "detail_desc" };
			int[] to = new int[] { R.id.contacts_view_text_1, R.id.contacts_view_text_2 };
			detailListAdapter = new SimpleCursorAdapter(parentContext, R.layout.contacts_contactviewitem, matcur, from, to);
			lv.setAdapter(detailListAdapter);
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	/**
	 * This method is implemented as an override to base class AccessibleDialog.
	 * This method is called when onQuickMenu is called.  It simply dismisses the
	 * dialog, which will act as a back operation.  This is done since the dialog
	 * is not supplied with a menu.
	 * @param quickMenu the quickMenu showing
	 */
	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		this.cancel();
		return false;
	}	
	
	//This class extends a matrix cursor based upon 4 fields\columns:
	// _id			- A key identifier, will be a blank string if the object is not in contactsprovider
	// detail_data	- the data associated with this contact detail
	// detail_desc	- the description for this contact detail
	// detail_type	- the id for this type of contact detail (basically a classifier)
	private class MAContactsPhoneSelectCursor extends MatrixCursor{
			
		/**
		 * Class Constructors
		 */
		public MAContactsPhoneSelectCursor(String[] columnNames) {
			super(columnNames);
		}
		
		public MAContactsPhoneSelectCursor(String[] columnNames, int initialCapacity) {
			super(columnNames, initialCapacity);
		}

		/**
		 * Overridden method from base class.  Simply returns the description, plus the data
		 */		
		public String toString(){
			// Uses the current cursor position, so the result depends on where the cursor was last
			// moved.
			String strDisplayData = getString(getColumnIndex("detail_data"));
			String strDisplayDesc = getString(getColumnIndex("detail_desc"));
			return strDisplayDesc + " " + strDisplayData;
		}

	}
}
