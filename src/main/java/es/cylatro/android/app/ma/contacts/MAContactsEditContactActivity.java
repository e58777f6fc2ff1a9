/*
 * Lets the user edit a contact's first and last name, phone numbers, email addresses and postal
 * addresses, and saves the result through MAContactsContactAPI. ActivityBuildUI loads the contact
 * named by the intent's "contact_id", or a blank contact with id "-1", and refreshContents turns
 * each distinct entry into a backing store plus one table row. Each backing store folds together
 * the copies of that entry held by several raw contacts. Each cached list runs parallel to the
 * rows of its TableLayout after the header row, so row child index minus one is the list index
 * used by the delete, type and edit handlers. Save copies the text fields into the stores and then
 * commitChanges writes the contact, deletions, additions and updates in that order. Whenever rows
 * are added or removed, setViewOrder rebuilds the focus chain from on-screen positions.
 */
package es.cylatro.android.app.ma.contacts;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsAddressBackingStore;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsEmailBackingStore;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;
import es.cylatro.android.lib.contactsapi.MAContactsPhoneBackingStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * Both the add and delete handlers and setViewOrder depend on each phone, email and address table
 * keeping its header row at child 0.
 */
public class MAContactsEditContactActivity extends AccessibleStandardActivity {
	// Dialog IDs:
	private static final int DIALOG_CONTACT_PHONETYPE = 2;
	/**
	 * These ids go to showDialog; onCreateDialog builds the dialog for each one and
	 * onPrepareDialog fills in the address detail dialog.
	 */
	private static final int DIALOG_CONTACT_EMAILTYPE = 3;
	private static final int DIALOG_CONTACT_ADDRTYPE = 4;
	private static final int DIALOG_CONTACT_ADDRDETAIL = 5;
	
	// Input:
	private String mContactID = null;
	
	// State:
	private MAContactsContactAPI contactsAPI = null;
	/**
	 * Each field holds the dialog that onCreateDialog last built for that id; only
	 * dlgContactAddrDetail is read again, in onPrepareDialog.
	 */
	private MAContactsSelectNumberTypeDlg dlgContactPhoneType;
	private MAContactsSelectEmailTypeDlg dlgContactEmailType;
	private MAContactsSelectAddrTypeDlg dlgContactAddrType;
	private MAContactsAddrDetailDlg dlgContactAddrDetail;
	/**
	 * These hold the zero-based row index of the row whose dialog is open, between the select call
	 * and the matching onSet callback. The onSet methods reset them to -1.
	 */
	private int pendingPhoneTypeBtn;
	private int pendingEmailTypeBtn;
	private int pendingAddrTypeBtn;
	private int pendingAddrDetailIndex;
	/**
	 * Holds the address object handed to the detail dialog; onPrepareDialog passes it on and then
	 * clears it.
	 */
	private MAContactsAddress pendingAddrDetail = null;
	/**
	 * Filled in ActivityBuildUI, either from the API or as a blank contact whose id is "-1".
	 * updateFromUI writes the edited names back into it before commitChanges.
	 */
	private MAContactsContact currContact = null;
	
	// Caching phone, email and address records while the UI is active:
	private ArrayList<MAContactsPhoneBackingStore> arCachedPhones;
	/**
	 * Stores whose rows the user removed; commitChanges deletes their original records for every
	 * raw contact ID they hold.
	 */
	private ArrayList<MAContactsPhoneBackingStore> arDeletedPhones;
	private ArrayList<MAContactsEmailBackingStore> arCachedEmails;
	private ArrayList<MAContactsEmailBackingStore> arDeletedEmails;
	private ArrayList<MAContactsAddressBackingStore> arCachedAddrs;
	private ArrayList<MAContactsAddressBackingStore> arDeletedAddrs;
	
	/**
	 * ActivityBuildUI adds to these lists, so they must be created before it runs. A cached list
	 * with n entries matches a table with n+1 children, counting the header.
	 */
	protected void ActivityPreInitialize() {
		this.setInitializationIcon(R.drawable.contacts_icon);
		arCachedPhones=new ArrayList<MAContactsPhoneBackingStore>();
		arDeletedPhones=new ArrayList<MAContactsPhoneBackingStore>();
		arCachedEmails=new ArrayList<MAContactsEmailBackingStore>();
		arDeletedEmails=new ArrayList<MAContactsEmailBackingStore>();
		arCachedAddrs=new ArrayList<MAContactsAddressBackingStore>();
		arDeletedAddrs=new ArrayList<MAContactsAddressBackingStore>();		
	}
	
	// Get a flattened list of all AccessibleView items in the current window:
	Vector<AccessibleView> buildControlFlatList(ViewGroup view, Vector<AccessibleView> vecInto) {
		// Callers pass null at the top level; the recursion then passes the same vector down so
		// every level appends to one list.
		if (vecInto==null)
			vecInto=new Vector<AccessibleView>();
		int childCount=view.getChildCount();
		for (int n=0; n<childCount; n++) {
			View child=view.getChildAt(n);
			// ViewGroup is tested first, so a container that is also an AccessibleView is searched
			// rather than added itself; only leaf AccessibleViews end up in the list, in
			// depth-first order.
			if (child!=null && (child instanceof ViewGroup)) {
				buildControlFlatList((ViewGroup)child, vecInto);
			} else if (child!=null && (child instanceof AccessibleView)) {
				vecInto.add((AccessibleView)child);
			}
		}
		return vecInto;
	}
	
