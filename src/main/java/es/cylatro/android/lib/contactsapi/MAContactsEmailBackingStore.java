/*
 * Keeps an email's original and current address and type, with the raw contact ids that share it.
 * The full constructor seeds current and original from one address. addRawContactEmail appends an
 * id and its address at matching indexes of the two lists.
 */
package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

public class MAContactsEmailBackingStore {
    public int nOrigType = MAContactsEmail.EMAIL_TYPE_UNKNOWN;
    public int nCurrType = MAContactsEmail.EMAIL_TYPE_HOME;
    public String strCurrEmail;
    public ArrayList<String> arstrOrigEmail = new ArrayList<String>();
    public ArrayList<Integer> arRawContactIDs = new ArrayList<Integer>();

    public MAContactsEmailBackingStore(String strOrigEmail, int nOrigType, int nRawContactID) {
        this.arstrOrigEmail.add(strOrigEmail);
        this.strCurrEmail = strOrigEmail;
        this.nOrigType = nOrigType;
        this.nCurrType = nOrigType;
        this.arRawContactIDs = new ArrayList<Integer>();
        this.arRawContactIDs.add(Integer.valueOf(nRawContactID));
    }

    /**
     * Leaves strCurrEmail null and both lists empty.
     */
    public MAContactsEmailBackingStore() {

    }

    public void addRawContactEmail(int nRawContactID, String strEmail) {
        this.arRawContactIDs.add(Integer.valueOf(nRawContactID));
        this.arstrOrigEmail.add(strEmail);
    }
}
