/*
 * Dialog that edits one contact address in five text fields. SetCurrentAddress stores the address
 * and its index and fills the fields. Save copies the field text back into that same address
 * object, passes it with the index to the parent MAContactsEditContactActivity through
 * saveAddressChanges, and dismisses. Cancel, or opening the quick menu, closes the dialog without
 * writing anything back.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;

public class MAContactsAddrDetailDlg extends AccessibleDialog 
{
	/**
	 * Context the dialog was built with; Save casts it to the editing activity to report the
	 * change.
	 */
	private Context parentContext = null;
	private MAContactsAddress currAddr = null;
	/**
	 * Position of the address in the owning list. It is -1 until SetCurrentAddress is called and
	 * is handed back unchanged on save.
	 */
	private int currAddrIndex = -1;
	
	MAContactsAddrDetailDlg(Context parent)
	{
		super(parent);
		
        parentContext = parent;
        setContentView(R.layout.contacts_addressdetail);

        AccessibleButton btnSave = (AccessibleButton) findViewById(R.id.contacts_button_savechanges);
        if(btnSave!=null)
        {
        	btnSave.setOnClickListener(new View.OnClickListener() 
        	{

        		public void onClick(View arg0) 
        		{
        			MAContactsEditContactActivity act = (MAContactsEditContactActivity)parentContext;
        			if(act!=null)
        			{
        				// Fields are copied into currAddr first, so the object passed on already
        				// holds the edited text.
        				updateFromUI();
        				act.saveAddressChanges(currAddr, currAddrIndex);
        				dismiss();
        			}        			
        		}        		
        	});
        }        
                
        Button btnCancel = (Button) findViewById(R.id.contacts_button_cancelediting);
        btnCancel.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		cancel();
        	}        	
        });
	}
	
	/**
	 * Call this before showing. A null address leaves the fields as they were, since
	 * refreshContent returns early.
	 */
	public void SetCurrentAddress(MAContactsAddress addr, int index)
	{
		currAddr = addr;
		currAddrIndex = index;
		refreshContent();
	}
	
    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    private void setEditText(int id, String str)
    {
    	EditText ed = (EditText)findViewById(id);
    	if(ed!=null)
    		ed.setText(str);
    }
    
    /**
     * Returns null when the view with that id is missing from the layout, and callers pass that
     * null straight to the address setters.
     */
    private String getEditText(int id)
    {
    	EditText ed = (EditText)findViewById(id);
    	if(ed!=null)
    	{
    		return ed.getText().toString();
    	}
    	
    	return null;
    }
    
    public void refreshContent()
    {
    	if((parentContext==null)||(currAddr==null))
    		return;
    	
    	String street = currAddr.getStreet();
    	String city = currAddr.getCity();
    	String region = currAddr.getState();
    	String postcode = currAddr.getPostalCode();
    	String country = currAddr.getCountry();
    	
    	setEditText(R.id.contacts_address_street, street);
    	setEditText(R.id.contacts_address_city, city);
    	setEditText(R.id.contacts_address_region, region);
    	setEditText(R.id.contacts_address_postcode, postcode);	
    	setEditText(R.id.contacts_address_country, country);
    }
    
    public void updateFromUI()
    {
    	String street = getEditText(R.id.contacts_address_street);
    	String city = getEditText(R.id.contacts_address_city);
    	String region = getEditText(R.id.contacts_address_region);
    	String postcode = getEditText(R.id.contacts_address_postcode);
    	String country = getEditText(R.id.contacts_address_country);
    	
    	currAddr.setStreet(street);
    	currAddr.setCity(city);
    	currAddr.setState(region);
    	currAddr.setPostalCode(postcode);
    	currAddr.setCountry(country);
    }

	/**
	 * The quick-menu gesture cancels this dialog and returns false instead of adding options.
	 */
	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) 
	{
		cancel();
		return false;
	}
    
}
