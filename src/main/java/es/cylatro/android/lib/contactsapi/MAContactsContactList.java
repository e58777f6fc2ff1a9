/*
 * Keeps contacts in an in-memory list and finds one by its numeric id.
 */
package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

public class MAContactsContactList {
	
	private ArrayList<MAContactsContact> contacts;
	
	public MAContactsContactList() {
		this.contacts = new ArrayList<MAContactsContact>();
	}
	public ArrayList<MAContactsContact> getContacts() {
		return contacts;
	}
	public void clear() {
		contacts.clear();
	}
	/**
	 * Stores the given list itself, so the caller and this object share it.
	 */
	public void setContacts(ArrayList<MAContactsContact> contacts) {
		this.contacts = contacts;
	}
	public void addContact(MAContactsContact c) {
		this.contacts.add(c);
	}

	public MAContactsContact getContactByID(int id) {
		for (int i = 0; i < contacts.size(); ++i) {
			MAContactsContact contact = contacts.get(i);
			if (contact != null) {
				// Ids are strings parsed on each check, so a non-numeric id throws
				// NumberFormatException; null entries are skipped and the first match is returned.
				int nContactID = Integer.parseInt(contact.getId());
				if (nContactID == id) {
					return contact;
				}
			}
		}
		return null;
	}
}
