package es.cylatro.android.app.ma.files;

import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds one current directory as both a path string and a File; goUp and setDirectory keep the two
 * in step.
 */
public class MAExplorer {
	
    private String mDirectory = null;
    private File mFile = null;
    private ArrayList<MAFileManager> filesList = null;
    private ArrayList<MAFileManager> dirsList = null;
    private ArrayList<MAFileManager> resultList = null;
    private Resources resources = null;
    
    public MAExplorer(String path) {
    	
    	mDirectory = path;
    	mFile = new File(path);
        
    }

    
    /**
     * Creates the specified <code>toCreate</code>
     * directory in the current folder.
     * @param toCreate the name of the file to create.
     * @return true if the file has been created, false otherwise.
     */
    public boolean createDir(String toCreate){
    	// The name is joined with "/" without checks, so a name holding separators creates nested
    	// folders.
    	return createDirectories(mDirectory + "/" + toCreate);
    }

    
    /**
     * Create the specified directories.
     * @param toCreate directory to create.
     * @return if the directory has been created.
     */
    public boolean createDirectories(String toCreate){
    	
    	
    	boolean result = true;
    	
    	File newDir = new File(toCreate);
    	
        // An existing path counts as success even if it is a plain file, not a directory.
        if(!newDir.exists() && !newDir.mkdirs()) {
 		
        	Log.e("Explorer", "Couldn't create directories. ");
 		
            result = false;
            
        }
        
        return result;
        
    }

    
    /**
     * Go up from the current position in the directory three.
     * @return the File corresponding to the parent address
     * of the current.
     */
    public File goUp(){
    	
    	File result;
    	
    	// Any cached listing is dropped because the current directory changes.
    	resultList = null;
    	
    	File upperPath = mFile.getParentFile();
    	
        // At the filesystem root there is no parent, so the position stays put and the same File
        // is returned.
        if ( upperPath != null ) {
            mDirectory = mFile.getParent();
            mFile = upperPath;
            result = mFile;
        } else {
        	result = mFile;
        }
        
        return result;
        
    }

    
    /**
     * Returns the list of the files of the current directory.
     * @param isNotesApp: auxiliary variable to establish which apps
     * uses this explorer: Files or Notes.
     * @return the list of files of the current directory.
     */
    public ArrayList<MAFileManager> listDirectory(final boolean isNotesApp) {
    	
        // New lists on every call; the filter below fills dirsList and filesList as a side effect.
        dirsList = new ArrayList<MAFileManager>();
        filesList = new ArrayList<MAFileManager>();
        resultList = new ArrayList<MAFileManager>();

        /**
         * Go through the current folder and analyze  
         * every file to not include hidden files.
         * Furthermore, if the user in the notes terminal, the explorer
         * has to get only the .txt files and the folders.
         * TODO. If the format of the notes is different than
         * .txt files, then the following must change.
         */
        try {
        	
            // Listing needs external storage mounted, read-only or read-write; otherwise an empty
            // list is returned.
            if(isExternalStorageReadOnly() || isExternalStorageAvailable()) {

            	// The String array returned by list() is ignored; only the filter callback's
            	// additions matter.
            	mFile.list(new FilenameFilter() {
            		
            		@Override
            		public boolean accept(File dir, String file) {
            			
            			boolean result = false;
            			
            			File internalFile = new File(dir, file);
            			
            			// Hidden entries are skipped; format 3 (pdf) and format 0 both fall into
            			// the last branch, so in the notes app only directories and .txt files are
            			// kept.
            			if(!internalFile.isHidden()){
            				
            				MAFileManager mafile = new MAFileManager(dir.getAbsolutePath(),file);

            				if(mafile.getFormatFile() == 1){
            				
            					// Add directory.
            					dirsList.add(mafile);

            				}else if(mafile.getFormatFile() == 2){
            				
            					// Add file.
            					filesList.add(mafile);

            				} else {

            					/*
            					 * Unknown format, nor directory neither file:
            					 * only add it if the app is files (not notes) app.
            					 */
            					
            					if (!isNotesApp){
            						
            						// Add file.
            						filesList.add(mafile);
            						
            					} // if (...
            					
              				
            				} // if (...
            				
            				result = true;
            				
            			}
 
            			return result;
            			
            		}
            		
            	});
            	
                // Each group is sorted by name, ignoring case, so folders come before files, each
                // in alphabetical order.
                Collections.sort(filesList);
                Collections.sort(dirsList);

                /*
                 * Not in the root, add the option of Accessible up.
                 */
                if(mFile.getAbsolutePath().compareTo("/") != 0 ){

	                MAFileManager mif = new MAFileManager(getDirectoryPath(),"..",1);
	                mif.setResources(resources);
	                
                	resultList.add(mif);
                }
                
                resultList.addAll(dirsList);
                resultList.addAll(filesList);
                
            }

        }

        catch (Exception e) {
       	
            // On an error the partial resultList built so far is still returned.
            Log.e("Explorer", "readDirectory Exception: " + e);

        }

     	return resultList;
        
    }

    
    /**
     * Discards the current listing.
     */
    public void refreshDirectory(){

    	// Clears the listing so the next listDirectory call rebuilds it.
    	resultList = null;
    	
    }
    
    
    /**
     * Returns the file corresponding to a specific path.
     * @return the file of the current path.
     */
    public File getDirectory(){
    	return mFile;
    }
    
    
    /**
     * Returns current path.
     * @return a <code>String</code> representing current path.
     */
    public String getDirectoryPath(){
    	return mDirectory;
    }

    
    /**
     * Set the directory from a given text path, sets
     * the current file/directory correspondifng to it.
     * @param toSet a <code>String</code> representing the
     * corresponding path.
     * @return <code>true</code> if the path was set
     * correctly, <code>false</code> otherwise.
     */
    public boolean setDirectory(String toSet){
    	
    	boolean result = false;
    	
    	resultList = null;
    	
    	File newDirectory = new File(toSet);
    	
    	// Only an existing directory is accepted; otherwise the current position is kept.
    	if ( newDirectory.isDirectory() ){
    		
    		mDirectory = toSet;
    		mFile = newDirectory;
    		result = true;
    		
    	}
    	
    	return result;
    	
    }
    
    
    /**
     * Set the resources.
     * @param newResources the resources to set.
     */
    public void setResources(Resources newResources){
    	resources = newResources;
    }
    
    
    /**
     * Renames a file. 
     * @param oldName string with the old name. 
     * @param newName string with the new name.
     * @return true if the file exists and a rename was attempted,
     * false otherwise.
     */
    public boolean renameFile(String oldName, String newName){
    	
    	boolean result = false;
    	
    	// A null name throws here; an empty one returns false.
    	if (oldName.length() != 0) {
            	           

            File oldFile = new File (mDirectory, oldName);
            File newFile = new File (mDirectory, newName);
            
            if( oldFile.exists() == true){
         	   // The result of renameTo is ignored, so true only means the old file existed.
         	   oldFile.renameTo(newFile);
         	   
         	   result = true;
         	   
            }           
        }    	
 
    	return result;
    	
    }
    
    
    /**
     * Deletes a folder/file. 
     * @param deleteName the name of the file.
     * @return true if the file exists and a delete was attempted,
     * false otherwise.
     */
    public boolean deleteNote(String deleteName) {
    	
    	boolean result = false;
    	
    	if (deleteName.length() != 0) {
	            	           

	            File deleteFile = new File (mDirectory, deleteName);
	            
	            if( deleteFile.exists() == true){
	         	   
	            	/*
	            	 * First try a plain delete; if it fails (e.g. a
	            	 * directory with content), delete recursively.
	            	 */
	            	if ( deleteFile.delete() == false ){

	     		       // Fallback for a non-empty directory; its result is ignored, so true only
	     		       // means the target existed.
	     		       deleteRecursive(deleteFile);
	            		
	            	}

	         	   result = true;
	         	   
	            }           
        }
    	
    	return result;
    	
    }   
    
    
    /**
     * Deletes a file or a directory together with all its content.
     * @param fileOrDirectory the (directory) file to delete.
     * @return a boolean indicating if the delete operation
     * was successful or not.
     */
    static public boolean deleteRecursive(File fileOrDirectory) {

    	boolean result = false;
    	
    	if ( fileOrDirectory.exists() == true ){
    		
    		boolean ret = true;
    		
    		if (fileOrDirectory.isDirectory() == true){
    			
    			// listFiles() returns null on an I/O error; the directory is then reported as not deleted.
    			File[] children = fileOrDirectory.listFiles();
    			if (children == null) {
    				ret = false;
    				children = new File[0];
    			}
    			for (File child : children ){

    				// After the first failure, later children are still visited, but
    				// deleteRecursive is not called on them because of short-circuiting.
    				if ( ret == true && deleteRecursive(child) == true){

    					ret = true;

    				} else {

    					ret = false;

    				}

    			} // for (File child : fileOrDirectory.listFiles()) {

    		} // if ( fileOrDirectory.isDirectory() == true) 

    		// The directory itself is deleted only if every child was removed.
    		if ( ret == true ){

    			if ( fileOrDirectory.delete() == true ) {

    				result = true;

    			} // if ( fileOrDirectory.delete() == true ) {

    		} // if ( ret == true )

    		
    	} // if ( fileOrDirectory.exists() == true ){
    	
    	return result;
    	
    } // static public boolean deleteRecursive(File fileOrDirectory) {
    

    
	/**
	 * Return true if the external device is in read-only format.
	 * @return true if the memory is read only, false otherwise.
	 */
	static public boolean isExternalStorageReadOnly() {
	    
	    String extStorageState = Environment.getExternalStorageState();
	    
	    if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
	    	
	        return true;
	        
	    } // if ( Environment...
	    
	    return false;
	    
	}


	/**
	 * Return true if the external device is availabled.
	 * @return true if the memory is availabled, false otherwise.
	 */
	static public boolean isExternalStorageAvailable() {
	    
	    String extStorageState = Environment.getExternalStorageState();
	    
	    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
	    	
	        return true;
	        
	    } // if (Environment...

	    return false;
	    
	}
    
}
