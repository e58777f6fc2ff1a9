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
 * This class implements the "select number type" dialog.  This dialog is shown when
 * allowing the user to select the type of number to assign a specific number.
 *
 */
public class MAContactsSelectNumberTypeDlg extends AccessibleDialog {

	Context parentContext = null;
	private ArrayAdapter<phoneTypeEntry> myAdapter;
	
	/**
	 * This class implements a contacts phone type entry.
	 * 
	 * This entry is a pair of values, the integer value of the phone type,
	 * and the string description of the number
	 */
	private class phoneTypeEntry{
		private int nPhoneType;
		private String strType;
		
		/**
		 * Sets a new phone type
		 * @param nNewPhoneType the new phone type
		 */
		public void setPhoneType(int nNewPhoneType){
			this.nPhoneType = nNewPhoneType;

			//Set the type string
			switch (nNewPhoneType){
				//Map TYPE_HOME           			-> HOME
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					// getString runs on the outer dialog's context, so parentContext must be set
					// before any entry is built.
					strType = parentContext.getString(R.string.contacts_phonetype_home);
					break;
					
				//Map TYPE_MOBILE         			-> MOBILE
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					strType = parentContext.getString(R.string.contacts_phonetype_mobile);
					break;

				//Map TYPE_WORK           			-> WORK
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					strType = parentContext.getString(R.string.contacts_phonetype_work);
					break;

				//Map TYPE_FAX_WORK       			-> FAX_WORK
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
					strType = parentContext.getString(R.string.contacts_phonetype_fax_work);
					break;

				//Map TYPE_FAX_HOME       			-> FAX_HOME
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
					strType = parentContext.getString(R.string.contacts_phonetype_fax_home);
					break;
					
				//Map TYPE_PAGER          			-> PAGER
				case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
					strType = parentContext.getString(R.string.contacts_phonetype_pager);
					break;

				//Map TYPE_OTHER          			-> OTHER
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
					strType = parentContext.getString(R.string.contacts_phonetype_other);
					break;

				//Map TYPE_CALLBACK       			-> CALLBACK
				case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
					strType = parentContext.getString(R.string.contacts_phonetype_callback);
					break;

				//Map TYPE_CAR            			-> CAR
				case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
					strType = parentContext.getString(R.string.contacts_phonetype_car);
					break;

				//Map TYPE_COMPANY_MAIN   			-> COMPANY_MAIN
				case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
					strType = parentContext.getString(R.string.contacts_phonetype_company_main);
					break;

				//Map TYPE_ISDN           			-> ISDN
				case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
					strType = parentContext.getString(R.string.contacts_phonetype_isdn);
					break;

				//Map TYPE_MAIN           			-> MAIN
				case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
					strType = parentContext.getString(R.string.contacts_phonetype_main);
					break;

				//Map TYPE_OTHER_FAX      			-> OTHER_FAX
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
					strType = parentContext.getString(R.string.contacts_phonetype_other_fax);
					break;

				//Map TYPE_RADIO					-> RADIO
				case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
					strType = parentContext.getString(R.string.contacts_phonetype_radio);
					break;

				//Map TYPE_TELEX					-> TELEX
				case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
					strType = parentContext.getString(R.string.contacts_phonetype_telex);
					break;

				//Map TYPE_TTY_TDD        			-> TTY_TDD
				case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
					strType = parentContext.getString(R.string.contacts_phonetype_tty_tdd);
					break;

				//Map TYPE_WORK_MOBILE    			-> WORK_MOBILE
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
					strType = parentContext.getString(R.string.contacts_phonetype_work_mobile);
					break;

				//Map TYPE_WORK_PAGER     			-> WORK_PAGER
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
					strType = parentContext.getString(R.string.contacts_phonetype_work_pager);
					break;

                //Map TYPE_ASSISTANT      			-> ASSISTANT
				case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
					strType = parentContext.getString(R.string.contacts_phonetype_assistant);
					break;

                //Map TYPE_MMS            			-> MMS
				case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
					strType = parentContext.getString(R.string.contacts_phonetype_mms);
					break;

				//Unknown value
				default:
					// Custom and unlisted types fall back to an "unknown" label, so strType is
					// never left null.
					strType = parentContext.getString(R.string.contacts_phonetype_unknown);
					break;
			}			
		}
		
		public int getPhoneType(){
			return this.nPhoneType;
		}
		
		/**
		 * Class Constructor taking in a phone type
		 * @param nNewPhoneType the phone type to set
		 */
		public phoneTypeEntry(int nNewPhoneType){
			setPhoneType(nNewPhoneType);
		}
		
		/**
		 * Overriden method form the base class Object.  Simply returns the phone type string
		 */
		public String toString(){
			return strType;
		}
	}
	
	/**
	 * Class constructor
	 * @param parent
	 */
	MAContactsSelectNumberTypeDlg(Context parent) {
		super(parent);
		parentContext = parent;
		// The layout must contain contacts_NumberList, which onStart looks up.
		setContentView(R.layout.contacts_selectnumbertype);
	}

	/**
	 * Only four of the mapped types are offered; the remaining cases serve only labels for those
	 * types if the list grows.
	 */
	@Override
	public void onStart() {
		//Setup the number list
		ListView listView = (ListView)findViewById(R.id.contacts_NumberList);
		
		//Create the list adapter
		final ArrayList<phoneTypeEntry> itemArray = new ArrayList<phoneTypeEntry>();
		
		//Add all items to the list adapter
		itemArray.add(new phoneTypeEntry(ContactsContract.CommonDataKinds.Phone.TYPE_HOME));
		itemArray.add(new phoneTypeEntry(ContactsContract.CommonDataKinds.Phone.TYPE_WORK));
		itemArray.add(new phoneTypeEntry(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
		itemArray.add(new phoneTypeEntry(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER));
		
		// this.context comes from AccessibleDialog.
		this.myAdapter = new ArrayAdapter<phoneTypeEntry>(this.context, android.R.layout.simple_list_item_1, itemArray);
		listView.setAdapter(this.myAdapter);

		//Set a click listener for the list
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				phoneTypeEntry entry = myAdapter.getItem(position);
				int nType = entry.getPhoneType();
				
				// Only MAContactsEditContactActivity can host this dialog; another context throws
				// ClassCastException when an item is clicked.
				MAContactsEditContactActivity parentActivity = (MAContactsEditContactActivity)parentContext;
				if (parentActivity != null){
					parentActivity.onSetPhoneType(nType);
				}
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
		// Returning false after cancel lets the quick menu press act as back.
		this.cancel();
		return false;
	}		
}
