package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import es.cylatro.android.app.ma.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class that will manage a layout for the appointments view
 * 
 *
 */
public class MACalendarLayout {
	/** Current context for the layout */
	protected Context context								= null;
	
	/** Time interval start date */
	protected Date start									= null;
	/** Time interval end date */
	protected Date end										= null;
	/** Number of columns in the view */
	protected int nColumns									= 0;

	/** Current date and time in milliseconds since January 1, 1970 GMT */
	protected static long nCurrentDate						= 0L;
	
	/** Time zone difference */
	private long nTimeZoneOffset							= 0L;
	
	/** Header text related to the layout */
	protected String sHeader								= null;
	/** Title for the current view */
	protected String sViewTitle								= null;
	
	/** Calendar manager that provides the information from the Appointments */
	protected MACalendarManager calendarManager 			= null;
	
	/** List of visible events for the layout calendar grid */
	protected Cursor visibleEvents							= null;	
	
	/** List of entries for the grid layout */
	protected ArrayList<MACalendarGridEntry> gridEntries	=  null;

	/**
	 * Constructor to build a MACalendarLayout object
	 * 
	 */
	MACalendarLayout(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries) {
		this.context = context;
		this.calendarManager = calendarManager;
		this.gridEntries = gridEntries;
		// The current date is static and shared by every layout, so switching view keeps the
		// chosen day; it is set to the clock only the first time.
		if (MACalendarLayout.nCurrentDate == 0) {
			MACalendarLayout.nCurrentDate = System.currentTimeMillis();
		}
		
		Calendar c = Calendar.getInstance();
		// The offset is taken once for the current date at construction, so it is not recomputed
		// after moving across a daylight saving change.
		nTimeZoneOffset = c.getTimeZone().getOffset(nCurrentDate);
	};
	
	/**
	 * Get the view title
	 * 
	 * @return Current view title
	 */
	public String getViewTitle() {
		return sViewTitle;
	};

	/**
	 * Get the current layout header text
	 * 
	 * @return Header text
	 */
	public String getHeaderText() {
		return sHeader;
	};
	
	/**
	 * Getter method for the column number
	 * 
	 * @return Number of columns
	 */
	public int getColumns() {
		return nColumns;
	};

	/**
	 * It will allow to set the current date and time
	 * 
	 * @param nCurrentDate Milliseconds that represents the 
	 * current date and hour since January 1, 1970 GMT 
	 */
	public void setCurrentDate(long nCurrentDate) {
		MACalendarLayout.nCurrentDate = nCurrentDate;
		updateDateInterval();
	}

	/**
	 * Method to obtain the current date and time
	 * 
	 * @return Current date and time in milliseconds since January 1, 1970 GMT 
	 */
	public long getCurrentDate() {
		return nCurrentDate;
	}

	/**
	 * Method to obtain the time difference between the current date an GMT
	 * 
	 * @return The time difference between GMT and the current date in milliseconds
	 */
	public long getTimeZoneOffset() {
		return nTimeZoneOffset;
	}

	/**
	 * Writes the shared static date, so every layout moves to today, though only this one
	 * recomputes its interval.
	 */
	public void setTodayDate() {
		nCurrentDate = System.currentTimeMillis();
		updateDateInterval();
	}

	/**
	 * The base does nothing; subclasses move the date and must call updateDateInterval afterwards.
	 */
	public void moveNext() {
	};

	public void movePrevious() {
	};

	public Date getStartDate() {
		return start;
	};

	public Date getEndDate() {
		return end;
	};

	public void updateDateInterval() {
	};

	public void buildGridEntries() {
	};
	
	/**
	 * Timed events must lie fully inside the interval; all-day events only need their start inside
	 * it, since their end falls on a later day boundary.
	 */
	void updateCursor(Date start, Date end) {
		// All-day events start at the UTC midnight of their day, so their bounds are the local
		// ones moved by the zone offset.
		long offset = TimeZone.getDefault().getOffset(start.getTime());
		try {
			// The dates are inserted as numbers in the selection text, so no selection arguments
			// are passed.
			visibleEvents = calendarManager.getCalendarManagedCursor(
					null,
					"(" +
							"allDay" + "=0 and deleted=0 and dtstart>=" + start.getTime() + " and dtend<=" + end.getTime() +
							") or (" +
							"allDay" + "<>0 and deleted=0 and dtstart>=" + (start.getTime() + offset) + " and dtstart<=" + (end.getTime() + offset) +
							")",
							"events",
							"dtstart");
		} catch(Exception e) {
			// Retry without the "deleted" column filter
			visibleEvents = calendarManager.getCalendarManagedCursor(
					null,
					"(" +
							"allDay" + "=0 and dtstart>=" + start.getTime() + " and dtend<=" + end.getTime() +
							") or (" +
							"allDay" + "<>0 and dtstart>=" + (start.getTime() + offset) + " and dtstart<=" + (end.getTime() + offset) +
							")",
							"events",
							"dtstart");
		}
	};
	
