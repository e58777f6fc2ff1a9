/*
 * Lists contacts from the system contacts provider in a filtered, spoken list.
 * queryContactsDatabase builds the cursor kept in contactsCursor: either contacts with email
 * addresses, collapsed to one row per contact, or all contacts, optionally limited to those with a
 * phone. refreshContactsList loads that cursor with no text filter and hands it to the adapter.
 * Characters typed on the list are moved into filterText, whose watcher runs the adapter's filter;
 * that calls runQuery and so queryContactsDatabase again with the text, and each such query
 * schedules a delayed announcement of the result through mHandler. The type-string helpers turn
 * provider type codes into localized labels.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;

import java.util.Hashtable;

public class MAContactsActivity extends AccessibleListActivity 
{
	/**
	 * Handler message that triggers speakNumberOfMatches; it is removed before each new query and
	 * on destroy, so only the latest one fires.
	 */
	private static final int MSG_SPEAK_NUM_MATCHES = 1;
	/**
	 * Milliseconds between a filter query and its announcement; typing "a", "n", "a" less than a
	 * second apart gives one announcement, one second after the last query.
	 */
	private static final int SPEAK_NUM_MATCHES_DELAY = 1000;
	
	public static final int COMMAND_EDIT_CONTACT = 2;
	public static final int COMMAND_CALL_CONTACT = 3;
	public static final int COMMAND_VIEW_CONTACT = 4;
	public static final int COMMAND_EMAIL_CONTACT = 5;
	public static final int COMMAND_ADD_CONTACT = 6;
	public static final int COMMAND_SMS_CONTACT = 7;
	public static final int COMMAND_DELETE_CONTACT = 8;

	/**
	 * Singleton from getAPI; ActivityPreInitialize points it at this activity and its content
	 * resolver.
	 */
	protected MAContactsContactAPI contactAPI = null;
	protected MySimpleCursorAdapter myAdapter = null;
	/**
	 * Cursor currently shown. Each query replaces it; getItem, getSelectedContactID and
	 * speakNumberOfMatches read it, and it is closed on destroy.
	 */
	protected Cursor contactsCursor = null;
	private Handler mHandler = null;
	/**
	 * Bitmask of MAContactsContactAPI filter flags, set by refreshContactsList and kept for the
	 * filter queries that typing triggers later.
	 */
	private int mFilterFlags = 0;
	protected AccessibleEditView filterText = null;
	
	/**
	 * Columns of every cursor this class builds; the email branch fills a MatrixCursor under these
	 * names, so both branches expose DISPLAY_NAME, _ID and PHOTO_ID.
	 */
	private static final String[] QueryColumns = {
												 	ContactsContract.Data.DISPLAY_NAME,
												 	ContactsContract.Contacts._ID,
												 	ContactsContract.Data.PHOTO_ID,
													};
	
	/**
	 * queryContactsDatabase and ActivityDestroy use the mHandler created here.
	 */
	@Override
	protected void ActivityPreInitialize()
	{
		
		// set initialization icon
		setInitializationIcon(R.drawable.contacts_icon);
		// Get contacts API singleton	
		contactAPI = MAContactsContactAPI.getAPI();
		// set current context
		contactAPI.setCr(this, getContentResolver());
		
		// Acts only on MSG_SPEAK_NUM_MATCHES; any other message is ignored.
		mHandler = new Handler() {
            public void handleMessage(Message msg) 
            {
               switch(msg.what)
        	   {
        	   		case MSG_SPEAK_NUM_MATCHES:
                	{
                		speakNumberOfMatches();
                	}
                	break;
        	   		
                    default:
                        break;
               }
            }
		};
	}
	
	/**
	 * Maps a provider phone type code to a localized label; any code not listed, including the
	 * custom type, gets the unknown label.
	 */
	public String getPhoneTypeString(int nType)
	{
		String strTypeRead;
		
		switch(nType)
		{
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			{
				strTypeRead = getString(R.string.contacts_phonetype_home);
			}
			break;
			
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			{
				strTypeRead = getString(R.string.contacts_phonetype_mobile);
			}
			break;
			
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			{
				strTypeRead = getString(R.string.contacts_phonetype_work);
			}
			break;			

			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			{
				strTypeRead = getString(R.string.contacts_phonetype_fax_work);
			}
			break;
			
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			{
				strTypeRead = getString(R.string.contacts_phonetype_fax_home);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			{
				strTypeRead = getString(R.string.contacts_phonetype_pager);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
			{
				strTypeRead = getString(R.string.contacts_phonetype_other);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
			{
				strTypeRead = getString(R.string.contacts_phonetype_callback);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			{
				strTypeRead = getString(R.string.contacts_phonetype_car);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			{
				strTypeRead = getString(R.string.contacts_phonetype_company_main);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
			{
				strTypeRead = getString(R.string.contacts_phonetype_isdn);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
			{
				strTypeRead = getString(R.string.contacts_phonetype_main);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
			{
				strTypeRead = getString(R.string.contacts_phonetype_other_fax);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			{
				strTypeRead = getString(R.string.contacts_phonetype_radio);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
			{
				strTypeRead = getString(R.string.contacts_phonetype_telex);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
			{
				strTypeRead = getString(R.string.contacts_phonetype_tty_tdd);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			{
				strTypeRead = getString(R.string.contacts_phonetype_work_mobile);
			}
			break;
			
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
			{
				strTypeRead = getString(R.string.contacts_phonetype_work_pager);
			}
			break;

			case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			{
				strTypeRead = getString(R.string.contacts_phonetype_assistant);
			}
			break;
			
			case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			{
				strTypeRead = getString(R.string.contacts_phonetype_mms);
			}
			break;

			default:
			{
				strTypeRead = getString(R.string.contacts_phonetype_unknown);	
			}
			break;
		}
		
		return strTypeRead;
	}
	
	/**
	 * Same kind of mapping for email types; only home, work, other and mobile have their own
	 * labels.
	 */
	public String getEmailTypeString(int nType)
	{
		String strTypeRead;
		
		switch(nType)
		{
			case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
			{
				strTypeRead = getString(R.string.contacts_emailtype_home);
			}
			break;

			case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
			{
				strTypeRead = getString(R.string.contacts_emailtype_work);
			}
			break;

			case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
			{
				strTypeRead = getString(R.string.contacts_emailtype_other);
			}
			break;

			case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
			{
				strTypeRead = getString(R.string.contacts_emailtype_mobile);
			}
			break;

			default:
			{
				strTypeRead = getString(R.string.contacts_emailtype_unknown);	
			}
			break;
		}
		
		return strTypeRead;
	}
	
	/**
	 * Same kind of mapping for postal address types, with labels for home, work and other.
	 */
	public String getAddrTypeString(int nType)
	{
		String strTypeRead;
		
		switch(nType)
		{
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
			{
				strTypeRead = getString(R.string.contacts_addrtype_home);
			}
			break;

			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
			{
				strTypeRead = getString(R.string.contacts_addrtype_work);
			}
			break;

			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
			{
				strTypeRead = getString(R.string.contacts_addrtype_other);
			}
			break;

			default:
			{
				strTypeRead = getString(R.string.contacts_addrtype_unknown);	
			}
			break;
		}
		
		return strTypeRead;
	}
	
	// Selection callbacks, to be overridden in derived classes
	public void onSelectPhoneNumber(String strNumber, int command)
	{
		
	}
	
	public void onSelectEmailAddress(String strAddress, int command)
	{
		
	}

	@Override
	protected void ActivityDestroy() 
	{	
		// Drops any pending announcement so it cannot run after the cursor below is closed.
		mHandler.removeMessages(MSG_SPEAK_NUM_MATCHES);
		
		if(contactsCursor != null)
		{
			contactsCursor.close();
			contactsCursor = null;
		}
	}

	/**
	 * The adapter starts on contactsCursor, which stays null until refreshContactsList or a filter
	 * query sets it.
	 */
	@Override
	protected void ActivityBuildUI() 
	{		
		// Inflate main layout
        setContentView(R.layout.contacts);
        
        // Enable text input
        getAccessibilityInputManager().setTextInputAllowed(true);
        
        // Populate the adapter
        myAdapter = new MySimpleCursorAdapter(this,
									                R.layout.contacts_contactlist,
									                contactsCursor,
									                QueryColumns,
									                new int[] { R.id.contacts_name_entry, R.id.contacts_name_entry, R.id.contacts_person });
        // The binder returns true for every column, so SimpleCursorAdapter never applies its
        // default text binding. The _ID column, also mapped to the name view, matches neither
        // branch and leaves that view as the name branch set it.
        myAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				try {
					String columnName = cursor.getColumnName(columnIndex);
					if(columnName != null)
					{
						
						
						if(columnName.equals(ContactsContract.Data.DISPLAY_NAME))
						{
							TextView tv = (TextView) view.findViewById(R.id.contacts_name_entry);
							String contactName = cursor.getString(columnIndex);
							// A null, empty or blank name shows the unknown-contact label.
							if(contactName == null || contactName.trim().length() <= 0)
							{
								contactName = getString(R.string.contacts_unknowncontact);
							}
							tv.setText(contactName);
						}
						else if(columnName.equals(ContactsContract.Data.PHOTO_ID))
						{
							ImageView iv = (ImageView) view.findViewById(R.id.contacts_person);
							// PHOTO_ID is read as an int and passed to the API; when no bitmap
							// comes back the default person drawable is set, which also resets a
							// recycled row's image.
							Bitmap bmIcon = contactAPI.getContactPhoto(cursor.getInt(columnIndex));
							if(bmIcon != null)
							{
								iv.setImageBitmap(bmIcon);
							}
							else
							{
								iv.setImageResource(R.drawable.contacts_person);
							}
						}						
					}
				} catch (Exception e) {
					
				}
				return true;
			}
        	
        });
        setListAdapter(myAdapter);
                
        this.getListView().setOnKeyListener(new View.OnKeyListener() 
        {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				boolean bConsumed = false;
				
				// getUnicodeChar is above zero only for keys that produce a character, so
				// navigation keys stay with the list, while letters move focus to the filter field
				// and are replayed there.
				if(filterText != null && event.getUnicodeChar() > 0)
				{
					filterText.requestFocus(1234);
					filterText.dispatchKeyEvent(event);
					bConsumed = true;
				}
				
				return bConsumed;
			}
		});
        
        // setup filter field
        filterText = (AccessibleEditView)findViewById(R.id.contacts_detail_filtertext);
        if(filterText != null)
        {
        	// Typing in this field drives the list filter through filterTextWatcher.
        	filterText.addTextChangedListener(filterTextWatcher);
        }
	}
	
	protected void refreshContactsList(int filterFlags)
	{
		// Stored so that later filter queries triggered by typing apply the same flags.
		mFilterFlags = filterFlags;
		queryContactsDatabase("",false);
		// changeCursor swaps in the new cursor and closes the previous one.
		myAdapter.changeCursor(contactsCursor);
	}
	
	private void queryContactsDatabase(final String displayNameFilter,final boolean speakMatches)
	{
		try
		{
			String selection = "";
			// The email flag wins over the phone flag; when it is set, the phone flag is not
			// looked at.
			if((mFilterFlags & MAContactsContactAPI.CONTACTS_FILTER_HAS_EMAIL) != 0)
			{			
				if(displayNameFilter != null && displayNameFilter.length() > 0)
				{
					if(selection.length() > 0)
					{
						selection += " AND ";
					}
					// sqlEscapeString quotes the pattern and doubles any single quote, so a filter
					// "an" becomes DISPLAY_NAME LIKE '%an%', which matches the text anywhere in
					// the name.
					selection += ContactsContract.Contacts.DISPLAY_NAME + " LIKE " + DatabaseUtils.sqlEscapeString("%" + displayNameFilter + "%");
				}
				
				Hashtable<Long,Long> duplicates = new Hashtable<Long,Long>();
				
				// The email table has one row per address, ordered by name, so a contact with two
				// addresses comes back twice.
				Cursor tempCursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID,
						ContactsContract.CommonDataKinds.Email.PHOTO_ID,
					}, selection, null, ContactsContract.Contacts.DISPLAY_NAME);
				
				if(tempCursor != null)
				{
					MatrixCursor realCursor = new MatrixCursor(QueryColumns);
					
					// Remove duplicates
					while(tempCursor.moveToNext())
					{
						// Column 1 is Email.CONTACT_ID. It is stored as both key and value, so the
						// value lookup done by contains finds any contact already added, and only
						// that contact's first row is kept.
						long contactID = tempCursor.getLong(1); 
						if(!duplicates.contains(contactID))
						{
							// The contact id goes into the _ID column, so getSelectedContactID
							// reads a contact id in this branch too.
							realCursor.addRow(new String[] {
									tempCursor.getString(0),
									tempCursor.getString(1),
									tempCursor.getString(2),
							});
							
							duplicates.put(contactID, contactID);
						}
					}
					
					contactsCursor = realCursor;
					
					// Only the copied MatrixCursor is kept; the provider cursor is closed once it
					// has been read.
					tempCursor.close();
				}
					
			}
			else
			{
				if((mFilterFlags & MAContactsContactAPI.CONTACTS_FILTER_HAS_PHONE) != 0)
				{
					// Limits the list to contacts whose HAS_PHONE_NUMBER value is set.
					selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0";
				}
				
				if(displayNameFilter != null && displayNameFilter.length() > 0)
				{
					if(selection.length() > 0)
					{
						selection += " AND ";
					}
					
					selection += ContactsContract.Contacts.DISPLAY_NAME + " LIKE " + DatabaseUtils.sqlEscapeString("%" + displayNameFilter + "%");
				}
				
				// Queries the contacts table itself, which gives one row per contact with the
				// QueryColumns columns.
				contactsCursor = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, QueryColumns, selection, null, ContactsContract.Contacts.DISPLAY_NAME);
			}
			
			if( selection.length() > 0 )
			{
				selection += " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " > 0";
			}
			else
			{
				selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " > 0";
			}
			
			Log.i("EDIT","queryContactsDatabase: " + selection);
			
			
			// clear any previous messages on the queue
			mHandler.removeMessages(MSG_SPEAK_NUM_MATCHES);
			
			// Only filter queries from runQuery ask for an announcement; refreshContactsList
			// passes false.
			if(speakMatches)
			{
				// Notify number of matches
				Message msg = Message.obtain();
	            msg.what = MSG_SPEAK_NUM_MATCHES;
	            msg.obj = this;
	            // The one-second delay, together with the removal just before it, lets a run of
	            // quick keystrokes end in a single announcement.
	            mHandler.sendMessageDelayed(msg, SPEAK_NUM_MATCHES_DELAY);
			}
		}
		catch(Exception e)
		{
			Log.e("EDIT","queryContactsDatabase EXCEPTION: " + e);
		}
	}
	
	protected String getSelectedContactID()
	{
		String contactID = null;
		if(contactsCursor == null)
		{
			contactID = null;
		}
		else
		{
			try
			{
				// List positions match cursor rows because the adapter is bound to contactsCursor;
				// -1 means nothing is selected.
				int selectedItem = this.getSelectedItemPosition();
				if(selectedItem != -1)
				{
					if(contactsCursor.moveToPosition(selectedItem) == true) 
					{
						// Throws if _ID is missing, and the empty catch turns that into a null
						// result.
						contactID = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
		return contactID;
	}
	
	private void speakNumberOfMatches()
	{
		try
		{
			SpeechClient speechClient = getSpeechClient();
			// Nothing is spoken without a speech client or a cursor.
			if(speechClient != null && contactsCursor != null)
			{
				// Stops any current speech first, so the result is not queued behind it.
				speechClient.stop(20);
				
				int num = contactsCursor.getCount();
				// An empty result gets the no-contacts message; otherwise the currently selected
				// row is read out.
				if(num <= 0)
				{
					speechClient.speak(20, getString(R.string.contacts_nocontacts_notification));
				}
				else
				{
					((AccessibleListView)getListView()).speakSelectedItem(20);
				}
				
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
			
		// clear filter prompt text when the activity is shown again
		if(hasFocus == true && filterText != null)
		{
			// Clearing a non-empty field fires onTextChanged with before > 0, which filters with
			// an empty string and brings back the full list; an already empty field starts no
			// query.
			filterText.setText("");
		}
	}

	/**
	 * Only onTextChanged acts; the other two callbacks are empty.
	 */
	protected TextWatcher filterTextWatcher = new TextWatcher() 
	{

		public void afterTextChanged(Editable s)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count,int after) 
		{
		}

		public void onTextChanged(CharSequence s, int start, int before,int count) 
		{
			// Deleting the whole filter runs an empty one, which brings back the full list. An
			// empty text that replaces an empty one starts no filter.
			if (s.length() > 0 || before > 0)
			{
				myAdapter.getFilter().filter(s);
			}
		}
	};
	
	/**
	 * Cursor adapter that is also its own filter query provider, so filtering calls runQuery here
	 * and shows whatever cursor it returns.
	 */
	protected class MySimpleCursorAdapter extends SimpleCursorAdapter implements FilterQueryProvider
	{
		public MySimpleCursorAdapter(Context context, int layout, Cursor c,	String[] from, int[] to) 
		{
			super(context, layout, c, from, to);
			setFilterQueryProvider(this);
		}
		
		/**
		 * Returns the contact's display name instead of a cursor row. It is null if the position
		 * cannot be reached or the read fails, and a blank name becomes the unknown-contact label.
		 */
		@Override
		public Object getItem(int position) 
		{
			String ret = null;
			try
			{
				if(contactsCursor.moveToPosition(position) == true) 
				{
					String contactName = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					if(contactName == null || contactName.trim().length() <= 0)
					{
						contactName = getString(R.string.contacts_unknowncontact);
					}
					ret = contactName;
				}
			}
			catch(Exception e)
			{
				ret = null;
			}
			return ret;
		}

		public Cursor runQuery(CharSequence constraint) 
		{
			// The constraint is trimmed before the query, so "  an " filters like "an";
			// speakMatches is true, so each filter result is announced.
			queryContactsDatabase(constraint.toString().trim(), true);
			// queryContactsDatabase stores its result in contactsCursor, which is returned here
			// for the adapter to display.
			return contactsCursor;
		}
	}
	
}
