/*
 * Shows a dialog where the user types a web address or picks from a list. The first two list
 * entries add the current page to favorites and clear favorites, and saved favorites follow. Each
 * onStart loads favorites into favoriteItems from two sources in order: paired string arrays in
 * resources, then rows of a local SQLite table. A chosen address is passed to the parent
 * WebBrowserActivity's gotoURL. setCurrentPage must be called beforehand for the add-to-favorites
 * entry to store anything.
 */
package es.cylatro.android.app.ma.web;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////

//! Dialog for getting the URL of the webpage to open.
/*! Dialog for getting the URL of the webpage to open
 * 
 */
public class WebAddressDialog extends AccessibleDialog {

	/**
	 * In-memory favorite. The title may be empty, in which case the list shows the URL.
	 */
	private class WebFavorite {
		
		public String url;
		public String title;
		
		public WebFavorite(String Url, String Title) {
			url = Url;
			title = Title;
		}
	}
	
	private class FavoritesDatabase extends SQLiteOpenHelper {

	    /**
	     * Raising this triggers onUpgrade, which drops and recreates the table and discards stored
	     * favorites.
	     */
	    private static final int DATABASE_VERSION = 2;
	    private static final String FAVORITES_TABLE_NAME = "favorites";
	    private static final String FAVORITES_TABLE_CREATE =
	                "CREATE TABLE " + FAVORITES_TABLE_NAME + " ( \"URL\" \"TEXT\", \"TITLE\" \"TEXT\");";

	    /**
	     * Opens the "FavoritesDB" database file, creating it on first use.
	     */
	    FavoritesDatabase(Context context) {
	        super(context, "FavoritesDB", null, DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        db.execSQL(FAVORITES_TABLE_CREATE);
	    }
	    
	    /**
	     * Rebuilds favoriteItems from scratch. Resource favorites come first, so list positions
	     * from 2 onward map to them before any database rows.
	     */
	    public void loadFavorites() {
	    	
	    	favoriteItems.clear();
	    	
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	
	    	// The two arrays are paired by index. If the names run shorter than the URLs, the
	    	// exception is caught and logged, and the favorites added so far are kept.
	    	try {
	    		String[] customFavoriteName = context.getResources().getStringArray(R.array.access_custom_favorite_name);
	    		String[] customFavoriteURL = context.getResources().getStringArray(R.array.access_custom_favorite_url);
	    		for (int i = 0; i < customFavoriteURL.length; i++)
	    			favoriteItems.add(new WebFavorite(customFavoriteURL[i], customFavoriteName[i]));
	    	
	    	} catch (Exception e) {
	    		Log.e("EDIT", "Exception loading customized resources: " + e);
	    	}
	    	
	    	// Distinct query, so rows with the same URL and title appear once even if they were
	    	// inserted twice.
	    	Cursor cur = db.query(true, FAVORITES_TABLE_NAME, new String[] {"URL", "TITLE"}, 
	    						 null, null,null,null,null,null);
	    	
	    	if (cur != null) {
	    		
	    		if (cur.moveToFirst()) {
	    			do {
	    				favoriteItems.add(new WebFavorite(cur.getString(0), cur.getString(1)));
	    			} while (cur.moveToNext());
	    		}
	    		
	    		cur.close();
	    	}
	    }
	    
	    /**
	     * Deletes only database rows, so resource favorites reappear on the next load.
	     */
	    public void clearFavorites() {
	    	
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	
	    	db.delete(FAVORITES_TABLE_NAME, null, null);
	    }
	    
	    /**
	     * Duplicates are not checked here; the distinct query collapses them on load.
	     */
	    public void addFavorite(String URL, String title) {
	    	
	    	SQLiteDatabase db = this.getWritableDatabase();
	        ContentValues values = new ContentValues();
	        values.put("URL",  URL);
	        values.put("TITLE", title);
	        db.insert(FAVORITES_TABLE_NAME, null, values);
	    }

	    /**
	     * Drops the table on any version change.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE_NAME);
	        onCreate(db);
	    }
	}

	private AccessibleListView favoritesList = null;
	
	private AccessibleEditView addressField = null;
	
	/**
	 * Set by setCurrentPage and read when the add-to-favorites entry is chosen.
	 */
	private String currentURL = null;
	private String currentTitle = null;
	
    ///////////////////////////////////////////////////////////////////////////
    //! Constructor
    /*!
     * Constructor.
     * 
     * \param parent Current activity.
     */	
	WebAddressDialog(Context parent) {
		
		super(parent);
		
		db = new FavoritesDatabase(parent);
				
	    setContentView(R.layout.web_address_dialog);
	    setTitle(parent.getString(R.string.web_address_dialog_title));
	    
	    favoritesList = (AccessibleListView) this.findViewById(R.id.web_favorites_list);
	    favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions follow optNames in onStart: 0 adds, 1 clears, and 2 and up are
				// favoriteItems shifted by two.
				if (position == 0) {
					
					// An empty or unset current URL adds nothing, but the dialog still closes
					// below.
					if ((currentURL != null) && (currentURL.length() > 0)) 
						db.addFavorite(currentURL, (currentTitle != null) ? currentTitle : "");
				
				} else if (position == 1) {
					
					// Returns without dismissing, because the confirmation box dismisses only if
					// the user says yes.
					clearFavorites();
					return;
				
				} else if (position > 1) {
				
					// Position 3 selects favoriteItems element 1. The parentActivity must be a
					// WebBrowserActivity, or the cast throws.
					WebFavorite fav = favoriteItems.elementAt(position - 2);
					((WebBrowserActivity)parentActivity).gotoURL(fav.url);
				}
				
				// Closing the helper here is harmless, because getReadableDatabase reopens it on
				// the next onStart.
				db.close();
				dismiss();
			}
	    });
	    
