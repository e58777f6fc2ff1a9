/*
 * A plain value object that the contacts code fills and reads. It holds name fields with getters
 * and setters, four lists and an organization. The list getters return the stored lists
 * themselves, so callers can add to them directly. Each list setter swaps in the given list and
 * turns null into an empty one.
 */
package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

/**
 * One contact as the contacts APIs fill it: the contact id (negative for a contact not stored
 * yet), the name parts, and the lists of phones, emails, postal addresses and IM addresses,
 * which are never null.
 */
public class MAContactsContact
{
	private String id = null;
	private String displayName = null;
	private String firstName = null;
	private String middleName = null;
	private String lastName = null;
	private ArrayList<MAContactsPhone> phones = new ArrayList<MAContactsPhone>();
	private ArrayList<MAContactsEmail> emails = new ArrayList<MAContactsEmail>();
	private ArrayList<MAContactsAddress> addresses = new ArrayList<MAContactsAddress>();
	private ArrayList<MAContactsIM> imAddresses = new ArrayList<MAContactsIM>();
	/**
	 * The organization starts as an empty object whose fields are both null.
	 */
	private MAContactsOrganization organization = new MAContactsOrganization();

	public MAContactsContact() {}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getMiddleName() { return middleName; }
	public void setMiddleName(String middleName) { this.middleName = middleName; }

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	public ArrayList<MAContactsPhone> getPhone() { return phones; }
	/**
	 * The index must lie between 0 and getPhoneCount() - 1, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public MAContactsPhone getPhone(int index) { return phones.get(index); }
	public int getPhoneCount() { return phones.size(); }
	public void setPhoneList(ArrayList<MAContactsPhone> phones)
	{
		// Null becomes a new empty list, so the getters, counts and indexed reads never work on
		// null.
		this.phones = (phones != null) ? phones : new ArrayList<MAContactsPhone>();
	}

	public ArrayList<MAContactsEmail> getEmailList() { return emails; }
	public MAContactsEmail getEmail(int index) { return emails.get(index); }
	public int getEmailCount() { return emails.size(); }
	public void setEmailList(ArrayList<MAContactsEmail> emails)
	{
		this.emails = (emails != null) ? emails : new ArrayList<MAContactsEmail>();
	}

	public ArrayList<MAContactsAddress> getAddresses() { return addresses; }
	public void setAddresses(ArrayList<MAContactsAddress> addresses)
	{
		this.addresses = (addresses != null) ? addresses : new ArrayList<MAContactsAddress>();
	}

	public ArrayList<MAContactsIM> getImAddresses() { return imAddresses; }
	public void setImAddresses(ArrayList<MAContactsIM> imAddresses)
	{
		this.imAddresses = (imAddresses != null) ? imAddresses : new ArrayList<MAContactsIM>();
	}

	public MAContactsOrganization getOrganization() { return organization; }
	/**
	 * Unlike the list setters, this one stores null as given, so getOrganization can return null
	 * afterwards.
	 */
	public void setOrganization(MAContactsOrganization organization) { this.organization = organization; }
}
