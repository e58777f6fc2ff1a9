/*
 * Lists contacts and turns the quick menu on the selected contact into actions: call, SMS, email,
 * view, edit, add or delete. ActivityQuickMenuOptionSelected loads the full contact into
 * pendingContact and either acts at once or, when the contact has several numbers or addresses,
 * shows a managed selection dialog. onCreateDialog builds each dialog once and keeps it in a
 * field, and onPrepareDialog feeds it pendingContact before each showing. The chosen value comes
 * back through onSelectPhoneNumber or onSelectEmailAddress, together with the command saved in
 * mCurrentCommand.
 */
package es.cylatro.android.app.ma.contacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

public class MAContactsListActivity extends MAContactsActivity 
{
    /**
     * Managed-dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog;
     * each must be distinct within this activity.
     */
    private static final int DIALOG_CONTACT_PHONETYPE = 2;
    private static final int DIALOG_CONTACT_EMAILTYPE = 3;
    private static final int DIALOG_CONTACT_ADDRTYPE = 4;
    private static final int DIALOG_CONTACT_ADDRDETAIL = 5;
    private static final int DIALOG_CONTACT_VIEWDETAIL = 6;
    private static final int DIALOG_CONTACT_SELECTPHONENUMBER = 7;
    private static final int DIALOG_CONTACT_SELECTEMAILADDRESS = 8;
    
    /**
     * Dialog instances created by onCreateDialog; each stays null until its id is first shown.
     */
    private MAContactsSelectNumberTypeDlg dlgContactPhoneType = null;
    private MAContactsSelectEmailTypeDlg dlgContactEmailType = null;
    private MAContactsSelectAddrTypeDlg dlgContactAddrType = null;
    private MAContactsAddrDetailDlg dlgContactAddrDetail = null;
    private MAContactsViewDetailDlg dlgContactViewDetail = null;
    private MAContactsSelectPhoneNumberDlg dlgContactSelectPhoneNumber = null;
    private MAContactsSelectEmailAddressDlg dlgContactSelectEmailAddress = null;
    
    /**
     * Contact loaded for the command in progress. onPrepareDialog reads it, so it must be set
     * before showDialog.
     */
    private MAContactsContact pendingContact = null;
    private int pendingAddrDetailIndex = 0;
    private MAContactsAddress pendingAddrDetail = null;
    /**
     * Last quick-menu command id, -1 until one is chosen. It is passed to the selection dialogs so
     * their callback knows whether to call or send an SMS.
     */
    private int mCurrentCommand = (-1);

    @Override
    protected void ActivityBuildUI() 
    {
        super.ActivityBuildUI();
        // Starts with CONTACTS_FILTER_NONE, so the list is not narrowed to contacts with a phone
        // or an email.
        refreshContactsList(MAContactsContactAPI.CONTACTS_FILTER_NONE);
    }
    
    public void onUpdateSelectedItem()
    {
    	
    }
    
