package es.cylatro.android.app.ma.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.StringUtils;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleTextView;

import java.util.ArrayList;
import java.util.Hashtable;

public class MASMSConversationActivity extends AccessibleListActivity implements MASMSListener
{
	/**
	 * Result code handed back to the starting activity when the user picks delete conversation;
	 * this activity removes nothing itself.
	 */
	private static final int RESULT_DELETE_CONV = 2;
	/**
	 * Option ids added in ActivityQuickMenuShow and matched in ActivityQuickMenuOptionSelected, so
	 * each id must stay distinct.
	 */
	private static final int COMMAND_DELETE_CONVERSATION = 2;
	private static final int COMMAND_DELETE_MESSAGE = 3;
	private static final int COMMAND_CALL_CONTACT = 4;
	private static final int COMMAND_FORWARD_MESSAGE = 5;
	private static final int COMMAND_REPLY = 6;

	private AccessibleTextView smsCharCount = null;
	private AccessibleEditView messageField = null;
	private MsgAdapter m_adapter;
	/**
	 * Keyed by message id so addMessage can reject a message already held in m_msgs.
	 */
	private Hashtable<Long, MASMSLocalMsg> messageHash = new Hashtable<Long, MASMSLocalMsg>();
	private String strRecipient;
	/**
	 * Stays 0 when the intent carries no extras, and every thread query is built from this value.
	 */
	private long threadID = 0;
	/**
	 * Body of the last send attempt, kept until the first successful send broadcast records it in
	 * the sent folder.
	 */
	private String lastSentBody = null;
	/**
	 * Makes resetSMSTime run only on the first notification-service connection of this activity
	 * instance.
	 */
	private boolean smsNotificationCleared = false;

	private MASMSMessage messageSender = null;

	private MyContentObserver messageObserver = null;
	private Cursor msgCursor = null;

	private ArrayList<MASMSLocalMsg> m_msgs;

	/**
	 * Shared by the list cursor and HandleProviderChanged; "protocol" must stay in the list
	 * because the binder and getMessageFromPosition use it to tell incoming from outgoing rows.
	 */
	private String[] QueryColumns = new String[] { "_id", "thread_id", "body", "date", "address", "protocol", "read" };

	@Override
	public void OnInitializeCancel()
	{
		finish();
	}

