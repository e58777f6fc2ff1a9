package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import es.cylatro.android.app.ma.R;

import java.text.DateFormat;
import java.util.Date;

/** 
 * This class represents an entry for a calendar selected date
 * 
 */
public class MACalendarGridEntry {
	/** Constant to identify the entry of a header */
	public static final int ENTRYTYPE_HEADER		= 0x01;
	/** Constant to identify the entry related to an event */
	public static final int ENTRYTYPE_EVENT			= 0x02;
	/** Constant to identify the entry of an hour */
	public static final int ENTRYTYPE_HOUR			= 0x03; 
	/** Constant to identify the entry of a day */
	public static final int ENTRYTYPE_DAY			= 0x04;	
	//----------------------------------------------
	private int nEntryType							= 0;
    /**
     * Visible text and spoken text are kept apart so hour rows and events can show one string and
     * speak another; toString returns the spoken one.
     */
    private String sVisibleText						= null;
    private String sSpeakText						= null;
	private int nCalendarColor						= 0;
	/**
	 * Start and end are milliseconds since the epoch, as read from the dtstart and dtend columns.
	 */
	private long startDate							= 0L;
	private long endDate							= 0L;
	private Context context							= null;
	//----------------------------------------------
	private String sTitle							= null;
	private String sDescription						= null;
	private String sLocation						= null;
	private boolean bAllDay 						= false;
	private String sInvitations						= null;
	/**
	 * Compared against 600 by the event dialog to decide whether edit and delete are offered.
	 */
	private int nAccessLevel						= 0;
	/**
	 * -1 means no event; hour rows in the day layout keep -1 when no event falls in their hour.
	 */
	private int nEventId							= -1;
	private int nCalendarId							= -1;
	private boolean bDefaultEntry					= false;
	
	/**
	 * Constructor of the class
	 * 
	 * @param context  The context for the calendar entry
	 */
	MACalendarGridEntry(Context context) {
		this.context = context;
	}
	