	/**
	 * Sets up the view, loads the contact and adds any rows pre-filled from the intent. It then
	 * wires the add, save and cancel buttons and fills the tables from the contact.
	 */
	protected void ActivityBuildUI() {
		setContentView(R.layout.contacts_contactdetail_dynamic_v5);
		contactsAPI=MAContactsContactAPI.getAPI();
		// The API is fetched through a static getter, and this activity and its resolver are set
		// on it before any contact is read.
		contactsAPI.setCr(this, getContentResolver());
		
		Intent myIntent=getIntent();
		mContactID=myIntent.getStringExtra("contact_id");
		Log.v("EDIT", "Editing mContactID: " + mContactID);
		MAContactsContact tmpContact=new MAContactsContact();
		tmpContact.setId("-1");
		// With no "contact_id" extra, a new contact is being created; its id stays "-1" until
		// commitContact runs.
		if (mContactID!=null)
			currContact=contactsAPI.getFullyPopulatedContact(mContactID);
		else
			currContact=tmpContact;

		// Pre-fill a phone number or email address passed in the intent:
		String strPhoneNumber=myIntent.getStringExtra("phone_number");
		// The pre-filled phone is added before refreshContents runs, so it takes list index 0 and
		// the first row after the header, and the list and table stay aligned. Its store has no
		// original numbers, so commitChanges adds it as a new record.
		if (strPhoneNumber!=null) {
			MAContactsPhoneBackingStore newBSPhone=new MAContactsPhoneBackingStore();
			newBSPhone.nCurrType=MAContactsPhone.TYPE_HOME;
			newBSPhone.strCurrNumber=strPhoneNumber;
			arCachedPhones.add(newBSPhone);
			TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutPhones);
			addPhoneRow(tl, newBSPhone.nCurrType, newBSPhone.strCurrNumber);
		}
		String strEmailAddress=myIntent.getStringExtra("email_address");
		if (strEmailAddress!=null) {
			MAContactsEmailBackingStore newBSEmail=new MAContactsEmailBackingStore();
			// Pre-filled email addresses always get the home type; the user can change it
			// afterwards through the type button.
			newBSEmail.nCurrType=MAContactsEmail.TYPE_HOME;
			newBSEmail.strCurrEmail=strEmailAddress;
			arCachedEmails.add(newBSEmail);
			TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutEmail);
			addEmailRow(tl, newBSEmail.nCurrType, newBSEmail.strCurrEmail);
		}
		
		// Assign the add phone button:
		TableLayout tlp=(TableLayout)findViewById(R.id.contacts_TableLayoutPhones);
		if (tlp!=null) {
			TableRow headerRow=(TableRow)tlp.findViewById(R.id.contacts_TableRowPhoneHeader);
			if (headerRow!=null) {
				// The header row's add button gets a fresh unique id, so add buttons inflated from
				// the same layout in the three tables do not share one id in the focus chain.
				ImageButton addbtn=(ImageButton)findViewByIdAndChange(headerRow, R.id.contacts_button_add_dynamic_item);
				if (addbtn!=null) {
					addbtn.setContentDescription(getString(R.string.contacts_add_phonenumber));
					addbtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutPhones);
							if (tl!=null) {
								// The store is appended before the row, keeping the cached list
								// and the table rows in the same order. Its empty original list
								// means commitChanges will add it rather than update it.
								MAContactsPhoneBackingStore newBSPhone=new MAContactsPhoneBackingStore();
								arCachedPhones.add(newBSPhone);
								TableRow row=addPhoneRow(tl, null);
								// Focus goes straight to the new row's edit field; setViewOrder is
								// called afterwards because the new row changes the positions of
								// the controls below it.
								setFocusToEditField(row);
								setViewOrder();
							}
						}
					});
				}
			}
		}
		
		// Assign the add email button:
		TableLayout tle=(TableLayout)findViewById(R.id.contacts_TableLayoutEmail);
		if (tle!=null) {
			TableRow headerRow=(TableRow)tle.findViewById(R.id.contacts_TableRowEmailHeader);
			if (headerRow!=null) {
				ImageButton addbtn=(ImageButton)findViewByIdAndChange(headerRow, R.id.contacts_button_add_dynamic_item);
				if (addbtn!=null) {
					addbtn.setContentDescription(getString(R.string.contacts_add_email));
					addbtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutEmail);
							if (tl!=null) {
								MAContactsEmailBackingStore newBSEmail=new MAContactsEmailBackingStore();
								arCachedEmails.add(newBSEmail);
								TableRow row=addEmailRow(tl, null);
								setFocusToEditField(row);
								setViewOrder();
							}
						}
					});
				}
			}
		}
		
		// Assign the address add button:
		TableLayout tla=(TableLayout)findViewById(R.id.contacts_TableLayoutAddresses);
		if (tla!=null) {
			TableRow headerRow=(TableRow)tla.findViewById(R.id.contacts_TableRowAddressHeader);
			if (headerRow!=null) {
				ImageButton addbtn=(ImageButton)findViewByIdAndChange(headerRow, R.id.contacts_button_add_dynamic_item);
				if (addbtn!=null) {
					addbtn.setContentDescription(getString(R.string.contacts_add_address));
					addbtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutAddresses);
							if (tl!=null) {
								MAContactsAddressBackingStore newBSAddress=new MAContactsAddressBackingStore();
								arCachedAddrs.add(newBSAddress);
								TableRow row=addAddressRow(tl, null);
								setFocusToEditField(row);
								setViewOrder();
							}
						}
					});
				}
			}
		}
		
		AccessibleButton btnSave=(AccessibleButton)findViewById(R.id.contacts_button_savechanges);
		if (btnSave!=null) {
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// updateFromUI must run first; otherwise commitChanges would save the names
					// and numbers as they were loaded, not as typed.
					updateFromUI();
					// When commitChanges returns false, for example because both names are empty,
					// the activity stays open so the user can correct the input.
					if (commitChanges()) {
						Intent resultIntent=new Intent();
						resultIntent.putExtra("contact_id", currContact.getId());
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}
			});
		}
		
		AccessibleButton btnCancel=(AccessibleButton)findViewById(R.id.contacts_button_cancelediting);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing without commitChanges writes nothing, since every edit so far lives
				// only in currContact and the backing-store lists.
				finish();
			}
		});
		
		// refreshContents appends the contact's stored entries after any rows pre-filled from the
		// intent, and setViewOrder then links all controls.
		refreshContents();
		setViewOrder();
	}
	
	/**
	 * Rows with no EditText child are left alone, and focus does not move.
	 */
	private void setFocusToEditField(TableRow row) {
		EditText editText=getRowEditor(row);
		if (editText!=null) {
			editText.requestFocus();
		}
	}
	
	/**
	 * Returns the first EditText child of the row, or null; the row layouts are expected to hold
	 * one editor next to the type button.
	 */
	private EditText getRowEditor(TableRow row) {
		EditText editText=null;
		int childCount=row.getChildCount();
		for (int m=0; m<childCount; m++) {
			View child=row.getChildAt(m);
			if (child!=null && child instanceof EditText) {
				editText=(EditText)child;
				break;
			}
		}
		return editText;
	}
	
	/**
	 * Returns the first Button child. The delete control is an ImageButton, which is not a Button
	 * subclass, so only the type button can match.
	 */
	private Button getRowTypeButton(TableRow row) {
		Button typeButton=null;
		int childCount=row.getChildCount();
		for (int m=0; m<childCount; m++) {
			View child=row.getChildAt(m);
			if (child!=null && child instanceof Button) {
				typeButton=(Button)child;
				break;
			}
		}
		return typeButton;
	}
	
	/**
	 * The focus links depend on getLocationInWindow, which holds real values only after layout;
	 * the 200 ms delay posted to the decor view lets the added or removed rows be laid out first.
	 */
	public void setViewOrder() {
		// Delay the view order calculation so the layout has positioned the controls first:
		getWindow().getDecorView().postDelayed(new Runnable() {
			public void run() {
				doSetViewOrder();
			}
		}, 200);
	}
	
	/**
	 * Sorts every AccessibleView by screen position and chains the focusable, visible ones in that
	 * order. Each control's down and right neighbours become the next control, and its up and left
	 * neighbours become the previous one.
	 */
	private void doSetViewOrder() {
		// Reassign next focus definitions for all controls based on their relative
		// positions on the screen:
		Vector<AccessibleView> viewList=buildControlFlatList((ViewGroup)getWindow().getDecorView(), null);
		
		// Order the controls left-to-right, top-to-bottom:
		final class ViewComparator implements Comparator<AccessibleView> {
			/**
			 * Centres whose y values differ by 15 pixels or less count as the same line, and are
			 * then ordered by x with the same tolerance. For centres (100,200) and (20,210), dy is
			 * 10, so x decides: 20 comes before 100.
			 */
			private int Y_THRESHOLD=15;
			private int X_THRESHOLD=15;
			public int compare(AccessibleView view1, AccessibleView view2) {
				int nResult=-1;
				View v1=(View)view1;
				View v2=(View)view2;
				int[] view1Location=new int[2];
				v1.getLocationInWindow(view1Location);
				int[] view2Location=new int[2];
				v2.getLocationInWindow(view2Location);
				// The midpoint of each control is used, so controls of different heights on one
				// row still compare as level.
				Point pt1=new Point(view1Location[0]+(v1.getWidth()/2), view1Location[1]+(v1.getHeight()/2));
				Point pt2=new Point(view2Location[0]+(v2.getWidth()/2), view2Location[1]+(v2.getHeight()/2));
				if (pt1.y<pt2.y && pt2.y-pt1.y>Y_THRESHOLD) {
					nResult=-1;
				} else if (pt2.y<pt1.y && pt1.y-pt2.y>Y_THRESHOLD) {
					nResult=1;
				} else if (pt1.x<pt2.x && pt2.x-pt1.x>X_THRESHOLD) {
					nResult=-1;
				} else if (pt2.x<pt1.x && pt1.x-pt2.x>X_THRESHOLD) {
					nResult=1;
				} else {
					// Centres within the thresholds on both axes compare as equal;
					// Collections.sort is stable, so such pairs keep their depth-first tree order.
					nResult=0;
				}
				return nResult;
			}
		}
		Collections.sort(viewList, new ViewComparator());
		
		// Assign forward links:
		View prevControl=null;
		Iterator<AccessibleView> iterator=viewList.iterator();
		while(iterator.hasNext()) {
			AccessibleView view=iterator.next();
			View currControl=(View)view;
			// Controls that are not focusable or not visible are skipped without breaking the
			// chain, so the link jumps from the previous eligible control to the next one.
			if (currControl.isFocusable() && currControl.getVisibility()==View.VISIBLE) {
				if (prevControl!=null) {
					// All links are by view id, which is why findViewByIdAndChange gives each
					// inflated control a distinct id.
					currControl.setNextFocusUpId(prevControl.getId());
					currControl.setNextFocusLeftId(prevControl.getId());
					prevControl.setNextFocusDownId(currControl.getId());
					prevControl.setNextFocusRightId(currControl.getId());
				}
				prevControl=currControl;
			}
		}
		
		// Debug: print control mapping:
		iterator=viewList.iterator();
		while(iterator.hasNext()) {
			AccessibleView view=iterator.next();
			View currControl=(View)view;
			if (currControl.isFocusable() && currControl.getVisibility()==View.VISIBLE) {
				// Logs each eligible control's four focus targets, showing each target id and
				// whether findViewById can resolve it.
				Log.w("EDIT", view+"("+currControl.getId()+") " +
						"U:"+printControlInfo(currControl.getNextFocusUpId())+
						" D:"+printControlInfo(currControl.getNextFocusDownId())+
						" L: "+printControlInfo(currControl.getNextFocusLeftId())+
						" R:"+printControlInfo(currControl.getNextFocusRightId()));
			}
		}
	}
	
	/**
	 * Gives the id and "true" or "false" for whether findViewById finds a view with that id in
	 * this window.
	 */
	private String printControlInfo(int id) {
		return new String(""+id+" "+(findViewById(id)!=null));
	}
	
	/**
	 * Appends rows for the contact's entries to the tables. It does not clear rows that are
	 * already present, so rows pre-filled from the intent are kept ahead of the loaded ones.
	 */
	private void refreshContents() {
		TableLayout tla=(TableLayout)findViewById(R.id.contacts_TableLayoutAddresses);
		TableLayout tle=(TableLayout)findViewById(R.id.contacts_TableLayoutEmail);
		TableLayout tlp=(TableLayout)findViewById(R.id.contacts_TableLayoutPhones);
		
		// Refreshing the UI doesn't entail clearing the entire view and setContentView again,
		// but rather populating missing parts of the existing view:
		String fname=currContact.getFirstName();
		String lname=currContact.getLastName();
		currContact.getDisplayName();
		AccessibleEditView aevFirst=(AccessibleEditView)findViewById(R.id.contacts_detail_firstname);
		if (aevFirst!=null) {
			aevFirst.setText(fname);
		}
		AccessibleEditView aevLast=(AccessibleEditView)findViewById(R.id.contacts_detail_lastname);
		if (aevLast!=null) {
			aevLast.setText(lname);
		}
		
		// Populate all phones:
		if (tlp!=null) {
			// A contact made of several raw contacts can hold the same number more than once.
			// Entries that match an existing store are folded into it instead of getting a second
			// row.
			ArrayList<MAContactsPhone> phoneList=currContact.getPhone();
			if (phoneList!=null) {
				for (int whichnum=0; whichnum<phoneList.size(); whichnum++) {
					MAContactsPhone phone=phoneList.get(whichnum);
					if (phone!=null) {
						String strNumber=phone.getNumber();
						int nType=phone.getType();
						int nRCID=phone.getRawContactId();
						boolean bFoundMatch=false;
						for (int i=0; i<arCachedPhones.size(); i++) {
							MAContactsPhoneBackingStore checkBSPhone=arCachedPhones.get(i);
							// A match needs a store that already has an original number and the
							// same type. PhoneNumberUtils.compare ignores formatting, so
							// "555-1234" and "5551234" of type home from two raw contacts end up
							// as one store holding both raw contact IDs.
							if (checkBSPhone.arstrOrigNumber.size()>0 && PhoneNumberUtils.compare(checkBSPhone.arstrOrigNumber.get(0), strNumber) &&
									checkBSPhone.nOrigType==nType) {
								// The raw contact's own spelling of the number is kept beside its
								// ID. commitChanges later uses it to address that raw contact's
								// record.
								checkBSPhone.addRawContactPhone(nRCID, strNumber);
								bFoundMatch=true;
								break;
							}
						}
						// Only unmatched entries get a row. That keeps exactly one table row per
						// store, in the same order as arCachedPhones.
						if (!bFoundMatch) {
							// This is a new number, so create a new backing store for it with
							// the first raw contact ID:
							MAContactsPhoneBackingStore newBSPhone=new MAContactsPhoneBackingStore(strNumber, nType, nRCID);
							arCachedPhones.add(newBSPhone);
							addPhoneRow(tlp, phone);
						}
					}
				}
			}
		}
		
		
		// Populate all emails:
		if (tle!=null) {
			ArrayList<MAContactsEmail> emailList=currContact.getEmailList();
			if (emailList!=null) {
				for (int whichnum=0; whichnum<emailList.size(); whichnum++) {
					MAContactsEmail email=emailList.get(whichnum);
					if (email!=null) {
						String strAddr=email.getAddress();
						int nType=email.getType();
						int nRCID=email.getRawContactID();
						boolean bFoundMatch=false;
						for (int i=0; i<arCachedEmails.size(); i++) {
							MAContactsEmailBackingStore checkBSEmail=arCachedEmails.get(i);
							boolean bMatch=false;
							String strOrigAddr=null;
							// Stores with no original address, such as one pre-filled from the
							// intent, are never matched; bMatch guards the case-insensitive
							// comparison against a missing original.
							if (checkBSEmail.arstrOrigEmail.size()>0) {
								strOrigAddr=checkBSEmail.arstrOrigEmail.get(0);
								bMatch=strOrigAddr!=null;
							}
							if (bMatch && strOrigAddr.equalsIgnoreCase(strAddr) &&
									checkBSEmail.nOrigType==nType) {
								checkBSEmail.addRawContactEmail(nRCID, strAddr);
								bFoundMatch=true;
								break;
							}
						}
						if (!bFoundMatch) {
							// This is a new email, so create a new backing store for it with
							// the first raw contact ID:
							MAContactsEmailBackingStore newBSEmail=new MAContactsEmailBackingStore(strAddr, nType, nRCID);
							arCachedEmails.add(newBSEmail);
							addEmailRow(tle, email);
						}
					}
				}
			}
		}
		
		// Populate all addresses:
		if (tla!=null) {
			ArrayList<MAContactsAddress> addrList=currContact.getAddresses();
			if (addrList!=null) {
				for (int whichnum=0; whichnum<addrList.size(); whichnum++) {
					MAContactsAddress addr=addrList.get(whichnum);
					if (addr!=null) {
						int nRCID=addr.getRawContactID();
						boolean bFoundMatch=false;
						for (int i=0; i<arCachedAddrs.size(); i++) {
							MAContactsAddressBackingStore checkBSAddr=arCachedAddrs.get(i);
							// Addresses are matched by isEquivalent on the store's current address
							// object; the matching raw contact's address object is kept alongside
							// its ID for later updates and deletes.
							if (checkBSAddr.currAddress.isEquivalent(addr)) {
								checkBSAddr.addRawContactAddr(addr, nRCID);
								bFoundMatch=true;
								break;
							}
						}
						if (!bFoundMatch) {
							// This is a new address, so create a new backing store for it with
							// the first raw contact ID:
							MAContactsAddressBackingStore newBSAddr=new MAContactsAddressBackingStore(addr, nRCID);
							arCachedAddrs.add(newBSAddr);
							addAddressRow(tla, addr);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shared by every instance of the activity. Ids are handed out 0, 1, 2 and so on, and after
	 * 2999 the counter returns to 0 because of the modulo.
	 */
	static private int idCount = 0;
    /**
     * Finds the child with the layout id and gives it the next counter value as its id. Each
     * inflated row reuses the same layout ids, so without this every row's button and editor would
     * share ids and the focus links could not tell them apart.
     */
    public View findViewByIdAndChange(View root, int id) {
    	View v=root.findViewById(id);
    	if (v!=null) {
	    	v.setId(idCount);
	    	++idCount;
	    	idCount%=3000;
    	}
    	return v;
    }
	
	/**
	 * Inflates one email row, wires its delete and type buttons and fills it from nType and
	 * strAddress. It then appends the row to the end of the table, so callers must append the
	 * matching store to arCachedEmails in the same order.
	 */
	private TableRow addEmailRow(TableLayout tle, int nType, String strAddress) {
		TableRow row=null;
		if (tle!=null) {
			LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    row=(TableRow)inflater.inflate(R.layout.contacts_detail_tablerow, tle, false);
    	    AccessibleButton btnEmailType=(AccessibleButton)findViewByIdAndChange(row, R.id.contacts_ButtonType);
    	    AccessibleEditView editEmail=(AccessibleEditView)findViewByIdAndChange(row, R.id.contacts_EditData);
    	    if (editEmail!=null) {
    	    	editEmail.setHint(getString(R.string.contacts_edithint_email));
	    	    editEmail.setSpeechClient(getSpeechClient());
				// The editor gets the activity's speech client and shared preferences.
				editEmail.setSharedPreferences(getSharedPreferences());
    	    }
			ImageButton delbtn=(ImageButton)findViewByIdAndChange(row, R.id.contacts_button_delete_dynamic_item);
			if (delbtn!=null) {
				delbtn.setContentDescription(getString(R.string.contacts_remove_email));
				delbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutEmail);
						if (tl!=null) {
							TableRow tr=(TableRow)v.getParent();
							if (tr!=null) {
								// Subtracting one skips the header row, turning the table child
								// index into the arCachedEmails index. The index is computed at
								// click time, so it stays right after earlier rows have been
								// removed.
								int nRowIndex=tl.indexOfChild(tr)-1;
								MAContactsEmailBackingStore currBSE=arCachedEmails.get(nRowIndex);
								// The store moves to the deleted list rather than being dropped,
								// so commitChanges can remove its records for each raw contact ID
								// it holds.
								arDeletedEmails.add(currBSE);
								arCachedEmails.remove(nRowIndex);
								tl.removeView(tr);
								setViewOrder();
							}
						}
					}
				});
			}
    	    if (btnEmailType!=null) {
    	    	btnEmailType.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutEmail);
						if (tl!=null) {
							TableRow tr=(TableRow)v.getParent();
							if (tr!=null) {
								// The row index is stored in pendingEmailTypeBtn by
								// selectEmailType, and the dialog's choice comes back through
								// onSetEmailType.
								int nIndex=tl.indexOfChild(tr)-1;
								selectEmailType(nIndex);
							}
						}
					}
				});
    	    }
    	    
    	    if (btnEmailType!=null)
    	    	btnEmailType.setText(getEmailTypeString(nType));
    	    if (editEmail!=null)
    	    	editEmail.setText(strAddress);
    	    tle.addView(row);
		}
		return row;
	}
	
	/**
	 * A null email gives an empty row of type home, which is what the add button uses.
	 */
	private TableRow addEmailRow(TableLayout tle, MAContactsEmail email) {
		String strAddr=null;
		int nType=MAContactsEmail.TYPE_HOME;
		if (email!=null) {
			strAddr=email.getAddress();
			nType=email.getType();
		}
		return addEmailRow(tle, nType, strAddr);
	}
	
	/**
	 * Address rows use their own layout. The text field shows the address as one string and opens
	 * the detail dialog when clicked, and it is not read back by updateFromUI.
	 */
	private TableRow addAddressRow(TableLayout tla, MAContactsAddress addr) {
		TableRow row=null;
		if (tla!=null) {
			LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    row=(TableRow)inflater.inflate(R.layout.contacts_detail_tablerow_address, tla, false);
    	    AccessibleButton btnAddrType=(AccessibleButton)findViewByIdAndChange(row, R.id.contacts_ButtonType);
    	    AccessibleEditView editAddr=(AccessibleEditView)findViewByIdAndChange(row, R.id.contacts_EditData);
    	    if (editAddr!=null) {
    	    	editAddr.setHint(getString(R.string.contacts_edithint_address));
	    	    editAddr.setSpeechClient(getSpeechClient());
				editAddr.setSharedPreferences(getSharedPreferences());
				// A prompt is set on the address field in addition to the hint.
				editAddr.setPrompt(getString(R.string.contacts_addressfieldprompt));
    	    }
			ImageButton delbtn=(ImageButton)findViewByIdAndChange(row, R.id.contacts_button_delete_dynamic_item);
			if (delbtn!=null) {
				delbtn.setContentDescription(getString(R.string.contacts_remove_address));
				delbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutAddresses);
						if (tl!=null) {
							TableRow tr=(TableRow)v.getParent();
							if (tr!=null) {
								int nRowIndex=tl.indexOfChild(tr)-1;
								MAContactsAddressBackingStore currBSA=arCachedAddrs.get(nRowIndex);
								arDeletedAddrs.add(currBSA);
								arCachedAddrs.remove(nRowIndex);
								tl.removeView(tr);
								setViewOrder();
							}
						}
					}
				});
			}
    	    if (btnAddrType!=null) {
    	    	btnAddrType.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutAddresses);
						if (tl!=null) {
							TableRow tr=(TableRow)v.getParent();
							if (tr!=null) {
								int nIndex=tl.indexOfChild(tr)-1;
								selectAddrType(nIndex);
							}
						}
					}
				});
    	    }
    	    if (editAddr!=null) {
    	    	editAddr.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutAddresses);
						if (tl!=null) {
							TableRow tr=(TableRow)v.getParent();
							if (tr!=null) {
								int nIndex=tl.indexOfChild(tr)-1;
								// The dialog receives the store's live currAddress object and the
								// row index, so later changes are made to the object that
								// commitChanges saves.
								MAContactsAddressBackingStore addrBS=arCachedAddrs.get(nIndex);
								MAContactsAddress addr=addrBS.currAddress;
								editAddrDetail(addr, nIndex);
							}
						}
					}
				});
    	    }
    	    
    	    // A null address, which the add button passes, leaves the type button's text and the
    	    // field empty, so no type label appears until one is chosen.
    	    if (addr!=null) {
    	    	String strAddr=addr.toString();
    	    	int nType=addr.getType();
    	    	if (btnAddrType!=null)
    	    		btnAddrType.setText(getAddrTypeString(nType));
    	    	if (editAddr!=null)
    	    		editAddr.setText(strAddr);
    	    }
    	    tla.addView(row);
		}
		return row;
	}
	
	/**
	 * Builds a phone row the same way as addEmailRow, with a phone-specific hint, input type and
	 * labels. Rows are appended at the end, so the caller keeps arCachedPhones in the same order.
	 */
	private TableRow addPhoneRow(TableLayout tlp, int nType, String strNumber) {
		Log.e("EDIT", "addPhoneRow: " + strNumber);
		TableRow row=null;
		if (tlp!=null) {
			LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    row=(TableRow)inflater.inflate(R.layout.contacts_detail_tablerow, tlp, false);
    	    AccessibleButton btnPhoneType=(AccessibleButton)findViewByIdAndChange(row, R.id.contacts_ButtonType);
    	    AccessibleEditView editData=(AccessibleEditView)findViewByIdAndChange(row, R.id.contacts_EditData);
    	    if (editData!=null) {
    	    	// The phone and number class bits are ORed into the editor's existing input type.
    	    	editData.setInputType(editData.getInputType()|InputType.TYPE_CLASS_PHONE|InputType.TYPE_CLASS_NUMBER);
    	    	editData.setHint(getString(R.string.contacts_edithint_phonenumber));
	    	    editData.setSpeechClient(getSpeechClient());
				editData.setSharedPreferences(getSharedPreferences());
    	    }
			ImageButton delbtn=(ImageButton)findViewByIdAndChange(row, R.id.contacts_button_delete_dynamic_item);
			if (delbtn!=null) {
				delbtn.setContentDescription(getString(R.string.contacts_remove_phonenumber));
				delbtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutPhones);
						if (tl!=null) {
							TableRow tr=(TableRow)v.getParent();
							if (tr!=null) {
								// Header row skipped: table child index minus one is the
								// arCachedPhones index of the clicked row.
								int nRowIndex=tl.indexOfChild(tr)-1;
								MAContactsPhoneBackingStore currBSP=arCachedPhones.get(nRowIndex);
								arDeletedPhones.add(currBSP);
								arCachedPhones.remove(nRowIndex);
								tl.removeView(tr);
								setViewOrder();
							}
						}
					}
				});
			}
    	    if (btnPhoneType!=null) {
    	    	btnPhoneType.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutPhones);
						if (tl!=null) {
							TableRow tr=(TableRow)v.getParent();
							if (tr!=null) {
								int nIndex=tl.indexOfChild(tr)-1;
								selectPhoneType(nIndex);
							}
						}
					}
				});
    	    }
    	    
    	    if (btnPhoneType!=null)
    	    	btnPhoneType.setText(getPhoneTypeString(nType));
    	    if (editData!=null)
    	    	editData.setText(strNumber);
    	    tlp.addView(row);
		}
		return row;
	}
	
	/**
	 * A null phone gives an empty home-type row; otherwise the number and type come from the
	 * phone.
	 */
	private TableRow addPhoneRow(TableLayout tlp, MAContactsPhone phone) {
		String strNumber=null;
		int nType=MAContactsPhone.TYPE_HOME;
		if (phone!=null) {
			strNumber=phone.getNumber();
			nType=phone.getType();
		}
		return addPhoneRow(tlp, nType, strNumber);
	}
	
	// Modify the contact to match all of the UI fields:
	public boolean commitChanges() {
		ContentResolver cr=getContentResolver();
		if (cr==null)
			return false;
		
		// Do we have enough information to save the contact?
		String firstName=currContact.getFirstName();
		String lastName=currContact.getLastName();
		if ((firstName==null || firstName.length()==0) && (lastName==null || lastName.length()==0)) {
			// The error is spoken, as there is no visual message. The stop(20) call before
			// speak(20, ...) uses the same numeric argument.
			SpeechClient speechClient=getSpeechClient();
			if (speechClient!=null) {
				speechClient.stop(20);
				speechClient.speak(20, getString(R.string.contacts_error_no_name));
			}
			return false;
		}
		
		// Commit the contact, then delete any phone numbers that the user removed from the list:
		contactsAPI.commitContact(currContact, this);
		
		for(int index_delete=0; index_delete<arDeletedPhones.size(); ++index_delete) {
			MAContactsPhoneBackingStore delPhone=arDeletedPhones.get(index_delete);
			int nType=delPhone.nOrigType;
			int nRCIDCount=delPhone.arRawContactIDs.size();
			// arRawContactIDs and arstrOrigNumber are parallel, so index idxRCID pairs each raw
			// contact with its own original spelling of the number being deleted. The type deleted
			// is always nOrigType.
			for (int idxRCID=0; idxRCID<nRCIDCount; idxRCID++) {
				int nRCID=delPhone.arRawContactIDs.get(idxRCID);
				String strNumber=delPhone.arstrOrigNumber.get(idxRCID);
				// The contact id string is parsed with Integer.parseInt here and below, so it must
				// hold a decimal integer by this point or a NumberFormatException is thrown.
				contactsAPI.deletePhoneRecord(this, strNumber, nType, Integer.parseInt(currContact.getId()), nRCID);
			}
		}
		
		// Next, add new phone numbers and update those that already exist and have changed:
		for (int index_update=0; index_update<arCachedPhones.size(); ++index_update) {
			MAContactsPhoneBackingStore updatePhone=arCachedPhones.get(index_update);
			int nOrigType=updatePhone.nOrigType;
			int nCurrType=updatePhone.nCurrType;
			String strCurrNumber=updatePhone.strCurrNumber;
			if (strCurrNumber==null || strCurrNumber.length()==0)
				continue;	// Phone number is null or empty string, so skip it.
			int nOrigNumberCount=updatePhone.arstrOrigNumber.size();
			// A store with no original number was created by an add button or from the intent, so
			// it becomes a new record instead of an update.
			if (nOrigNumberCount==0) {
				if (currContact!=null) {
					String strContactID=currContact.getId();
					contactsAPI.addPhoneRecord(this, strCurrNumber, nCurrType, Integer.parseInt(strContactID));
				}
				continue;
			}
			String strOrigNumber=updatePhone.arstrOrigNumber.get(0);
			// The update is skipped when the number matches under PhoneNumberUtils.compare and the
			// type is unchanged. For example, reformatting "5551234" as "555-1234" writes nothing,
			// while changing home to work updates every raw contact's copy.
			if (!PhoneNumberUtils.compare(strOrigNumber, strCurrNumber) || nOrigType!=nCurrType) {
				int nRCIDCount=updatePhone.arRawContactIDs.size();
				for (int idxRCID=0; idxRCID<nRCIDCount; idxRCID++) {
					int nRCID=updatePhone.arRawContactIDs.get(idxRCID);
					
					String strContactID=currContact.getId();
					int nContactID=Integer.parseInt(strContactID);
					String strNumber=updatePhone.arstrOrigNumber.get(idxRCID);
					// Each raw contact's record is rewritten from its own original number to the
					// shared current number and type.
					contactsAPI.updatePhoneRecord(this, strNumber, strCurrNumber, nOrigType, nCurrType, nContactID, nRCID);
				}
			}
		}
		
		// Do the same work for emails:
		for (int index_delete=0; index_delete<arDeletedEmails.size(); ++index_delete) {
			MAContactsEmailBackingStore delEmail=arDeletedEmails.get(index_delete);
			int nType=delEmail.nOrigType;
			int nRCIDCount=delEmail.arRawContactIDs.size();
			for (int idxRCID=0; idxRCID<nRCIDCount; idxRCID++) {
				int nRCID=delEmail.arRawContactIDs.get(idxRCID);
				String strEmail=delEmail.arstrOrigEmail.get(idxRCID);
				contactsAPI.deleteEmailRecord(this, strEmail, nType, Integer.parseInt(currContact.getId()), nRCID);
			}
		}
		for (int index_update=0; index_update<arCachedEmails.size(); ++index_update) {
			MAContactsEmailBackingStore updateEmail=arCachedEmails.get(index_update);
			int nOrigType=updateEmail.nOrigType;
			int nCurrType=updateEmail.nCurrType;
			String strCurrAddr=updateEmail.strCurrEmail;
			// As with phones, an empty address field leaves any stored email untouched.
			if (strCurrAddr==null || strCurrAddr.length()==0)
				continue;
			int nOrigEmailCount=updateEmail.arstrOrigEmail.size();
			if (nOrigEmailCount==0) {
				if (currContact!=null) {
					String strContactID=currContact.getId();
					contactsAPI.addEmailRecord(this, strCurrAddr, nCurrType, Integer.parseInt(strContactID));
				}
				continue;
			}
			String strOrigAddr=updateEmail.arstrOrigEmail.get(0);
			// Email changes are detected case-insensitively, so changing only the letter case of
			// an address with the same type is not written.
			if (!strOrigAddr.equalsIgnoreCase(strCurrAddr) || nOrigType!=nCurrType) {
				int nRCIDCount=updateEmail.arRawContactIDs.size();
				for (int idxRCID=0; idxRCID<nRCIDCount; idxRCID++) {
					int nRCID=updateEmail.arRawContactIDs.get(idxRCID);
					String strAddr=updateEmail.arstrOrigEmail.get(idxRCID);
					String strContactID=currContact.getId();
					contactsAPI.updateEmailRecord(this, strAddr, strCurrAddr, nOrigType, nCurrType, Integer.parseInt(strContactID), nRCID);
				}
			}
		}
		
		for (int index_delete=0; index_delete<arDeletedAddrs.size(); ++index_delete) {
			MAContactsAddressBackingStore delAddr=arDeletedAddrs.get(index_delete);
			int nRCIDCount=delAddr.arRawContactIDs.size();
			for (int idxRCID=0; idxRCID<nRCIDCount; idxRCID++) {
				delAddr.arRawContactIDs.get(idxRCID);
				String strContactID=currContact.getId();
				// TODO: Could check for deleting uncommitted addresses, i.e. addresses without
				// raw contact IDs and not committed as yet.
				contactsAPI.deleteAddressRecord(this, delAddr.arOrigAddr.get(idxRCID), Integer.parseInt(strContactID));
			}
		}
		for (int index_update=0; index_update<arCachedAddrs.size(); ++index_update) {
			MAContactsAddressBackingStore updateAddrBS=arCachedAddrs.get(index_update);
			int nOrigAddrCount=updateAddrBS.arOrigAddr.size();
			// Addresses with no original copy are new and are added from currAddress.
			if (nOrigAddrCount==0) {
				if (currContact!=null) {
					String strContactID=currContact.getId();
					contactsAPI.addAddressRecord(this, updateAddrBS.currAddress, Integer.parseInt(strContactID));
				}
				continue;
			}
			int nRCIDCount=updateAddrBS.arRawContactIDs.size();
			// Unlike phones and emails, existing addresses are updated for every raw contact on
			// each save, with no check for a change.
			for (int idxRCID=0; idxRCID<nRCIDCount; idxRCID++) {
				updateAddrBS.arRawContactIDs.get(idxRCID);
				MAContactsAddress origAddr=updateAddrBS.arOrigAddr.get(idxRCID);
				String strContactID=currContact.getId();
				contactsAPI.updateAddressRecord(this, origAddr, updateAddrBS.currAddress, Integer.parseInt(strContactID));
			}
		}
		return true;
	}
	
	/**
	 * Returns null when no EditText has that id, so the name setters may receive null as well as
	 * empty text.
	 */
	private String getEditText(int id) {
		String strResult=null;
		EditText ed=(EditText)findViewById(id);
		if (ed!=null)
			strResult=ed.getText().toString();
		return strResult;
	}
	
	// Update the contact structure from the current UI contents:
	public void updateFromUI() {
		String strFirstName=getEditText(R.id.contacts_detail_firstname);
		String strLastName=getEditText(R.id.contacts_detail_lastname);
		currContact.setFirstName(strFirstName);
		currContact.setLastName(strLastName);
		
		TableLayout tlp=(TableLayout)findViewById(R.id.contacts_TableLayoutPhones);
		if (tlp!=null) {
			// Row 0 is the header, so childRow-1 indexes the cached list. This only works while
			// every row's store sits at the same position as its row.
			for (int childRow=1; childRow<tlp.getChildCount(); childRow++) {
				TableRow tr=(TableRow)tlp.getChildAt(childRow);
				if (tr!=null) {
					AccessibleEditView textNumber=(AccessibleEditView)getRowEditor(tr);
					if (textNumber!=null) {
						MAContactsPhoneBackingStore phoneItem=arCachedPhones.get(childRow-1);
						if (phoneItem!=null) {
							phoneItem.strCurrNumber=textNumber.getText().toString();
							Log.e("EDIT", "Phone number: " + phoneItem.strCurrNumber);
						}
					}
				}
			}
		}
		
		TableLayout tle=(TableLayout)findViewById(R.id.contacts_TableLayoutEmail);
		if (tle!=null) {
			for (int childRow=1; childRow<tle.getChildCount(); childRow++) {
				TableRow tr=(TableRow)tle.getChildAt(childRow);
				if (tr!=null) {
					AccessibleEditView textAddr=(AccessibleEditView)getRowEditor(tr);
					if (textAddr!=null) {
						MAContactsEmailBackingStore emailItem=arCachedEmails.get(childRow-1);
						if (emailItem!=null) {
							emailItem.strCurrEmail=textAddr.getText().toString();
						}
					}
				}
			}
		}
		
		// Addresses are not read back from the UI here.
	}
	
	/**
	 * Android calls this only the first time each id is shown; the same instance is reused after
	 * that, so per-row data is passed through the pending fields instead.
	 */
	protected Dialog onCreateDialog(int id) {
		// There is no need to set up any dynamic data here.
		AccessibleDialog dlg=null;
		switch (id) {
		case DIALOG_CONTACT_PHONETYPE:
			dlgContactPhoneType=new MAContactsSelectNumberTypeDlg(this);
			dlg=dlgContactPhoneType;
			break;
			
		case DIALOG_CONTACT_EMAILTYPE:
			dlgContactEmailType=new MAContactsSelectEmailTypeDlg(this);
			dlg=dlgContactEmailType;
			break;
			
		case DIALOG_CONTACT_ADDRTYPE:
			dlgContactAddrType=new MAContactsSelectAddrTypeDlg(this);
			dlg=dlgContactAddrType;
			break;
			
		case DIALOG_CONTACT_ADDRDETAIL:
			dlgContactAddrDetail=new MAContactsAddrDetailDlg(this);
			dlg=dlgContactAddrDetail;
			break;
		}
		return(dlg);
	}
	
	/**
	 * Forwards to updateAddress with the same address and index.
	 */
	public void saveAddressChanges(MAContactsAddress currAddr, int currAddrIndex) {
		updateAddress(currAddr, currAddrIndex);
	}
	
	/**
	 * Rebuilds the text of row currAddrIndex from the backing store's currAddress. Child
	 * currAddrIndex+1 is used to skip the header row.
	 */
	public void updateAddress(MAContactsAddress currAddr, int currAddrIndex) {
		MAContactsAddressBackingStore addrBS=arCachedAddrs.get(currAddrIndex);
		MAContactsAddress addr=addrBS.currAddress;
		String strComposite=addr.toString();
		TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutAddresses);
		if (tl!=null) {
			TableRow tr=(TableRow)tl.getChildAt(currAddrIndex+1);
			if (tr!=null) {
				AccessibleEditView editAddr=(AccessibleEditView)getRowEditor(tr);
				if (editAddr!=null)
					editAddr.setText(strComposite);
			}
		}
	}
	
	/**
	 * The address and index are kept in fields because onPrepareDialog, not this method, hands
	 * them to the reused dialog.
	 */
	public void editAddrDetail(MAContactsAddress addr, int whichaddr) {
		// Remember the address being edited and show the address detail dialog:
		pendingAddrDetail=addr;
		pendingAddrDetailIndex=whichaddr;
		showDialog(DIALOG_CONTACT_ADDRDETAIL);
	}
	
	/**
	 * Remembers which zero-based row opened the dialog; onSetPhoneType applies the chosen type to
	 * that row.
	 */
	public void selectPhoneType(int whichbtn) {
		pendingPhoneTypeBtn=whichbtn;
		showDialog(DIALOG_CONTACT_PHONETYPE);
	}
	
	/**
	 * Applies the chosen type to the remembered row, then resets the index to -1.
	 */
	public void onSetPhoneType(int nType) {
		setPhoneType(pendingPhoneTypeBtn, nType);
		pendingPhoneTypeBtn=-1;
	}
	
	public void selectEmailType(int whichbtn) {
		pendingEmailTypeBtn=whichbtn;
		showDialog(DIALOG_CONTACT_EMAILTYPE);
	}
	
	public void onSetEmailType(int nType) {
		setEmailType(pendingEmailTypeBtn, nType);
		pendingEmailTypeBtn=-1;
	}
	
	public void selectAddrType(int whichbtn) {
		pendingAddrTypeBtn=whichbtn;
		showDialog(DIALOG_CONTACT_ADDRTYPE);
	}
	
	public void onSetAddrType(int nType) {
		setAddrType(pendingAddrTypeBtn, nType);
		pendingAddrTypeBtn=-1;
	}
	
	/**
	 * Runs each time a dialog is about to be shown. For the address detail dialog, the pending
	 * address and index are handed over and then cleared, and any exception thrown meanwhile is
	 * caught and ignored.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CONTACT_ADDRDETAIL:
			try {
				dlgContactAddrDetail.SetCurrentAddress(pendingAddrDetail, pendingAddrDetailIndex);
				pendingAddrDetail=null;
				pendingAddrDetailIndex=-1;
			} catch(Exception e) {
			}
			break;
		}
	}
	
	/**
	 * Maps a phone type constant to its localized label; any value not listed, including custom
	 * types, shows the "unknown" label.
	 */
	public String getPhoneTypeString(int nType) {
		String strResult=null;
		switch (nType) {
		case MAContactsPhone.TYPE_HOME :
			strResult=getString(R.string.contacts_phonetype_home);
			break;
		case MAContactsPhone.TYPE_MOBILE:
			strResult=getString(R.string.contacts_phonetype_mobile);
			break;
		case MAContactsPhone.TYPE_WORK:
			strResult=getString(R.string.contacts_phonetype_work);
			break;
		case MAContactsPhone.TYPE_FAX_WORK:
			strResult=getString(R.string.contacts_phonetype_fax_work);
			break;
		case MAContactsPhone.TYPE_FAX_HOME:
			strResult=getString(R.string.contacts_phonetype_fax_home);
			break;
		case MAContactsPhone.TYPE_PAGER:
			strResult=getString(R.string.contacts_phonetype_pager);
			break;
		case MAContactsPhone.TYPE_OTHER:
			strResult=getString(R.string.contacts_phonetype_other);
			break;
		case MAContactsPhone.TYPE_CALLBACK:
			strResult=getString(R.string.contacts_phonetype_callback);
			break;
		case MAContactsPhone.TYPE_CAR:
			strResult=getString(R.string.contacts_phonetype_car);
			break;
		case MAContactsPhone.TYPE_COMPANY_MAIN:
			strResult=getString(R.string.contacts_phonetype_company_main);
			break;
		case MAContactsPhone.TYPE_ISDN:
			strResult=getString(R.string.contacts_phonetype_isdn);
			break;
		case MAContactsPhone.TYPE_MAIN:
			strResult=getString(R.string.contacts_phonetype_main);
			break;
		case MAContactsPhone.TYPE_OTHER_FAX:
			strResult=getString(R.string.contacts_phonetype_other_fax);
			break;
		case MAContactsPhone.TYPE_RADIO:
			strResult=getString(R.string.contacts_phonetype_radio);
			break;
		case MAContactsPhone.TYPE_TELEX:
			strResult=getString(R.string.contacts_phonetype_telex);
			break;
		case MAContactsPhone.TYPE_TTY_TDD:
			strResult=getString(R.string.contacts_phonetype_tty_tdd);
			break;
		case MAContactsPhone.TYPE_WORK_MOBILE:
			strResult=getString(R.string.contacts_phonetype_work_mobile);
			break;
		case MAContactsPhone.TYPE_WORK_PAGER:
			strResult=getString(R.string.contacts_phonetype_work_pager);
			break;
		case MAContactsPhone.TYPE_ASSISTANT:
			strResult=getString(R.string.contacts_phonetype_assistant);
			break;
		case MAContactsPhone.TYPE_MMS:
			strResult=getString(R.string.contacts_phonetype_mms);
			break;
		default:
			strResult=getString(R.string.contacts_phonetype_unknown);
		}
		return strResult;
	}
	
	/**
	 * Only home, work, other and mobile have labels; every other email type shows the "unknown"
	 * label.
	 */
	public String getEmailTypeString(int nType) {
		String strResult=null;
		switch (nType) {
		case MAContactsEmail.TYPE_HOME:
			strResult=getString(R.string.contacts_emailtype_home);
			break;
		case MAContactsEmail.TYPE_WORK:
			strResult=getString(R.string.contacts_emailtype_work);
			break;
		case MAContactsEmail.TYPE_OTHER:
			strResult=getString(R.string.contacts_emailtype_other);
			break;
		case MAContactsEmail.TYPE_MOBILE:
			strResult=getString(R.string.contacts_emailtype_mobile);
			break;
		default:
			strResult=getString(R.string.contacts_emailtype_unknown);
		}
		return strResult;
	}
	
	/**
	 * Home, work and other have labels; every other address type gets the "unknown" label.
	 */
	public String getAddrTypeString(int nType) {
		String strResult=null;
		switch (nType) {
		case MAContactsAddress.TYPE_HOME:
			strResult=getString(R.string.contacts_addrtype_home);
			break;
		case MAContactsAddress.TYPE_WORK:
			strResult=getString(R.string.contacts_addrtype_work);
			break;
		case MAContactsAddress.TYPE_OTHER:
			strResult=getString(R.string.contacts_addrtype_other);
			break;
		default:
			strResult=getString(R.string.contacts_addrtype_unknown);
			break;
		}
		return strResult;
	}
	
	// Set the phone type for a given row:
	// Assumes the view already exists.
	public void setPhoneType(int whichbtn, int nType) {
		TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutPhones);
		if (tl!=null) {
			// Row index whichbtn lives at table child whichbtn+1 because of the header row; for
			// example, the first phone, index 0, is child 1.
			TableRow tr=(TableRow)tl.getChildAt(whichbtn+1);
			if (tr!=null) {
				AccessibleButton btnPhoneType=(AccessibleButton)getRowTypeButton(tr);
				if (btnPhoneType!=null)
					btnPhoneType.setText(getPhoneTypeString(nType));
			}
		}
		// The new type is stored in nCurrType only; commitChanges compares it with nOrigType to
		// decide whether to update.
		MAContactsPhoneBackingStore selPhone=arCachedPhones.get(whichbtn);
		if (selPhone!=null)
			selPhone.nCurrType=nType;
	}
	
	// Set the email type for a given row:
	public void setEmailType(int whichbtn, int nType) {
		TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutEmail);
		if (tl!=null) {
			TableRow tr=(TableRow)tl.getChildAt(whichbtn+1);
			if (tr!=null) {
				AccessibleButton btnEmailType=(AccessibleButton)getRowTypeButton(tr);
				if (btnEmailType!=null)
					btnEmailType.setText(getEmailTypeString(nType));
			}
		}
		// Sets nCurrType on the email store at the same zero-based index, which commitChanges
		// compares with nOrigType.
		MAContactsEmailBackingStore selEmail=arCachedEmails.get(whichbtn);
		if (selEmail!=null)
			selEmail.nCurrType=nType;
	}
	
	// Set the address type for a given row:
	public void setAddrType(int whichbtn, int nType) {
		TableLayout tl=(TableLayout)findViewById(R.id.contacts_TableLayoutAddresses);
		if (tl!=null) {
			TableRow tr=(TableRow)tl.getChildAt(whichbtn+1);
			if (tr!=null) {
				AccessibleButton btnAddrType=(AccessibleButton)getRowTypeButton(tr);
				if (btnAddrType!=null)
					btnAddrType.setText(getAddrTypeString(nType));
			}
		}
		MAContactsAddressBackingStore selAddr=arCachedAddrs.get(whichbtn);
		if (selAddr!=null) {
			MAContactsAddress addr=selAddr.currAddress;
			// The type is written into the live currAddress object, which is what commitChanges
			// adds or updates.
			addr.setType(nType);
		}
	}

}
