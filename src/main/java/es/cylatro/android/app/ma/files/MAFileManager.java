package es.cylatro.android.app.ma.files;

import android.content.Context;
import android.content.res.Resources;

import es.cylatro.android.app.ma.R;

import java.io.File;
import java.util.regex.Pattern;

/**
 * A directory entry tagged with a format code (0 unknown, 1 directory, 2 .txt, 3 .pdf) that picks
 * its icon; ordered by name.
 */
public class MAFileManager implements Comparable<MAFileManager> {
	
    private String name = null;
    private String directory = null;
    private int formatFile = 0;
    private int formatImage = 0;
    private String extension = null;
    private Resources resources = null;
    
    // File formats    
    /*
	 * Files formats:
	 * 0 - Unknown format.
	 * 1 - Directory.
	 * 2 - Text Note.
	 * 3 - Pdf file.
	 */ 
    
    public MAFileManager(String directory, String name){

    	/*
    	 * Initialize the following attributes:
    	 * - name of the file. 
    	 * - directory of the file (i.e. the path without including
    	 *   the name of the file itself).
    	 * - format of the file (see the code for more details).
    	 */
    	
    	this.name =  name;
    	this.directory = directory;
    	
    	// The format depends on disk state when the object is built; a missing path gives 0.
    	formatFile = obtainFormat(directory, name);
    	
    	// Set the icon for the corresponding file/formatting.
    	setFormatImage( formatFile );
    	
    }

    /**
     * Uses the caller's format without looking at the disk, as for the synthetic ".." entry.
     */
    public MAFileManager(String directory, String name, int format){

    	/*
    	 * Initialize the following attributes:
    	 * - name of the file. 
    	 * - directory of the file (i.e. the path without including
    	 *   the name of the file itself).
    	 * - format of the file (see the code for more details).
    	 */
    	
    	this.directory = directory;
    	this.name =  name;
    	formatFile = format;
    	
    	// Set the icon for the corresponding file/formatting.
    	setFormatImage(formatFile);
    	
    }
    
    
 /*
	 * Files formats:
	 * 0 - Unknown format.
	 * 1 - Directory.
	 * 2 - Text Note.
	 * 3 - Pdf file.
	 */    
    private int obtainFormat(String dir, String name) {
    	
        int result = 0;
        
        /*
         * Obtain the format of the file, taking 
         * into account that it can can have a
         * Directory type or an extension format.
         */
        File auxFile = new File(dir, name);
        
        if(auxFile.exists()){
      
            if( auxFile.isDirectory() ){
            	
            	result = 1;
            	
            } else if ( Pattern.matches(".+\\.txt", name) ){ 
            	
            	result = 2;
            
            } else if (Pattern.matches(".+\\.pdf", name) ) {

                    result = 3;
                            
            } 
            
       }	
       
       
       return result;
      
   }
       

    /**
     * Set the image format for the file.
     * @param format the file format as defined
     * in the description of the <code>MAFileManager</code>
     * object.
     */
	public void setFormatImage(int format){
    
        // Every format other than 1 gets the text icon; an unknown code leaves the image
        // unchanged.
        switch ( format ) {
	    	case 0:
	    		formatImage = R.drawable.files_txt;
	    		break;
	    	case 1: 
	    		formatImage = R.drawable.files_dir;
	    		break;
	    	case 2: 
	    		formatImage = R.drawable.files_txt;
	    		break;
	    	case 3:
	    		formatImage = R.drawable.files_txt;
	    		break;
	    	default:
	    		break;
        }
	}
	
	
	/**
	 * Returns the file corresponding to the current instance of
	 * <code>MAFileManager</code> object.
	 * @return the <code>File</code> object.
	 */
	public File getFile(){
		
		return new File(directory, name);
		
	}
	
	
	/**
	 * Returns the directory containing the file of the current
	 * instance of <code>MAFileManager</code> object.
	 * @return the directory path.
	 */
	public String getDirectoryFile(){
		
		return directory;
		
	}
    
	
	/**
	 * Returns the name of the current instance of
	 * <code>MAFileManager</code> object.
	 * @return the name of the current instance of
	 * <code>MAFileManager</code> object.
	 */
	public String getName(){  
        return name;
     }

	
	/**
	 * Returns the format of the current instance of
	 * <code>MAFileManager</code> object.
	 * @return the format of the current instance of
	 * <code>MAFileManager</code> object.
	 */
    public int getFormatFile(){
    
        return formatFile;
        
    }

    
    /**
     * Returns the format image of the current instance of
     * <code>MAFileManager</code> object.
     * @return the format image of the current instance of
     * <code>MAFileManager</code> object.
     */
    public int getFormatImage(){

        return formatImage;
        
   }
	
    
    /**
     * Returns the extension of the file.    
     */
    public String getExtension(){
      
        // With no dot, lastIndexOf gives -1, so the whole name is returned; "a.b.txt" gives "txt".
        return name.substring(name.lastIndexOf(".")+1);
        
    }

    /*
     * Not implemented: always returns an empty text.
     */
	public String readCompleteFile(){
    	
       return "";       
       
    }
    
    
    /*
     * Not implemented: always returns 0.
     */    
    public int writeFile(){
    	
           return 0;
           
    }

    
    /*
     * Not implemented: does nothing.
     */        
	public void openFile(Context c, String packageName, String filename){

        
    }

    /**
     * Set the resources instance used by the manager to
     * get strings.
     * @param newResources the new <code>Resources</code> value to set.
     */
    public void setResources(Resources newResources){
    	resources = newResources;
    }
    
    @Override
    public int compareTo(MAFileManager another) {

    	// Case-insensitive, so "b" and "B" compare equal.
    	return this.name.compareToIgnoreCase(another.name);
    	
	}
    
    
	@Override
	public String toString(){

		String result = "";
		
		// A null or empty name gives "".
		if ( (name != null) && (name.length() > 0) ){

			if ( name.compareTo("..") == 0) {

				// Only the ".." entry needs resources, and a null value throws here.
				result += resources.getString(R.string.files_PathUp);

			} else {

				result += name;

			}

		}

		return result;
		
	}
  
}
