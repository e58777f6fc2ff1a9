package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;

import java.util.ArrayList;

/**
 * This class implements the "select email type" dialog.  This dialog is shown when
 * allowing the user to select the type of email to assign a specific address.
 *
 */
public class MAContactsSelectEmailTypeDlg extends AccessibleDialog {

	Context parentContext = null;
	private ArrayAdapter<emailTypeEntry> myAdapter;
	
	/**
	 * This class implements a contacts email type entry.
	 * 
	 * This entry is a pair of values, the integer value of the email type,
	 * and the string description of the email type
	 */
	private class emailTypeEntry{
		private int nEmailType;
		private String strType;
		
		/**
		 * Sets a new email type
		 * @param nNewEmailType the new email type
		 */
		public void setEmailType(int nNewEmailType){
			this.nEmailType = nNewEmailType;

			//Set the type string
			switch (nNewEmailType){
				//Map TYPE_HOME           			-> HOME
				case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
					// getString runs on the outer dialog's context, so entries can only be built
					// after the constructor has set parentContext.
					strType = parentContext.getString(R.string.contacts_emailtype_home);
					break;				
				
				//Map TYPE_WORK           			-> WORK
				case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
					strType = parentContext.getString(R.string.contacts_emailtype_work);
					break;				
				
				//Map TYPE_OTHER          			-> OTHER
				case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
					strType = parentContext.getString(R.string.contacts_emailtype_other);
					break;				
				
				//Case TYPE_MOBILE         			-> MOBILE
				case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
					strType = parentContext.getString(R.string.contacts_emailtype_mobile);
					break;				

				//Unknown value
				default:
					// Types not offered by onStart, such as custom types, still get a readable
					// label instead of a null string.
					strType = parentContext.getString(R.string.contacts_emailtype_unknown);
					break;
			}			
		}
		
		public int getEmailType(){
			return this.nEmailType;
		}
		
		/**
		 * Class Constructor taking in an email type
		 * @param nNewEmailType the email type to set
		 */
		public emailTypeEntry(int nNewEmailType){
			setEmailType(nNewEmailType);
		}
		
		/**
		 * Overriden method form the base class Object.  Simply returns the email type string
		 */
		public String toString(){
			// ArrayAdapter shows this text in simple_list_item_1, so a null strType would display
			// as "null".
			return strType;
		}
	}
	
	/**
	 * Class constructor
	 * @param parent
	 */
	MAContactsSelectEmailTypeDlg(Context parent) {
		super(parent);
		parentContext = parent;
		// The phone number type layout is reused; onStart looks up contacts_NumberList in it.
		setContentView(R.layout.contacts_selectnumbertype);
	}

	/**
	 * The list is rebuilt on every start, so reshowing the dialog gets a fresh adapter and
	 * listener.
	 */
	@Override
	public void onStart() {
		//Setup the number list
		ListView listView = (ListView)findViewById(R.id.contacts_NumberList);
		
		//Create the list adapter
		final ArrayList<emailTypeEntry> itemArray = new ArrayList<emailTypeEntry>();
		
		//Add all items to the list adapter
		itemArray.add(new emailTypeEntry(ContactsContract.CommonDataKinds.Email.TYPE_HOME));
		itemArray.add(new emailTypeEntry(ContactsContract.CommonDataKinds.Email.TYPE_WORK));
		itemArray.add(new emailTypeEntry(ContactsContract.CommonDataKinds.Email.TYPE_OTHER));
		itemArray.add(new emailTypeEntry(ContactsContract.CommonDataKinds.Email.TYPE_MOBILE));
		
		// this.context comes from AccessibleDialog, not parentContext.
		this.myAdapter = new ArrayAdapter<emailTypeEntry>(this.context, android.R.layout.simple_list_item_1, itemArray);
		listView.setAdapter(this.myAdapter);

		//Set a click listener for the list
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				emailTypeEntry entry = myAdapter.getItem(position);
				int nType = entry.getEmailType();
				
				// Only MAContactsEditContactActivity can host this dialog; another context throws
				// ClassCastException when an item is clicked.
				MAContactsEditContactActivity parentActivity = (MAContactsEditContactActivity)parentContext;
				if (parentActivity != null){
					parentActivity.onSetEmailType(nType);
				}
				// Dismissed even when no activity receives the type, unlike the select address
				// dialog.
				dismiss();
			}
		});
		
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
	
}
