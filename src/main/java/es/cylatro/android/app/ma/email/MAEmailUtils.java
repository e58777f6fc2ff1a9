/*
 * Joins an array of javax.mail addresses into one comma-separated display string, showing internet
 * addresses in Unicode and news addresses as the newsgroup followed by the host in angle brackets.
 */
package es.cylatro.android.app.ma.email;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.NewsAddress;

public class MAEmailUtils {
	
	static String getAddressListString(Address[] addresses) {
    	String text = "";
		// Both a null array and an empty one return "".
		if (addresses == null) {
            text = "";
		} else {
	        for (int i = 0; i < addresses.length; i++) {
	            // The separator is added before every entry after the first, even when that
	            // entry's type matches neither branch below.
	            if (i > 0) {
	                text += ", ";
	            }
	            
	            if (addresses[i] instanceof InternetAddress) {
		            InternetAddress address = (InternetAddress)addresses[i];
					text += address.toUnicodeString();	            	
	            } else if (addresses[i] instanceof NewsAddress) {
	                NewsAddress address = (NewsAddress)addresses[i];
	                text += address.getNewsgroup() + "<" + address.getHost() + ">";
	            }
	        }
		}
        return text;
	}
}
