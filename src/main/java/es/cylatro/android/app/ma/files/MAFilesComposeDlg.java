package es.cylatro.android.app.ma.files;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Activity dialog for composing a text note.
 * Shows a edittext field with a save and cancel button.
 * When the name of the file is received it will save the content of the text box into the corresponding file.
 * If cancel is pressed or back button pressed will check if there is unsaved data and delete the lose files
 * that where created with names as default or autosave ones.
 * 
 * **/
public class MAFilesComposeDlg extends AccessibleStandardActivity {
	
	
	private static final String LOG_TAG = "Files";
	private MAFilesTxt currentFile=null;
	private SpeechClient speechClient = null;
	private String text = "";
	private String concatText = "";
	private boolean textChanged = false;
	private EditText textBox = null;
	private String nameNoteValue = null;
	private String tmpName = null;
	private String defaultNoteValue = null;
	private int defaultNoteNumber = 1;
	private String autoSaveNoteValue = null;
	private String baseName=null;
	private boolean autoSaved=false;
	private Timer autoSaveTimer=null;
	
	/**
	 * Sets up the note from a name and directory. A non-empty name opens that file and reads only
	 * its first part. A file over the size limit shows a notice instead and is treated as a new
	 * unnamed note. An empty or null name always leaves nameNoteValue null, so the first save asks
	 * for a name.
	 */
	private void init(String nameNote,String pathCreation){
		String t = "";
		if (nameNote != null && nameNote.compareTo("") != 0){
			nameNoteValue=nameNote;
			try {
				currentFile = new MAFilesTxt(pathCreation,nameNoteValue );
				if(currentFile.isReadable()){
					t=currentFile.readBeginningOfFile();
				}else{
					t = getString(R.string.files_fileTooLarge);
					Log.e(LOG_TAG,t);
					if(speechClient != null) 
						speechClient.speakAnnounce(1, t);
					nameNoteValue=null;
				}

			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception reading txt " + e); 
			} 
		}

		// This runs when the name was empty or the constructor threw. The empty-title file object
		// still carries the directory that later default-name lookups and writes use.
		if (currentFile==null) {

			currentFile = new MAFilesTxt(pathCreation,"");

		} 		

		if (t != null) { 
			text = t; 
		} 

		textBox.setText(text); 
		textBox.setSelection(0);
		// Both names are looked up before any save. Exit can then delete them even if the user
		// never saved under them.
		autoSaveNoteValue = defaultNameFinder(getString(R.string.files_autoSaveName));
		if (nameNoteValue==null||nameNoteValue.compareTo("")==0){
			defaultNoteValue=defaultNameFinder(getString(R.string.files_defaultName));
			nameNoteValue=null;
		}

	}

