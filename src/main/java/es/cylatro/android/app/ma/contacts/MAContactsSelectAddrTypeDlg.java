/*
 * Dialog listing three address types for the user to pick. onStart fills a list view with home,
 * work and other entries whose labels come from string resources. Tapping one passes its type
 * constant to the parent MAContactsEditContactActivity through onSetAddrType and dismisses.
 * Opening the quick menu cancels the dialog instead.
 */
package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;

import java.util.ArrayList;

public class MAContactsSelectAddrTypeDlg extends AccessibleDialog
{
    /**
     * Context used for label lookups; it is also cast to the editing activity when an entry is
     * chosen.
     */
    Context parentContext = null;
    
    MAContactsSelectAddrTypeDlg(Context parent)
    {
        super(parent);
        
        parentContext = parent;
        setContentView(R.layout.contacts_selectnumbertype);
    }

    /**
     * Pairs an address type with its display label. ArrayAdapter displays each item's toString
     * result, which is the label.
     */
    private class addrTypeEntry
    {
    	private int nAddrType;
    	private String strType;
    	
    	public void setAddrType(int nType)
    	{
    		nAddrType = nType;
    		// Any type other than home, work or other gets the unknown label while still keeping
    		// its numeric value.
    		switch(nType)
    		{
    			case MAContactsAddress.TYPE_HOME: // home
    			{
    				strType = parentContext.getString(R.string.contacts_addrtype_home);
    				break;
    			}
    			case MAContactsAddress.TYPE_WORK: // work
    			{
    				strType = parentContext.getString(R.string.contacts_addrtype_work);
    				break;
    			}
    			case MAContactsAddress.TYPE_OTHER: // other
    			{
    				strType = parentContext.getString(R.string.contacts_addrtype_other);
    				break;
    			}
    			default:
				{
    				strType = parentContext.getString(R.string.contacts_addrtype_unknown);
    				break;
				}
    		}
    	}
    	
    	public int getAddrType()
    	{
    		return nAddrType;
    	}
    	
    	public addrTypeEntry(int nAddrType)
    	{
    		setAddrType(nAddrType);
    	}
    	
    	@Override
    	public String toString()
    	{
    		return strType;
    	}
    }
    
    private ArrayAdapter<addrTypeEntry> myAdapter;
    
    @Override
    public void onStart()
    {
        // The adapter and listener are rebuilt on every start. Positions map to types in insertion
        // order: 0 home, 1 work, 2 other.
        ListView listView = (ListView) findViewById(R.id.contacts_NumberList);
        ArrayList<addrTypeEntry> itemArray = new ArrayList<addrTypeEntry>();
        itemArray.add(new addrTypeEntry(MAContactsAddress.TYPE_HOME));
        itemArray.add(new addrTypeEntry(MAContactsAddress.TYPE_WORK));
        itemArray.add(new addrTypeEntry(MAContactsAddress.TYPE_OTHER));

        myAdapter = new ArrayAdapter<addrTypeEntry>(context, android.R.layout.simple_list_item_1, itemArray);
        
        listView.setAdapter(myAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// Example: tapping position 1 yields TYPE_WORK, which is sent to the parent before
            	// the dialog closes.
            	addrTypeEntry entry = myAdapter.getItem(position);
            	int nType = entry.getAddrType();
            	
            	MAContactsEditContactActivity parentActivity = (MAContactsEditContactActivity)parentContext;
            	if(parentActivity!=null)
            	{
            		parentActivity.onSetAddrType(nType);
            	}
            	dismiss();
            }
        });
        
        super.onStart();
    }

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) 
	{
		cancel();
		return false;
	}
 
}
