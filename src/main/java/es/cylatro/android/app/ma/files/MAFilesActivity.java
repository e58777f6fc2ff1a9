/*
 * Browses a directory on external storage in an accessible list, either as a notes browser or as a
 * general file explorer, depending on the "onlyNotes" extra. ActivityPreInitialize chooses the
 * starting path and builds the MAExplorer. ActivityBuildUI inflates the layout and calls
 * setListAdapter, which lists the explorer's current directory again, installs a new adapter,
 * updates the path header and announces the directory by speech. List clicks and quick-menu
 * commands go through detectFileToOpen or the explorer's file operations, and each change to the
 * directory is followed by setListAdapter so the list matches the explorer's state. The filter box
 * narrows the adapter through a TextWatcher, which is detached on exit, on back at the top level,
 * and on destroy.
 */
package es.cylatro.android.app.ma.files;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.io.File;
import java.util.ArrayList;

public class MAFilesActivity extends AccessibleListActivity {
	
	/**
	 * Command ids passed to the quick menu through addOption and received back in
	 * ActivityQuickMenuOptionSelected; they only need to differ from one another.
	 */
	private static final int COMMAND_NEW_FILE = 2;
	private static final int COMMAND_OPEN_FILE = 3;
	private static final int COMMAND_RENAME_FILE = 4;
	private static final int COMMAND_DELETE_FILE = 5;
	private static final int COMMAND_CREATE_DIR = 6;
	private static final int COMMAND_RENAME_DIR= 7;
	private static final int COMMAND_DELETE_DIR= 8;
	private static final int COMMAND_EXIT = 9;
	
	/**
	 * Holds the current directory that every handler reads and moves, so all navigation and file
	 * operations work relative to it.
	 */
	MAExplorer explorer = null;
	MAFilesListAdapter adapter = null;
	/**
	 * Replaced by each setListAdapter call with a fresh listing of the explorer's current
	 * directory.
	 */
	ArrayList<MAFileManager> ls = null;
    protected AccessibleEditView filterText = null;
	AccessibleListView lview = null;
	/**
	 * Stays true when the intent has no extras, so the notes mode is the default.
	 */
	boolean isNotesApp = true;
	String appName = null;
	