	/**
	 *Initializer creates edittext and buttons and their listeners.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.files_new_file); 
		textBox = (EditText)findViewById(R.id.files_message);

		textBox.setText("");

		this.speechClient = getSpeechClient();

		/*
		 * If we have been called with a bundle, it should be a saved real file, if not
		 * check intent
		 */
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) { 

			init(extras.getString("nameNote"),extras.getString("createPath")); 
		} else { 
			/*
			 * If it is an intent, it should be a file
			 */
			try { 
				Uri uriPath = getIntent().getData(); 
				// Only file: URIs are accepted. Any other scheme, or a null URI, lands in the
				// catch below and opens an empty note in the external storage notes folder.
				if (uriPath.getScheme().compareToIgnoreCase("file") != 0) throw new FileNotFoundException(); 
				String path = uriPath.getPath(); 
				int indexPath = path.lastIndexOf("/");
				// Splits the path at the last slash. For example, "/sdcard/Notes/a.txt" gives name
				// "a.txt" and directory "/sdcard/Notes".
				init(path.substring(indexPath+ 1),path.substring(0,indexPath)); 
			} catch (Exception e) { 
				Log.e(LOG_TAG, "Exception getting data from intent: " + e); 
				init("",Environment.getExternalStorageDirectory()
						.getAbsolutePath()+ getString(R.string.files_PathText)); 
			} 
		}

		final Button buttonSave = (Button)findViewById(R.id.files_SaveBtn); 
		// Save stays disabled until the background reader has loaded the rest of the file. A save
		// before then would write a truncated copy.
		buttonSave.setEnabled(false);
		buttonSave.setText("Loading..."); 

		buttonSave.setOnClickListener(new View.OnClickListener(){ 

			public void onClick(View v) { 
				text = textBox.getText().toString();
				
					if (nameNoteValue==null){
						setNameNoteValueSave();
					} else{
						synchronized (text) { 
							writeNoteFile(0);
						}
					}
				}
			
		});

		Button buttonCancel = (Button)findViewById(R.id.files_CancelBtn); 

		buttonCancel.setOnClickListener(new View.OnClickListener(){ 

			public void onClick(View v) { 

				exitFunction(false);
			}  
		});

		/*
		 * Add the text to the edit view in a different thread
		 */ 
		new Thread(new Runnable() { 
			public void run() { 
				String tAux = "";
				concatText = "";
				while((tAux=currentFile.readNextLineOfFile())!= null){
					concatText = concatText.concat(tAux);
				}

				runOnUiThread(new Runnable(){
					public void run() { 

						Log.e("Notes", "Concating to text");
						if (text != null) { 
							text = text.concat(concatText); 
						}

						Log.e("Notes", "Appending final of the file to texbox");
						if (textBox != null) { 
							textBox.append(concatText); 
						}
						if(currentFile.isReadFilefailed()){
							buttonSave.setText(R.string.files_FileLoadError); 
							MAFilesComposeDlg.this.speechClient.speakAnnounce(10000,getString(R.string.files_FileLoadError)); 
						}else{	
							buttonSave.setEnabled(true);
							buttonSave.setText(R.string.files_SaveBtnText); 

							if (textBox != null) { 
								// The watcher is added only after the append. Loading text into
								// the box therefore never counts as an unsaved change.
								textBox.addTextChangedListener(new TextWatcher(){
									public void afterTextChanged(Editable s) {
										
									}

									public void beforeTextChanged(CharSequence s,int start, int count, int after) { 

									}

									public void onTextChanged(CharSequence s,int start, int before, int count)  { 
										textChanged = true; 
									} 
								}); 
							}
							// The autosave period resource is used as both the first delay and the
							// repeat interval, in milliseconds. It must parse as an integer. A note
							// already closed or destroyed gets no timer, as none would cancel it.
							if (!isFinishing() && !isDestroyed()) {
								autoSaveTimer= new Timer();
								autoSaveTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										timerMethod();

									}

								},Integer.parseInt(getString(R.string.files_autoSavePeriod)),Integer.parseInt(getString(R.string.files_autoSavePeriod)));
							}
						}	
					} 
				});
			}
		}).start();
	}
	
			/**
			Called periodically by the auto-save timer to check for textChanged and do autoSave.
	 		*/
			private void timerMethod()
			{
				//This method is called directly by the timer
				//and runs in the same thread as the timer.

				//We call the method that will work with the UI
				//through the runOnUiThread method.
				this.runOnUiThread(autoSaveTick);
			}

			/**
			 * Runs on the UI thread, because it reads the EditText. It writes only when the text
			 * changed since the last write.
			 */
			private Runnable autoSaveTick = new Runnable() {
				public void run() {
					
							if(textChanged){
								text = textBox.getText().toString();		      
				              	synchronized (text) { 
									writeNoteFile(1);
				              	}
							}	
				}
			};


			/**
			Looks for current files with specified name in current path to asign a defult number to this name. 
			@param baseNameValue The name of the file to look for with no extensions.
			@return A string with the file name and extension.
			 */
			private String defaultNameFinder(final String baseNameValue) {
				String defaultNoteValueTmp=null;
				this.baseName=baseNameValue;
				if(MAExplorer.isExternalStorageAvailable() || MAExplorer.isExternalStorageReadOnly()) {
					File directory = new File(currentFile.getDirectoryFile());

					if (directory.exists()) {
						//Looping through all the current files that start with same baseNameValue and bigger number to find the last number being used. 
						defaultNoteValueTmp=baseName;
						String [] fileList = directory.list(new FilenameFilter(){
							public boolean accept(File dir, String filename)
							{			
									// The base name is used as part of a regex, so it should not
									// contain regex metacharacters.
									if( Pattern.matches(baseName+"\\d+.txt", filename)){
											String []nameParts =filename.split(baseName);
											String []numberParts =nameParts[1].split(".txt");
											if(defaultNoteNumber < Integer.parseInt(numberParts[0])){
												defaultNoteNumber=Integer.parseInt(numberParts[0]);					
											}
										return true;
									}else
										return false;
								
							}});	
						
						// When no file matches, the counter stays at 1, giving base + "1.txt".
						if(fileList != null && fileList.length > 0){
							defaultNoteNumber++;
						} 
						defaultNoteValueTmp=defaultNoteValueTmp+defaultNoteNumber;
						defaultNoteValueTmp=defaultNoteValueTmp+".txt";

					}else{
						defaultNoteValueTmp=baseName+"1.txt";
					}
				}
				defaultNoteNumber=1;
				return defaultNoteValueTmp;
			}

			/**
			Method to prompt the name for the file. 
			 */
			
			private void setNameNoteValueSave() {
				accessibleActivityUtil.messagePrompt(0, getString(R.string.files_activity_name_files), getString(R.string.files_SaveName), getString(android.R.string.ok), getString(android.R.string.cancel),
						new AccessibleActivityUtil.TextPromptListener() {
					public void onPromptResult(String result) {
						tmpName=result;
						synchronized (text) { 
							writeNoteFile(0);

						}
						return;
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}						
				}, true, defaultNoteValue);
				
			}	
			
			
			/**
			Writes the current textBox text into file. 
			@param autosave indicates wether it is a auto save (1) or just a save (0) method call.
			 */

			private void writeNoteFile(final int autosave) {
				String nameNoteValueTmp = tmpName;
				if (nameNoteValue==null){
					if(nameNoteValueTmp==null){
						nameNoteValueTmp=defaultNoteValue;
					}else if(nameNoteValueTmp.compareTo("")==0){
						nameNoteValueTmp=defaultNoteValue;
					}else if (nameNoteValueTmp.length()<Integer.parseInt(getString(R.string.files_maxFilenamePath))){
						nameNoteValueTmp=nameNoteValueTmp.trim();
						if(nameNoteValueTmp.endsWith(".txt") ){
							nameNoteValue=nameNoteValueTmp;
						}else{
							nameNoteValueTmp+=".txt";
							nameNoteValue=nameNoteValueTmp;
						}
					}else{
						nameNoteValueTmp=defaultNoteValue;
						Log.e("Notes", "Note Name to large!");
					}
				}else if(autosave==1){
					nameNoteValueTmp=autoSaveNoteValue;
					autoSaved=true;
				}else{
					nameNoteValueTmp=nameNoteValue;
					autoSaved=false;
				}

				if (! currentFile.writeFile(nameNoteValueTmp, text)) { 
					unableToWrite(nameNoteValue, text); 
				}else{
					speechClient.speakAnnounce(10000, getString(R.string.files_FileSaved)); 
					// Only a written note counts as saved. After a failed write the edits stay
					// unsaved, so exit asks before discarding them and the timer tries again.
					textChanged = false;
				}
			}


			private void unableToWrite(String n, String textData) {
				Log.e(LOG_TAG, "Unable to write, not handled: " + n + " - " + textData); 
			}

			/**
			The autosave timer ends with the note, however it is closed.
			 */
			@Override
			public void onDestroy() {
				if (autoSaveTimer!=null)
					autoSaveTimer.cancel();
				super.onDestroy();
			}

			/**
			Calls exit function when back button is pressed. 
			 */

			@Override
			public void onBackPressed() {
				exitFunction(true);
			}

			/**
			Checks if there is unsaved data and deletes default name and autosave names for the file. Closes the buffered reader and makes the variables null.
			@param backButton indicates wether the exit comes from the back button or from the cancel button.
			 */

			private void exitFunction(final boolean backButton) {
				// Exits without asking only when nothing is unsaved and no autosave is pending. It
				// also requires that the note has a name, shows the too-large notice, or is empty.
				// Otherwise the user must confirm discarding changes.
				if(!textChanged && !autoSaved&& (nameNoteValue!=null || textBox.getText().toString().compareTo(getString(R.string.files_fileTooLarge))==0 ||textBox.getText().toString().compareTo("")==0)){
					// Removes the generated default-name file unless the user saved the note under
					// that same name.
					if(defaultNoteValue!=null && !defaultNoteValue.equals(nameNoteValue) && MAExplorer.isExternalStorageAvailable()){
						File file = new File (currentFile.getDirectoryFile(), defaultNoteValue);
						if(file.exists())
							file.delete();
					}
					
				if(autoSaveNoteValue!=null){
					File autoSaveFile = new File (currentFile.getDirectoryFile(), autoSaveNoteValue);
					if(autoSaveFile.exists())
						autoSaveFile.delete();
				}
					if(currentFile!=null)
						currentFile.closeReader();
						text = null;
						nameNoteValue=null;
						defaultNoteValue=null;
						defaultNoteNumber=1;
						textChanged=false;
						// The timer is cancelled after textBox is nulled. An autosave tick queued
						// in between would find a null box.
						textBox=null;
						if (autoSaveTimer!=null)
							autoSaveTimer.cancel();
					Intent intent = new Intent(); 
					setResult(RESULT_OK, intent); 
					if (backButton)
						super.onBackPressed();
					else
						finish();
					
				}else{
					accessibleActivityUtil.messageBox(0, getString(R.string.files_activity_name_files), getString(R.string.files_DiscardChanges), getString(android.R.string.ok), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(defaultNoteValue!=null && !defaultNoteValue.equals(nameNoteValue) && MAExplorer.isExternalStorageAvailable()){
								File file = new File (currentFile.getDirectoryFile(), defaultNoteValue);
								if(file.exists())
									file.delete();
							}
							if(autoSaveNoteValue!=null){
								File autoSaveFile = new File (currentFile.getDirectoryFile(), autoSaveNoteValue);
								if(autoSaveFile.exists())
									autoSaveFile.delete();
							}
							if(currentFile!=null)
								currentFile.closeReader();
							text = null;
							nameNoteValue=null;
							defaultNoteValue=null;
							defaultNoteNumber=1;
							textChanged=false;
							textBox=null;
							if (autoSaveTimer!=null)
								autoSaveTimer.cancel();
							Intent intent = new Intent(); 
							setResult(RESULT_OK, intent); 
							if (backButton)				
								MAFilesComposeDlg.super.onBackPressed();
							else
								finish();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}						
					}, true);
					
				}
				
			}
}
