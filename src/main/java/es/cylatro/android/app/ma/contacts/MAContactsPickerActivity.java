package es.cylatro.android.app.ma.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

/**
 * Picker that returns a contact id, phone number or email address to the calling activity via
 * setResult.
 */
public class MAContactsPickerActivity extends MAContactsActivity 
{    
    private static final int DIALOG_CONTACT_SELECTPHONENUMBER = 7;
    private static final int DIALOG_CONTACT_SELECTEMAILADDRESS = 8;
    
    private MAContactsSelectPhoneNumberDlg dlgContactSelectPhoneNumber = null;
    private MAContactsSelectEmailAddressDlg dlgContactSelectEmailAddress = null;
    private MAContactsContact pendingContact = null;
    /**
     * 0 returns the contact id, 1 returns a phone number, 2 returns an email address.
     */
    private int mFilterFlags = (MAContactsContactAPI.CONTACTS_FILTER_NONE);
    
    @Override
    protected void ActivityBuildUI() 
    {
        super.ActivityBuildUI();

        //check if launched with a "filter" extra (2 = has email, 1 = has phone).
        String strFilter = getIntent().getStringExtra("filter");
        if(strFilter != null)
        {
        	// Matching is case-insensitive; any other value keeps flag 0 and returns a contact id.
        	if(strFilter.compareToIgnoreCase("email")==0)
        		mFilterFlags = MAContactsContactAPI.CONTACTS_FILTER_HAS_EMAIL;
        	else if(strFilter.compareToIgnoreCase("phone")==0)
        		mFilterFlags = MAContactsContactAPI.CONTACTS_FILTER_HAS_PHONE;
        }
        
        refreshContactsList(mFilterFlags);
        filterText.requestFocus(1234);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        switch(id)
        {
        case DIALOG_CONTACT_SELECTPHONENUMBER:
        	dlgContactSelectPhoneNumber = new MAContactsSelectPhoneNumberDlg(this);
        	return dlgContactSelectPhoneNumber;
        case DIALOG_CONTACT_SELECTEMAILADDRESS:
        	dlgContactSelectEmailAddress = new MAContactsSelectEmailAddressDlg(this);
        	return dlgContactSelectEmailAddress;
        }
        return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	switch(id)
        {
        case DIALOG_CONTACT_SELECTPHONENUMBER:
        	try
        	{
        		//in this case we need to query the ready for selection contact, and then show the dialog, and will send the number back
        		//to the calling activity.
        		MAContactsContact fullcontact = contactAPI.getFullyPopulatedContact(getSelectedContactID());
        		if(fullcontact!=null)
        		{
        			dlgContactSelectPhoneNumber.SetCurrentContact(fullcontact, 0);
        		}
        	}
        	catch(Exception e)
        	{
        		
        	}
        	break;
        case DIALOG_CONTACT_SELECTEMAILADDRESS:
        	try
        	{
        		//in this case we need to query the ready for selection contact, and then show the dialog, and will send the address back
        		//to the calling activity.
        		MAContactsContact fullcontact = contactAPI.getFullyPopulatedContact(getSelectedContactID());
        		if(fullcontact!=null)
        		{
        			dlgContactSelectEmailAddress.SetCurrentContact(fullcontact, 0);
        		}
        		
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
		
		//in this case we need to build or get the ready for selection contact and send the data back via intent
		//to the parent activity.
		pendingContact = contactAPI.getFullyPopulatedContact(getSelectedContactID());
        if (pendingContact != null)
		{
        	if(mFilterFlags == MAContactsContactAPI.CONTACTS_FILTER_HAS_PHONE)
        	{
        		// Several numbers open the picker; one is returned directly; none still finishes
        		// with RESULT_OK but no "phone_number" extra, so callers must check for it.
        		ArrayList<MAContactsPhone> phonelist = pendingContact.getPhone();
        		if(phonelist.size() > 1)
    			{
    				showDialog(DIALOG_CONTACT_SELECTPHONENUMBER);
    			}
    			else if(phonelist.size() == 1)
    			{
    				Intent resultIntent = new Intent();
    				resultIntent.putExtra("phone_number", phonelist.get(0).getNumber());
    				setResult(Activity.RESULT_OK, resultIntent);
    				finish();
    			}
    			else
    			{
    				Intent resultIntent = new Intent();    				
    				setResult(Activity.RESULT_OK, resultIntent);
    				finish();
    			}
        	}
        	else if(mFilterFlags == MAContactsContactAPI.CONTACTS_FILTER_HAS_EMAIL)
        	{
        		// Same rule for email: an empty list returns RESULT_OK without "email_address".
        		ArrayList<MAContactsEmail> emaillist = pendingContact.getEmailList();
        		if(emaillist.size() > 1)
    			{
    				showDialog(DIALOG_CONTACT_SELECTEMAILADDRESS);        			
    			}
    			else if(emaillist.size() == 1)
    			{
    				Intent resultIntent = new Intent();
    				resultIntent.putExtra("email_address", emaillist.get(0).getAddress());    				
    				setResult(Activity.RESULT_OK, resultIntent);
    				finish();
    			}
    			else
    			{
    				Intent resultIntent = new Intent();    			
    				setResult(Activity.RESULT_OK, resultIntent);
    				finish();
    			}
        	}
        	else
        	{
				Intent resultIntent = new Intent();
				resultIntent.putExtra("contact_id", pendingContact.getId());
				setResult(Activity.RESULT_OK, resultIntent);
				finish();        		
        	}
		}
	}
	
	@Override
	public void onSelectPhoneNumber(String strNumber, int command)
	{
		//when the user wants to send a phone number to the calling activity
		//put it in the result intent when Dialog calls back, and return to the calling
		//activity.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("phone_number", strNumber);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();        		
	}
	
	@Override
	public void onSelectEmailAddress(String strAddress, int command)
	{
		//when the user wants to send an email address to the calling activity
		//put it in the result intent when Dialog calls back, and return to the calling
		//activity.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("email_address", strAddress);    				
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

}
