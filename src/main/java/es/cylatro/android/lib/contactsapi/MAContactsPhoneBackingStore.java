/*
 * Keeps a phone's original and current number and type, with the raw contact ids that share it.
 * The full constructor seeds current and original from one number. addRawContactPhone appends an
 * id and its number at matching indexes of the two lists.
 */
package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

public class MAContactsPhoneBackingStore {
    public int nOrigType = MAContactsPhone.PHONE_TYPE_UNKNOWN;
    public int nCurrType = MAContactsPhone.PHONE_TYPE_HOME;
    public String strCurrNumber;
    public ArrayList<String> arstrOrigNumber = new ArrayList<String>();
    public ArrayList<Integer> arRawContactIDs = new ArrayList<Integer>();

    public MAContactsPhoneBackingStore(String strOrigNumber, int nOrigType, int nRawContactID) {
        this.arstrOrigNumber.add(strOrigNumber);
        this.strCurrNumber = strOrigNumber;
        this.nOrigType = nOrigType;
        this.nCurrType = nOrigType;
        this.arRawContactIDs = new ArrayList<Integer>();
        this.arRawContactIDs.add(Integer.valueOf(nRawContactID));
    }

    /**
     * Leaves strCurrNumber null and both lists empty.
     */
    public MAContactsPhoneBackingStore() {

    }

    public void addRawContactPhone(int nRawContactID, String strPhone) {
        this.arRawContactIDs.add(Integer.valueOf(nRawContactID));
        this.arstrOrigNumber.add(strPhone);
    }
}