	/**
	 * Method that allows to update the content of the calendar entry base on the specified cursor
	 * 
	 * @param calendarEvent The cursor to set the data to populate the new calendar entry
	 */
	void updateFromCursor(Cursor calendarEvent) {
		// Any non-zero value in the allDay column counts as all day.
		setAllDay((calendarEvent.getInt(calendarEvent.getColumnIndex("allDay")) != 0));
		setVisibleText(calendarEvent.getString(calendarEvent.getColumnIndex("title")));
		setStartDate(calendarEvent.getLong(calendarEvent.getColumnIndex("dtstart")));
		setEndDate(calendarEvent.getLong(calendarEvent.getColumnIndex("dtend")));
		Date start = new Date(getStartDate());
		Date end = new Date(getEndDate());
		DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
		// For a timed event from 9:00 to 10:30 the spoken text becomes the title, a space, then
		// "9:00 - 10:30" in the user's time format; all-day events get the all-day label instead
		// of times.
		String hours = (isAllDay()) ? context.getString(R.string.calendar_all_day) : timeFormatter.format(start) + " - " + timeFormatter.format(end);
		setSpeakText(calendarEvent.getString(calendarEvent.getColumnIndex("title")) + " " + hours);
		setTitle(calendarEvent.getString(calendarEvent.getColumnIndex("title")));
		setDescription(calendarEvent.getString(calendarEvent.getColumnIndex("description")));
		setLocation(calendarEvent.getString(calendarEvent.getColumnIndex("eventLocation")));
		setEntryType(ENTRYTYPE_EVENT);
		setEventId(calendarEvent.getInt(calendarEvent.getColumnIndex("_id")));
		setCalendarId(calendarEvent.getInt(calendarEvent.getColumnIndex("calendar_id")));
		// Devices before Ice Cream Sandwich expose the color and access level under the column
		// names "color" and "access_level", later ones under "calendar_color" and "calendar_access_level";
		// getColumnIndex gives -1 for a name the cursor lacks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setCalendarColor(calendarEvent.getInt(calendarEvent.getColumnIndex("color")));
			setAccessLevel(calendarEvent.getInt(calendarEvent.getColumnIndex("access_level")));
		} else {
			setCalendarColor(calendarEvent.getInt(calendarEvent.getColumnIndex("calendar_color")));
			setAccessLevel(calendarEvent.getInt(calendarEvent.getColumnIndex("calendar_access_level")));
		}
	};
	
	/**
	 * Method to set the entry type
	 * 
	 * @param nEntryType The entry type to set to the actual calendar entry
	 */
	public void setEntryType(int nEntryType) {
		this.nEntryType = nEntryType;
	};
	
	/**
	 * Method to get the entry type
	 * 
	 * @return The entry type for the actual calendar entry
	 */
	public int getEntryType() {
		return this.nEntryType;
	};
	
	/**
	 * Method to set the visible text
	 * 
	 * @param sVisibleText The visible text to set to the actual calendar entry
	 */
	public void setVisibleText(String sVisibleText) {
		this.sVisibleText = sVisibleText;
	};
	
	/**
	 * Method to get the visible text
	 * 
	 * @return The visible text for the calendar entry
	 */
	public String getVisibleText() {
		return this.sVisibleText;
	};
	
	/**
	 * Method to set the spoken text
	 * 
	 * @param sSpeakText The spoken text to set to the actual calendar entry
	 */
	public void setSpeakText(String sSpeakText) {
		this.sSpeakText = sSpeakText;
	};
	
	/**
	 * Method to get the spoken text
	 * 
	 * @return The spoken text for the calendar entry
	 */
	public String getSpeakText() {
		return this.sSpeakText;
	};
	
	/**
	 * Method to set the calendar color
	 * 
	 * @param nCalendarColor The calendar color to set to the actual calendar entry
	 */
	public void setCalendarColor(int nCalendarColor) {
		this.nCalendarColor = nCalendarColor;
	};
	
	/**
	 * Method to get the calendar color
	 * 
	 * @return The color assigned to the calendar where the entry has be located
	 */
	public int getCalendarColor() {
		return this.nCalendarColor;
	};
	
	/**
	 * Method to get the spoken text of the calendar entry
	 * 
	 * @return A string representing the calendar entry
	 */
	public String toString(){
		// Never returns null, so list widgets that call toString always get a string.
		return (sSpeakText != null) ? sSpeakText : "";
	};
	
	/**
	 * Method to set the start date for the calendar entry
	 * 
	 * @param startDate The date to set the start of the actual calendar entry
	 */
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	};
	
	/**
	 * Method to obtain the start date of an event
	 * 
	 * @return The start date of the calendar entry
	 */
	public long getStartDate() {
		return this.startDate;
	};
	
	/**
	 * Method to set the end date for the calendar entry
	 * 
	 * @param endDate The date to set the end of the actual calendar entry
	 */
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	};
	
	/**
	 * Method to get the end date of the calendar entry
	 * 
	 * @return The end date for the calendar entry
	 */
	public long getEndDate() {
		return this.endDate;
	};

	/**
	 * Method to set the title for the calendar entry
	 * 
	 * @param sTitle The title for the actual calendar entry
	 */
	public void setTitle(String sTitle) {
		this.sTitle = sTitle;
	};
	
	/**
	 * Method to obtain the title for an event
	 * 
	 * @return The title related to the calendar entry
	 */
	public String getTitle() {
		return this.sTitle;
	};
	
	/**
	 * Method to set the description for the calendar entry
	 * 
	 * @param sDescription The description for the actual calendar entry
	 */
	public void setDescription(String sDescription) {
		this.sDescription = sDescription;
	};
	
	/**
	 * Method to get the description for the calendar entry
	 * 
	 * @return The description of the event related to the calendar entry
	 */
	public String getDescription() {
		return this.sDescription;
	};
	
	/**
	 * Method to set the location for the calendar entry
	 * 
	 * @param sLocation The location of an event for the calendar entry
	 */
	public void setLocation(String sLocation) {
		this.sLocation = sLocation;
	};
	
	/**
	 * Method to get the location for the calendar entry
	 * 
	 * @return The location of the event related to the calendar entry
	 */
	public String getLocation() {
		return this.sLocation;
	};
	
	/**
	 * Method to set the event id for an event
	 * 
	 * @param nEventId The identifier for an event that is associated with the calendar entry
	 */
	public void setEventId(int nEventId) {
		this.nEventId = nEventId;
	};
	
	/**
	 * Method to get the event id for the calendar entry
	 * 
	 * @return The id for the event associated with the calendar entry
	 */
	public int getEventId() {
		return this.nEventId;
	};
	
	/**
	 * Method to set the calendar id for an event that will be associated with the calendar entry
	 * 
	 * @param nCalendarId The identifier for a calendar
	 */
	public void setCalendarId(int nCalendarId) {
		this.nCalendarId = nCalendarId;
	};
	
	/**
	 * Method to get the calendar id for the calendar entry
	 * 
	 * @return The id for the calendar where the entry is located
	 */
	public int getCalendarId() {
		return this.nCalendarId;
	};
	
	/**
	 * Method to set if a event will be taking during all day
	 * 
	 * @param bAllDay Boolean value to know if an event is a "All day" event
	 */
	public void setAllDay(boolean bAllDay) {
		this.bAllDay = bAllDay;
	};
	
	/**
	 * Method to know is an event is "All day" event
	 * 
	 * @return True if the event is a "All day" event, 
	 * or false otherwise
	 */
	public boolean isAllDay() {
		return this.bAllDay;
	};
	
	/**
	 * Method to set the invitations for an event
	 * 
	 * @param sInvitations List of invitations for the event related a calendar entry
	 */
	public void setInvitations(String sInvitations) {
		this.sInvitations = sInvitations;
	};
	
	/**
	 * Method to get the invitations of an event
	 * 
	 * @return The invitations for the event associated with the current calendar entry
	 */
	public String getInvitations() {
		return this.sInvitations;
	};
	
	/**
	 * Method to associate an access level value with a calendar entry
	 * 
	 * @param nAccessLevel An integer which represents the access level for a calendar entry
	 */
	public void setAccessLevel(int nAccessLevel) {
		this.nAccessLevel = nAccessLevel;
	};
	
	/**
	 * Method to be able to obtain the access level for a calendar entry
	 * 
	 * @return The access level associated with the calendar entry
	 */
	public int getAccessLevel() {
		return this.nAccessLevel;
	};
	
	/**
	 * Method to set the boolean flag to know if the entry is the by default
	 * 
	 * @param bDefaultEntry True to set as the default entry, or false otherwise
	 */
	public void setDefaultEntry(boolean bDefaultEntry) {
		// Marks the entry a layout wants focused first; the agenda layout sets it by event id and
		// the day layout on the 8:00 row.
		this.bDefaultEntry = bDefaultEntry;
	};
	
	/**
	 * Method to get the boolean flag to know if the entry is the by default
	 * 
	 * @return The default value of this entry
	 */
	public boolean isDefaultEntry() {
		return this.bDefaultEntry;
	};
}
