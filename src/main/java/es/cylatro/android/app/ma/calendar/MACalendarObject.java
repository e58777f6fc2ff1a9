/*
 * Holds one calendar row read by MACalendarManager.getAvailableCalendars. toString returns the
 * name, so list widgets show it directly.
 */
package es.cylatro.android.app.ma.calendar;

/**
 * Represents one of the user's calendars, as read from the calendar provider; the id and the
 * access level are kept as the provider's text values.
 */
public class MACalendarObject {
	private String sId = null;
	private String sName = null;
	private String sAccessLevel = null;

	public MACalendarObject(String sId, String sName, String sAccessLevel) {
		this.sId = sId;
		this.sName = sName;
		this.sAccessLevel = sAccessLevel;
	}

	public String getId() {
		return sId;
	}

	public String getName() {
		return sName;
	}

	public String getAccessLevel() {
		return sAccessLevel;
	}

	public String toString() {
		return sName;
	}
}
