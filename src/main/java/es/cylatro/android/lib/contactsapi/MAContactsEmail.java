/*
 * Holds one email address with an integer type code and the id of the raw contact it came from,
 * through plain getters and setters. The EMAIL_TYPE_ constants give the codes, and the TYPE_ names
 * repeat them.
 */
package es.cylatro.android.lib.contactsapi;

/** Clase para el manejo de direcciones de correo electrónico que tienen contactos diferentes **/
public class MAContactsEmail {
    private String address;
    /**
     * Any int is accepted; nothing checks it against the codes below.
     */
    private int type;
    private int rawContactID;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRawContactID() {
        return rawContactID;
    }

    public void setRawContactID(int rawContactID) {
        this.rawContactID = rawContactID;
    }

    /**
     * Stores all three values as given, with no validation, so a null address stays null.
     */
    public MAContactsEmail(String address, int type, int rawContactID) {
        this.address = address;
        this.type = type;
        this.rawContactID = rawContactID;
    }

    public static final int EMAIL_TYPE_UNKNOWN = 0;
    public static final int EMAIL_TYPE_HOME = 1;
    public static final int EMAIL_TYPE_WORK = 2;
    public static final int EMAIL_TYPE_OTHER = 3;
    public static final int EMAIL_TYPE_CUSTOM = 3;
    public static final int EMAIL_TYPE_MOBILE = 4;

    /** The same codes under the names the contact editor switches on. */
    public static final int TYPE_HOME = EMAIL_TYPE_HOME;
    public static final int TYPE_WORK = EMAIL_TYPE_WORK;
    public static final int TYPE_OTHER = EMAIL_TYPE_OTHER;
    public static final int TYPE_MOBILE = EMAIL_TYPE_MOBILE;
}
