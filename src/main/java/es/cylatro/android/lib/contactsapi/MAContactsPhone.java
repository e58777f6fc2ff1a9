/*
 * Holds one phone number with an integer type code and the id of the raw contact it came from,
 * through plain getters and setters. The PHONE_TYPE_ constants number the kinds of phone from 0 to
 * 20 without gaps, with 0 for unknown. Each TYPE_ name copies one of them as a compile-time
 * constant, so either name can serve as a switch case label.
 */
package es.cylatro.android.lib.contactsapi;

/** Clase para el manejo de teléfonos que tienen contactos diferentes **/
public class MAContactsPhone {
    private String number;
    /**
     * Any int is accepted; nothing checks it against the codes below, so values outside 0 to 20
     * are kept as they are.
     */
    private int type;
    private int raw_contact_id;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRawContactId() {
        return raw_contact_id;
    }

    public void setRawContactId(int raw_contact_id) {
        this.raw_contact_id = raw_contact_id;
    }

    /**
     * Stores the three values as given, with no validation; a null number stays null.
     */
    public MAContactsPhone(String number, int type, int raw_contact_id) {
        this.number = number;
        this.type = type;
        this.raw_contact_id = raw_contact_id;
    }

    /**
     * Starting value of nOrigType in MAContactsPhoneBackingStore; only the no-argument constructor
     * leaves it in place, because the full constructor copies the given type.
     */
    public static final int PHONE_TYPE_UNKNOWN = 0;
    /**
     * Starting value of nCurrType in MAContactsPhoneBackingStore until the full constructor
     * overwrites it with the original type.
     */
    public static final int PHONE_TYPE_HOME = 1;
    public static final int PHONE_TYPE_MOBILE = 2;
    public static final int PHONE_TYPE_WORK = 3;
    public static final int PHONE_TYPE_FAX_WORK = 4;
    public static final int PHONE_TYPE_FAX_HOME = 5;
    public static final int PHONE_TYPE_PAGER = 6;
    public static final int PHONE_TYPE_OTHER = 7;
    public static final int PHONE_TYPE_CALLBACK = 8;
    public static final int PHONE_TYPE_CAR = 9;
    public static final int PHONE_TYPE_COMPANY_MAIN = 10;
    public static final int PHONE_TYPE_ISDN = 11;
    public static final int PHONE_TYPE_MAIN = 12;
    public static final int PHONE_TYPE_OTHER_FAX = 13;
    public static final int PHONE_TYPE_RADIO = 14;
    public static final int PHONE_TYPE_TELEX = 15;
    public static final int PHONE_TYPE_TTY_TDD = 16;
    public static final int PHONE_TYPE_WORK_MOBILE = 17;
    public static final int PHONE_TYPE_WORK_PAGER = 18;
    public static final int PHONE_TYPE_ASSISTANT = 19;
    /**
     * Highest code; any value above 20 has no name here.
     */
    public static final int PHONE_TYPE_MMS = 20;

    /** The same codes under the names the contact editor switches on. */
    public static final int TYPE_HOME = PHONE_TYPE_HOME;
    public static final int TYPE_MOBILE = PHONE_TYPE_MOBILE;
    public static final int TYPE_WORK = PHONE_TYPE_WORK;
    public static final int TYPE_FAX_WORK = PHONE_TYPE_FAX_WORK;
    public static final int TYPE_FAX_HOME = PHONE_TYPE_FAX_HOME;
    public static final int TYPE_PAGER = PHONE_TYPE_PAGER;
    public static final int TYPE_OTHER = PHONE_TYPE_OTHER;
    public static final int TYPE_CALLBACK = PHONE_TYPE_CALLBACK;
    public static final int TYPE_CAR = PHONE_TYPE_CAR;
    public static final int TYPE_COMPANY_MAIN = PHONE_TYPE_COMPANY_MAIN;
    public static final int TYPE_ISDN = PHONE_TYPE_ISDN;
    public static final int TYPE_MAIN = PHONE_TYPE_MAIN;
    public static final int TYPE_OTHER_FAX = PHONE_TYPE_OTHER_FAX;
    public static final int TYPE_RADIO = PHONE_TYPE_RADIO;
    public static final int TYPE_TELEX = PHONE_TYPE_TELEX;
    public static final int TYPE_TTY_TDD = PHONE_TYPE_TTY_TDD;
    public static final int TYPE_WORK_MOBILE = PHONE_TYPE_WORK_MOBILE;
    public static final int TYPE_WORK_PAGER = PHONE_TYPE_WORK_PAGER;
    public static final int TYPE_ASSISTANT = PHONE_TYPE_ASSISTANT;
    public static final int TYPE_MMS = PHONE_TYPE_MMS;

}