    @Override
    protected void ActivityQuickMenuOptionSelected(int id) 
    {
    	// Saved before the switch, so a selection dialog opened below reports back with this
    	// command.
    	mCurrentCommand = id;
        switch(id)
        {
        case COMMAND_EDIT_CONTACT: // edit contact
        	// Reloaded on every command from the currently selected row rather than kept from when
        	// the menu was built.
        	pendingContact = contactAPI.getFullyPopulatedContact(getSelectedContactID());
        	if(pendingContact!=null)
        	{
                //launch editor.
            	Log.v("EDIT", "Launching editor with id: "+pendingContact.getId());

            	Intent contactIntent = new Intent();
            	// With contact_id the editor opens that contact; the add case below omits the
            	// extra.
            	contactIntent.setClassName("es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
	            contactIntent.putExtra("contact_id", pendingContact.getId());
	            startActivityForResult(contactIntent, 1000);
        	}
        	break;
        case COMMAND_ADD_CONTACT: // new contact
        	{
	            //launch editor without a contact id so it creates a new contact.
            	Intent contactIntent = new Intent();
	            
            	contactIntent.setClassName("es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
	            startActivityForResult(contactIntent, 1000);
        	}
        	break;        	
        case COMMAND_CALL_CONTACT: // call contact
        	{
        		pendingContact = contactAPI.getFullyPopulatedContact(getSelectedContactID());
        		if(pendingContact!=null)
        		{
        			int nNumPhones = pendingContact.getPhoneCount();
        			// More than one number needs a choice. The else branch uses index 0, relying
        			// on the quick menu, which offers call and SMS only when the contact has at
        			// least one phone.
        			if(nNumPhones > 1)
        			{
        				showDialog(DIALOG_CONTACT_SELECTPHONENUMBER);
        			}
        			else
        			{
        				MAContactsPhone phone = pendingContact.getPhone(0);
        				String strNumber = phone.getNumber();
        				getAccessibleActivityUtil().callNumber(strNumber);
        			}
        		}

        	}
        	break;
        case COMMAND_EMAIL_CONTACT: // email contact
        	{
        		pendingContact = contactAPI.getFullyPopulatedContact(getSelectedContactID());
        		if(pendingContact!=null)
        		{
        			int nNumEmails = pendingContact.getEmailCount();
        			// Same rule for email: the menu offers email only when the contact has one or
        			// more addresses, so index 0 exists.
        			if(nNumEmails > 1)
        			{
        				showDialog(DIALOG_CONTACT_SELECTEMAILADDRESS);        			
        			}
        			else
        			{
        				MAContactsEmail email = pendingContact.getEmail(0);
        				String strAddress = email.getAddress();
        				composeNewEmail(strAddress);
        			}
        		}
        	}
        	break;
        case COMMAND_SMS_CONTACT: // send sms
        	{
        		pendingContact = contactAPI.getFullyPopulatedContact(getSelectedContactID());
        		if(pendingContact!=null)
        		{
        			int nNumPhones = pendingContact.getPhoneCount();
        			// SMS reuses the phone-selection dialog; mCurrentCommand tells
        			// onSelectPhoneNumber to send a message rather than call.
        			if(nNumPhones > 1)
        			{
        				showDialog(DIALOG_CONTACT_SELECTPHONENUMBER);
        			}
        			else
        			{
        				MAContactsPhone phone = pendingContact.getPhone(0);
        				String strNumber = phone.getNumber();
        				sendShortMessage(strNumber);
        			}
        		}
        	}
        	break;
        case COMMAND_VIEW_CONTACT: // view contact
        	pendingContact = contactAPI.getFullyPopulatedContact(getSelectedContactID());
        	if(pendingContact!=null)
        	{
        		showDialog(DIALOG_CONTACT_VIEWDETAIL);
        	}
        	
        	break;
        case COMMAND_DELETE_CONTACT: // delete contact
        {
        	deleteSelectedContact();
        }
        break;
        }
    }
    
    /**
     * Asks for confirmation before deleting; nothing happens when no row is selected.
     */
    private void deleteSelectedContact()
    {
    	final class DoDeleteContact 
        implements DialogInterface.OnClickListener
        {
			/**
			 * Reads the selected id again at the moment Yes is pressed and deletes that contact.
			 * It then requeries the cursor so the list drops the row.
			 */
			public void onClick(DialogInterface arg0, int arg1) 
			{
				Log.i("EDIT", "getSelectedContactID(): "+getSelectedContactID());
				Log.e("EDIT", "deleteContact: "+contactAPI.deleteContact(getSelectedContactID()));
		    	
				//refresh the list
		        contactsCursor.requery();
			}        	
        }
    	String id = getSelectedContactID();
    	Log.i("EDIT", "getSelectedContactID: "+id);
    	if(id != null)
    	{    		
    	    getAccessibleActivityUtil().messageBox(
    	    		0,
    	            null,
    	            getString(R.string.contacts_delete_contact_prompt),
    	            getString(android.R.string.yes),
    	            getString(android.R.string.no),
    	            new DoDeleteContact(),
                    new DialogInterface.OnClickListener() 
    	            {
    	                // No leaves the contact untouched.
    	                public void onClick(DialogInterface dialog, int which) 
    	                {
    	                	
    	                }
    	            },
    	            true);
    	}
    }
    
    /**
     * Rebuilds the menu each time for the selected row. With no selection, or a contact that fails
     * to load, the counts stay 0 and loaded stays false, so only New contact is offered. Example:
     * a contact with two phones and no email, on a device with a phone, gets Call, SMS, New, View,
     * Edit and Delete in that order.
     */
    @Override
    protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) 
    {
    	boolean loaded = false;
    	int nNumPhones = 0;
    	int nNumEmails = 0;
    	AccessibleListView lv = (AccessibleListView) getListView();
    	if(lv != null)
    	{
    		//for this particular position compute the quick menu.
    		String contactID = getSelectedContactID();
    		if(contactID!=null)
    		{
    			MAContactsContact fullcontact = contactAPI.getFullyPopulatedContact(contactID);
    			if(fullcontact!=null)
    			{
    				loaded = true;
    				nNumPhones = fullcontact.getPhoneCount();
    				nNumEmails = fullcontact.getEmailCount();
    			}
    		}
    	}

    	// A missing preference counts as having telephony, so call and SMS show by default.
    	boolean hasphone = getSharedPreferences().getBoolean("access_telephonymanager_hasphone", true);
        if((nNumPhones > 0) && hasphone)
        {
            quickMenu.addOption(COMMAND_CALL_CONTACT, getString(R.string.contacts_call_contact));
            quickMenu.addOption(COMMAND_SMS_CONTACT, getString(R.string.contacts_send_sms)); 
        }

        quickMenu.addOption(COMMAND_ADD_CONTACT, getString(R.string.contacts_new_contact));
        
        if(nNumEmails > 0)
        {
        	quickMenu.addOption(COMMAND_EMAIL_CONTACT, getString(R.string.contacts_email_contact));
        }        
        
        if(loaded)
        { 
            quickMenu.addOption(COMMAND_VIEW_CONTACT, getString(R.string.contacts_view_contact));

            quickMenu.addOption(COMMAND_EDIT_CONTACT, getString(R.string.contacts_edit_contact)); 
        
            quickMenu.addOption(COMMAND_DELETE_CONTACT, getString(R.string.contacts_delete_contact));
        }
        return true;         
    }
    
    /**
     * Hands the number under phone_number to the compose activity in the ma.sms package.
     */
    private void sendShortMessage(String strNumber)
    {
        Intent myIntent = new Intent();
        myIntent.setClassName("es.cylatro.android.app.ma.sms", "es.cylatro.android.app.ma.sms.MASMSComposeDlg");
        myIntent.putExtra("phone_number", strNumber);
        startActivity(myIntent);    	
    }
    
    /**
     * The framework calls this once per id. The instance is kept in a field so onPrepareDialog can
     * load data into it, and unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch(id)
        {
        case DIALOG_CONTACT_PHONETYPE:
        	dlgContactPhoneType = new MAContactsSelectNumberTypeDlg(this);
        	return dlgContactPhoneType;
        case DIALOG_CONTACT_EMAILTYPE:
        	dlgContactEmailType = new MAContactsSelectEmailTypeDlg(this);
        	return dlgContactEmailType;
        case DIALOG_CONTACT_ADDRTYPE:
        	dlgContactAddrType = new MAContactsSelectAddrTypeDlg(this);
        	return dlgContactAddrType;
        case DIALOG_CONTACT_ADDRDETAIL:
        	dlgContactAddrDetail = new MAContactsAddrDetailDlg(this);
        	return dlgContactAddrDetail;
        case DIALOG_CONTACT_VIEWDETAIL:
        	dlgContactViewDetail = new MAContactsViewDetailDlg(this);
        	return dlgContactViewDetail;
        case DIALOG_CONTACT_SELECTPHONENUMBER:
        	dlgContactSelectPhoneNumber = new MAContactsSelectPhoneNumberDlg(this);
        	return dlgContactSelectPhoneNumber;
        case DIALOG_CONTACT_SELECTEMAILADDRESS:
        	dlgContactSelectEmailAddress = new MAContactsSelectEmailAddressDlg(this);
        	return dlgContactSelectEmailAddress;
        }
        return null;
    }
    
    /**
     * Runs before every showing of a managed dialog, loading the pending state into it. Each case
     * catches and discards exceptions, so a failure leaves the dialog with whatever it held
     * before.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	switch(id)
        {
        case DIALOG_CONTACT_VIEWDETAIL:
        	try
        	{
        		if(pendingContact!=null)
        			dlgContactViewDetail.SetCurrentContact(pendingContact);        			
        	}
        	catch(Exception e)
        	{
        		
        	}
        	break;
        case DIALOG_CONTACT_ADDRDETAIL:
        	try
        	{
        		dlgContactAddrDetail.SetCurrentAddress(pendingAddrDetail, pendingAddrDetailIndex);
        		// Cleared after hand-off so a later showing does not reuse the same address.
        		pendingAddrDetail = null;
        		pendingAddrDetailIndex = (-1);
        	}
        	catch(Exception e)
        	{
        		
        	}
        	break;
        case DIALOG_CONTACT_SELECTPHONENUMBER:
        	try
        	{
        		if(pendingContact!=null)
        		{
        			dlgContactSelectPhoneNumber.SetCurrentContact(pendingContact, mCurrentCommand);
        		}
        	}
        	catch(Exception e)
        	{
        		
        	}
        	break;
        case DIALOG_CONTACT_SELECTEMAILADDRESS:
        	try
        	{
        		if(pendingContact!=null)
        			dlgContactSelectEmailAddress.SetCurrentContact(pendingContact, mCurrentCommand);
        	}
        	catch(Exception e)
        	{
        		
        	}
        	break;
        }        
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);

        // A tap selects the row through the superclass and then opens the quick menu for it.
        getAccessibilityInputManager().showQuickMenu();
	}
	
	@Override
	public void onSelectPhoneNumber(String strNumber, int command)
	{
        // Uses the same default as the menu: an absent preference means the device can phone.
        // Commands other than call and SMS are ignored.
        boolean hasphone = getSharedPreferences().getBoolean("access_telephonymanager_hasphone", true);
        if (hasphone)
        {
	        switch(command)
	        {
	        case COMMAND_CALL_CONTACT: // call contact
	        	getAccessibleActivityUtil().callNumber(strNumber);
	        	break;
	        case COMMAND_SMS_CONTACT: // send sms
	        	sendShortMessage(strNumber);
	        	break;
	        }
        }
	}
	
	@Override
	public void onSelectEmailAddress(String strAddress, int command)
	{
		// The command is ignored, so any selected address starts an email.
		composeNewEmail(strAddress);
	}
	
	private void composeNewEmail(String strAddr)
	{
		// The send intent is built inside the runnable passed to warnExitOutside, so it starts
		// only when that runnable is run.
		getAccessibleActivityUtil().warnExitOutside(new Runnable() 
        {
			public void run() 
			{
				final Intent emailIntent = new android.content.Intent(
	                android.content.Intent.ACTION_SEND);
				// The recipient array holds the chosen address followed by an empty string. The
				// chooser lets the user pick the app that sends it.
				final String[] recipients = new String[]{strAddr,""};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
				emailIntent.setType("plain/text");
				startActivity(android.content.Intent.createChooser(emailIntent, 
	                getString(R.string.contacts_sending_email)));
			}
        });
		
	} 
	

}
