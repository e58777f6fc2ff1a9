/*
 * Callback that receives one MAContactsContact and returns a boolean.
 */
package es.cylatro.android.lib.contactsapi;

public interface MAContactsItemListener {
    public boolean onNewContact(MAContactsContact CurContact);
}
