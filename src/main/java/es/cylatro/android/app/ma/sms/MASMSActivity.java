/*
 * Shows the phone's SMS conversations in an accessible list and lets the user open, delete, call
 * or save the sender of each one. A background thread reads the conversations from the SMS content
 * provider, newest first, and posts each entry to the UI thread. A content observer on the SMS URI
 * then refreshes or inserts the single thread it finds on each change. m_conversations backs the
 * adapter, and conversationHash indexes the same entries by thread id so that a thread is not
 * listed twice. The quick menu, the confirmation dialog and onActivityResult pick their target
 * through the list selection or through the openedConversation and deleteTarget fields.
 */
package es.cylatro.android.app.ma.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.contactsapi.MACallerId;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class MASMSActivity extends AccessibleListActivity 
{
	/**
	 * Request codes for the external contacts activities; onActivityResult uses them to tell the
	 * results apart.
	 */
	private static final int				PHONE_PICK_CONTACT	= 100;
	private static final int				PHONE_NEW_CONTACT	= 200;

	/**
	 * Request code for the conversation screen, which may answer with RESULT_DELETE_CONV to ask
	 * that the opened thread be deleted.
	 */
	private static final int				ACT_CONVERSATION								= 1;

	private static final int				RESULT_DELETE_CONV								= 2;
	
	/**
	 * Quick-menu option ids, shared by ActivityQuickMenuShow, which adds them, and
	 * ActivityQuickMenuOptionSelected, which handles them.
	 */
	private static final int				COMMAND_DELETE_CONVERSATION							= 2;
	private static final int				COMMAND_CALL_CONTACT								= 3;
	private static final int				COMMAND_ADD_TO_CONTACT								= 4;
	private static final int				COMMAND_CREATE_NEW_CONTACT							= 5;
	
  	/**
  	 * The adapter wraps m_conversations itself, so adapter edits such as sort and remove change
  	 * this list directly.
  	 */
  	private ConversationAdapter 			m_adapter;
    private ArrayList<MASMSConversation> 	m_conversations 				= new ArrayList<MASMSConversation>();
    /**
     * Keyed by provider thread id, and written only from runnables posted to the UI thread.
     */
    private Hashtable<Long, MASMSConversation>	conversationHash			= new Hashtable<Long, MASMSConversation>();
    
    /**
     * Makes resetSMSTime run only once per activity instance, even if the notification service
     * connects again.
     */
    private boolean 						smsNotificationCleared 			= false;
    
    private Thread 							backgroundThread				= null;
	/**
	 * Checked by the populateMessages loop after each row, so the background load can stop early.
	 */
	private boolean							cancelBuildList					= false;
	private	MyContentObserver				messageObserver					= null;
	
	/**
	 * Created in ActivityBuildUI before the loader thread starts, because updateConversationInfo
	 * calls it for every new entry.
	 */
	private MACallerId						cid								= null;
	
	/**
	 * Set when a conversation is opened, so that a delete request coming back from that screen
	 * still targets it.
	 */
	private MASMSConversation				openedConversation				= null;
	/**
	 * When not null, deleteSelectedConversation deletes this entry instead of the selected row,
	 * and then clears it.
	 */
	private MASMSConversation				deleteTarget					= null;
	
	protected void ActivityPreInitialize()
	{
		setInitializationIcon(R.drawable.sms_icon);
	}

	@Override
	protected void ActivityDestroy() 
	{
        // Raised before the join so that the loader leaves its loop after the current row instead
        // of reading the whole cursor.
        cancelBuildList = true;

        if (backgroundThread != null)
        {
        	// Wait for the background thread to finish
        	
        	try
        	{
        		// Waits for populateMessages to return; ItemAdder runnables it has already posted
        		// can still run on the UI thread afterwards.
        		backgroundThread.join();
        	}
        	catch(Exception e)
        	{
        	}
        }

		if (messageObserver != null)
		{
			// Stops provider changes from reaching handleNewSMS once the activity is gone.
			getContentResolver().unregisterContentObserver(messageObserver);
		}
	}
	
	/**
	 * Runs on the background thread. Each row is turned into an entry here, off the UI thread, but
	 * list and hash changes are posted to the UI thread.
	 */
	private void populateMessages()
	{
	    Cursor conversations = getContentResolver().query(Uri
	        .parse("content://sms/conversations/"), null, null, null, "date DESC");

	    if (conversations != null)
	    {
		    if (conversations.moveToFirst()) 
		    {
		        do 
		        {
		        	MASMSConversation convEntry = new MASMSConversation(this);

		        	if (convEntry != null)
		        	{
		        		// The thread id argument is ignored here because the current cursor row is
		        		// passed in.
		        		updateConversationInfo(convEntry, 0, conversations);
	
		        		// Wraps one entry so that it is added on the UI thread, where the adapter
		        		// and its list are changed.
		        		final class ItemAdder implements Runnable
		        		{
		        			private MASMSConversation entryToAdd = null;
		        			
		        			ItemAdder(MASMSConversation item)
		        			{
		        				entryToAdd = item;
		        			}
		        			
		        			public void run() 
		        			{
				        		// Skips a thread that handleNewSMS has already added between this
				        		// entry being built and this runnable running.
				        		if (conversationHash.containsKey(entryToAdd.getThread()) != true)
				        		{
									conversationHash.put(entryToAdd.getThread(), entryToAdd);

									m_conversations.add(entryToAdd);
									
				        			m_adapter.notifyDataSetChanged();
				        		}
		        			}
		        		}

						runOnUiThread(new ItemAdder(convEntry));
		        	}
		        } while ((cancelBuildList != true) && (conversations.moveToNext() == true));
		    }
	
		    // Reached whether the loop finished or was cancelled, so the cursor is closed on both
		    // paths.
		    conversations.close();
	    }
	}
	
	private void sortConversations()
	{
		runOnUiThread
		(
			new Runnable()
	  		{
	  			public void run()
	  			{
	  				// Sorting goes through the adapter because it owns m_conversations; the order
	  				// comes from MASMSConversation.msgComparator.
	  				m_adapter.sort(MASMSConversation.msgComparator);
	  				m_adapter.notifyDataSetChanged();
	  			}
	  	  	}
		);
	}

	/**
	 * Called from the content observer. The lookup and update are posted to the UI thread so they
	 * run in turn with ItemAdder and the adapter.
	 */
	private void handleNewSMS(long threadId)
	{
  		final class NewSMSHandler implements Runnable
  		{
  			private long threadId = 0;

  			NewSMSHandler(long id) { threadId = id; }
  			
  			public void run()
  			{
  				MASMSConversation convEntry = conversationHash.get(threadId);
  				
  				// An unknown thread is added at index 0, the top of the list; a known thread is
  				// refreshed in place and the whole list is re-sorted.
  				if (convEntry == null)
  				{
  					convEntry = new MASMSConversation(MASMSActivity.this);

  					if (convEntry != null)
  					{
  						// The entry is added only if the provider still has a conversations row
  						// for the thread, so a change that removed a thread adds nothing.
  						if (updateConversationInfo(convEntry, threadId, null) == true)
  						{
	  	  					conversationHash.put(threadId, convEntry);
	  	  					m_conversations.add(0, convEntry);

	  	  					m_adapter.notifyDataSetChanged();
  						}
  					}
  				}
  				else
  				{
  					if (updateConversationInfo(convEntry, threadId, null) == true)
  					{
	  					sortConversations();
  					}
  				}
  			}
  		}
  		
		runOnUiThread(new NewSMSHandler(threadId));
	}
	
	/**
	 * Fills an entry from a conversations row plus the newest message of its thread, and returns
	 * false when the row cannot be found or read. A cursor passed in is read at its current row
	 * and left open for the caller. With a null cursor, the row is queried by threadId and closed
	 * here.
	 */
	private boolean updateConversationInfo(MASMSConversation convEntry, long threadId, Cursor convCursor)
	{
    	boolean isNewCursor = false;
    	boolean retValue = false;
    	
    	if (convEntry != null)
    	{
    		retValue = true;
    		
	    	try
	    	{
	    		// determine if we already have the cursor (taken from 'populateMessages')
	    		// or get it from the thread ID via resolver ('handleNewSMS')
	    		
	    		if (convCursor == null)
	    		{
	    			// The thread id is placed straight into the selection text, and at most the
	    			// first matching row is used.
	    			convCursor = getContentResolver().query(Uri.parse("content://sms/conversations/"), null, "thread_id = " + threadId, null, null);

	    			if (convCursor != null)
	    			{
	    				if (convCursor.moveToFirst() != true)
	    				{
	    					convCursor.close();
	    					retValue = false;
	    				}
	    				else
	    				{
			    			isNewCursor = true;
	    				}
	    			}
	    			else
	    			{
	    				retValue = false;
	    			}
	    		}
	    		
		    	if (retValue == true)
		    	{
		    		convEntry.setMessageCount(convCursor.getLong(convCursor.getColumnIndexOrThrow("msg_count")));
		    		convEntry.setThread(convCursor.getLong(convCursor.getColumnIndexOrThrow("thread_id")));
		    		convEntry.setConvLastMsg(convCursor.getString(convCursor.getColumnIndexOrThrow("snippet")));
		    		
		    		// Only the newest message of the thread is read, because the query sorts by
		    		// date descending and only the first row is taken.
		    		String[] QueryColumns = {"thread_id", "date", "read", "address"};
		    		
		    		Cursor convMsg = getContentResolver().query(Uri.parse("content://sms/"), QueryColumns, "thread_id = " + convEntry.getThread(), null, "date DESC");
		    		
		    		if (convMsg != null)
		    		{
		    			if (convMsg.moveToFirst() == true)
		    			{
		    				convEntry.setConvTimestamp(convMsg.getLong(convMsg.getColumnIndexOrThrow("date")));
		    				// The unread flag reflects only that newest message; older unread
		    				// messages in the thread do not set it.
		    				convEntry.setHasUnreadMessages((convMsg.getInt(convMsg.getColumnIndexOrThrow("read")) != 1));
		    				
		    				String prevAddr = convEntry.getConvRecipient();
		    				
		    				// Address, caller ID and photo are looked up only while the recipient
		    				// is empty. PHONE_NEW_CONTACT blanks the recipient so that these
		    				// lookups run again.
		    				if ((prevAddr == null) || (prevAddr.length() == 0))
		    				{
		    					convEntry.setConvRecipient(convMsg.getString(convMsg.getColumnIndexOrThrow("address")));
		    					
			    				String callerID = cid.buildCallerIdString(convEntry.getConvRecipient());
			    				
			    				// A null caller ID leaves hasCallerInfo false, which makes the
			    				// quick menu offer the two add-to-contact commands.
			    				if (callerID != null)
			    				{
					    			convEntry.setCallerID(callerID);
					    			convEntry.setHasCallerInfo(true);
			    				}
			    				else
			    				{
					    			convEntry.setCallerID(null);
					    			convEntry.setHasCallerInfo(false);
			    				}

		    					convEntry.setContactBitmap(getContactPhoto(convEntry.getConvRecipient()));
		    				}
		    			}
		    			
		    			convMsg.close();
		    		}
		    	}
		    	
		    	// Closes only a cursor opened in this method.
		    	if (isNewCursor == true)
		    	{
		    		convCursor.close();
		    	}
	    	}
	    	catch(Exception e)
	    	{Log.e("EDIT", "Exception on updateConversation SMS: " + e);
	    		// Fields set before the exception stay on the entry, even though false is
	    		// returned.
	    		retValue = false;
	    	}
    	}
    	
    	return retValue;
	}
	
	/**
	 * Order matters here: cid and m_adapter must exist before the loader thread starts, since
	 * populateMessages uses both. The observer is registered before loading begins, so changes
	 * during the load are not missed.
	 */
	@Override
	protected void ActivityBuildUI()
	{
		cid = MACallerId.create(getApplicationContext());
		
		// Watch the SMS provider so new messages show up in the list
		
		ContentResolver contentResolver = getContentResolver();

	    messageObserver = new MyContentObserver(new Handler());
	    
	    if (messageObserver != null)
	    {
	       	// The true flag also delivers changes made under sub-paths of the SMS URI.
	       	contentResolver.registerContentObserver(Uri.parse("content://sms/"), true, messageObserver);
		}
		
        setContentView(R.layout.sms);
    
        m_adapter = new ConversationAdapter(this, R.layout.sms_conversationlistentry, m_conversations);
        
        setListAdapter(m_adapter);
        
        Button newMessageButton = (Button)findViewById(R.id.sms_new_message_btn);
        
        // handlers
        
    	newMessageButton.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			try
    			{
		            Intent myIntent = new Intent();
		            
		            // Opens the compose screen of this same package by class name; a failure to
		            // start it is ignored.
		            myIntent.setClassName(getApplicationContext().getPackageName(), MASMSComposeDlg.class.getName());

		            startActivity(myIntent);
    			}
    			catch(Exception e)
    			{
    			}
    		}
    	});
    	
    	
        // Load the conversation list in the background
        
		backgroundThread = new Thread
		(
			new Runnable()
			{ 
				public void run() 
				{
					populateMessages();
				}
			}
		);
		
		backgroundThread.start();
		
		newMessageButton.requestFocus(1234);
	}

	/**
	 * Built with a Handler created on the UI thread in ActivityBuildUI, so onChange is delivered
	 * on that thread.
	 */
	private class MyContentObserver extends ContentObserver
	{
		MyContentObserver(Handler handler) {super(handler);}
		public boolean deliverSelfNotifications() {return false;}

		public void onChange(boolean arg0)
        {
			Log.i("EDIT", "MASMSactivity onChange");
            super.onChange(arg0);
            
            try
            {
        		Uri uriSMSURI = Uri.parse("content://sms/");
        		// No sort order is given and only the first row is used, so each change
        		// notification refreshes at most one thread, whichever the provider returns first.
        		Cursor curSMS = getContentResolver().query(uriSMSURI, null, null, null,null);
        		
        		if (curSMS != null)
        		{
        			if (curSMS.moveToNext() == true)
        			{
        				// handleNewSMS posts the real work again through runOnUiThread, so it runs
        				// after this callback returns.
        				handleNewSMS(curSMS.getLong(curSMS.getColumnIndexOrThrow("thread_id")));
        			}

        			curSMS.close();
        		}
            } catch (Exception e) {}
        }
	}
	
	/**
	 * Deletes one conversation from the provider on a worker thread, then removes it from the
	 * adapter on the UI thread.
	 */
	public void deleteSelectedConversation()
	{
        AccessibleListView lv = (AccessibleListView)getListView();
        
        if (lv != null)
        {
            // The target's position is looked up again at this point. For example, if deleteTarget
            // was removed from the list while the dialog was open, getPosition returns -1, which
            // equals INVALID_POSITION, and nothing is deleted.
            int nSelPos = (deleteTarget != null) ? m_adapter.getPosition(deleteTarget) : lv.getSelectedItemPosition();
            // Cleared right away, so that a later delete from the quick menu falls back to the
            // selected row.
            deleteTarget = null;
            
            if (nSelPos != ListView.INVALID_POSITION)
            {
            	MASMSConversation conv = m_adapter.getItem(nSelPos);
            	
            	if (conv != null)
            	{
            		final class DeleteConversationThread implements Runnable
            		{
            			private MASMSConversation conv;
            			
            			DeleteConversationThread(MASMSConversation c) { conv = c; }
            			
            			public void run()
            			{
            				try
            				{
			            		// Deletes the whole thread through the conversations URI with the
			            		// entry's thread id appended.
			            		String uri = "content://sms/conversations/" + conv.getThread();

			        			getContentResolver().delete(Uri.parse(uri), null, null);
			        			
			        			runOnUiThread
			        			(
			        				new Runnable()
			        				{
			        					public void run()
			        					{
			        						try
			        						{
				        						// Removal goes through the adapter, which also
				        						// removes the entry from m_conversations and
				        						// refreshes the list.
				        						m_adapter.remove(conv);
			        						}
			        						catch(Exception e)
			        						{
			        						}
			        					}
			        				}
			        			);
            				}
            				catch(Exception e)
            				{
            				}
            			}
            		}

            		new Thread(new DeleteConversationThread(conv)).start();
            	}
            }
        }
	}
	
	/**
	 * Asks before deleting; Yes calls deleteSelectedConversation and No does nothing.
	 */
	private void confirmConversationDelete()
	{
    	DialogInterface.OnClickListener yesButtonAction = new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
    			deleteSelectedConversation();
    		}
    	};
    	
    	accessibleActivityUtil.messageBox(0, "", getString(R.string.sms_confirm_delete), getString(android.R.string.yes), getString(android.R.string.no), yesButtonAction, 
                new DialogInterface.OnClickListener() 
    			{
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    }
    			}, true);
	}
	
    // ActivityQuickMenuOptionSelected - Handle quick menu short-cuts
    
	public void ActivityQuickMenuOptionSelected(int id)
	{
		switch(id)
		{
			// Clears any leftover target so that this command deletes the selected row.
			case COMMAND_DELETE_CONVERSATION:
			{
	        	deleteTarget = null;
	        	confirmConversationDelete();

				break;
			}
			
    		case COMMAND_CALL_CONTACT:
    		{
    	        AccessibleListView lv = (AccessibleListView)getListView();
    	        
    	        if (lv != null)
    	        {
    	            int nSelPos = lv.getSelectedItemPosition();
    	            
    	            if (nSelPos != ListView.INVALID_POSITION)
    	            {
    	            	MASMSConversation conv = m_adapter.getItem(nSelPos);
    	            	
    	            	if (conv != null)
    	            	{
     	            		// Calls the stored recipient address, not the caller ID text.
     	            		getAccessibleActivityUtil().callNumber(conv.getConvRecipient());
    	            	}
    	            }
    	        }
    	        
    			break;
    		}
    	
			case COMMAND_ADD_TO_CONTACT:
			{
				Intent contactIntent = new Intent();
				// Opens the contacts picker; the chosen contact comes back under
				// PHONE_PICK_CONTACT and is then edited with the number.
				contactIntent.setClassName("es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");
				contactIntent.putExtra("filter", "");
				startActivityForResult(contactIntent, PHONE_PICK_CONTACT);

				break;
			}
			
			case COMMAND_CREATE_NEW_CONTACT:
			{
		        int nSelPos = getListView().getSelectedItemPosition();

		        if (nSelPos != ListView.INVALID_POSITION)
		        {
		        	MASMSConversation conv = m_adapter.getItem(nSelPos);
		        	
		        	if (conv != null)
		        	{
	                	Intent contactIntent = new Intent();
	                	// The new contact's result comes back under PHONE_NEW_CONTACT, which
	                	// refreshes the selected entry.
	                	contactIntent.setClassName("es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
	                	contactIntent.putExtra("phone_number", conv.getConvRecipient());
	                	startActivityForResult(contactIntent, PHONE_NEW_CONTACT);
		        	}
		        }

		        break;
			}
		}		
	}  

	/**
	 * Offers commands only when a row is selected, and offers the two contact commands only when
	 * the number had no caller ID. Returns true even when no option is added.
	 */
	public boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) 
    {
        AccessibleListView lv = (AccessibleListView)getListView();
        
        if (lv != null)
        {
            int nSelPos = lv.getSelectedItemPosition();
            
            if (nSelPos != ListView.INVALID_POSITION)
            {
            	MASMSConversation conv = m_adapter.getItem(nSelPos);
            	
            	if (conv != null)
            	{
            		quickMenu.addOption(COMMAND_DELETE_CONVERSATION, MASMSActivity.this.getString(R.string.sms_command_delete_conversation));
            		quickMenu.addOption(COMMAND_CALL_CONTACT, MASMSActivity.this.getString(R.string.sms_command_call_contact));
            		
            		if (conv.hasCallerInfo() == false)
            		{
                		quickMenu.addOption(COMMAND_ADD_TO_CONTACT, MASMSActivity.this.getString(R.string.sms_command_add_to_existing_contact));
                		quickMenu.addOption(COMMAND_CREATE_NEW_CONTACT, MASMSActivity.this.getString(R.string.sms_command_add_to_new_contact));
            		}
            	}
            }
        }
        
		return(true);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == ACT_CONVERSATION )
		{					
			if ((resultCode == RESULT_DELETE_CONV) && (openedConversation != null))
			{
            	// Targets the conversation that was opened, which may differ from the row now
            	// selected.
            	deleteTarget = openedConversation;
            	confirmConversationDelete();
			}
		}
		else if (requestCode == PHONE_PICK_CONTACT)
		{			
			if (resultCode == RESULT_OK)
			{
		        // The conversation is taken from the row selected when the result arrives.
		        int nSelPos = getListView().getSelectedItemPosition();

		        if (nSelPos != ListView.INVALID_POSITION)
		        {
		        	MASMSConversation conv = m_adapter.getItem(nSelPos);
		        	
		        	if (conv != null)
		        	{
						try 
						{
							String strNumber = conv.getConvRecipient();
							// Passes the picked contact id and the conversation number to the
							// contact editor, whose result then goes through the PHONE_NEW_CONTACT
							// branch.
							String strContactID = data.getStringExtra("contact_id");
		        			
		                	Intent contactIntent = new Intent();
		                	contactIntent.setClassName("es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
		                	contactIntent.putExtra("contact_id", strContactID);
		                	contactIntent.putExtra("phone_number", strNumber);
		                	startActivityForResult(contactIntent, PHONE_NEW_CONTACT);
						} 
						catch (Exception e) {}
		        	}
		        }
			}
		}
		else if (requestCode == PHONE_NEW_CONTACT)
		{
			if (resultCode == RESULT_OK)
			{
			    int nSelPos = getListView().getSelectedItemPosition();

			    if (nSelPos != ListView.INVALID_POSITION)
			    {
			        MASMSConversation conv = m_adapter.getItem(nSelPos);

			        if (conv != null)
			        {
			        	// remove caller recipient, we will rebuild this
			        	
			        	conv.setConvRecipient("");

			        	// Runs the provider queries on the UI thread and redraws the list only if
			        	// the refresh succeeded.
			        	if (updateConversationInfo(conv, conv.getThread(), null) == true)
			        	{
				        	m_adapter.notifyDataSetChanged();
			        	}
			        }
			    }
			}
		}
	}
			
	
	// onListItemClick - Open the selected conversation
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		// The position indexes the adapter directly, which holds the same items as
		// m_conversations.
		MASMSConversation conv = m_adapter.getItem(position);
		
		if (conv != null)
		{
			try
			{
				long threadID = conv.getThread();
				String strRecipient = conv.getConvRecipient();
				
        		Intent myIntent = new Intent();
        	            
        	    myIntent.setClassName(getApplicationContext().getPackageName(), MASMSConversationActivity.class.getName());
        	    
    			myIntent.putExtra("threadID", threadID);
    			myIntent.putExtra("recipientNum", strRecipient);
        	            
        	    // Stored before the screen starts, so that RESULT_DELETE_CONV can name this entry
        	    // later.
        	    openedConversation = conv;
        	    startActivityForResult(myIntent, ACT_CONVERSATION);
			}
			catch(Exception e)
			{
				Log.v("EDIT", "EXCEPTION " + e);
			}
		}
	}
	
	@Override
	public void onNotificationServiceConnected() 
	{
		MANotificationClient notificationClient = getNotificationClient();
		
		// Both a connected client and an unset flag are needed, so the SMS time is reset at most
		// once.
		if ( (notificationClient != null) && (smsNotificationCleared == false) )
		{
			notificationClient.resetSMSTime();
			smsNotificationCleared = true;
		}
	}

	@Override
	public void onNotificationServiceDisconnected() 
	{
	}

    /**
     * Binds a conversation row: a name or number with its message count, the last message snippet,
     * a photo, and a spoken description built from the same parts. Rows with an unread newest
     * message get their own tint; other rows alternate between two tints.
     */
    private class ConversationAdapter extends ArrayAdapter<MASMSConversation> 
    {
		private ArrayList<MASMSConversation> items;
		private int colors[] = {0x30FFFFFF, 0x30808080};
        private int unreadMessagesColor = 0x30FF0000;
        
	    public ConversationAdapter(Context context, int textViewResourceId,	ArrayList<MASMSConversation> items) 
	    {
	    	super(context, textViewResourceId, items);
	            this.items = items;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	View v = convertView;
	    	
	    	// Holds the conversationHash monitor while binding this row.
	    	synchronized(conversationHash)
	    	{
	    		if (v == null) 
	    		{
		   			LayoutInflater vi = (LayoutInflater)MASMSActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   			v = vi.inflate(R.layout.sms_conversationlistentry, null);
		   	     }
		   	   
		   	     MASMSConversation conv = items.get(position);
		   	    
		   	     if (conv != null) 
		   	     {
		   	    	 String viewDescription = "";
			   		 String strNumber = conv.getConvRecipient();

			    	 TextView tt = (TextView)v.findViewById(R.id.sms_toptext);
			    	 TextView bt = (TextView)v.findViewById(R.id.sms_bottomtext);
			   		 	
			    	 if (tt != null)
			    	 {
			    		 // With a caller ID "Home" and 3 messages, the top line reads "Home (3)";
			    		 // with no caller ID, the raw number takes its place.
			    		 String suffix = " (" + conv.getMessageCount() + ")";
			    		 String callerId = conv.getCallerID();

			            tt.setText((callerId == null ? strNumber : callerId) + suffix);

			    		 if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()) == true)
			    		 {
			    			 if (callerId == null)
			    			 {
				    			 // Add spaces between numbers for better reading back in Android talkback
				    			 
			    				 String contentNumber = "";
	
			    				 // Adds a space after each digit so that TalkBack reads digits one
			    				 // by one. For example, "+12" becomes "+1 2 ".
			    				 for (int i = 0; (strNumber != null) && (i < strNumber.length()); i++)
			    				 {
			    					char currentChar = strNumber.charAt(i);

			    					contentNumber += currentChar + "";

			    					if (Character.isDigit(currentChar))
			    					{
			    						contentNumber += " ";
			    					}
			    				 }
			    				
			    				 viewDescription += contentNumber + ", ";
			    			 }
			    			 else
			    			 {
			    				 viewDescription += callerId + ", ";
			    			 }
			    		 }
			    		 else
			    		 {
			    			viewDescription += (callerId != null? callerId : strNumber) + ", ";
			    		 }

			    		 // A count of 1 uses the singular string and a larger count uses the
			    		 // plural; a count of 0 adds nothing.
			    		 if (conv.getMessageCount() == 1)
			    		 {
			    		 	viewDescription += conv.getMessageCount() + " " + MASMSActivity.this.getString(R.string.sms_conversation_num_message) + ", ";
			    		 }
			    		 else if (conv.getMessageCount() > 1)
			    		 {
				    		 viewDescription += conv.getMessageCount() + " " + MASMSActivity.this.getString(R.string.sms_conversation_num_messages) + ", ";
			    		 }
			    	 }
			    	 
			    	 if (bt != null)
			    	 {
			    		 // A null snippet hides the bottom line; the content description is set
			    		 // only on the branch that has a snippet.
			    		 if (conv.getConvLastMsg() == null)
			    		 {
			    			bt.setVisibility(View.GONE);
			    		 }
			    		 else
			    		 {
				    		 bt.setVisibility(View.VISIBLE);
				             bt.setText(conv.getConvLastMsg());

				             viewDescription += conv.getConvLastMsg();

					         v.setContentDescription(viewDescription);
			    		 }
			    	 }
			    	 
			    	 ImageView imageView = (ImageView)v.findViewById(R.id.sms_person);
					
			    	 if (imageView != null)
			    	 {
			    		 try
			    		 {
				    		 imageView.setVisibility(View.VISIBLE);
				    		 Bitmap contactBitmap = conv.getContactBitmap();
				    		 
				    		 if (contactBitmap != null)
				    		 {
				    			 imageView.setImageBitmap(contactBitmap);
				    		 }
				    		 else
				    		 {
				    			 imageView.setImageResource(R.drawable.sms_person);
				    		 }
			    		 }
			    		 catch(Exception e)
			    		 {}
					}
			   	 }
		   	    
	    		if (conv.hasUnreadMessages() == true)
	    		{
	    			v.setBackgroundColor(unreadMessagesColor);
	    		}
	    		else
	    		{
	    			// Rows alternate by position: row 0 uses colors[0], row 1 uses colors[1], row
	    			// 2 uses colors[0] again.
	    			v.setBackgroundColor(colors[position%colors.length]);
	    		}
		   	    
		   	    return(v);
	    	}
	    }
    }
    
    /**
     * Looks up the photo for a number in two steps. PhoneLookup gives the photo id of the matching
     * contact, and Data rows with that id are then read for the image bytes. Returns null when
     * nothing matches, when there is no blob or it cannot be decoded, or when any step throws.
     */
    private Bitmap getContactPhoto(String strNumber)
    {
    	Bitmap mBitmap = null;
    	
    	try
    	{
    		String strPhotoID = null;
    		
	        Cursor c = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strNumber)), new String[]{ContactsContract.PhoneLookup.PHOTO_ID}, null, null, null);
	        
	        if (c != null)
	        {
	            if (c.moveToFirst() == true)
	            {
	                int photoIDIdx = c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_ID);
	                // Only the first matching contact's photo id is kept.
	                strPhotoID = c.getString(photoIDIdx);
	            }

	            c.close();
	        }

	        Uri uri = ContactsContract.Data.CONTENT_URI;
	        String[] projection = new String[]{ContactsContract.Data._ID, ContactsContract.Data.PHOTO_ID, ContactsContract.CommonDataKinds.Photo.PHOTO};
	        String selection    = ContactsContract.Data.PHOTO_ID + " == '" + strPhotoID + "'";
	        
	        Cursor curPhoto = getContentResolver().query(uri, projection, selection, null, null);
	        
	        byte[] blobImage = null;
	        
	        if (curPhoto != null) 
	        {
	        	//TODO if there is more than one photo, we are going to get the last
	        	// what can we do to grab the regular primary icon here?
	        	
	        	boolean continueMove = false;
	        	
	        	if (curPhoto.moveToLast() == true)
	        	{
	        		do
	        		{
	                    // Index 2 is Photo.PHOTO, the third column of the projection above.
	                    byte[] blobCurrImage = curPhoto.getBlob(2);
	                    
	                    if (blobCurrImage != null)
	                    {
	                    	blobImage = blobCurrImage;
	                    	continueMove = false;
	                    }
	                    else
	                    {
	                    	continueMove = true;
	                    }
	        		}
	        		while((continueMove == true) && (curPhoto.moveToPrevious() == true));
	        	}
	        	
	            curPhoto.close();
	        }
	        
	        if (blobImage != null)
	        {
	            ByteArrayInputStream inputStream = new ByteArrayInputStream(blobImage);
	            
	            if (inputStream != null)
	            {
	                // decodeStream returns null for bytes it cannot decode, and null is then
	                // returned.
	                mBitmap = BitmapFactory.decodeStream(inputStream);
	            }
	        }
    	}
    	catch(Exception e)
    	{
    	}
    	
    	return(mBitmap);
    }
    
}
