/*
 * Reads and writes plain text notes, loading large notes in stages. readBeginningOfFile opens a
 * reader held in a field and reads whole lines until the text reaches initLimit characters.
 * readNextLineOfFile then continues from that same reader, one line per call, until it returns
 * null and closes it. readFileComplete and readFilefailed record this state for callers, and
 * closeReader ends it. writeFile replaces the named file in the directory with the given text.
 */
package es.cylatro.android.app.ma.files;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class MAFilesTxt extends MAFileManager {
	
	
	private boolean readFileComplete = true;
	private boolean readFilefailed = false ;
	private int initLimit=10000;
	private int maxSizeFile=1000000;
	private BufferedReader br=null;

	public MAFilesTxt(String directory, String title) {
		super(directory, title);
	}
	
	public MAFilesTxt(String directory, String title, int format) {
		super(directory, title, format);
	}


	public int getInitLimit() {
		return initLimit;
	}

	public void setInitLimit(int initLimit) {
		this.initLimit = initLimit;
	}

	public int getMaxSizeFile() {
		return maxSizeFile;
	}

	public void setMaxSizeFile(int maxSizeFile) {
		this.maxSizeFile = maxSizeFile;
	}

	public boolean isReadFileComplete() {
		return readFileComplete;
	}

	public void setReadFileComplete(boolean readFileComplete) {
		this.readFileComplete = readFileComplete;
	}

	public boolean isReadFilefailed() {
		return readFilefailed;
	}

	public void setReadFilefailed(boolean readFilefailed) {
		this.readFilefailed = readFilefailed;
	}

	/**
	 * Compares the file length in bytes with maxSizeFile, which defaults to 1000000.
	 */
	public boolean isReadable(){
		boolean isReadable=true;
		File file = this.getFile();
		if (file.length()>maxSizeFile){
			isReadable=false;
			Log.e("Files", "Text files cannot be larger than 1 mb");
		}else{
			isReadable=true;
		}
		return isReadable;
	}
	
	public String readBeginningOfFile(){
		String t ="";
		try {
			readFilefailed = false;
			File file = new File(this.getDirectoryFile(), this.getName());
			 br = new BufferedReader(
						new InputStreamReader(new FileInputStream(file)));
			 
			 String tAux =br.readLine();
			t = tAux;
			Log.e("Notes", "t after first beginning read: " + t);
			// Check the limit before reading so no line is dropped when stopping early
			while ( t != null && t.length()< initLimit &&
					( tAux = br.readLine() ) != null) { 
				t = t.concat(System.getProperty("line.separator")); 
				t = t.concat(tAux); 
			} 
			// tAux is null only when readLine reached the end of the file. If the loop stopped on
			// the limit, tAux still holds the last line, so the reader stays open.
			readFileComplete=(tAux==null);
			if(readFileComplete)
				closeReader();
			
		} catch (Exception e) {
			Log.e("Notes","Error reading beginning of file : "+e);
			readFilefailed=true;
		}
		return t;		
	}
		
public String readNextLineOfFile(){
	String t =null;
	// Unless readBeginningOfFile left the reader open, the flag is true and this returns null at
	// once.
	if(!readFileComplete){
		try {
			t = br.readLine();
			if(t == null){
				closeReader();
			}else
				t = System.getProperty("line.separator").concat(t); 
		
		} catch (Exception e) {
			Log.e("Notes","Error reading next line : "+e);
			readFilefailed=true;
			t = null;
		}
	}
	return t;
}
	public void closeReader(){
		try {
			// The flag is set before closing, so readNextLineOfFile stops returning lines even if
			// close throws.
			readFileComplete =true;
				if(br!=null)
					br.close();
		}  catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String readCompleteFile() {
		String t = "";
		 
		try { 
			readFilefailed = false;
			File file = this.getFile(); 
			 br = new BufferedReader(
					new InputStreamReader(new FileInputStream(file)));
			 
			 String tAux =br.readLine();
			// On an empty file t stays null and the loop is skipped, so null is returned rather
			// than an empty string.
			t = tAux;
	
			while ( ( tAux = br.readLine() ) != null ) { 
				t = t.concat(System.getProperty("line.separator")); 
				t = t.concat(tAux); 
			} 
			br.close();
			
		} catch (Exception e) {
			readFilefailed=true;
		}
		return t;
	}

	@Override
	public void openFile(Context c, String packageName,String text) {
		
	}
	
	public boolean writeFile(String nameNoteFile,String textFile){
		boolean written = false;
		try {
			if(MAExplorer.isExternalStorageAvailable() ){
				File file = new File (getDirectoryFile(), nameNoteFile);
				// Without append mode the file is truncated and fully replaced. False is returned
				// when storage is unavailable or the write throws.
				OutputStreamWriter outw = new OutputStreamWriter(new FileOutputStream(file));
				outw.write(textFile);
				outw.close();
				written= true;
			}else{
				written= false;
			}	
		} catch(Exception e){
			Log.e("Files","Exception in function writeFile. " + e); // Something went wrong
		}
		return written;
		
	}
}