	protected TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// A non-empty query filters the adapter; clearing the box filters with "" so the full
		// listing comes back.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0){
				adapter.getFilter().filter(s);
				adapter.setNotifyOnChange(true);
				adapter.notifyDataSetChanged();
			}else{
				adapter.getFilter().filter("");
			}
		}
	};	


	@Override
	protected void ActivityPreInitialize() {	
		String initialPath = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String onlyNotes = extras.getString("onlyNotes");
			if(onlyNotes == null || onlyNotes.compareTo("") == 0) {
				isNotesApp = true;
			}else{
				isNotesApp = false;
			}
			
			try {
				initialPath = extras.getString("path");
				if(initialPath != null && initialPath != ""){
					Log.e("Files", "initialPath is " + initialPath);
					File auxtest = new File(initialPath);
					// A requested path that does not exist is dropped, so the mode's default path
					// is used instead.
					if(!auxtest.exists()) {
						initialPath = null;
						Log.e("Files", "Requested path not existing ");
					}
				}
			}catch (Exception e) {Log.e("Files", "Error gettin initialPath"); initialPath=null;}
		}
		
		String appPath = null;
		if(isNotesApp) {
			setInitializationIcon(R.drawable.files_icon);
			// The resource text is appended directly to the external storage root with no
			// separator added.
			appPath = Environment.getExternalStorageDirectory() + getString(R.string.files_PathText);
		}else{
			setInitializationIcon(R.drawable.files_fileexplorer_icon);
			appPath = Environment.getExternalStorageDirectory() + getString(R.string.files_firstPath);
		}
		
		appName = isNotesApp?getString(R.string.files_activity_name_files):getString(R.string.files_activity_name_fileexplorer);
		
		// A valid "path" extra overrides the mode's default directory.
		if(initialPath != null) appPath = initialPath;
		explorer = new MAExplorer(appPath);
		explorer.setResources(getResources());

		// If the directories cannot be created, browsing starts at the external storage root
		// instead.
		if(!explorer.createDirectories(appPath)){
			Log.e("Files", "Error creating Files directories");
			explorer.setDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
	}
	
	@Override
	protected void ActivityDestroy() {
		if (filterText != null){
			filterText.removeTextChangedListener(filterTextWatcher);
		}
	}	
	
	@Override
	protected void ActivityBuildUI() {
		if(isNotesApp){
			setTitle(getString(R.string.files_activity_name_files));
			setContentView(R.layout.files);
		}else{
			setTitle(getString(R.string.files_activity_name_fileexplorer));
			setContentView(R.layout.explorer);
		}
		
		// Check if the External SDCard is here
		if(!MAExplorer.isExternalStorageAvailable()){
		    // Without external storage, the only button closes the activity.
		    accessibleActivityUtil.messageBox(
				0,
				appName,
				getString(R.string.files_nosdcardWarnMsg),
				getString(android.R.string.ok), null, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
				    	// Calls the base onBackPressed directly, skipping this class's override,
				    	// which would otherwise try to walk up the directory tree.
				    	MAFilesActivity.super.onBackPressed();
					}
				},
				null,
				true);
		}

		// lview must be assigned before setListAdapter runs, because that method installs the
		// adapter and click listener on it.
		lview = (AccessibleListView)getListView();
		
		if(isNotesApp){
			Button newFileButton = (Button) findViewById(R.id.files_new_file_btn);
			newFileButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					newNote();
				}
			});
		}
		
		setListAdapter();
		
		//enable filter text box
		filterText = (AccessibleEditView) findViewById(R.id.files_detail_filtertext);
		// The filter box is optional in the layout, so the watcher is only attached when the view
		// exists.
		if(filterText != null) filterText.addTextChangedListener(filterTextWatcher);
		
	}
	
	/**
	 * When the listing is null or empty, nothing is replaced: the old adapter, header and listener
	 * stay as they were.
	 */
	private void setListAdapter(){
		ls = explorer.listDirectory(isNotesApp);
        if(ls != null && ls.size()>0){
	        adapter = new MAFilesListAdapter(this,  R.layout.files_listview_itemsrow, ls, getResources());
	        TextView currentViewPath = (TextView) findViewById(R.id.files_txtHeader);
	        currentViewPath.setText("Path: " + explorer.getDirectoryPath());
	        
			SpeechClient speechClient = getSpeechClient();
			if (null != speechClient)  {
		        // Stops any speech on channel 1 first, so the new announcement of the path and
		        // first entry is not queued behind old text.
		        speechClient.stop(1);
		        speechClient.speakAnnounce(1, explorer.getDirectoryPath() + ", " + ls.get(0).toString());
	        }
	        
			lview.setAdapter(adapter);
			
			lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Negative ids are skipped, so only real adapter rows open anything.
					if (id > -1) {
						MAFileManager selectedFM = (MAFileManager)parent.getItemAtPosition(position);	
						detectFileToOpen(selectedFM);
					}
				}
			});
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i("Notes", "onActivityResult request and result codes: " + requestCode + " " + resultCode);
		refreshDirectory();

        setListAdapter();
	}
	
	/**
	 * Opens the compose screen in the current directory with an empty name and empty content,
	 * which marks a new note; request code 1 brings control back to onActivityResult.
	 */
	private void newNote(){
		try{
		    Intent myIntent = new Intent();
		    myIntent.setClassName(getApplicationContext().getPackageName(), MAFilesComposeDlg.class.getName());
		    myIntent.putExtra("createPath",explorer.getDirectory().getAbsolutePath());
		    myIntent.putExtra("nameNote", "");
		    myIntent.putExtra("readNote", "");
			startActivityForResult(myIntent, 1);
		}catch(Exception e){
			Log.e("Files", "Exception launching intent MAFilesComposeDlg: " + e);
		}
	}

	public void detectFileToOpen(final MAFileManager selectedFM){
	    
		// Format 1 is a directory, 2 is a note opened in the compose screen, and any other value
		// is handed to an external viewer.
		switch(selectedFM.getFormatFile()){

		case 1:	//opening directories
			if(selectedFM.getName().compareTo("..") == 0){
				// Going up from the external storage root needs a confirmation; Cancel leaves the
				// directory unchanged.
				if(explorer.getDirectoryPath().compareTo(Environment.getExternalStorageDirectory().getAbsolutePath()) == 0){
					
					accessibleActivityUtil.messageBox(
						0,
						 appName,
						 getString(R.string.files_warningUnsafeDirectoryMsg),
						 getString(android.R.string.ok), getString(android.R.string.cancel), 
						 new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// Clearing the filter fires onTextChanged with an empty query
								// before the new listing is installed.
								filterText.setText("");
							    explorer.goUp();

								setListAdapter();
							}
						 },
						 new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
						    	return;
							}
						 },
						 true);
				}else{
					filterText.setText("");
				    explorer.goUp();
					setListAdapter();
				}

			}else{
			    // The child path is built by joining the current directory and the entry name with
			    // "/".
			    explorer.setDirectory(explorer.getDirectory() + "/" + selectedFM.getName());

				setListAdapter();
				// Here the filter is cleared after the new adapter is set, so the empty query is
				// applied to the new listing.
				filterText.setText("");
			}
			break;
		case 2:	//opening notes
				
			openFile(selectedFM.getName());

			break;
		default:

			//open with an external application once the user is warned
			Runnable r = new Runnable() {
				public void run() {

					File androidOpen = selectedFM.getFile();
					if(androidOpen.exists()) {
						Uri path = Uri.fromFile(androidOpen);
						Intent openIntent =new Intent(android.content.Intent.ACTION_VIEW);
						// MimeTypeMap returns null for an unknown extension, so the intent then
						// carries the file URI with no type.
						String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(selectedFM.getExtension());
						openIntent.setDataAndType(path, mimetype);
						openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try{
							startActivity(openIntent);
						} catch (ActivityNotFoundException e) {
							Log.e("Files", "No application available for this file.");
						}
					}
				}
			};
		    accessibleActivityUtil.warnExitOutside(r);
		
			break;
		}
	}
	
	/**
	 * Unlike newNote, this sends the existing note's name and no content extra, so the compose
	 * screen opens that file in the current directory.
	 */
	public void openFile(String name){
		try{
		    Intent myIntent = new Intent();
		    myIntent.setClassName(getApplicationContext().getPackageName(), MAFilesComposeDlg.class.getName());
		    myIntent.putExtra("createPath", explorer.getDirectoryPath());
		    myIntent.putExtra("nameNote", name);
			startActivityForResult(myIntent, 1);
		}catch(Exception e){
			Log.e("Files", "OpenFile Intent Launch Exception: " + e);
		}
	}
	/**
	 * These wrappers return the explorer's success flag, but the command handlers ignore it and
	 * always refresh the listing.
	 */
	public boolean newDir(String filename){
		return explorer.createDir(filename);
	}
	
	public boolean renameFile(String oldName, String newName){
		return explorer.renameFile(oldName, newName);
	}
	
	public boolean deleteNote(String filename){
		return explorer.deleteNote(filename);
	}
	
	public void refreshDirectory(){
		explorer.refreshDirectory();
	}
	
	
	@Override
	public boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		MAFileManager selectedFM;
		AccessibleListView lv = (AccessibleListView)getListView();
		int nSelPos;		
		
		if(lv != null){
			nSelPos = lv.getSelectedItemPosition();
			if(nSelPos != AdapterView.INVALID_POSITION){
				try {
					selectedFM = (MAFileManager)lview.getItemAtPosition(nSelPos);
					if(selectedFM != null){
						if(isNotesApp) quickMenu.addOption(COMMAND_NEW_FILE, getString(R.string.files_command_new_file));
						quickMenu.addOption(COMMAND_OPEN_FILE, getString(R.string.files_command_open));
						quickMenu.addOption(COMMAND_CREATE_DIR, getString(R.string.files_command_create_dir));
						
						if (selectedFM.getName().compareTo("..") != 0){
							if (selectedFM.getFormatFile() != 1){
								quickMenu.addOption(COMMAND_RENAME_FILE, getString(R.string.files_command_rename_file));
								quickMenu.addOption(COMMAND_DELETE_FILE, getString(R.string.files_command_delete_file));
							}else{
								quickMenu.addOption(COMMAND_RENAME_DIR, getString(R.string.files_command_rename_dir));
								quickMenu.addOption(COMMAND_DELETE_DIR, getString(R.string.files_command_delete_dir));
							}
						}
					}
				}
				catch(Exception e) { }			
			}
		}
		
		// Always returns true, so the menu is shown even when no row-specific options were added.
		return true;
	}	
	
	 /**
	  * Runs after the row-specific options, so Exit is always the last entry.
	  */
	 @Override protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu quickMenu){
		quickMenu.addOption(COMMAND_EXIT, getString(R.string.files_command_exit));
	 }
	
	@Override
	public void onBackPressed(){
		// Back moves up one level unless the current directory is the external storage root or
		// "/"; at those points it detaches the watcher and leaves the activity.
		if(explorer.getDirectoryPath().compareTo(Environment.getExternalStorageDirectory().getAbsolutePath()) != 0 && explorer.getDirectoryPath().compareTo("/") != 0){
		    explorer.goUp();
			setListAdapter();
			filterText.setText("");
		}else{
			filterText.removeTextChangedListener(filterTextWatcher);
			super.onBackPressed();
		}
	}
	
	@Override
	public void ActivityQuickMenuOptionSelected(final int id) {
		switch (id) {
		case COMMAND_NEW_FILE:
			newNote();
			break;
		case COMMAND_OPEN_FILE:
			AccessibleListView lv = (AccessibleListView)getListView();
			
			if(lv != null){
				int nSelPos = lv.getSelectedItemPosition();
				Log.e("Files", "nselpos "+ nSelPos);
				MAFileManager selectedFM = (MAFileManager)lv.getItemAtPosition(nSelPos);
				detectFileToOpen(selectedFM);
			}
			
			break;
		case COMMAND_RENAME_DIR:
		case COMMAND_RENAME_FILE:{
				AccessibleListView renameListView = (AccessibleListView)getListView();
				
				if(renameListView != null){
					int nSelPos = renameListView.getSelectedItemPosition();
					// The prompt is pre-filled with the current name, and the old name is captured
					// now because the selection can change before the prompt returns.
					final MAFileManager selectedFM = (MAFileManager)renameListView.getItemAtPosition(nSelPos);
					final File toRenameFile = selectedFM.getFile();
					
				    accessibleActivityUtil.messagePrompt(
				    		0, 
							appName, 
							getString(R.string.files_RenameMsg),
							getString(android.R.string.ok),
							getString(android.R.string.cancel),
							new AccessibleActivityUtil.TextPromptListener() {
								
								@Override
								public void onPromptResult(String result) {
									// The new name is trimmed and cut to the length given by a
									// string resource; for example, with a limit of 20, a
									// 25-character name keeps its first 20 characters. An empty
									// answer falls back to the old name.
									String s = result.trim();
									if (s.length()>Integer.parseInt(getString(R.string.files_maxFilenamePath))){
										s= s.substring(0, Integer.parseInt(getString(R.string.files_maxFilenamePath)));
									}else if (s.length() < 1){
										s = selectedFM.getName();
									}
									
									renameFile(toRenameFile.getName(), s);
									refreshDirectory();
									setListAdapter();									
								} 
							}, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}
							},
							true, 
							selectedFM.getName()
					); 
					
					
					
				}
			}
			break;
		case COMMAND_DELETE_FILE:
			AccessibleListView deleteFileListView = (AccessibleListView)getListView();
			
			if(deleteFileListView != null){
				int nSelPos = deleteFileListView.getSelectedItemPosition();
				Log.e("Files", "nselpos "+ nSelPos);
				MAFileManager selectedFM = (MAFileManager)deleteFileListView.getItemAtPosition(nSelPos);
				// Only the name is captured; the delete runs against the explorer's current
				// directory once OK is pressed.
				final String deleteNameFile = selectedFM.getName();
				
				accessibleActivityUtil.messageBox(
						0, 
						appName, 
						getString(R.string.files_deleteFileMsg),
						getString(android.R.string.ok), getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								deleteNote(deleteNameFile);
								refreshDirectory();		
								setListAdapter();
							}
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						},
						true
					);
				
				

			}
			
			break;
			
		case COMMAND_CREATE_DIR:
			accessibleActivityUtil.messagePrompt(
					0, 
					appName, 
					getString(R.string.files_newDirectoryMsg),
					getString(android.R.string.ok),
					getString(android.R.string.cancel),
					new AccessibleActivityUtil.TextPromptListener() {
						
						@Override
						public void onPromptResult(String result) {
							// The same trimming and length limit as for renaming apply; an empty
							// answer uses the default directory name from resources.
							String s = result.trim();
							if (s.length()>Integer.parseInt(getString(R.string.files_maxFilenamePath))){
								s= s.substring(0, Integer.parseInt(getString(R.string.files_maxFilenamePath)));
							}else if (s.length() < 1){
								s = getString(R.string.files_newDirectory);
							}
							
							newDir(s);
							refreshDirectory();		
							setListAdapter();									
						} 
					}, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					},
					true, 
					getString(R.string.files_newDirectoryhint)
			); 
			break;
			
			
		case COMMAND_DELETE_DIR:
			AccessibleListView deleteDirListView = (AccessibleListView)getListView();
			
			if(deleteDirListView != null){
				int nSelPos = deleteDirListView.getSelectedItemPosition();
				Log.e("Files", "nselpos "+ nSelPos);
				MAFileManager selectedFM = (MAFileManager)deleteDirListView.getItemAtPosition(nSelPos);
				final String deleteNameDir = selectedFM.getName();
				
				accessibleActivityUtil.messageBox(
						0, 
						appName, 
						getString(R.string.files_deleteDirectoryMsg),
						getString(android.R.string.ok), getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// Directories are removed through the same deleteNote call as
								// files, by name within the current directory.
								deleteNote(deleteNameDir);
								refreshDirectory();		
								setListAdapter();
							}
						},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						},
						false
					);
				
				

			}
			
			break;
		case COMMAND_EXIT:
			// The watcher is detached before finishing, matching the other exit paths.
			filterText.removeTextChangedListener(filterTextWatcher);
			finish();
			break;
		default:
			break;
		}
	}	

}