	    addressField = (AccessibleEditView) this.findViewById(R.id.web_address_field);
	    addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				String URL = addressField.getText().toString();
				if (URL.length() > 4) {
					
					if (!URL.contains("://"))
						URL = "http://" + URL;
					
					((WebBrowserActivity)parentActivity).gotoURL(URL.trim());
					
					db.close();
					
					dismiss();
				}
					
				
				// Always consumes the editor action, even when the input is too short to act on.
				return true;
			}
		});
	}
	
	/**
	 * Stores trimmed values and keeps null as null. Call this before showing the dialog so that
	 * position 0 has a page to add.
	 */
	public void setCurrentPage(String URL, String title) {
		
		currentURL = (URL != null) ? URL.trim() : null;
		currentTitle = (title != null) ? title.trim() : null;
	}
	

	@Override
	public void onStart() {
	
		// Reloaded every time the dialog starts, so favorites added or cleared earlier show up.
		db.loadFavorites();
		
		// Two fixed entries plus one per favorite, matching the offset of two used in onItemClick.
		String[] optNames = new String[favoriteItems.size() + 2]; 
		optNames[0] = context.getString(R.string.web_address_addtofavorites);
		optNames[1] = context.getString(R.string.web_address_clearfavorites);
		
		try {
		
			for (int i = 0; i < favoriteItems.size(); i++) {
				
				WebFavorite fav = favoriteItems.elementAt(i);
				// An empty title falls back to the URL as the label.
				optNames[i + 2] = (fav.title.length() > 0) ? fav.title : fav.url;
			}
		} catch (Exception e) { }
		
		// Built with the parent activity as context and the platform's one-line list item layout.
		favoritesList.setAdapter(new ArrayAdapter((Context) parentActivity, android.R.layout.simple_list_item_1, optNames));
				
		addressField.setAutoMoveToTop(false);
		addressField.setText("www.");
		addressField.moveToBottom();
		setFocusOnShow(addressField);
		
		super.onStart();
	}


	/**
	 * Asks for confirmation before deleting. Answering no does nothing and leaves the dialog open.
	 */
	private void clearFavorites() {
		
		DialogInterface.OnClickListener yesButtonAction = new DialogInterface.OnClickListener() {
			 
			 
	         public void onClick(DialogInterface dialog, int whichButton) {
	        	 		        	 
	        	// Clears the table, closes the helper and dismisses, so the list is rebuilt on the
	        	// next start.
	        	db.clearFavorites();
	        	db.close();
	        	
	        	dismiss();
	         }
		};
		
		messageBox(0, 
				    "", 
				    context.getString(R.string.web_address_clearfavoritesconfirmation), 
				    context.getString(android.R.string.yes), context.getString(android.R.string.no), 
				    yesButtonAction, 
				    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} },
				    true);
	}
	
	/**
	 * Filled by loadFavorites. Its indexes are list positions minus two.
	 */
	private Vector<WebFavorite> favoriteItems = new Vector<WebFavorite>();
	
	/**
	 * Created in the constructor before any listener can use it.
	 */
	private FavoritesDatabase db = null;
}