	@Override
	protected void ActivityPreInitialize()
	{
		setInitializationIcon(R.drawable.sms_icon);

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			threadID = extras.getLong("threadID");
			strRecipient = extras.getString("recipientNum");
			Log.e( "EDIT", "Recieved recipient: "+strRecipient );
		}
	}

	@Override
	protected void ActivityDestroy()
	{
		if (msgCursor != null)
		{
			msgCursor.close();
		}

		if (messageSender != null)
		{
			messageSender.close();
		}

		if (messageObserver != null)
		{
			getContentResolver().unregisterContentObserver(messageObserver);
		}
	}
	
	public void onNewMessage(MASMSLocalMsg msg)
	{		
	}

	@Override
	protected void ActivityBuildUI()
	{
		setContentView(R.layout.sms_conversation);

		messageSender = new MASMSMessage(this, this);

		// Newest first, so list position 0 is always the latest message; HandleProviderChanged
		// relies on this when it selects row 0 after a requery.
		msgCursor = getContentResolver().query(Uri.parse("content://sms/"), QueryColumns, "thread_id = " + threadID, null, "date DESC");

		String[] listColumns = new String[] { "body", "date" };
		// "body" binds to the top text and "date" to the bottom text, but the custom binder below
		// does the actual formatting.
		m_adapter = new MsgAdapter(this, R.layout.sms_msglistentry, msgCursor, listColumns, new int[] {R.id.sms_toptext, R.id.sms_bottomtext});

		m_adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				try
				{
					// Incoming messages have a protocol value, outgoing ones don't
					final int INCOMING_BG = 0x30FFFFFF;
					final int OUTGOING_BG = 0x309999FF;

					String columName = cursor.getColumnName(columnIndex);
					if (columName != null)
					{
						if (columName.equals("body"))
						{
							TextView msgBody = (TextView) view.findViewById(R.id.sms_toptext);
							if (msgBody != null)
							{
								msgBody.setText(cursor.getString(columnIndex));
								// Both text views of a row get the same background, so an incoming
								// row and an outgoing row each read as one colored block.
								msgBody.setBackgroundColor(cursor.getString(cursor.getColumnIndexOrThrow("protocol")) != null ? INCOMING_BG : OUTGOING_BG);
							}
						}
						else if (columName.equals("date"))
						{
							TextView msgDate = (TextView) view.findViewById(R.id.sms_bottomtext);
							if (msgDate != null)
							{
								msgDate.setText(StringUtils.getEventFriendlyString(MASMSConversationActivity.this.getBaseContext(), cursor.getLong(columnIndex)));
								msgDate.setBackgroundColor(cursor.getString(cursor.getColumnIndexOrThrow("protocol")) != null ? INCOMING_BG : OUTGOING_BG);
							}
						}
					}
				}
				catch (Exception ex)
				{
					// Just ignore
				}

				// Returning true tells SimpleCursorAdapter the view is bound, so its default text
				// binding never runs, even when an exception skipped the work above.
				return true;
			}
		});

		setListAdapter(m_adapter);

		messageField = (AccessibleEditView) findViewById(R.id.sms_MsgText);

		smsCharCount = (AccessibleTextView) findViewById(R.id.sms_txtCountCnv);
		// Seeds the counter with the draft length before the watcher fires for the first time; it
		// counts characters, not SMS parts.
		smsCharCount.setText("" + messageField.length());

		messageField.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{ }
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{	}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				smsCharCount.setText("" + messageField.length());
			}
		});

		final Button cancelButton = (Button) findViewById(R.id.sms_CancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		final Button sendButton = (Button) findViewById(R.id.sms_SendBtn);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Recipients are parsed afresh from strRecipient on every tap, since setRecipients
				// clears the previous list.
				messageSender.setRecipients(strRecipient);
				if (messageSender.getValidRecipientCount() > 0)
				{
					if (messageField != null)
					{
						final String strMsg = messageField.getText().toString();
						if (strMsg.length() > 0)
						{
							// Saved before sending so onSendSMS can later write this body into the
							// sent folder.
							lastSentBody = strMsg;
							messageSender.setMessage(strMsg);
							int nSMS2send = messageSender.numberOfSMS2Send();
							// For example, a text split into 2 parts shows "2" plus the
							// confirmation string, and only OK calls actionSendSMS; a single part
							// sends without asking.
							if (nSMS2send > 1)
							{
								accessibleActivityUtil.messageBox(0, getString(R.string.sms_activity_name_sms),
										nSMS2send + " " + getString(R.string.sms_confirm_multismssending), getString(android.R.string.ok), getString(android.R.string.cancel),
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int i)
											{
												actionSendSMS();
											}
										}, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int i)
											{
												// Cancelled!
											}
										}, true);
							}
							else
							{
								actionSendSMS();
							}
						}
					}
				}
			}
		});
		
		// Passing -1 makes markMessageAsRead look up and mark the newest message of this thread.
		markMessageAsRead(Uri.parse("content://sms/"), -1);

		ContentResolver contentResolver = getContentResolver();
		messageObserver = new MyContentObserver(new Handler());
		if (messageObserver != null)
			contentResolver.registerContentObserver(Uri.parse("content://sms/"), true, messageObserver);
	}

	//send the message
	private void actionSendSMS()
	{
		// True only means SmsManager accepted the message; the real outcome arrives later through
		// onSendSMS, so success here clears the draft and announces sending, not sent.
		if (messageSender.send())
		{
			messageField.setText("");
			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null)
			{
				speechClient.stop(1);
				speechClient.speak(1, getString(R.string.sms_message_sending));
			}
		}
		else
		{
			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null)
			{
				speechClient.stop(1);
				speechClient.speak(1, getString(R.string.sms_unable_to_send));
			}
		}
	}

	@Override
	protected void ActivityQuickMenuOptionSelected(int optionID)
	{
		switch (optionID)
		{
			case COMMAND_DELETE_CONVERSATION:
				// The caller decides what to do with this result code once the activity finishes.
				setResult(RESULT_DELETE_CONV);
				finish();
			break;

			case COMMAND_DELETE_MESSAGE:
				getAccessibleActivityUtil().messageBox(0, null, getString(R.string.sms_deletemsg_prompt), getString(android.R.string.yes), getString(android.R.string.no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int i)
					{
						// The selection is read when the user confirms, not when the menu opened;
						// a null result, such as no selected row, deletes nothing.
						MASMSLocalMsg msg = getMessageFromPosition(getListView().getSelectedItemPosition());
						if (msg != null)
						{
							// Deletes the single row by _ID, and the requery refreshes the list so
							// the removed row disappears.
							getContentResolver().delete(Uri.parse("content://sms/"), "_ID = " + msg.getId(), null);
							msgCursor.requery();
						}
					}
				}, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int i)
					{ }
				}, true);
			break;

			case COMMAND_CALL_CONTACT:
				Log.e("EDIT", "Going to call to "+strRecipient);
				getAccessibleActivityUtil().callNumber(strRecipient);
			break;

			case COMMAND_FORWARD_MESSAGE:
				MASMSLocalMsg msg = getMessageFromPosition(getListView().getSelectedItemPosition());
				if (msg != null)
				{
					Intent myIntent = new Intent();
					// Opens the compose activity by explicit component with the selected body as
					// the "body" extra; finish removes this conversation from the back stack.
					myIntent.setClassName("es.cylatro.android.app.ma.sms", "es.cylatro.android.app.ma.sms.MASMSComposeDlg");
					myIntent.putExtra("body", msg.getBody());
					startActivity(myIntent);
					finish();
				}
			break;

			case COMMAND_REPLY:
				messageField.requestFocus();
			break;

			default:
			break;
		}
	}

	@Override
	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu)
	{
		quickMenu.addOption(COMMAND_REPLY, getString(R.string.sms_command_reply));
		quickMenu.addOption(COMMAND_DELETE_CONVERSATION, getString(R.string.sms_command_delete_conversation));
		quickMenu.addOption(COMMAND_CALL_CONTACT, getString(R.string.sms_command_call_contact));
		
		// Delete and forward are offered only while a row is selected, because both read
		// getSelectedItemPosition when run.
		if (getListView().getSelectedItemPosition() >= 0)
		{
			quickMenu.addOption(COMMAND_DELETE_MESSAGE, getString(R.string.sms_deletemsg));
			quickMenu.addOption(COMMAND_FORWARD_MESSAGE, getString(R.string.sms_forwardmsg));
		}
		
		return true;
	}

	/**
	 * Observer for the whole SMS provider; it hands each change to HandleProviderChanged on the UI
	 * thread because that method requeries msgCursor and moves the list selection.
	 */
	private class MyContentObserver extends ContentObserver
	{
		MyContentObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications()
		{
			return false;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					HandleProviderChanged();
				}
			});
		}
	}

	// MsgAdapter
	private class MsgAdapter extends SimpleCursorAdapter
	{
		public MsgAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to)
		{
			super(context, layout, cursor, from, to);
		}

		@Override
		public Object getItem(int position)
		{
			return getMessageFromPosition(position);
		}
	}

	public void addMessage(MASMSLocalMsg message)
	{
		// Inserts before the first entry with an older timestamp so m_msgs stays newest first; for
		// example [9,5,2] plus 6 gives [9,6,5,2], and 1 is appended at the end. Does nothing while
		// m_msgs or message is null.
		if (m_msgs != null && message != null)
		{
			if (!messageHash.containsKey(new Long(message.getId()))) // Avoid duplicates
			{
				messageHash.put(new Long(message.getId()), message);

				int count = m_msgs.size();
				for (int i = 0; i < count; i++)
				{
					MASMSLocalMsg msg = m_msgs.get(i);
					if (message.getTimestamp() > msg.getTimestamp())
					{
						m_msgs.add(i, message);
						return;
					}
				}

				m_msgs.add(message);
			}
		}
	}

	/**
	 * Runs once per sent broadcast, which is once per part and recipient. Only the first OK result
	 * writes a sent row and announces it, because lastSentBody is cleared afterwards; for example
	 * a 3-part reply that succeeds gives one row and one announcement, while every failed result
	 * is announced.
	 */
	@Override
	public void onSendSMS(int resultCode)
	{
		SpeechClient sc = getSpeechClient();
		// -1 is Activity.RESULT_OK
		if (resultCode != RESULT_OK)
		{
			if (sc != null)
			{
				sc.speak(10000, getString(R.string.sms_unable_to_send));
			}
		}
		else if (lastSentBody != null)
		{
			ContentValues sentSms = new ContentValues();
			long nowTime = System.currentTimeMillis(); 

			sentSms.put("address", strRecipient);
			sentSms.put("body", lastSentBody);
			// Stores the row under this thread so the requeried list shows the reply in the same
			// conversation.
			sentSms.put("thread_id", Long.valueOf(threadID));
			sentSms.put("date", Long.valueOf(nowTime));
			sentSms.put("read", Integer.valueOf(1));

			getContentResolver().insert(Uri.parse("content://sms/sent"), sentSms);

			lastSentBody = null;

			if (sc != null)
			{
				sc.speak(10000, getString(R.string.sms_message_sent));
			}
		}
	}

	@Override
	public void onDeliverSMS(int resultCode)
	{
	}

	/**
	 * With msgId -1 the thread's newest _id is looked up first; an empty thread leaves msgId at -1
	 * and nothing is updated. Any provider exception is logged and swallowed.
	 */
	private void markMessageAsRead(Uri mSmsUri, long msgId)
	{
		try
		{
			if (msgId == -1)
			{
				String smsConversationColumns[] = { "_id" };
				Cursor convMsg = getContentResolver().query(Uri.parse("content://sms/"), smsConversationColumns, "thread_id = " + threadID, null, "date DESC");

				if (convMsg != null)
				{
					if (convMsg.moveToFirst())
					{
						msgId = convMsg.getLong(convMsg.getColumnIndexOrThrow("_id"));
					}
					convMsg.close();
				}
			}

			if (msgId != -1)
			{
				ContentValues values = new ContentValues();
				values.put("read", Integer.valueOf(1));
				getContentResolver().update(mSmsUri, values, "_id=" + msgId, null);
			}
		}
		catch (Exception ex)
		{
			Log.v( "EDIT", "EXCEPTION UPDATING UNREAD STATUS"+ex);
		}
	}

	@Override
	public void onNotificationServiceConnected()
	{
		MANotificationClient mNotificationClient = getNotificationClient();
		// Later reconnections skip the reset because the flag stays true for the life of the
		// activity.
		if (mNotificationClient != null && !smsNotificationCleared)
		{
			mNotificationClient.resetSMSTime();
			smsNotificationCleared = true;
		}
	}

	@Override
	public void onNotificationServiceDisconnected()
	{ }

	/**
	 * Moves the shared msgCursor to pos and copies that row into a new message; pos -1 (no
	 * selection) or past the end makes moveToPosition fail and the method returns null, as does
	 * any exception.
	 */
	private MASMSLocalMsg getMessageFromPosition(int pos)
	{
		try
		{
			if (msgCursor.moveToPosition(pos))
			{
				MASMSLocalMsg msg = new MASMSLocalMsg(this);
				if (msg != null)
				{
					msg.setBody(msgCursor.getString(msgCursor.getColumnIndexOrThrow("body")));
					msg.setTimestamp(msgCursor.getLong(msgCursor.getColumnIndexOrThrow("date")));
					msg.setId(msgCursor.getLong(msgCursor.getColumnIndexOrThrow("_id")));
					// A null protocol marks a message this device sent.
					msg.setOutgoingMsg(msgCursor.getString(msgCursor.getColumnIndexOrThrow("protocol")) == null);
					msg.setConvRecipient(strRecipient);

					return msg;
				}
			}
		}
		catch (Exception ex)
		{
			// Just ignore
		}

		return null;
	}

	// Called when the database change. Synchronizes
	// the message cursor when new messages are added.
	private void HandleProviderChanged()
	{
		Log.v("EDIT", "HandleProviderChanged");
		try
		{
			Uri uriSMSURI = Uri.parse("content://sms/");

			// No selection or sort order is given, so whichever row the provider returns first is
			// the only one inspected.
			Cursor curSMS = getContentResolver().query(uriSMSURI, QueryColumns, null, null, null);
			
			if (curSMS != null)
			{
				if (curSMS.moveToNext())
				{
					long tid = curSMS.getLong(curSMS.getColumnIndexOrThrow("thread_id"));
					
					// A change whose first row belongs to another thread leaves this list and its
					// cursor untouched.
					if (threadID == tid)
					{
						long messageId = curSMS.getLong(curSMS.getColumnIndexOrThrow("_id"));
						String body = curSMS.getString(curSMS.getColumnIndexOrThrow("body")); 
						int read = curSMS.getInt(curSMS.getColumnIndexOrThrow("read"));
						String protocol = curSMS.getString(curSMS.getColumnIndex("protocol"));
						
						// Unread rows of this thread are marked read right away, and the
						// notification time is reset so the open conversation counts as seen.
						if (read == 0)
						{
							markMessageAsRead(uriSMSURI, messageId);
	
							MANotificationClient mNotificationClient = getNotificationClient();
							if (mNotificationClient != null)
							{
								mNotificationClient.resetSMSTime();
							}
	
							// Speak only if it is an incoming message (protocol field is set)
							if (protocol != null && body != null)
							{
								SpeechClient speechClient = getSpeechClient();
								if (speechClient != null)
								{
									speechClient.stop(20);
									speechClient.speak(20, body);
								}
							}
						}

					
						// Requery picks up the new row and selection 0 jumps to it, since the list
						// is sorted newest first.
						msgCursor.requery();
						getListView().setSelection(0);
					}
				}

				curSMS.close();
			}
		}
		catch (Exception ex)
		{
			Log.v("EDIT", "EXCEPTION HandleProviderChanged: "+ex);
		}
	}

	@Override
	public void onBackPressed()
	{
		DialogInterface.OnClickListener yesButtonAction = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Qualified super call reaches the base back handling and skips this override, so
				// the prompt is not shown again.
				MASMSConversationActivity.super.onBackPressed();
			}
		};

		// A non-empty draft asks for confirmation before leaving; an empty one leaves at once.
		if (messageField.getText().length() > 0)
		{
			accessibleActivityUtil.messageBox(
				0,
				"",
				getString(R.string.sms_confirm_messagediscard),
				getString(android.R.string.yes),
				getString(android.R.string.no),
				yesButtonAction,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancelled!
					}
				},
				true);
		}
		else
		{
			super.onBackPressed();
		}
	}
}