	/**
	 * Gets a calendar set at the start of the local day of a time
	 */
	static Calendar getDayStart(long nTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(nTime);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	};

	/**
	 * Builds the entry of a day for the week and month views, from the events of visibleEvents:
	 * the count of its events as visible text, the first of them as its event, and the default
	 * mark when it holds the current date. All-day events are widened to their whole start day, as
	 * in the day view.
	 */
	MACalendarGridEntry buildDayEntry(Calendar day) {
		long startDay = day.getTimeInMillis();
		Calendar next = (Calendar)day.clone();
		next.add(Calendar.DATE, 1);
		long endDay = next.getTimeInMillis();
		int nEntryCount = 0;
		int nEventId = -1;
		if (visibleEvents != null) {
			if (visibleEvents.moveToFirst()) {
				do {
					long start = visibleEvents.getLong(visibleEvents.getColumnIndex("dtstart"));
					long end = visibleEvents.getLong(visibleEvents.getColumnIndex("dtend"));
					if (visibleEvents.getInt(visibleEvents.getColumnIndex("allDay")) != 0) {
						Calendar allDay = getDayStart(start - TimeZone.getDefault().getOffset(start));
						start = allDay.getTimeInMillis();
						allDay.add(Calendar.DATE, 1);
						end = allDay.getTimeInMillis() - 1000;
					}
					if (calendarManager.intervalCoincidence(start, end, startDay, endDay)) {
						nEntryCount++;
						if (nEventId == -1) {
							nEventId = visibleEvents.getInt(visibleEvents.getColumnIndex("_id"));
						}
					}
				} while (visibleEvents.moveToNext());
			}
		}
		MACalendarGridEntry newEntry = new MACalendarGridEntry(context);
		newEntry.setVisibleText((nEntryCount > 0) ? ", " + nEntryCount + context.getString(R.string.calendar_entries) : "");
		newEntry.setEntryType(MACalendarGridEntry.ENTRYTYPE_DAY);
		newEntry.setEventId(nEventId);
		newEntry.setStartDate(startDay);
		newEntry.setEndDate(endDay - 1000);
		newEntry.setCalendarColor((nEntryCount > 0) ? 0xFFAAAABB : 0xFFDDDDDD);
		newEntry.setDefaultEntry(startDay <= nCurrentDate && nCurrentDate < endDay);
		return newEntry;
	};

	/**
	 * Debug output only; needs updateCursor to have run, since visibleEvents starts null.
	 */
	public void listColumns() {
		//*************
		Log.d("Debug", "***** Calendar event columns *****");
		for (int i=0; i<visibleEvents.getColumnCount(); i++) {
			Log.d("Debug", "-> Index: " + i + ", Name: " + visibleEvents.getColumnName(i));
		}
		Log.d("Debug", "***** End calendar event columns ******");		
		//*************
	};
	
	/**
	 * Walks the whole cursor and leaves it positioned past the last row; callers that reuse it
	 * must move back to the first row.
	 */
	public void listAppointmentsDetails() {
		//*************
		int nEventCount = 0;
		Log.d("Debug", "***** Calendar content details *****");
		if (visibleEvents.moveToFirst()) {
			do {
				Log.d("Debug", "-------------------------");
				Log.d("Debug", "| Event " + nEventCount);
				Log.d("Debug", "-------------------------");
				Log.d("Debug", "> _id: " + visibleEvents.getInt(visibleEvents.getColumnIndex("_id")));
				Log.d("Debug", "> title: " + visibleEvents.getString(visibleEvents.getColumnIndex("title")));
				Log.d("Debug", "> description: " + visibleEvents.getString(visibleEvents.getColumnIndex("description")));				
				Log.d("Debug", "> eventLocation: " + visibleEvents.getString(visibleEvents.getColumnIndex("eventLocation")));
				Log.d("Debug", "> allDay: " + visibleEvents.getInt(visibleEvents.getColumnIndex("allDay")));
				Log.d("Debug", "> dtstart: " + new Date(visibleEvents.getLong(visibleEvents.getColumnIndex("dtstart"))).toLocaleString());
				Log.d("Debug", "> dtend: " + new Date(visibleEvents.getLong(visibleEvents.getColumnIndex("dtend"))).toLocaleString());
				Log.d("Debug", "Android version SDK_INT: " + Build.VERSION.SDK_INT);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Log.d("Debug", "> color: " + visibleEvents.getInt(visibleEvents.getColumnIndex("color")));
					Log.d("Debug", "> access_level: " + visibleEvents.getInt(visibleEvents.getColumnIndex("access_level")));
				} else {
					Log.d("Debug", "> color: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_color")));
					Log.d("Debug", "> access_level: " + visibleEvents.getInt(visibleEvents.getColumnIndex("accessLevel")));
				}
				Log.d("Debug", "> calendar_id: " + visibleEvents.getInt(visibleEvents.getColumnIndex("calendar_id")));
				
				nEventCount++;
			} while (visibleEvents.moveToNext());
		}
		Log.d("Debug", "***** End calendar content *****");
		//*************
	};
}
