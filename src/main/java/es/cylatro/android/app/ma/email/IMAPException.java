package es.cylatro.android.app.ma.email;

/**
 * Exception thrown if there has been an error while using IMAP actions
 */
public class IMAPException extends Exception
{	
    /**
     * Constructor of IMAPException class
     * 
     * @param message The detailed message for this exception
     */
    public IMAPException(String message)
    {
        super(message);
    }
}
