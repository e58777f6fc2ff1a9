/*
 * Shows the device call log as an accessible list, filtered by call type, and drives calling,
 * messaging, contact creation and deletion from a quick menu. refreshCursor queries the call log
 * for the current filter and swaps the new cursor into the list adapter. loadEntryFromPosition
 * turns the cursor row at a list position into an MACallLogEntry, which every quick menu command
 * uses for the selected row. A custom view binder fills each row's number, type icon, time and
 * caller name, with caller names cached in callerIdHash. Contact actions start other activities
 * and finish in onActivityResult, where pendingEntry carries the chosen call across the contact
 * picker round trip.
 */
package es.cylatro.android.app.ma.phone;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.util.StringUtils;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.contactsapi.MACallerId;

import java.util.Hashtable;

/// <summary>
/// Represents the phone call list, which presents the last calls on the user's handset, and allows to make new calls, manage the call list, etc.
/// </summary>
public class MAPhoneActivity extends AccessibleListActivity {
	/*---------------
	 * Constants
	 ----------------*/
	/// <summary>
	/// Displays a dialog that asks the user for a phone number to call.
	/// </summary>
	private static final int DIALOG_DIAL_NUMBER = 1;
	/// <summary>
	/// Performs a phone call on the originating phone number of the selected call entry in the list.
	/// </summary>
	private static final int COMMAND_CALL = 1;
	/// <summary>
	/// Adds an originating phone number to an existing contact.
	/// </summary>
	private static final int COMMAND_ADD_TO_CONTACT = 2;
	/// <summary>
	/// Deletes the call entry from the call list.
	/// </summary>
	private static final int COMMAND_DELETE = 3;
	/// <summary>
	/// Clears the entire call log list.
	/// </summary>	
	private static final int COMMAND_CLEAR_ALL = 4;	
	/// <summary>
	/// Creates a new phone contact with the originating phone number.
	/// </summary>	
	private static final int COMMAND_CREATE_NEW_CONTACT = 8;
	/**
	 * These command ids only need to be unique among the quick menu options; the parent filter
	 * entry uses -1 so it matches none of them.
	 */
	private static final int COMMAND_MESSAGE = 9;
	private static final int COMMAND_FILTERALL = 10;
	private static final int COMMAND_FILTERMISSED = 11;
	private static final int COMMAND_FILTEROUTGOING = 12;
	private static final int COMMAND_FILTERINCOMING = 13;
	
	/**
	 * Request codes passed to startActivityForResult, used by onActivityResult to tell which
	 * started activity is returning.
	 */
	private static final int PHONE_PICK_CONTACT = 100;
	private static final int PHONE_NEW_CONTACT	= 200;
	private static final int PHONE_PICK_CONTACT_PHONE = 101;
	
	
	/**
	 * Maps a phone number to its caller name so repeated rows and lookups do not query the caller
	 * ID source again; only found names are stored.
	 */
	private Hashtable<String, String> callerIdHash = new Hashtable<String, String>();	
	private MAPhoneDialNumberDlg dlgDialNumber	= null;
	/**
	 * Set once the missed call notification has been reset, so later service reconnections do not
	 * reset it again.
	 */
	private boolean missedCallNotificationCleared	= false;
	
	/**
	 * The entry chosen for "add to contact", kept between starting the contact picker and handling
	 * its result; cleared after a successful pick.
	 */
	private MACallLogEntry pendingEntry		= null;
	
	enum CallFilter {
		eFilter_All, eFilter_Missed, eFilter_Incoming, eFilter_Outgoing
	};
	/**
	 * Selects the WHERE clause used by refreshCursor; changed only by the filter commands.
	 */
	private CallFilter callFilter			= CallFilter.eFilter_All;
	
	/**
	 * Owned by this activity: refreshCursor closes the previous cursor before replacing it, and
	 * ActivityDestroy closes the last one.
	 */
	private Cursor callLogCursor = null;
	
	private MACallerId callerId = null;
		
