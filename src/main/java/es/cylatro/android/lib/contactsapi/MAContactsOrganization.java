/*
 * A mutable holder for a contact's company and job title; both fields start null, and the setters
 * store any value, null included, without checks.
 */
package es.cylatro.android.lib.contactsapi;

/** The company and job title of a contact; both null when the contact has none. */
public class MAContactsOrganization
{
	private String organization = null;
	private String title = null;

	public MAContactsOrganization() {}

	public String getOrganization() { return organization; }
	public void setOrganization(String organization) { this.organization = organization; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
}
