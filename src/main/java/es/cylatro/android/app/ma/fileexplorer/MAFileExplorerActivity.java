/*
 * Shows the file explorer layout, then hands off to MAFilesActivity in another package and closes
 * itself. A launch failure is only logged.
 */
package es.cylatro.android.app.ma.fileexplorer;

import android.content.Intent;
import android.util.Log;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;

public class MAFileExplorerActivity extends AccessibleStandardActivity {
    
	@Override
	protected void ActivityPreInitialize() {
		
		setInitializationIcon(R.drawable.fileexplorer_icon);		
		
	}

	@Override
	protected void ActivityDestroy() {
		// Do nothing
		
	}

	@Override
	protected void ActivityBuildUI() {
		
		setContentView(R.layout.fileexplorer);

		try {
			
 		    Intent myIntent;
 		    
			myIntent = new Intent();
 		    myIntent.setClassName("es.cylatro.android.app.ma.files", 
 		                          "es.cylatro.android.app.ma.files.MAFilesActivity");  
 		    
 		    // The flag is sent as the String "no", not as a boolean extra.
 		    myIntent.putExtra("onlyNotes", "no");
 		    
			startActivity(myIntent);
			
			// Reached only if startActivity did not throw, so on failure this activity stays open
			// showing its layout.
			finish();
			
		} catch (Exception e) {

			Log.e("Explorer", "Exception launching explorer: " + e);

		}		
	}	
	
}