	@Override
	protected void ActivityPreInitialize() {
		// getCallerName relies on this instance for every name that is not yet in the cache.
		callerId = MACallerId.create(getBaseContext());
		setInitializationIcon(R.drawable.phone_icon);
	}
	
	// Gets a MACallLogEntry given its position in the call log cursor.
	private MACallLogEntry loadEntryFromPosition(int position) {
		MACallLogEntry entry = null;
		
		try {
			// A negative position, such as the -1 that getSelectedItemPosition returns when
			// nothing is selected, returns null without touching the cursor.
			if (position >= 0) {			
				if (callLogCursor.moveToPosition(position)) {
		            String strNumber = callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
					// Only build something meaningful if we got a number.
					if (strNumber != null) {
						// Rows with a null number produce no entry, so callers treat them the same
						// as an invalid position.
						entry = new MACallLogEntry(getBaseContext());
						entry.setCallNumber(strNumber);
						entry.setCallerID(getCallerName(strNumber));
						entry.setFriendlyDuration(StringUtils.getFriendlyDuration(this, callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.DURATION))));
						long callDate = callLogCursor.getLong(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
						entry.setCallTimestamp(callDate);
						entry.setFriendlyTimestamp(StringUtils.getEventFriendlyString(this, callDate));
						entry.setCallType(callLogCursor.getInt(callLogCursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
						entry.setID(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(CallLog.Calls._ID)));
					}
				}
			}
		}
		catch (Exception e) {
			Log.e("PHONE", "loadEntryFromPosition EXCEPTION: " +  e);
			// Any failure, such as a missing column, returns null, and every caller checks for
			// null before acting.
			entry = null;
		}
		return entry;
	}
	
	private void refreshCursor() {
		String where = null;
		// Builds a WHERE clause that matches one call type, for example TYPE equal to the missed
		// type; the all filter leaves it null so every row is returned.
		switch (callFilter) {
			case eFilter_Missed:
				where = CallLog.Calls.TYPE +  " = " + CallLog.Calls.MISSED_TYPE;
				break;
			case eFilter_Incoming:
				where = CallLog.Calls.TYPE +  " = " + CallLog.Calls.INCOMING_TYPE;
				break;
			case eFilter_Outgoing:
				where = CallLog.Calls.TYPE +  " = " + CallLog.Calls.OUTGOING_TYPE;
				break;				
			case eFilter_All:
			default:
				break;
		}
		if (callLogCursor != null) {
			// Closed before being replaced, because only the newest cursor is kept in the field.
			callLogCursor.close();
		}
		Uri allCalls = Uri.parse("content://call_log/calls");
		// Every column is fetched, newest calls first, so list positions follow descending call
		// date.
		callLogCursor = getContentResolver().query(allCalls, null, where, null, android.provider.CallLog.Calls.DATE + " DESC");
		ListAdapter adapter = getListAdapter();
		// The adapter is null on the first call from ActivityBuildUI, which then builds the
		// adapter on this cursor; later calls swap the new cursor into the adapter instead.
		if (adapter != null) {
			((SimpleCursorAdapter)adapter).changeCursor(callLogCursor);
		}
	}
	
    @Override
    protected void ActivityBuildUI() {
    	// The cursor must exist before the adapter below is built on it.
    	refreshCursor();
    	setContentView(R.layout.phone);
    	// The columns pair one-to-one with the view ids below: _ID and NUMBER both target the
    	// number view, TYPE the icon, DATE the time and CACHED_NAME the name view.
    	String[] cols = new String[] { 
    		CallLog.Calls._ID,
    		android.provider.CallLog.Calls.NUMBER,
    		android.provider.CallLog.Calls.TYPE,
    		android.provider.CallLog.Calls.DATE,
    		android.provider.CallLog.Calls.CACHED_NAME
    	};
    	
    	final class CallLogAdapter extends SimpleCursorAdapter {
    		public CallLogAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    			super(context, layout, c, from, to);
    		}
    		
    		/* (non-Javadoc)
    		 * @see android.widget.CursorAdapter#getItem(int)
    		 */
    		@Override
    		public Object getItem(int position) {
    			// Returns a fresh MACallLogEntry built from the row, not the cursor itself, so
    			// getItem callers get a readable object or null.
    			return loadEntryFromPosition(position);
    		}
    	}
    	
