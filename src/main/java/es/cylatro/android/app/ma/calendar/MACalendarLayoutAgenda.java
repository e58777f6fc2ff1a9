/*
 * Lists every event of a single local day as its own grid entry in one column, and steps that day
 * forward or back. nCurrentDate is static in MACalendarLayout, so moving here changes the date
 * that all layouts share. Each move recomputes start and end, which buildGridEntries passes to
 * updateCursor before rebuilding the list. The entry whose event id equals nEventId is marked as
 * the default one.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Class that will manage a "Agenda" type layout for the appointments view
 *
 */
public class MACalendarLayoutAgenda extends MACalendarLayout {
	/** Calendar entry identifier to be focused by default */
	private int nEventId = -1;

    MACalendarLayoutAgenda(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries) {
        super(context, calendarManager, gridEntries);
        updateDateInterval();
        nColumns = 1;
    }

    /**
     * Sets current entry identifier
     * 
     * @param nEventId Current entry identifier
     */
	public void setEventId(int nEventId) {
		this.nEventId = nEventId;
	};
	
    /**
     * Gets current entry identifier
     * 
     * @return nEventId Current entry identifier
     */
	public int getEventId() {
		return nEventId;
	};

	@Override
    public void moveNext() {
    	// Adding a calendar day rather than 24 hours keeps the same local time of day across a
    	// daylight-saving change.
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(nCurrentDate);
    	calendar.add(Calendar.DATE, 1);
    	nCurrentDate = calendar.getTimeInMillis();
        updateDateInterval();
    }
    
    @Override
    public void movePrevious() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(nCurrentDate);
    	calendar.add(Calendar.DATE, -1);
    	nCurrentDate = calendar.getTimeInMillis();
        updateDateInterval();
    }
    
    @Override
    public void updateDateInterval() {
        // Dropping the milliseconds below a second and then setting 00:00:00 and 23:59:59 spans
        // the whole local day. For 14:25:37.412 it gives 00:00:00.000 to 23:59:59.000.
        Date date = new Date(nCurrentDate - nCurrentDate%1000);
        start = (Date)date.clone();
        end = (Date)date.clone();
        start.setHours(0);
        start.setMinutes(0);
        start.setSeconds(0);
        end.setHours(23);
        end.setMinutes(59);
        end.setSeconds(59);	
    }

    @Override
    public void buildGridEntries() {
        updateCursor(getStartDate(), getEndDate());
        
        int nEntryCount = 0;
        // The list is shared with the caller, so it is emptied before refilling. Rows arrive in
        // dtstart order because updateCursor sorts by that column.
        gridEntries.clear();

        Date date = new Date(nCurrentDate);
        DateFormat dateFormatter = android.text.format.DateFormat.getMediumDateFormat(context);
        String dateOut = dateFormatter.format(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        sHeader = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM) + " " + dateOut;
        sViewTitle = sHeader;
        if (visibleEvents != null) {
        	if (visibleEvents.moveToFirst()) {
        		do {
        			MACalendarGridEntry newEntry = new MACalendarGridEntry(context);
        			newEntry.updateFromCursor(visibleEvents);
        			newEntry.setDefaultEntry((newEntry.getEventId() == nEventId) ? true : false);
        			gridEntries.add(newEntry);
        			nEntryCount++;
        		} while (visibleEvents.moveToNext());
        	}
        }
    }
}
