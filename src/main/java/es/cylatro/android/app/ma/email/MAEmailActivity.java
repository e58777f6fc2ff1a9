/*
 * Shows the folders and messages of one IMAP mail account as an accessible list, and lets the user
 * open, page through, mark, delete, reply to, forward, send and draft messages. Every row lives in
 * the shared emailList, which is also its own lock. mailClient is the lock for folder changes and
 * server calls. Worker threads build the rows and post them to the UI thread as ItemAdder
 * runnables. IMAPListRefresher fills a folder, started by refreshList after a connect, a folder
 * change or a "get more" click. A poller calls getNewMessageCount, and new arrivals come back
 * through messagesAdded.
 */
package es.cylatro.android.app.ma.email;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.ArrayList;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The activity is itself the listener for connection, folder and message events, for dialog
 * dismiss and cancel, and for list clicks, so every callback works on the same fields. Callbacks
 * that change the list post their changes with runOnUiThread rather than assuming they run on the
 * UI thread.
 */
public class MAEmailActivity extends AccessibleListActivity 
implements ConnectionListener,MessageChangedListener,MessageCountListener,FolderListener,DialogInterface.OnDismissListener,DialogInterface.OnCancelListener,AdapterView.OnItemClickListener
{
	/* Commands constants, for the quick menu */
	public static final int COMMAND_REFRESH = 1;
	/**
	 * Ids passed to addOption and handed back to ActivityQuickMenuOptionSelected. Only refresh,
	 * new email, mark as, delete, folder up, previous and next have a branch there; the other ids
	 * reach the empty default branch.
	 */
	public static final int COMMAND_NEW_EMAIL = 2;
	public static final int COMMAND_MARK_AS = 3;
	public static final int COMMAND_DELETE_EMAIL = 4;
	public static final int COMMAND_FOLDER_UP = 5;
	public static final int COMMAND_REPLY = 6;
	public static final int COMMAND_REPLY_ALL = 7;
	public static final int COMMAND_PREVIOUS_EMAIL = 8;
	public static final int COMMAND_NEXT_EMAIL = 9;
	public static final int COMMAND_ADD_CC_BCC = 10;
	public static final int COMMAND_SEND = 11;
	public static final int COMMAND_DISCARD = 12;
	public static final int COMMAND_SAVE_AS_DRAFT = 13;
	public static final int COMMAND_FORWARD = 14;
	
	
	/* Index for the activities launched from this one */
	private static final int ACTIVITY_MESSAGE_LIST     = 1; /* Option list activity */
	
	/* Screen-Ids for the current screen flag */
	private static final int SCREEN_EMAIL_LIST    = 1;
	/**
	 * Value of nCurrentScreen while a dialog is up. ActivityQuickMenuShow adds commands only for
	 * the list screen, so these two screens get an empty quick menu.
	 */
	private static final int SCREEN_EMAIL_VIEW = 2;
	private static final int SCREEN_EMAIL_EDIT = 3;
	
	
	/* Dialogs */
	private static final int DIALOG_MESSAGE_VIEW = 2;
	/**
	 * Ids for showDialog, onCreateDialog and removeDialog. removeDialog is called on every
	 * dismiss, so each showDialog builds a fresh dialog for the current messageInDialog.
	 */
	private static final int DIALOG_MESSAGE_EDIT = 3;
	
	/* Actions applied to the message opened in the edit dialog */
	private static final int MESSAGE_ACTION_NONE = 0;
	/**
	 * Chosen in onDismiss of the view dialog just before the editor opens, and read by
	 * onCreateDialog to decide how to prefill it. NONE is also used when a draft is opened
	 * straight from the list.
	 */
	private static final int MESSAGE_ACTION_REPLY = 1;
	private static final int MESSAGE_ACTION_REPLY_ALL = 2;
	private static final int MESSAGE_ACTION_FORWARD = 3;
	
	
	/* Preferences */
	private static final String MESSAGE_GROUP_DEFAULT_SIZE = "25"; 
	/**
	 * Preference values are read with getString and parsed, so the defaults are strings too. The
	 * group size counts messages per page. The check frequency is in minutes and is multiplied by
	 * 60000, so "15" becomes 900000 ms.
	 */
	private static final String MESSAGE_LIST_REFRESH_DEFAULT_ELAPSE = "15"; 
	
	
    /*****************************/
	/* Controller state flags */
	private boolean bHasLoginChanged      = false;
	/**
	 * Starts true and is changed only by the connection callbacks. onResume and both loaders call
	 * mailClient.init only while it is true.
	 */
	private boolean bIsDisconnected       = true;
	/**
	 * Polled between items by the loader loops and by IMAPGetNewMessages. cancelRefreshList sets
	 * it, and refreshList clears it before starting a new refresher.
	 */
	private boolean bCancelRefreshList    = false;
	
	private boolean bReplyAll         = false;
	/**
	 * Set when the account name or password preference changes, and consumed once by onResume.
	 */
	private boolean bMustRefreshList   = false;
	
	/* Preference-related */
	private static int nMessageGroupSize           = Integer.parseInt(MESSAGE_GROUP_DEFAULT_SIZE);
	
	/**
	 * Tracks whether the list, the view dialog or the editor is in front. loadNewMessages checks
	 * it, so the poller asks for new mail only while the list is shown.
	 */
	private int nCurrentScreen                    = SCREEN_EMAIL_LIST;
	/**
	 * 1-based number of the newest message in the folder not yet listed; -1 means start from the
	 * newest message. loadMessages counts it down as rows are added, so a "get more" click resumes
	 * below the last row. Opening a folder from the list resets it to -1.
	 */
	private int nNextMessageInFolder              = -1;
	/**
	 * Sleep time of the poller in milliseconds. Preference loading stores minutes times 60000
	 * here.
	 */
	private int nMessageListRefreshElapse         = 5;
	
	private int nMessageAction = MESSAGE_ACTION_NONE; /* Reply, forward, etc */ 
	
	
    
	/**
	 * Account name and password from preferences. They are used for the IMAP login, for the
	 * outgoing sender, and the name also becomes the sender account of sent mail and drafts.
	 */
	private String sUserGmailAccount  = null;
	private String sUserGmailPassword = null;
	/*****************************/
	
	/* Background thread queue */
	private Thread backgroundRefreshFolderListThread                = null;
	private Thread backgroundRefreshMessageListThread               = null;
	/**
	 * Holds only the thread started for the latest batch of new messages; cancelRefreshList joins
	 * whatever thread is stored here.
	 */
	private Thread backgroundLoadNewMessagesThread                  = null;
	/**
	 * The running IMAPListRefresher, if any. cancelRefreshList joins it unless the caller holds
	 * the mailClient lock.
	 */
	private Thread backgroundListRefresherThread                    = null;  /* Top paging-controller */
	/**
	 * Started in ActivityBuildUI and interrupted in ActivityDestroy; the interrupt ends its sleep
	 * loop.
	 */
	private Thread backgroundNewMessageAutoUpdater                  = null;
	private Thread imapConnector                                    = null;
	/****************************************************************/
	
	/*
	 * The activity context
	 */
	private Context context    = null;
	private SpeechClient speechClient = null;
	
	/* Interface to the IMAP client */
	private IMAPClient mailClient  = new IMAPClient(this);
	
	/* Dialogs */
	private MAEmailViewDialog emailViewDialog = null;
	/**
	 * Each field is non-null only while its dialog is up, and onDismiss picks its branch by which
	 * one is set. Creating the editor nulls emailViewDialog, and onDismiss nulls emailEditDialog
	 * once it has handled the editor's button.
	 */
	private MAEmailEditDialog emailEditDialog = null;
	
	/* List view related UI */
	private MAEmailListItem messageInDialog = null; /* The selected message */
	/**
	 * The same emailList backs listAdapter, so a change to the list followed by
	 * notifyDataSetChanged redraws the rows.
	 */
	private AccessibleListView listView        = null;
	private EmailListAdapter listAdapter   = null;
	/**
	 * Holds folder rows, message rows, alternative-text rows such as the connection error, and at
	 * most one blank "get more" row with neither folder nor message data. Any access from a worker
	 * thread synchronizes on the list itself.
	 */
	private ArrayList<MAEmailListItem> emailList = null;
	
	/**
	 * goPrevFolder returns true only when it moved to a parent folder, so Back leaves the activity
	 * only at the root.
	 */
	@Override
	public void onBackPressed()
	{
		if(!goPrevFolder())
			super.onBackPressed();
	}
	
	/*
	 * Initialize the activity resources
	 */
	protected void ActivityPreInitialize()
	{
		// Stored so that inner runnables and the static MAProgressDialog can reach the activity as
		// a Context.
		context = this;
		
		/* Create the email list */
		emailList = new ArrayList<MAEmailListItem>();
		
		/* Define activity's preferences xml defined by the option resource id */
		addConfigurationPage(R.xml.email_preferences);
		
		/* Define the activity's tab icon */
		setInitializationIcon(R.drawable.email_icon);
	}
	
	/*
	 * Initialize UI controls
	 */
	protected void ActivityBuildUI()
	{
		// The layout must be set before getListView is called, and the screen always starts on the
		// list.
		setContentView(R.layout.email);
		nCurrentScreen = SCREEN_EMAIL_LIST;
		
		listView = (AccessibleListView)getListView();
		
		listAdapter = new EmailListAdapter(this,R.layout.email_listitem, emailList);
        listView.setAdapter(listAdapter);
        
        
        
		listView.setOnItemClickListener(this);
        
		// Cached so the inner classes can speak through it without another base-class call;
		// getSpeechClient returns this copy.
		speechClient = super.getSpeechClient();
		
		// The poller starts before any connection exists; loadNewMessages returns without work
		// while mailClient has no folder.
		backgroundNewMessageAutoUpdater = new Thread(new IMAPNewMessageUpdater());
		backgroundNewMessageAutoUpdater.start();
	}
	
	/*
	 * Tells the activity that the UI is ready to retrieve emails
	 */
	protected boolean ActivityUIReady()
	{
		/* Connect to the mail server */
		connect(sUserGmailAccount,sUserGmailPassword);
		
		return false;
	}
	
	/*
	 * Stop the background list refresh
	 */
	protected void ActivityDestroy()
	{
		
		/* Stop list refresher */
		cancelRefreshList();
		
		/* Stop the new message updater and close the connection */
		backgroundNewMessageAutoUpdater.interrupt();
		// Closing runs on its own thread because IMAPDisconnector waits for the mailClient lock
		// and talks to the server. cancelRefreshList runs first, so the loaders have stopped.
		new Thread(new IMAPDisconnector()).start();
	}
	
	/*
	 * Add commands to the quick menu, the switch between views at runtime
	 */
	public boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu)
	{
		// Only the list screen gets commands; the view and edit screens fall through their empty
		// cases.
		switch(nCurrentScreen)
		{
			case SCREEN_EMAIL_LIST:
				
				/* Refresh */
				quickMenu.addOption(COMMAND_REFRESH, getString(R.string.email_command_refresh));
            
				/* New email */
				if(!bIsDisconnected)
					quickMenu.addOption(COMMAND_NEW_EMAIL, getString(R.string.email_command_new_email)); 
            
				/* Mark email as */
				if(isCurrentListItemValidMessage())
				{
					// The message is read under the list lock, but its SEEN flag is checked
					// outside it. The label offers the opposite state: a seen message gets "mark
					// as unread", and anything else, including a null m, gets "mark as read".
					Message m = null;
					
					synchronized (emailList)
					{
						if(listView.getSelectedItemPosition() >= 0 && listView.getSelectedItemPosition() < emailList.size() && emailList.get(listView.getSelectedItemPosition()).getMessageData() != null)
							m = emailList.get(listView.getSelectedItemPosition()).getMessageData().m;
					}
					

					try {
						if(m != null && m.isSet(Flags.Flag.SEEN))
							quickMenu.addOption(COMMAND_MARK_AS, getString(R.string.email_command_mark_as) + " " + getString(R.string.email_unread));
						else
							quickMenu.addOption(COMMAND_MARK_AS, getString(R.string.email_command_mark_as) + " " + getString(R.string.email_read));
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}
				
				/* Delete email */
				if(isCurrentListItemValidMessage())
					quickMenu.addOption(COMMAND_DELETE_EMAIL, getString(R.string.email_command_delete_email));
				
				try
				{
					// "Close folder" appears only when the current folder has a parent, that is,
					// when it is not the root.
					synchronized (mailClient)
					{
						/* Prev. folder */
						if(mailClient != null && mailClient.getFolder() != null && mailClient.getFolder().getParent() != null)
							quickMenu.addOption(COMMAND_FOLDER_UP, getString(R.string.email_command_close_folder));
					}
				}
				catch(MessagingException e)
				{
					e.printStackTrace();
				}
				
			break;
			
			case SCREEN_EMAIL_VIEW:
			
			break;
			
			case SCREEN_EMAIL_EDIT:
			
			break;
		}
		
		return true;
	}
	
	/**
	 * Sets the server-side DELETED flag on m and removes the row that holds it. The folder is
	 * reopened READ_WRITE if it is closed, because flags can only be set on an open folder. A null
	 * m does nothing. If m has no row, for example a draft that was never listed, only the flag is
	 * set. A MessagingException is printed and the row stays.
	 */
	public void deleteMessage(MimeMessage m)
	{
		try
		{
			if(m != null)
			{
				synchronized (emailList)
				{
					synchronized (mailClient)
					{
						if(mailClient != null && mailClient.getFolder() != null && !mailClient.getFolder().isOpen())
						{
							mailClient.getFolder().open(Folder.READ_WRITE);
						}
					}
					
					m.setFlag(Flags.Flag.DELETED, true);
					
					// The item removed is the list entry that holds m, wherever the selection is.
					for(int i = 0; i < emailList.size(); i++)
					{
						if(emailList.get(i).getMessageData() != null && emailList.get(i).getMessageData().m == m)
						{
							emailList.remove(i);
							break;
						}
					}
					  
					// Notifies even when no row matched, which is harmless and keeps the list view
					// in step with the list.
					listAdapter.notifyDataSetChanged();
				}
			}
		}
		catch (MessagingException e)
		{
			e.printStackTrace();
		}
	}
	
	/*
	 * Handles commands selected from the quick menu
	 */
	public void ActivityQuickMenuOptionSelected(int id)
	{
		switch(id)
		{
			// Previous and next act only while the view dialog is open. They record the matching
			// button and dismiss the dialog, so onDismiss handles them exactly like the dialog's
			// own buttons.
			case COMMAND_NEXT_EMAIL:
				if(emailViewDialog != null)
				{
					emailViewDialog.setButton(MAEmailViewDialog.BUTTON_NEXT);
					emailViewDialog.dismiss();
				}
			break;
			
			case COMMAND_PREVIOUS_EMAIL:
				if(emailViewDialog != null)
				{
					emailViewDialog.setButton(MAEmailViewDialog.BUTTON_PREVIOUS);
					emailViewDialog.dismiss();
				}
			break;
			
			// A folder that holds messages only asks the server for new mail, which arrives
			// through messagesAdded. A folder that holds only subfolders is reloaded in full. A
			// folder with both flags takes the first branch.
			case COMMAND_REFRESH:
			
				try
				{
					synchronized (mailClient)
					{
						Folder f = mailClient.getFolder();
						
						if(f != null && (f.getType() & Folder.HOLDS_MESSAGES) != 0)
							loadNewMessages();
						else if(f != null && (f.getType() & Folder.HOLDS_FOLDERS) != 0)
							refreshList();
					}
				}
				catch (MessagingException e)
				{
					e.printStackTrace();
				}
				
			break;
			
			case COMMAND_NEW_EMAIL:
				
				try
				{
					// A null messageInDialog fails the isValidMessage check in onCreateDialog, so
					// the editor opens blank.
					messageInDialog = null;
					showDialog(DIALOG_MESSAGE_EDIT);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
			break;
			
			// Flips SEEN on the selected message and redraws, which switches the row between bold
			// with the new-mail icon and plain with the read icon.
			case COMMAND_MARK_AS:
			
				synchronized (emailList)
				{
					if(isCurrentListItemValidMessage())
					{
						try
						{
							MimeMessage m = (MimeMessage)emailList.get(listView.getSelectedItemPosition()).getMessageData().m;
							
							m.setFlag(Flags.Flag.SEEN, !m.isSet(Flags.Flag.SEEN));
							
							listAdapter.notifyDataSetChanged();
						}
						catch(Exception e)
						{
							
						}
					}
				}
				
			break;
			
			case COMMAND_DELETE_EMAIL:
				
				synchronized (emailList)
				{
					if(isCurrentListItemValidMessage())
					{
						// deleteMessage takes the emailList lock again, which the same thread
						// already holds, so the nested lock does not block.
						deleteMessage((MimeMessage)emailList.get(listView.getSelectedItemPosition()).getMessageData().m);
					}
				}
				
			break;
			
			case COMMAND_FOLDER_UP:
				goPrevFolder();
			break;
			
			default:
				
				
			
			break;
		}
	}
	
	/*
	 * Load the preferences from the shared preferences object, and publish them as class properties
	 */
	protected void ActivitySharedPreferenceChanged(SharedPreferences prefs,String key)
	{
		// A null key means every preference is loaded at once; otherwise only the changed key is
		// reread. A value that is not a number makes Integer.parseInt throw NumberFormatException,
		// and this method does not catch it.
		if(key == null) /* Load all preferences at once */
		{
			sUserGmailAccount = prefs.getString("emailprefs_gmail_account_name",getString(R.string.email_prefs_default_gmail_account_name));
			sUserGmailPassword = prefs.getString("emailprefs_gmail_account_password",getString(R.string.email_prefs_default_gmail_account_password));
			
			nMessageGroupSize = Integer.parseInt(prefs.getString("emailprefs_message_group_size", MESSAGE_GROUP_DEFAULT_SIZE));
			nMessageListRefreshElapse = Integer.parseInt(prefs.getString("emailprefs_check_email_frequency", MESSAGE_LIST_REFRESH_DEFAULT_ELAPSE))*60000;
		}
		else if(key.compareTo("emailprefs_gmail_account_name") == 0)
		{
			// A new account or password empties the list at once and marks onResume to close the
			// session, log in again and reload.
			sUserGmailAccount = prefs.getString("emailprefs_gmail_account_name",getString(R.string.email_prefs_default_gmail_account_name));
			
			synchronized (emailList)
			{
				emailList.clear();
			}
			
			bHasLoginChanged = true;
			bMustRefreshList = true;
		}
		else if(key.compareTo("emailprefs_gmail_account_password") == 0)
		{
			sUserGmailPassword = prefs.getString("emailprefs_gmail_account_password",getString(R.string.email_prefs_default_gmail_account_password));
		
			synchronized (emailList)
			{
				emailList.clear();
			}
			
			bHasLoginChanged = true;
			bMustRefreshList = true;
		}
		else if(key.compareTo("emailprefs_message_group_size") == 0)
		{
			// A new page size takes effect at the next loadMessages call; rows already listed are
			// not reloaded.
			nMessageGroupSize = Integer.parseInt(prefs.getString("emailprefs_message_group_size", MESSAGE_GROUP_DEFAULT_SIZE));
		}
		else if(key.compareTo("emailprefs_check_email_frequency") == 0)
		{
			nMessageListRefreshElapse = Integer.parseInt(prefs.getString("emailprefs_check_email_frequency", MESSAGE_LIST_REFRESH_DEFAULT_ELAPSE))*60000;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request codes 1, 2 and 3 append the picked address to To, CC and BCC in the open
		// editor. A result that arrives after the editor has closed, or a contact without an
		// address, is ignored.
		if(requestCode == MAEmailEditDialog.EMAIL_PICK_CONTACT_RECIPIENT && resultCode == RESULT_OK)
		{
			// The picked address is expected in the extra "email_address"; with no such extra
			// strEmail is null and nothing is added.
			String strEmail = data.getStringExtra("email_address");
			
			if(emailEditDialog != null && strEmail != null)
				emailEditDialog.appendTo(strEmail);
		}
		else if(requestCode == MAEmailEditDialog.EMAIL_PICK_CONTACT_CC && resultCode == RESULT_OK)
		{
			String strEmail = data.getStringExtra("email_address");
			
			if(emailEditDialog != null && strEmail != null)
				emailEditDialog.appendCC(strEmail);
		}
		else if(requestCode == MAEmailEditDialog.EMAIL_PICK_CONTACT_BCC && resultCode == RESULT_OK)
		{
			String strEmail = data.getStringExtra("email_address");
			
			if(emailEditDialog != null && strEmail != null)
				emailEditDialog.appendBCC(strEmail);
		}
	}
	
	/*
	 * Restore the current screen
	 */
	protected void onRestart()
	{
		// Any return to the activity shows the list screen, since the dialogs are rebuilt only on
		// request.
		nCurrentScreen = SCREEN_EMAIL_LIST;
		
		super.onRestart();
	}
	
	
	/*
	 * Restore the current screen
	 */
	public void onStart()
	{
		nCurrentScreen = SCREEN_EMAIL_LIST;
		super.onStart();
	}
	
	/**
	 * Runs under the mailClient lock, so a login change cannot overlap a running loader or
	 * connector.
	 */
	protected void onResume()
	{
		synchronized (mailClient)
		{
			// The list is reloaded only after a login change made in preferences. The old session
			// is closed first, and a new one is started only if the connection listener has
			// reported a disconnect; a new connection reloads the list itself once it is open.
			if(bMustRefreshList)
			{
				boolean bConnected = false;
				
				if(bHasLoginChanged)
				{
					if(bHasLoginChanged)
					{
						try
						{
							// The old session is closed before init so that the new account name
							// and password are used.
							mailClient.close();
						}
						catch (MessagingException e)
						{
							e.printStackTrace();
						}
					}
					
					if(bIsDisconnected)
						bConnected = mailClient.init(sUserGmailAccount,sUserGmailPassword);
				 	
				 	bHasLoginChanged = false;
				}
				
				// Cleared even when init fails, so a failed login is not retried at the next
				// resume unless a login preference changes again.
				bMustRefreshList = false;
				
				if(!bConnected)
					refreshList();
			}
			
			/* Restore the current screen */
			nCurrentScreen = SCREEN_EMAIL_LIST;
			
			super.onResume();
		}
	}
	
	/**
	 * Returns the client cached in ActivityBuildUI; it is null before that method runs.
	 */
	public SpeechClient getSpeechClient()
	{
		return speechClient;
	}
	
	/**
	 * The login runs on imapConnector. The progress SHOW and HIDE are both posted from this
	 * method, so the HIDE follows the thread start, not the end of the login.
	 */
	private void connect(String userName,String password)
	{
		/* Show progress dialog */
		MAProgressDialog progressDialog = new MAProgressDialog(context,MAProgressDialog.SHOW,getString(R.string.email_connecting_to_server));
		
		runOnUiThread(progressDialog);
		
		speechClient.speak(10000, getString(R.string.email_connecting_to_server));
		
		imapConnector = new Thread(new IMAPConnector(userName,password));
		imapConnector.start();
		
		/* Hide progress dialog  */
		progressDialog = new MAProgressDialog(context,MAProgressDialog.HIDE,"");
		runOnUiThread(progressDialog);
	}
	
	/**
	 * Stops any running load and then starts a new IMAPListRefresher. The list is emptied here
	 * only when the folder cannot hold messages; in a message folder the rows are kept, so a "get
	 * more" click appends the next page under them. Callers that open another message folder clear
	 * the list themselves.
	 */
	private void refreshList()
	{
		cancelRefreshList();
		
		// Reset after the cancel and before the new thread starts; otherwise the new refresher
		// would stop at its first item.
		bCancelRefreshList = false;
		
		try
		{
			Folder folder = null;
			
			synchronized (mailClient)
			{
				folder = mailClient.getFolder();
			}
			
			if(folder != null && (folder.getType() & Folder.HOLDS_MESSAGES) == 0)
			{
				synchronized (emailList)
				{
					emailList.clear();
				}
			}
		}
		catch (MessagingException e1)
		{
			e1.printStackTrace();
		}
		
		backgroundListRefresherThread = new Thread(new IMAPListRefresher());
		backgroundListRefresherThread.start();
	}
	
	/**
	 * Sets the cancel flag and then waits for each loader. The loops check the flag between items,
	 * so each join returns after the current item. The joins run on the calling thread, which may
	 * be the UI thread.
	 */
	private void cancelRefreshList()
	{
		bCancelRefreshList = true;
		
		// A refresher loads only while holding mailClient, so it cannot be loading while the
		// caller holds that lock.
		if(backgroundListRefresherThread != null && !Thread.holdsLock(mailClient))
		{
			try
			{
				backgroundListRefresherThread.join();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			backgroundListRefresherThread = null;
		}

		if(backgroundRefreshFolderListThread != null)
		{
			try
			{
				backgroundRefreshFolderListThread.join();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			backgroundRefreshFolderListThread = null;
		}
		
		
		if(backgroundRefreshMessageListThread != null)
		{
			try
			{
				backgroundRefreshMessageListThread.join();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			backgroundRefreshMessageListThread = null;
		}
		
		if(backgroundLoadNewMessagesThread != null)
		{
			try
			{
				backgroundLoadNewMessagesThread.join();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			backgroundLoadNewMessagesThread = null;
		}
	}
	
	/*
	 * Travels to the prev. folder, if there is one
	 */
	private boolean goPrevFolder()
	{
		// Moves to the parent of the current folder and reloads it. Returns true only after the
		// move. At the root, or on a MessagingException, it returns false and the list is left
		// alone.
		boolean bChanged = false;
		
		speechClient.stop(10000);
		speechClient.speak(10000,context.getString(R.string.email_exiting_folder)); /* Warn the user */
		
		// Both return paths post a HIDE, so the progress counter in MAProgressDialog returns to
		// its earlier value.
		runOnUiThread(new MAProgressDialog(context,MAProgressDialog.SHOW,context.getString(R.string.email_exiting_folder) + ", " + context.getString(R.string.email_please_wait)));
		
		try
		{
			synchronized (mailClient)
			{
				Folder f = mailClient.getFolder();
				
				if(f != null && f.getParent() != null)
				{
					/* Clear list before changing to prev. folder */
					synchronized (emailList)
					{
						emailList.clear();
					}
					
					listAdapter.notifyDataSetChanged();
					
					// The new folder is opened only if it has a parent and holds messages. The
					// root is never opened here, and refreshList lists its subfolders.
					mailClient.setFolder(f.getParent());
					
					f = mailClient.getFolder();
					
					if(f.getParent() != null && (f.getType() & Folder.HOLDS_MESSAGES) != 0)
					{
						f.open(Folder.READ_WRITE);
					}
					
					// The listeners are added to the folder just entered, so new-mail and flag
					// events come from it.
					f.addMessageChangedListener(this);
					f.addMessageCountListener(this);
					
					// Called with mailClient held, so cancelRefreshList does not join the old
					// refresher. The new one waits for the lock and starts once this method
					// returns.
					refreshList();
					
					bChanged = true;
					
					runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,context.getString(R.string.email_loading_messages) + ", " + context.getString(R.string.email_please_wait)));
					
					return bChanged;
				}
			}
		}
		catch (MessagingException e)
		{
			bChanged = false;
			
			e.printStackTrace();
		}
		
		runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,context.getString(R.string.email_loading_messages) + ", " + context.getString(R.string.email_please_wait)));
		
		return bChanged;
	}
	
	/**
	 * True if any row is a folder row. IMAPListRefresher reads this when refreshList constructs
	 * it, and skips listing subfolders again when it is true.
	 */
	private boolean listHasFolders()
	{
		synchronized (emailList)
		{
			for(int i = 0; i < emailList.size(); i++)
			{
				if(emailList.get(i).getFolderData() != null)
					return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Null-safe at every level: a null item, a row without message data, or message data without a
	 * message all count as invalid.
	 */
	private boolean isValidMessage(MAEmailListItem item)
	{
		return (item != null && item.getMessageData() != null && item.getMessageData().m != null);
	}
	
	/**
	 * Uses the list view's selected position, which is -1 or out of range when nothing is
	 * selected; both give false.
	 */
	private boolean isCurrentListItemValidMessage()
	{
		synchronized (emailList)
		{
			return (listView.getSelectedItemPosition() >= 0 && listView.getSelectedItemPosition() < emailList.size() && isValidMessage(emailList.get(listView.getSelectedItemPosition())));
		}
	}
	
	/**
	 * getNewMessageCount makes the store ask the server for changes. With the listeners that were
	 * added when the folder was entered, new messages come back through messagesAdded, so the
	 * count it returns is not needed. It does nothing off the list screen or in a folder without
	 * messages.
	 */
	private void loadNewMessages()
	{
		synchronized (mailClient)
		{
			try
			{
				if(nCurrentScreen == SCREEN_EMAIL_LIST)
				{
					Folder f = mailClient.getFolder();
					
					if(f != null && (f.getType() & Folder.HOLDS_MESSAGES) != 0)
					{
						f.getNewMessageCount();
					}
				}
			}
			catch(MessagingException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// Returns a null dialog when messageInDialog has no message, and the screen flag then
			// stays unchanged.
			case DIALOG_MESSAGE_VIEW:
			{
				/* Retrieve the current selected message */
				MAEmailListItem.MessageData md = null;
				
				synchronized (emailList)
				{
					// The message shown is the one opened from the list or reached with
					// previous/next.
					if(messageInDialog != null)
					{
						md = messageInDialog.getMessageData();
					}
				}
				
				/* Show the message dialog */
				if(md != null && md.m != null)
				{
					emailViewDialog = new MAEmailViewDialog(context,md.m);
					emailViewDialog.setOnDismissListener(this);
					emailViewDialog.setOnCancelListener(this);
					
					dialog = emailViewDialog;
					
					nCurrentScreen = SCREEN_EMAIL_VIEW;
				}
			}
			break;
			
			case DIALOG_MESSAGE_EDIT:
			{
				// The editor is built for every request. It is prefilled only when messageInDialog
				// is a valid message, so a new email gets an empty editor whatever nMessageAction
				// holds.
				emailEditDialog = new MAEmailEditDialog(context,accessibleActivityUtil);
				
				if(emailEditDialog != null && isValidMessage(messageInDialog))
				{
					switch(nMessageAction)
					{
						case MESSAGE_ACTION_NONE:
							emailEditDialog.setMsgToEdit(messageInDialog.getMessageData().m);
						
						break;
						
						// Message.reply(false) builds a reply to the sender only, and reply(true)
						// one to all recipients. A MessagingException leaves the editor empty.
						case MESSAGE_ACTION_REPLY:
							try
							{
								emailEditDialog.setMsgToEdit(messageInDialog.getMessageData().m.reply(false));
							}
							catch(MessagingException e)
							{
								e.printStackTrace();
							}
						break;
						
						case MESSAGE_ACTION_REPLY_ALL:
							try
							{
								emailEditDialog.setMsgToEdit(messageInDialog.getMessageData().m.reply(true));
							}
							catch(MessagingException e)
							{
								e.printStackTrace();
							}
						break;
						
						// Forwarding passes the original message to the editor unchanged, just as
						// editing a draft does.
						case MESSAGE_ACTION_FORWARD:
							emailEditDialog.setMsgToEdit(messageInDialog.getMessageData().m);
						
						break;
					}
				}
				
				emailEditDialog.setOnDismissListener(this);
				emailEditDialog.setOnCancelListener(this);
				
				dialog = emailEditDialog;
				// Nulling the view dialog makes onDismiss take the editor branch when the editor
				// closes.
				emailViewDialog = null;
				nCurrentScreen = SCREEN_EMAIL_EDIT;
			}
			break;

			default:
				emailViewDialog = null;
				emailEditDialog = null;
			break;
		}

		return dialog;
	}
	
	/**
	 * Handles the four kinds of row: a folder row enters the folder, a message row opens the
	 * viewer or the draft editor, and a row with no data either opens the quick menu or loads the
	 * next page.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MAEmailListItem item = null;
		
		synchronized (emailList)
		{
			// Clicks on positions outside the list are ignored.
			if(position < 0 || position >= emailList.size())
				return;
			
			runOnUiThread(new MAProgressDialog(context,MAProgressDialog.SHOW,context.getString(R.string.email_opening)));
		  
			item = emailList.get(position);
			
			runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,""));
		}
		
		if(item != null && item.getFolderData() != null)
		{
			Folder f = null; 
		  	
			runOnUiThread(new MAProgressDialog(context,MAProgressDialog.SHOW,context.getString(R.string.email_opening)));
			
			if(item.getFolderData() != null)
				f = item.getFolderData().f;
			
			runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,""));
			
			if(f != null)
			{
				try
				{
					synchronized (mailClient)
					{
						/* Open the selected folder */
						runOnUiThread(new MAProgressDialog(context,MAProgressDialog.SHOW,context.getString(R.string.email_opening)));
					  	
						// Switching folders is done under the mailClient lock, so no loader is
						// reading the old folder meanwhile.
						mailClient.setFolder(f);
						
						// Only a folder that holds messages is opened; a folder with only
						// subfolders is just listed.
						if((f.getType() & Folder.HOLDS_MESSAGES) != 0)
							f.open(Folder.READ_WRITE);
						
						f.addMessageCountListener(this);
						f.addMessageChangedListener(this);
						
						/* Set the next group of messages to be loaded */
						nNextMessageInFolder = -1;
						
						/* Clear the list */
						synchronized (emailList)
						{
							emailList.clear();
						}

						runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,""));
						
						/* Load the new list */
						refreshList();
					}
				}
				catch(Exception e)
				{
					runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,""));
					
				    e.printStackTrace();
				}
			}
		}
		else if(isValidMessage(item)) /* Messages view or edit dialog */
		{
			try
			{
				// Recorded first because onCreateDialog reads messageInDialog when showDialog
				// runs.
				messageInDialog = item;
				Message m = item.getMessageData().m;
				
				// A message with the DRAFT flag opens in the editor instead of the viewer.
				if(!m.isSet(Flags.Flag.DRAFT))
				{
					showDialog(DIALOG_MESSAGE_VIEW); /* Normal messages view dialog */
				}
				else
				{
					nMessageAction = MESSAGE_ACTION_NONE;
					
					showDialog(DIALOG_MESSAGE_EDIT); /* Draft email edit dialog */
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if(emailList.size() == 1) /* Only the Get more messages item */
		{
			// Reached by any row with neither folder nor message data, including the error row the
			// connector adds when login fails. When it is the only row, the quick menu opens,
			// where refresh is always offered.
			getAccessibilityInputManager().showQuickMenu();
		}
		else if(emailList.size() > 1) /* The Get more messages item */
		{
			  /* Load next messages */
			  synchronized (emailList)
			  {
				  // Removes the last row only when it is the blank "get more" row. The message
				  // rows stay, so refreshList appends the next page under them, starting at
				  // nNextMessageInFolder.
				  if(emailList.size() > 0)
				  {
					  MAEmailListItem lastItem = emailList.get(emailList.size() - 1);
					  
					  if(lastItem.getFolderData() == null && lastItem.getMessageData() == null)
						  emailList.remove(emailList.size() - 1);
				  }
				  
				  listAdapter.notifyDataSetChanged();
				  
				  /* Reload the list to obtain the next messages */
				  refreshList();
			  }
		}
	}
	
	/**
	 * Screen state goes back to the list first. The branch is picked by which dialog field is
	 * still set, and then by the button the dialog recorded.
	 */
	public void onDismiss(DialogInterface dialog)
	{
		nCurrentScreen = SCREEN_EMAIL_LIST;
		
		if(emailViewDialog != null)
		{
			// Removing the dialog makes the next showDialog call onCreateDialog again with the new
			// messageInDialog.
			removeDialog(DIALOG_MESSAGE_VIEW);
			
			/* Button pressed in the view dialog */
			switch(emailViewDialog.getButton())
			{
				case MAEmailViewDialog.BUTTON_REPLY: /* Reply */
					nMessageAction = MESSAGE_ACTION_REPLY;
					showDialog(DIALOG_MESSAGE_EDIT);
				break;
				
				case MAEmailViewDialog.BUTTON_REPLY_ALL: /* Reply all */
					nMessageAction = MESSAGE_ACTION_REPLY_ALL;
					showDialog(DIALOG_MESSAGE_EDIT);
				break;
				
				case MAEmailViewDialog.BUTTON_FORWARD: /* Forward */
					nMessageAction = MESSAGE_ACTION_FORWARD;
					showDialog(DIALOG_MESSAGE_EDIT);
				break;
				
				case MAEmailViewDialog.BUTTON_DELETE: /* Delete */
				
					// Deletes the message the viewer is showing. deleteMessage has already updated
					// the list.
					deleteMessage((MimeMessage)emailViewDialog.currentMessage);
					
					listAdapter.notifyDataSetChanged();
					 
				break;
				
				case MAEmailViewDialog.BUTTON_PREVIOUS: /* Previous */
					
					// Steps to the row above the selection and opens it. For example, a selection
					// of 3 moves to 2. At row 0 nothing opens.
					int nCurrentItem = listView.getSelectedItemPosition();
					
					if(nCurrentItem > 0)
					{
						nCurrentItem--;
						listView.setSelection(nCurrentItem);
						messageInDialog = emailList.get(nCurrentItem);
						
						showDialog(DIALOG_MESSAGE_VIEW);
					}
					
				break;
				
				case MAEmailViewDialog.BUTTON_NEXT: /* Next */
					
					synchronized (emailList)
					{
						nCurrentItem = listView.getSelectedItemPosition();
						
						// Steps to the row below only when the selection is not the last row. With
						// 10 rows, a selection of 8 moves to 9, and at 9 nothing happens.
						if(nCurrentItem >= 0 && nCurrentItem < emailList.size() - 1)
						{
							nCurrentItem++;
							listView.setSelection(nCurrentItem);
							messageInDialog = emailList.get(nCurrentItem);
							
							showDialog(DIALOG_MESSAGE_VIEW);
						}
					}
					
				break;
				
				default:
					
				break;
			}
			
		}
		else if(emailEditDialog != null)
		{
			removeDialog(DIALOG_MESSAGE_EDIT);
			
			/* Button pressed in the edit dialog */
			switch(emailEditDialog.getButton())
			{
				case MAEmailEditDialog.BUTTON_SEND: /* Send */
				
					// The editor's fields are copied into the runnable before the thread starts,
					// so they no longer depend on the dialog.
					Thread mailSender = new Thread(new IMAPSendMail(emailEditDialog.getSubject(),emailEditDialog.getBody(),sUserGmailAccount,emailEditDialog.getTo(),emailEditDialog.getCC(),emailEditDialog.getBCC()));
					mailSender.start();
					
					/* Delete the draft if need be */
					Message editedMsg = emailEditDialog.getMsgToEdit();
					
					// The editor's message reference is dropped before the old draft is deleted.
					emailEditDialog.setMsgToEdit(null);
					
					if(editedMsg != null)
					{
						 try
						 {
							// Only a message with the DRAFT flag is deleted after sending. A reply
							// built by reply() or the original handed over for forwarding is kept.
							if(editedMsg.isSet(Flags.Flag.DRAFT))
							{
								deleteMessage((MimeMessage)editedMsg);
							}
						}
						catch(MessagingException e)
						{
							e.printStackTrace();
						}
					}
					
				break;
				
				case MAEmailEditDialog.BUTTON_SAVE_AS_DRAFT: /* Save as draft */
					
					// Saving writes a new draft through mailClient on another thread. The draft
					// that was opened, if any, is then deleted, so one copy remains.
					Thread draftSaver = new Thread(new IMAPSaveDraft(emailEditDialog.getSubject(),emailEditDialog.getBody(),sUserGmailAccount,emailEditDialog.getTo(),emailEditDialog.getCC(),emailEditDialog.getBCC()));
					draftSaver.start();
					
					/* Delete the draft if need be */
					editedMsg = emailEditDialog.getMsgToEdit();
					
					emailEditDialog.setMsgToEdit(null);
			
					if(editedMsg != null)
					{
						 try
						 {
							if(editedMsg.isSet(Flags.Flag.DRAFT))
							{
								deleteMessage((MimeMessage)editedMsg);
							}
						}
						catch(MessagingException e)
						{
							e.printStackTrace();
						}
					}
					
				break;
			}
			
			// Cleared after its button is handled, so onActivityResult stops adding picked
			// contacts to a closed editor.
			emailEditDialog = null;
		}
	}
	
	/**
	 * Cancel handles no buttons. It removes both dialog ids so later requests rebuild them, and
	 * redraws the list so flag changes made while viewing show up.
	 */
	public void onCancel(DialogInterface dialog)
	{
		nCurrentScreen = SCREEN_EMAIL_LIST;
		
		removeDialog(DIALOG_MESSAGE_VIEW);
		removeDialog(DIALOG_MESSAGE_EDIT);
		
		listAdapter.notifyDataSetChanged();
	}
	
	/********************************************/
	/* Mail client event listener implementation */
	public void closed(ConnectionEvent arg0)
	{
		// Both closed and disconnected only set the flag; the next login happens in onResume or in
		// a loader.
		bIsDisconnected = true;
	}
	
	public void disconnected(ConnectionEvent arg0)
	{
		bIsDisconnected = true;
	}
	
	/**
	 * On connect, the default folder becomes current, the listeners are added to it and the list
	 * is loaded. refreshList is called outside the lock, so it can join an older refresher.
	 */
	public void opened(ConnectionEvent arg0)
	{
		bIsDisconnected = false;
		
		synchronized (mailClient)
		{
			mailClient.setDefaultFolder();
			
			try
			{
				Folder f = mailClient.getFolder();
				
				if(f != null)
				{
					f.addMessageCountListener(this);
					f.addMessageChangedListener(this);
				}
			}
			catch (MessagingException e)
			{
				e.printStackTrace();
			}
		}
		
		refreshList();
	}
	
	public void messageChanged(MessageChangedEvent arg0)
	{
		
	}

	/**
	 * Each batch of new messages gets its own thread, and the field keeps only the newest one.
	 */
	public void messagesAdded(MessageCountEvent arg0)
	{
		Message messages[] = arg0.getMessages();
		
		backgroundLoadNewMessagesThread = new Thread(new IMAPGetNewMessages(messages));
		backgroundLoadNewMessagesThread.start();
	}

	public void messagesRemoved(MessageCountEvent arg0)
	{
	}

	public void folderCreated(FolderEvent arg0)
	{

	}

	public void folderDeleted(FolderEvent arg0)
	{

	}

	public void folderRenamed(FolderEvent arg0)
	{
	}
	/********************************************/
	
	private class EmailListAdapter extends ArrayAdapter<MAEmailListItem>
	{
		/**
		 * The same ArrayList as emailList, so the adapter always draws the current rows.
		 */
		private ArrayList<MAEmailListItem> items;
		
		
		public EmailListAdapter(Context context, int textViewResourceId, ArrayList<MAEmailListItem> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
			
		}

		/**
		 * Recycled views keep the text of their last row, so all three text views are cleared
		 * before the row type is chosen. Rows are told apart by folder data, then message data,
		 * then alternative text, and a row with none of these is the "get more" row.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
				View v = convertView;
				
				if (v == null)
				{
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.email_listitem, null);
				}
				
				TextView textView1  = (TextView)v.findViewById(R.id.email_text1);
				TextView textView2  = (TextView)v.findViewById(R.id.email_text2);
				TextView textView3  = (TextView)v.findViewById(R.id.email_text3);
				
				textView1.setText("");
				textView2.setText("");
				textView3.setText("");
				
				ImageView icon = (ImageView)v.findViewById(R.id.email_status_icon);
				
				MAEmailListItem item = null;
				
				{
					/* Get the current item to draw */
					
					if(position >= 0 && position < items.size())
					{
						// Positions outside the list leave item null, and the row is drawn as "get
						// more".
						item = items.get(position);
					}
					
					// Folder rows are bold when the unread count is above 0. The second line
					// reads, for example, "(3 unread / 40 messages)" with the words taken from
					// string resources.
					if(item != null && item.getFolderData() != null)
					{
						try
						{
							MAEmailListItem.FolderData folder = item.getFolderData();
							
							int messageUnreadCount = folder.nUnreadMessages;
							int messageCount       = folder.nTotalMessages;
							
							icon.setImageResource(R.drawable.email_folder_icon);
							
							if(messageUnreadCount == 0)
							{
								textView1.setTypeface(Typeface.DEFAULT);
								textView2.setTypeface(Typeface.DEFAULT);
								textView3.setTypeface(Typeface.DEFAULT);	
							}
							else
							{
								textView1.setTypeface(Typeface.DEFAULT_BOLD);
								textView2.setTypeface(Typeface.DEFAULT_BOLD);
								textView3.setTypeface(Typeface.DEFAULT_BOLD);
							}
							
							textView1.setText(folder.name);
							
							textView2.setText("(" + messageUnreadCount + " " + context.getString(R.string.email_unread) + " / " + messageCount + " " + context.getString(R.string.email_messages) + ")");
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else if(item != null && item.getMessageData() != null)
					{
						try
						{
							MAEmailListItem.MessageData msg = item.getMessageData();
							
							// An unread message gets bold text and the new-mail icon, and a seen
							// one gets plain text and the read icon.
							if(msg.m.isSet(Flags.Flag.SEEN))
							{
								icon.setImageResource(R.drawable.email_read_message_icon);
								
								textView1.setTypeface(Typeface.DEFAULT);
								textView2.setTypeface(Typeface.DEFAULT);
								textView3.setTypeface(Typeface.DEFAULT);
							}
							else
							{
								icon.setImageResource(R.drawable.email_icon);
								
								textView1.setTypeface(Typeface.DEFAULT_BOLD);
								textView2.setTypeface(Typeface.DEFAULT_BOLD);
								textView3.setTypeface(Typeface.DEFAULT_BOLD);
							}
							
							// From, subject and received date fill the three lines. Any exception
							// here, such as a missing date, is printed and leaves the remaining
							// lines empty.
							Address ad[] = (InternetAddress [])msg.m.getFrom();
							
							textView1.setText(MAEmailUtils.getAddressListString(ad));
							textView2.setText(msg.m.getSubject());
							textView3.setText(msg.m.getReceivedDate().toString());
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else if(item != null && item.hasAlternativeText())
					{
						if(item.getAlternativeText1() != null)
							textView1.setText(item.getAlternativeText1());
						
						if(item.getAlternativeText2() != null)
							textView2.setText(item.getAlternativeText2());
						
						// An icon id of -1 means the row keeps whatever icon the view already had.
						if(item.getAlternativeIconResId() != -1)
							icon.setImageResource(item.getAlternativeIconResId());
					}
					else
					{
						// The blank row gets the plus icon and the "get more messages" label.
						icon.setImageResource(R.drawable.email_button_plus);
						textView1.setText(R.string.email_get_more_messages);
					}
				}
			
			return v;
		}
	}
	
	/**
	 * Logs in under the mailClient lock. On success the default folder becomes current. On
	 * failure, or if mailClient is null, one error row with a settings icon is added to the list.
	 */
	final class IMAPConnector implements Runnable
	{
		private String userName     = null;
		private String password     = null; 
		
		IMAPConnector(String userName,String password)
		{
			this.userName = userName;
			
			this.password = password;
		}
		
		public void run()
		{
			synchronized (mailClient)
			{
				if(mailClient != null && mailClient.init(userName, password))
				{
					mailClient.setDefaultFolder();
				}
				else /* Show an error message */
				{
					MAEmailListItem item = new MAEmailListItem(context);
				
					item.setAlternativeText(getString(R.string.email_connection_error_1), getString(R.string.email_connection_error_2));
					
					item.setAlternativeIconResId(R.drawable.email_settings);
					
					runOnUiThread(new ItemAdder(item));
				}
			}
		}
	}
	
	/**
	 * Closes the session under the mailClient lock, so it waits for any loader still holding it.
	 */
	final class IMAPDisconnector implements Runnable
	{
		public void run()
		{
			synchronized (mailClient)
			{
				try
				{	
					mailClient.close();
				}
				catch (MessagingException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs on the UI thread. Adds one row, appended when its position is -1 and inserted at that
	 * index otherwise, then reorders the special folders and redraws.
	 */
	final class ItemAdder implements Runnable
	{
		private MAEmailListItem elementToAdd = null;
		
		ItemAdder(MAEmailListItem item)
		{
			elementToAdd = item;
		}
		
		/**
		 * After every insert, the folder named "INBOX" is moved to index 0 and the second special
		 * folder to index 1, whatever order the server listed them in. For example, [A, B, INBOX]
		 * becomes [INBOX, A, B]. Math.min keeps the target index inside a short list. Rows without
		 * folder data are skipped.
		 */
		private void adjustFolderList()
		{
			class SpecialFolder
			{
				public String name;
				public int position;
				
				SpecialFolder(String name, int position)
				{
					this.name = name;
					this.position = position;
				}
			}
			
			/* List of special Gmail folders */
			SpecialFolder[] specialFolders = {
							new SpecialFolder("INBOX", 0),
							new SpecialFolder("[Gmail]", 1)
						 };
			
			synchronized (emailList)
			{
				/* Start the adjustment */
				for(int j = 0; j < specialFolders.length; j++)
				{
					for(int i = 0; i < emailList.size(); i++)
					{
						MAEmailListItem item = emailList.get(i);
						MAEmailListItem.FolderData f = item.getFolderData();
						
						if(f != null && f.f != null)
						{
							if(f.f.getName().equals(specialFolders[j].name))
							{
								emailList.remove(i);
								emailList.add(Math.min(specialFolders[j].position, emailList.size()), item);
								
								break;
							}
						}
					}	
				}
			}
		}
		
		public void run()
		{
			boolean bFirstItem = false;
			
			synchronized (emailList)
			{
				// The selection moves to row 0 only when this add fills a list that was empty.
				if(emailList.size() == 0)
					bFirstItem = true;
		  	
				if(elementToAdd != null)
				{
					if(elementToAdd.getPosition() == -1)
						emailList.add(elementToAdd);
					else
						emailList.add(elementToAdd.getPosition(),elementToAdd);
				}
				
				adjustFolderList();
				
				if(bFirstItem)
				{
					listView.setSelection(0);
				}
			}
			
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends a whole batch under the list lock and redraws once.
	 */
	final class ArrayAdder implements Runnable
	{
		private ArrayList<MAEmailListItem> elementsToAdd = null;
		
		ArrayAdder(ArrayList<MAEmailListItem> items)
		{
			elementsToAdd = items;
		}
		
		public void run()
		{
			synchronized (emailList)
			{
				for(int i = 0; i < elementsToAdd.size(); i++)
				{
					emailList.add(elementsToAdd.get(i));
				}
			}
			
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only redraws. The loaders post it when a folder is empty, so a list just cleared is drawn
	 * empty.
	 */
	final class ListUpdater implements Runnable
	{
		public void run()
		{
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs on its own thread. It holds the mailClient lock for the whole load, lists subfolders
	 * first and then a page of messages, and finally updates the title. Because it holds that
	 * lock, a cancelRefreshList call made under the same lock cannot be waiting on it.
	 */
	final class IMAPListRefresher implements Runnable
	{
		// A "get more" request keeps the subfolder rows already listed, so they are not loaded again.
		private final boolean bFoldersListed = listHasFolders();
		
		/**
		 * Returns early, after hiding its progress dialog, when the folder is null or holds no
		 * subfolders. Otherwise it adds one row per direct child of the folder.
		 */
		private void loadFolders(Folder folder)
		{
			speechClient.stop(10000);
			speechClient.speak(10000,context.getString(R.string.email_loading_folders));
			
			runOnUiThread(new MAProgressDialog(context,MAProgressDialog.SHOW,context.getString(R.string.email_loading_folders) + ", " + context.getString(R.string.email_please_wait)));
			
			try
			{
				if(folder == null || (folder.getType() & Folder.HOLDS_FOLDERS) == 0)
				{
					runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,""));
					
					return;
				}
			}
			catch(MessagingException e1)
			{
				e1.printStackTrace();
			}
			
			synchronized (mailClient)
			{
				// Reconnects first if a login change is pending or the connection has dropped.
				if(bHasLoginChanged)
				{
					try
					{
						mailClient.close();
					}
					catch (MessagingException e)
					{
						e.printStackTrace();
					}
				}
				
				if(bIsDisconnected)
					mailClient.init(sUserGmailAccount,sUserGmailPassword);
			 	
			 	bHasLoginChanged = false;
			 	
				try
				{
					Folder f[] = folder.list();
				  
					if(f.length > 0)
					{
						for(int i = 0; i < f.length; i++)
						{
							if(bCancelRefreshList) /* The screen may have changed, oriented etc. */
								break;
							
							MAEmailListItem emailItem = new MAEmailListItem(context);
							
							if(emailItem != null)
							{
								String folderName = null;
								int nTotalMessages = 0;
								int nUnreadMessages = 0;
								
								try
								{
									folderName = f[i].getName();
									
									// Counts are read only for folders that can hold messages. A
									// failure while reading leaves the name null and the counts at
									// 0, and the row is still added.
									if((f[i].getType() & Folder.HOLDS_MESSAGES) != 0)
									{
										nTotalMessages = f[i].getMessageCount();
										nUnreadMessages = f[i].getUnreadMessageCount();
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								
								emailItem.setFolderData(emailItem.new FolderData(f[i],folderName,nTotalMessages,nUnreadMessages));
								
								// One ItemAdder per folder, so rows appear one at a time while the
								// rest are read.
								runOnUiThread(new ItemAdder(emailItem));
							}
						}
					}
					else
					{
						runOnUiThread(new ListUpdater());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,""));
			
			backgroundRefreshFolderListThread = null;
		}
		
		/**
		 * Loads one page of up to nMessageGroupSize messages, from nNextMessageInFolder down, with
		 * the newest at the top. If older messages remain, it adds the "get more" row.
		 */
		private void loadMessages(Folder folder)
		{
			speechClient.stop(10000);
			speechClient.speak(10000,context.getString(R.string.email_loading_messages));
			
			runOnUiThread(new MAProgressDialog(context,MAProgressDialog.SHOW,context.getString(R.string.email_loading_messages) + ", " + context.getString(R.string.email_please_wait)));
			
			try
			{
				if(folder == null || (folder.getType() & Folder.HOLDS_MESSAGES) == 0)
				{
					runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,""));
					
					return;
				}
			}
			catch(MessagingException e1)
			{
				e1.printStackTrace();
			}
			
			synchronized (mailClient)
			{
				if(bHasLoginChanged)
				{
					try
					{
						mailClient.close();
					}
					catch (MessagingException e)
					{
						e.printStackTrace();
					}
				}
				
				if(bIsDisconnected)
					mailClient.init(sUserGmailAccount,sUserGmailPassword);
			 	
			 	bHasLoginChanged = false;
			 	
				try
				{
					// The folder is opened READ_WRITE so that later flag changes, such as mark as
					// read or delete, are allowed.
					if(!folder.isOpen())
						folder.open(Folder.READ_WRITE);
					
					int nTotalMessageCount = folder.getMessageCount();
					
					if(nTotalMessageCount > 0)
					{
						nNextMessageInFolder = (nNextMessageInFolder != -1 ? nNextMessageInFolder : nTotalMessageCount);
						
						// With 60 messages and a page size of 25, the first page is 36..60 and
						// leaves 35. The next page is 11..35 and leaves 10. The last page starts
						// at max(10-25+1, 1) = 1, lists 1..10 and leaves 0.
						int nMessagesFrom = (nNextMessageInFolder - nMessageGroupSize + 1 > 0 ? nNextMessageInFolder - nMessageGroupSize + 1 : 1);
						
						Message[] messages = folder.getMessages(nMessagesFrom,nNextMessageInFolder);
						
						/* Profile used to pre-fetch some items */
						FetchProfile fp = new FetchProfile();
						// Envelope, flag and From data for the whole page are fetched in one
						// request, instead of per message when rows are drawn.
						fp.add(FetchProfile.Item.ENVELOPE);
						fp.add(FetchProfile.Item.FLAGS);
						fp.add("From");
						
						/* Fetch them from the server */
						folder.fetch(messages, fp);
						
						/* Display them in the inverse-order (the most recents first) */
						for(int i = messages.length - 1; i >= 0; i--)
						{
							if(bCancelRefreshList) /* The screen may have changed, oriented etc. */
									break;
							
							if(messages[i] != null)
							{
								MAEmailListItem emailItem = new MAEmailListItem(context);
								
								if(emailItem != null)
								{
									emailItem.setMessageData(emailItem.new MessageData(messages[i]));
									
									runOnUiThread(new ItemAdder(emailItem));
									
									/* Update next message id (ever decrementing) */
									nNextMessageInFolder--;
								}
							}
						}
						
						// A positive counter means older messages remain, so the blank "get more"
						// row is appended.
						if(nNextMessageInFolder > 0)
						{
							/* Add item for "get more" */
							MAEmailListItem emailItem = new MAEmailListItem(context);
							
							runOnUiThread(new ItemAdder(emailItem));
						}
					}
					else
					{
						runOnUiThread(new ListUpdater());
					}
				}
				catch (MessagingException e)
				{
					e.printStackTrace();
				}
			}
			
			runOnUiThread(new MAProgressDialog(context,MAProgressDialog.HIDE,""));
			
			backgroundRefreshMessageListThread = null;
		}
		
		/**
		 * A folder that holds both subfolders and messages gets both loads in one run. Subfolders
		 * are skipped when folder rows are already listed.
		 */
		public void run()
		{			
			try
			{
				synchronized (mailClient)
				{
					Folder folder = mailClient.getFolder(); 
					
					if(folder != null)
					{
						/* List directories owned by this folder */
						if((folder.getType() & Folder.HOLDS_FOLDERS) != 0 && !bFoldersListed)
						{
							loadFolders(folder);
						}
						
						/* List messages in this folder */
						if((folder.getType() & Folder.HOLDS_MESSAGES) != 0)
						{
							loadMessages(folder);
						}
						
						runOnUiThread(new ListTitleController(folder));
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the UI thread. The root folder shows the app name and icon, and any other folder
	 * shows its own name with the folder icon.
	 */
	final class ListTitleController implements Runnable
	{
		private Folder folder = null;
		
		ListTitleController(Folder folder)
		{
			this.folder = folder;
		}
		
		public void run()
		{
			try
			{
				TextView titleText   = (TextView)findViewById(R.id.email_title_text);
				ImageView titleIcon   = (ImageView)findViewById(R.id.email_title_icon);
				
				if(folder != null)
				{
					if(folder.getParent() == null)
					{
						titleText.setText(getString(R.string.email_app_name));
						titleIcon.setImageResource(R.drawable.email_icon);
					}
					else
					{
						titleText.setText(folder.getName());
						titleIcon.setImageResource(R.drawable.email_folder_icon);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/* Adds newly arrived messages at the top of the list */
	final class IMAPGetNewMessages implements Runnable
	{
		/**
		 * Each new message is inserted at position 0 in array order, so later ones end above
		 * earlier ones: [m1, m2] gives m2 on top of m1. Each one is also spoken. The loop stops
		 * when a refresh is cancelled.
		 */
		Message[] messages = null;
		
		IMAPGetNewMessages(Message[] messages)
		{
			this.messages = messages;
		}
		
		public void run()
		{
			for(int i = 0; i < messages.length; i++)
			{
				if(bCancelRefreshList)
					break;
				
				if(messages[i] != null)
				{
					MAEmailListItem emailItem = new MAEmailListItem(MAEmailActivity.this.context);
					
					if(emailItem != null)
					{
						emailItem.setMessageData(emailItem.new MessageData(messages[i]));
						emailItem.setPosition(0);
						
						runOnUiThread(new ItemAdder(emailItem));
						
						/* Announce it */
						speechClient.speak(10000, emailItem.toString());
					}
				}
			}
		}
	}
	
	final class IMAPNewMessageUpdater implements Runnable
	{
		/**
		 * Each pass sleeps first and then checks for mail, so the first check comes one interval
		 * after the thread starts.
		 */
		public void run()
		{
			// This thread polls the current folder for new messages until ActivityDestroy
			// interrupts it.
			while(true)
			{
				try
				{
					// The interval is read on every pass, so a changed check frequency takes
					// effect after the current sleep.
					Thread.sleep(nMessageListRefreshElapse);
					
					loadNewMessages();
				}
				catch(InterruptedException e)
				{
					return;
				}
			}
		}
	}
	
	/**
	 * Writes the draft through mailClient under its lock, so it waits for any running load. Errors
	 * are only printed.
	 */
	final class IMAPSaveDraft implements Runnable
	{
		String sSubject = null;
		String sBody    = null;
		String sTo      = null;
		String sCC      = null;
		String sBCC     = null;
		String sAccount = null;
		
		IMAPSaveDraft(String sSubject,String sBody,String sAccount,String sTo,String sCC,String sBCC)
		{
			this.sSubject = sSubject;
			this.sBody    = sBody;
			this.sTo      = sTo;
			this.sCC      = sCC;
			this.sBCC     = sBCC;
			this.sAccount = sAccount;
		}
		
		public void run()
		{
			try
			{
				synchronized (mailClient)
				{
					mailClient.saveDraft(sSubject,sBody,sAccount,sTo,sCC,sBCC);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends through GMailSender with the stored account and password rather than through the IMAP
	 * session, and without taking the mailClient lock. The spoken message reports success or the
	 * connection error.
	 */
	final class IMAPSendMail implements Runnable
	{
		String sSubject = null;
		String sBody    = null;
		String sTo      = null;
		String sCC      = null;
		String sBCC     = null;
		String sAccount = null;
		
		IMAPSendMail(String sSubject,String sBody,String sAccount,String sTo,String sCC,String sBCC)
		{
			this.sSubject = sSubject;
			this.sBody    = sBody;
			this.sTo      = sTo;
			this.sCC      = sCC;
			this.sBCC     = sBCC;
			this.sAccount = sAccount;
		}
		
		public void run()
		{
			GMailSender gmailSender = new GMailSender(sUserGmailAccount,sUserGmailPassword);
			
			try
			{
				gmailSender.sendMail(sSubject,sBody,sAccount,sTo,sCC,sBCC);
				
				speechClient.speak(10000, getString(R.string.email_sent));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				speechClient.speak(10000, getString(R.string.email_connection_error_1));
			}
		}
	}
	
	/**
	 * One dialog and one counter are shared by all instances. Every instance in this class is
	 * posted with runOnUiThread, so they change in UI-thread order. SHOW always replaces the
	 * dialog with one showing the new message, and HIDE closes it only when the count reaches
	 * zero. Example: SHOW, SHOW, HIDE leaves a count of 1 and the dialog stays; a second HIDE
	 * closes it.
	 */
	static class MAProgressDialog implements Runnable
	{
		public final static int SHOW = 1;
		public final static int HIDE = 2;
		
		static int refCount = 0;
		
		static ProgressDialog dialog = null;
		
		private String message = null;
		
		Context context = null;
		
		int action = 0;
		
		MAProgressDialog(Context context,int action,String message)
		{
			this.message = message;
			this.context = context;
			this.action = action;
		}
		
		public void run()
		{
			try
			{
				if(action == SHOW) /* Show */
				{
					refCount++;
					
					if(dialog != null)
						dialog.cancel();
					
					/* Create the new dialog to show */
					dialog = ProgressDialog.show(context, "", message, true);
				}
				else if(action == HIDE) /* Hide */
				{
					refCount--;
					
					// Extra HIDEs keep the count at zero, so a later SHOW still starts from 1.
					if(refCount < 0)
						refCount = 0;
					
					/* Don't remove the dialog if it's not necessary yet */
					if(refCount == 0)
					{
						if(dialog != null)
							dialog.cancel();
						
						dialog = null;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