        CallLogAdapter adapter = new CallLogAdapter( this, 
        		R.layout.phone_calllogentry,
        		callLogCursor, 
        		cols, 
        		new int[] { R.id.phone_call_log_number, R.id.phone_call_log_number, R.id.phone_call_log_icon, R.id.phone_call_log_time, R.id.phone_call_log_name });
        
        // Returns true for every column, including _ID, so the default text binding never runs and
        // the binder alone decides what each view shows.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder () {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				try {
					// The view passed in is the target view for the column, and findViewById on it
					// finds that same view by its id.
					String columnName = cursor.getColumnName(columnIndex);
					if (columnName != null) {	
						if (columnName.equals(android.provider.CallLog.Calls.NUMBER)) {
							String strNumber = cursor.getString(columnIndex);
							TextView txtPhoneNumber = (TextView)view.findViewById(R.id.phone_call_log_number);
							txtPhoneNumber.setText(strNumber);
							// When touch accessibility outside this app is active, the row
							// description is reduced to a pause so the number is not read twice.
							if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()) == true)
							    view.setContentDescription(", ");
						}
						else if (columnName.equals(android.provider.CallLog.Calls.TYPE)) {
							ImageView imgState = (ImageView)view.findViewById(R.id.phone_call_log_icon);
							int callType = cursor.getInt(columnIndex);
							// Other call types leave the icon and description as they are.
							switch (callType) {
								default:							
									break;
								case android.provider.CallLog.Calls.INCOMING_TYPE:
									imgState.setImageResource(R.drawable.phone_call_incoming);
									view.setContentDescription(getString(R.string.phone_call_incoming) + ", ");
									break;
								case android.provider.CallLog.Calls.OUTGOING_TYPE:
									imgState.setImageResource(R.drawable.phone_call_outgoing);									
									view.setContentDescription(getString(R.string.phone_call_outgoing) + ", ");
									break;
								case android.provider.CallLog.Calls.MISSED_TYPE:
									imgState.setImageResource(R.drawable.phone_call_missed);
									view.setContentDescription(getString(R.string.phone_call_missed) + ", ");
									break;
							}
							
						}
						else if (columnName.equals(android.provider.CallLog.Calls.DATE)) {
							long date = cursor.getLong(columnIndex);
							String dateStr = StringUtils.getEventFriendlyString(MAPhoneActivity.this, date);
							TextView txtDate = (TextView)view.findViewById(R.id.phone_call_log_time);
							txtDate.setText(dateStr);
						}
						else if (columnName.equals(android.provider.CallLog.Calls.CACHED_NAME)) {
							TextView txtPhoneName = (TextView)view.findViewById(R.id.phone_call_log_name);
							TextView txtPhoneNumber = (TextView)view.findViewById(R.id.phone_call_log_number);							
							
							// The cached name column is ignored; the name is looked up from the
							// row's number through getCallerName instead.
							String phoneStr = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
							if (phoneStr != null) {
								String callerName = getCallerName(phoneStr);
								if (callerName != null) {
									txtPhoneName.setText(callerName);
									txtPhoneName.setContentDescription(null);
								}
								else {
									txtPhoneName.setText(phoneStr);
									// Alter the list view content description so we can spell out numbers.
									if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()) == true) {
										// Spaces out each character so it is read digit by digit,
										// for example "555" becomes "5 5 5 ".
										String contentNumber = "";
										for (int i = 0; i < phoneStr.length(); ++i)
											contentNumber += phoneStr.charAt(i) + " ";
										txtPhoneName.setContentDescription(contentNumber);
									}
								}
							}
						}
					}
				}
				catch(Exception e) {
					// A failing row is logged and skipped; the row is still reported as bound.
					Log.e("PHONEB", "SetViewValue exception " + e);
				}
				return true;
			} });
        
        setListAdapter(adapter);
        
        Button dialButton = (Button)findViewById(R.id.phone_make_call_button);
        // The dial button opens the number entry dialog created in onCreateDialog.
        dialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DIAL_NUMBER);
			}
		});
        
        Button callContactButton = (Button)findViewById(R.id.phone_call_contact_button);
        callContactButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					Intent myIntent = new Intent();
					// Opens the contact picker limited to phone numbers; the chosen number is
					// called in onActivityResult. A failure to start it is ignored.
					myIntent.setClassName( "es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsPickerActivity" );
					myIntent.putExtra("filter", "phone");
					startActivityForResult(myIntent, PHONE_PICK_CONTACT_PHONE);
				}
				catch (Exception e) {
					
				}				
			}
		});
    }
    
	@Override
	protected void ActivityDestroy() {
		// Releases whichever cursor refreshCursor created last.
		if (callLogCursor != null)
			callLogCursor.close();
	}

    @Override 
    protected Dialog onCreateDialog(int id) {
    	Dialog dlg = null;
    	switch(id) {
    		case DIALOG_DIAL_NUMBER:
    			// A new dialog is built each time the platform asks for this id and kept in
    			// dlgDialNumber.
    			dlgDialNumber = new MAPhoneDialNumberDlg(this);
    			dlg = dlgDialNumber;
    			break;
    	}
    	return dlg;
    }
    
    @Override
    public boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
    	quickMenu.addOption(COMMAND_CALL, getString(R.string.phone_command_call));
    	quickMenu.addOption(COMMAND_MESSAGE, getString(R.string.phone_command_send_message));
    	quickMenu.addOption(COMMAND_CREATE_NEW_CONTACT, getString(R.string.phone_command_create_new_contact));
    	quickMenu.addOption(COMMAND_ADD_TO_CONTACT, getString(R.string.phone_command_add_to_contact));
    	// The id -1 makes this a parent entry for the filter submenu; selecting it falls to the
    	// default branch.
    	AccessibleOptionsMenuItem filterItem = quickMenu.addOption(-1, getString(R.string.phone_quickmenu_filter));
    	filterItem.addOption(COMMAND_FILTERALL, getString(R.string.phone_quickmenu_filterall));
    	filterItem.addOption(COMMAND_FILTERMISSED, getString(R.string.phone_quickmenu_filtermissed));
    	filterItem.addOption(COMMAND_FILTEROUTGOING, getString(R.string.phone_quickmenu_filteroutgoing));
    	filterItem.addOption(COMMAND_FILTERINCOMING, getString(R.string.phone_quickmenu_filterincoming));
    	quickMenu.addOption(COMMAND_DELETE, getString(R.string.phone_command_delete));
    	quickMenu.addOption(COMMAND_CLEAR_ALL, getString(R.string.phone_command_clearall));
    	return true;
    }

    @Override
    protected void ActivityQuickMenuOptionSelected( int index )
    {
    	// Every command that needs a row uses the list's current selection; with no selection this
    	// is -1 and those commands do nothing.
    	int selectedPosition = getListView().getSelectedItemPosition();
        switch (index) {
    		default:
    			break;
    		case COMMAND_CALL:
    		{
    			MACallLogEntry selItem = loadEntryFromPosition(selectedPosition);
    			if (selItem != null)
    				getAccessibleActivityUtil().callNumberWithConfirmation(selItem.getCallNumber());
    			break;
    		}
        	case COMMAND_ADD_TO_CONTACT:
        	{
        		// Kept in a field because the number is needed only after the picker returns in
        		// onActivityResult.
        		pendingEntry = loadEntryFromPosition(selectedPosition);
        		if (pendingEntry != null) {
	        		////Launch contacts activity.
	            	Intent myIntent = new Intent();
	            	myIntent.setClassName( "es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsPickerActivity" );
	            	// An empty filter lets the picker show all contacts, unlike the phone-only
	            	// filter used by the call contact button.
	            	myIntent.putExtra("filter", "");
	            	startActivityForResult(myIntent, PHONE_PICK_CONTACT );
        		}
        		break;
        	}
        	case COMMAND_DELETE:
        	{
        		MACallLogEntry selItem = loadEntryFromPosition(selectedPosition);
        		if (selItem != null) {
        			String strID = selItem.getID();
        			if (strID != null) {
        				try {
        					Uri CALLLOG_URI = Uri.parse("content://call_log/calls");
        					// Deletes only the row whose _ID matches the selected entry; the ID is
        					// passed as a bound argument.
        					getContentResolver().delete(CALLLOG_URI, CallLog.Calls._ID + "= ?", new String[] { strID });
        				}
        				catch(Exception e) {
        					e.getMessage();
        				}
        				// Requeries so the deleted row disappears, then reads out whichever row is
        				// now selected.
        				refreshCallLogList();
        				speakCurrentSelectedItem();
        			}
        		}
        		break;
        	}
        	case COMMAND_CLEAR_ALL:
        		// Asks for confirmation before deleting anything.
        		clearCallLog();
        		break;
        	case COMMAND_CREATE_NEW_CONTACT:
        	{
        		MACallLogEntry selItem = loadEntryFromPosition(selectedPosition);
        		if (selItem != null) {
        			String strNumber = selItem.getCallNumber();
                	Intent myIntent = new Intent();
                	myIntent.setClassName( "es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity" );
                	myIntent.putExtra("phone_number", strNumber);
                	// The number goes to the contact editor as a new contact; a successful result
                	// refreshes the list.
                	startActivityForResult( myIntent, PHONE_NEW_CONTACT );    			
        		}
        		break;
        	}
        	case COMMAND_MESSAGE:
        	{
        		MACallLogEntry selItem = loadEntryFromPosition(selectedPosition);
        		if (selItem != null)
        			smsNumber(selItem.getCallNumber());
        		break;
        	}
        	case COMMAND_FILTERALL:
        		// Each filter command sets the filter and then requeries, so the list changes
        		// right away.
        		callFilter = CallFilter.eFilter_All;
        		refreshCursor();
        		break;
        	case COMMAND_FILTERMISSED:
        		callFilter = CallFilter.eFilter_Missed;
        		refreshCursor();
        		break;
        	case COMMAND_FILTERINCOMING:
        		callFilter = CallFilter.eFilter_Incoming;
        		refreshCursor();
        		break;
        	case COMMAND_FILTEROUTGOING:
        		callFilter = CallFilter.eFilter_Outgoing;
        		refreshCursor();
        		break;
        }
    }   
  
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	Log.i("EDIT", "onActivityResult: "  + requestCode + " " + resultCode + " " + pendingEntry);
    	
    	// Second step of "add to contact": the picked contact_id and the kept number open the
    	// contact editor, whose result comes back as PHONE_NEW_CONTACT.
    	if (requestCode == PHONE_PICK_CONTACT)
    	{
    		if (resultCode == RESULT_OK) {
    			if (pendingEntry != null) {
    				try {
	    				String strNumber = pendingEntry.getCallNumber();
	    				String strContactID = data.getStringExtra("contact_id");
	                	Intent myIntent = new Intent();
	                	myIntent.setClassName( "es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity" );
	                	myIntent.putExtra("contact_id", strContactID);
	                	myIntent.putExtra("phone_number", strNumber);
	                	startActivityForResult( myIntent, PHONE_NEW_CONTACT );  
    				}
    				catch (Exception e) {
    					Log.e("EDIT", "onActivityResult EXCEPTION " + e);
    				}
    				// Cleared after a successful pick, even if starting the editor failed; a
    				// cancelled picker leaves the entry in place.
    				pendingEntry = null;
    			}
    		}
    	}
    	else if (requestCode == PHONE_NEW_CONTACT) {
    		if (resultCode == RESULT_OK) {
    			// A new or updated contact can change the names shown, so the rows are requeried
    			// and the selection read out again.
    			refreshCallLogList();
    			speakCurrentSelectedItem();
    		}
    	}
    	else if (requestCode == PHONE_PICK_CONTACT_PHONE) {
    		if (resultCode == RESULT_OK) {
    			String phoneNumber = data.getStringExtra("phone_number");
    			// The number picked from the phone-only contact list is called directly, without
    			// the confirmation used by the call command.
    			getAccessibleActivityUtil().callNumber(phoneNumber);
    		}
    	}
    }   
   
    
    @Override
    public void onNotificationServiceConnected() {
    	// If no notification client is available yet, the flag stays false so the reset is tried
    	// again on the next connection.
    	if (missedCallNotificationCleared == false) {
			// Clear the missed call notification.
			MANotificationClient notificationClient = accessibleActivityUtil.getNotificationClient(); 
        	if (notificationClient != null) {
        		notificationClient.resetMissedCallTime();
        		missedCallNotificationCleared = true;
        	}
		}
    }
    
    @Override
    public void onNotificationServiceDisconnected() {
    	// Nothing to do here.   	
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// A tap on a row opens the quick menu, whose commands then act on the selected position.
		getAccessibilityInputManager().showQuickMenu();
	}
    

    private void smsNumber(String strNumber) {
		try {
			Intent myIntent = new Intent();
			// Opens the message compose screen with the number filled in; a failure to start it is
			// ignored.
			myIntent.setClassName("es.cylatro.android.app.ma.sms","es.cylatro.android.app.ma.sms.MASMSComposeDlg");
	        myIntent.putExtra("phone_number", strNumber);
	        startActivity(myIntent);
		}
		catch (Exception e) {
			
		}
    }
    
    private String getCallerName(String number) {
    	String value;
    	if (number == null) {
    		value = null;
    	}
    	else {
    		// The cache is checked first; only a miss reaches the caller ID lookup.
    		value = callerIdHash.get(number);
    		if (value == null) {
    			value = callerId.buildCallerIdString(number);
    			if (value == null) {
    				value = null;
    			}
    			else {
    				// Only names that were found are cached, so numbers without a name are looked
    				// up again each time.
    				callerIdHash.put(number, value);
    			}
    		}
    	}
    	return value;
    }

    /// <summary>
    /// Causes the ListView's adapter to refresh its data.
    /// </summary>
	private void refreshCallLogList() {
		// Reloads the current cursor with its existing filter; a new filter needs refreshCursor
		// instead.
		callLogCursor.requery();
	}
	
	/// <summary>
	/// Forces the system to read and speak the current selected item.
	/// </summary>
	private void speakCurrentSelectedItem()
	{
		AccessibleListView listView = (AccessibleListView)getListView();
		// Casts the list to AccessibleListView, so the layout's list must be of that type.
		listView.speakSelectedItem(20);
	}    
		
	private void clearCallLog() {
		try {
			///prompt for deleting call log prompt_clearlog
			DialogInterface.OnClickListener yesButtonAction = new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick( DialogInterface dialog, int which )
    			{
    				Uri CALLLOG_URI = Uri.parse("content://call_log/calls");
    				// A null WHERE clause deletes every call log row, not just the filtered ones.
    				getContentResolver().delete(CALLLOG_URI, null, null);
    				refreshCallLogList();
    			}
    		};

			AccessibleActivityUtil accessibilityUtils = getAccessibleActivityUtil();
			if (accessibilityUtils != null) {
				// The yes action deletes and requeries; the no action does nothing.
				accessibilityUtils.messageBox(0, "", getString(R.string.phone_prompt_clearlog), getString(android.R.string.yes), getString(android.R.string.no), yesButtonAction, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1) {}
				}, false);		
			}
		}
		catch(Exception e) {
			Log.e("PHONE", "Clearing call log " + e);
		}
	}
}
