/*
 * An immutable pair of an IM address and its type, both fixed by the constructor and read through
 * getters; null values are stored as given.
 */
package es.cylatro.android.lib.contactsapi;

/** An instant-messaging address of a contact, with its type as the provider stores it. */
public class MAContactsIM
{
	private String imAddress;
	private String imType;

	public MAContactsIM(String imAddress, String imType)
	{
		this.imAddress = imAddress;
		this.imType = imType;
	}

	public String getImAddress() { return imAddress; }
	public String getImType() { return imType; }
}
