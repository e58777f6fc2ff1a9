/*
 * Carries one calendar event's values from the edit dialog to the calendar manager: text fields,
 * an all-day flag, start and end times, the target calendar and recurrence and reminder codes.
 * Every field is a plain get/set pair with no checks, and toString gives a one-line summary.
 */
package es.cylatro.android.app.ma.calendar;

/**
 * Represents an event in the user's calendar
 */
public class MACalendarEventObject {
	private String sSubject = null;
	private boolean bAllDay = false;
	/**
	 * Epoch milliseconds; the edit dialog keeps the end no earlier than the start and sets both to
	 * the same value for all-day events.
	 */
	private long nStartDateTime = 0;
	private long nEndDateTime = 0;
	private String sLocation = null;
	private String sDescription = null;
	private MACalendarObject calendar = null;
	/**
	 * Comma-separated addresses, as typed or appended in the dialog.
	 */
	private String sInvitations = null;
	/**
	 * Recurrence option id of the edit dialog: 1 single event, 2 every day, 3 working days,
	 * 4 weekly, 5 monthly, 6 yearly; 0 when none was chosen.
	 */
	private int nRecurrence = 0;
	/**
	 * Minutes before the event of its reminder, or 0 for no reminder.
	 */
	private int nReminder = 0;
	
	/**
	 * Calls calendar.toString(), so a calendar must be set first; the description is left out of
	 * the summary.
	 */
	public String toString() {
		return "Event object , subject: " + sSubject +
				", all day: " + bAllDay + ", start time: " + nStartDateTime +
				", end time: " + nEndDateTime + ", location: " + sLocation +
				", calendar: " + calendar.toString() + ", invitations: " + sInvitations + 
				", recurrence: " + nRecurrence + ", reminder: " + nReminder; 
	}
	
	public void setSubject(String sSubject) {
		this.sSubject = sSubject;
	}
	public String getSubject() {
		return sSubject;
	}
	
	public void setAllDay(boolean bAllDay) {
		this.bAllDay = bAllDay;
	}
	public boolean isAllDay() {
		return bAllDay;
	}
	
	public void setStartDateTime(long nStartDateTime) {
		this.nStartDateTime = nStartDateTime;
	}
	public long getStartDateTime() {
		return nStartDateTime;
	}
	
	public void setEndDateTime(long nEndDateTime) {
		this.nEndDateTime = nEndDateTime;
	}
	public long getEndDateTime() {
		return nEndDateTime;
	}

	public void setLocation(String sLocation) {
		this.sLocation = sLocation;
	}
	public String getLocation() {
		return sLocation;
	}
	
	public void setCalendar(MACalendarObject calendar) {
		this.calendar = calendar;
	}
	public MACalendarObject getCalendar() {
		return calendar;
	}
	
	public void setDescription(String sDescription) {
		this.sDescription = sDescription;
	}
	public String getDescription() {
		return sDescription;
	}

	public void setInvitations(String sInvitations) {
		this.sInvitations = sInvitations;
	}
	public String getInvitations() {
		return sInvitations;
	}

	public void setRecurrence(int nRecurrence) {
		this.nRecurrence = nRecurrence;
	}
	public int getRecurrence() {
		return nRecurrence;
	}
	
	public void setReminder(int nReminder) {
		this.nReminder = nReminder;
	}
	public int getReminder() {
		return nReminder;
	}
}
