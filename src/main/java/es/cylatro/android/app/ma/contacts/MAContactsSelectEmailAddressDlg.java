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
import es.cylatro.android.lib.contactsapi.MAContactsEmail;

import java.util.ArrayList;

/**
 * This class handles the "Select Email Address" Dialog.  This dialog will show a list
 * of all email addresses for a given contact.  This is a simple dialog which will 
 * call back to the parent activity when an email address is selected.
 *
 */
public class MAContactsSelectEmailAddressDlg extends AccessibleDialog {

	//This stores the parent activity class
	private Context parentContext = null;
	
	/**
	 * Rebuilt on every refreshContactDetails call; the click listener reads whichever adapter is
	 * current at click time.
	 */
	private SimpleCursorAdapter detailListAdapter;
	private MAContactsEmailSelectCursor matcur;
	
	//This stores the current contact whose email addresses are shown
	private MAContactsContact currContact = null;

	private int mCommand = 0;
	
	/**
	 * Class constructor
	 * @param parent
	 */
	MAContactsSelectEmailAddressDlg(Context parent) {
		super(parent);
		parentContext = parent;
		setContentView(R.layout.contacts_viewdetails);

		//Attach an acton listener to the Contact Details list
		ListView detaillist = (ListView) findViewById(R.id.contacts_ContactDetailList);
		detaillist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// SimpleCursorAdapter.getItem returns the shared cursor itself, so it must be
				// moved to the clicked position before reading.
				MAContactsEmailSelectCursor matcur = (MAContactsEmailSelectCursor)detailListAdapter.getItem(position);
				matcur.moveToPosition(position);
				// Column 1 is "detail_data", the email address, as declared in
				// refreshContactDetails.
				String strData = matcur.getString(1);
				MAContactsActivity parentActivity = (MAContactsActivity)parentContext;
				// A cast reference is never null here, so this only guards a null context; a
				// context that is not MAContactsActivity throws ClassCastException before reaching
				// it.
				if (parentActivity != null){
					parentActivity.onSelectEmailAddress(strData, mCommand);
					dismiss();
				}
			}
		});
		
	}
	
	/**
	 * The list is refreshed before mCommand is stored, so the command must not be needed while the
	 * rows are being built.
	 */
	public void SetCurrentContact(MAContactsContact contact, int command){
		currContact = contact;
		refreshContactDetails();
		mCommand = command;
	}
	
	/**
	 * This method adds a row to a MAContactsEmailSelectCursor.
	 * @param mcur the MAContactsEmailSelectCursor to add the row to
	 * @param strData the string containing the email address
	 * @param strDesc the string containing the email type description
	 */
	private void AddRow(	MAContactsEmailSelectCursor mcur,
							String strData,
							String strDesc	){
		MatrixCursor.RowBuilder rb = mcur.newRow();
		// The id is the row count before this row is added, giving ids "0", "1", "2"... in
		// insertion order. The detail_type column is left unset, so it reads as null.
		rb.add(Integer.toString(mcur.getCount()));
		rb.add(strData);
		rb.add(strDesc);		
	}

	/**
	 * This method fills the contact data into the MAContactsEmailSelectCursor so it
	 * can be displayed
	 */
	private void fillContactData(){

		//Declare variables to be used
		String strType = null;
		String emailAddr = null;
		int nType = 0;
		
		// The context is cast to MAContactsActivity below, so only that activity can host this
		// dialog.
		if (this.parentContext != null){
			
			MAContactsActivity parentCLA = (MAContactsActivity)this.parentContext;
			
			//Add any email addresses for this entry
			ArrayList<MAContactsEmail> emailList = currContact.getEmailList();
			if (emailList != null){
				for (int whichemail = 0; whichemail < emailList.size(); whichemail++){
					MAContactsEmail email = emailList.get(whichemail);
					if (email != null){
						emailAddr = email.getAddress();
						nType = email.getType();
						
						//Now we have an email address and type.  We need to make sure
						//we don't have a duplicate data\address field sitting at the beginning
						//of our list.  We check for a duplicate by comparing the address
						//with every entry that comes before it in the list.
						boolean bFoundDup = false;
						// Only earlier entries are compared, so the first occurrence of an address
						// is kept. For example, addresses a, b, a give rows a, b. Checking costs
						// O(n²) in the number of addresses.
						for (int checkdup = 0; checkdup < whichemail; checkdup++){
							MAContactsEmail emailCheckDup = emailList.get(checkdup);
							if (emailCheckDup != null){
								String strCheckDupEmailAddress = emailCheckDup.getAddress();
								// A null address on an earlier entry throws here. The comparison
								// is exact and case-sensitive, so "A@x" and "a@x" both appear.
								if (strCheckDupEmailAddress.equals(emailAddr)){
									bFoundDup = true;
									break;
								}
							}
						}
												
						if (bFoundDup == false){
							strType = parentCLA.getEmailTypeString(nType);							
							AddRow(this.matcur, emailAddr, strType);
						}
					}
				}
			}
		}

	}
	
	public void refreshContactDetails(){
		if (this.parentContext != null){
			//Declare a matrix cursor based off of the column headings
			String[] matrix = new String[] {"_id",				//Index 0
											"detail_data",		//Index 1
											"detail_desc", 		//Index 2
											"detail_type"};		//Index 3
	
			// A fresh cursor on each refresh means earlier rows never accumulate.
			matcur = new MAContactsEmailSelectCursor(matrix);
			
			//Fill all of the contact details to the cursor
			fillContactData();
			
			//Map the data\desc fields to the list, and view layout		
			ListView lv = (ListView) findViewById(R.id.contacts_ContactDetailList);
			// Only data and description are shown; _id satisfies the "_id" column that
			// SimpleCursorAdapter requires.
			String[] from = new String[] { "detail_data", "detail_desc" };
			int[] to = new int[] { R.id.contacts_view_text_1, R.id.contacts_view_text_2 };
			this.detailListAdapter = new SimpleCursorAdapter(this.parentContext, R.layout.contacts_contactviewitem, this.matcur, from, to);
			lv.setAdapter(this.detailListAdapter);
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
		// Returning false after cancel lets the quick menu press act as back.
		this.cancel();
		return false;
	}	
	
	//This class extends a matrix cursor based upon 4 fields\columns:
	// _id			- A key identifier, will be a blank string if the object is not in contactsprovider
	// detail_data	- the data associated with this contact detail
	// detail_desc	- the description for this contact detail
	// detail_type	- the id for this type of contact detail (basically a classifier)
	private class MAContactsEmailSelectCursor extends MatrixCursor{
			
		/**
		 * Class Constructors
		 */
		public MAContactsEmailSelectCursor(String[] columnNames) {
			super(columnNames);
		}
		
		public MAContactsEmailSelectCursor(String[] columnNames, int initialCapacity) {
			super(columnNames, initialCapacity);
		}

		/**
		 * Overridden method from base class.  Simply returns the description, plus the data
		 */		
		public String toString(){
			// Reads the row at the current cursor position, so the result depends on where the
			// cursor was last moved.
			String strDisplayData = getString(getColumnIndex("detail_data"));
			String strDisplayDesc = getString(getColumnIndex("detail_desc"));
			return strDisplayDesc + " " + strDisplayData;
		}

	}

}
