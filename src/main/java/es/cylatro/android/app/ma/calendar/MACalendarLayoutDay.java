/*
 * Builds the day view as 24 hourly entries in one column for the local day held in the shared
 * nCurrentDate. buildGridEntries queries that day's events once through updateCursor. Then, for
 * each hour, it walks the whole cursor counting the events that fall in that hour and keeps the
 * first matching event id. Each hour entry gets a label with its time and count, plus a colour
 * that marks whether it has events. The entry for 08:00 is marked as the default.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import es.cylatro.android.app.ma.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class to handle "Day" type view for the appointments activity
 * 
 *
 */
public class MACalendarLayoutDay extends MACalendarLayout {
	
    MACalendarLayoutDay(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries) {
        super(context, calendarManager, gridEntries);
        updateDateInterval();
        nColumns = 1;
    }
    
    @Override
    public void moveNext() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(nCurrentDate);
    	calendar.add(Calendar.DATE, 1);
    	nCurrentDate = calendar.getTimeInMillis();
        updateDateInterval();
    };
    
    @Override
    public void movePrevious() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(nCurrentDate);
    	calendar.add(Calendar.DATE, -1);
    	nCurrentDate = calendar.getTimeInMillis();
        updateDateInterval();
    };
    
    public void updateDateInterval() {
        Date date = new Date(nCurrentDate - nCurrentDate%1000);
        start = (Date)date.clone();
        end = (Date)date.clone();
        start.setHours(0);
        start.setMinutes(0);
        start.setSeconds(0);
        end.setHours(23);
        end.setMinutes(59);
        end.setSeconds(59);
    };

    @Override
    public void buildGridEntries() {
        updateCursor(getStartDate(), getEndDate());
        
        int nEntryCount = 0;
        gridEntries.clear();

        Date date = new Date(nCurrentDate);
        MACalendarGridEntry newEntry = new MACalendarGridEntry(context);
        DateFormat dateFormatter = android.text.format.DateFormat.getMediumDateFormat(context);
        String dateOut = dateFormatter.format(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        sHeader = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM) + " " + dateOut;
        sViewTitle = sHeader;
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int nEventId = -1;
        // Index i in gridEntries is hour i, which is what lets index 8 below stand for 08:00.
        for (int i=0; i<24; i++) {
        	nEventId = -1;
        	nEntryCount = 0;
        	calendar.set(Calendar.HOUR_OF_DAY, i);
        	long startHour = calendar.getTimeInMillis();
        	long endHour = startHour + 60*60*1000;
        	
            if (visibleEvents != null) {
            	if (visibleEvents.moveToFirst()) {
            		do {
            			// A full entry is built from each row only to read its event id.
            			newEntry = new MACalendarGridEntry(context);
            			newEntry.updateFromCursor(visibleEvents);
            			
            			int bAllDay = visibleEvents.getInt(visibleEvents.getColumnIndex("allDay"));
            			long start = visibleEvents.getLong(visibleEvents.getColumnIndex("dtstart"));
                        // All-day events are stored at UTC midnight, and subtracting the zone
                        // offset moves that to local midnight of the same date. With an offset of
                        // +2 h, 00:00 UTC is 02:00 local and becomes 00:00 local. With -5 h it is
                        // 19:00 of the previous day and becomes 00:00 of the event's date. The
                        // 00:00:00 to 23:59:59 window built from it makes an all-day event count
                        // in every hour of that day.
                        long dayStart = start - TimeZone.getDefault().getOffset(start);
                        Date startDayStart = new java.util.Date(dayStart);
                        startDayStart.setHours(0);
                        startDayStart.setMinutes(0);
                        startDayStart.setSeconds(0);
                        Date startDayEnd = new java.util.Date(dayStart);
                        startDayEnd.setHours(23);
                        startDayEnd.setMinutes(59);
                        startDayEnd.setSeconds(59);
            			long end = visibleEvents.getLong(visibleEvents.getColumnIndex("dtend"));
            			
            			if (((bAllDay == 0) && calendarManager.intervalCoincidence(start, end, startHour, endHour) ||
            					((bAllDay != 0 ) && calendarManager.intervalCoincidence(startDayStart.getTime(), startDayEnd.getTime(), startHour, endHour)))) {
            				nEntryCount++;
            				// Only the first matching event in dtstart order is kept, and -1
            				// remains when the hour has none.
            				if (nEventId == -1) {
            					nEventId = newEntry.getEventId();
            				}
            			}
            		} while (visibleEvents.moveToNext());
            	}
            }
            
			newEntry = new MACalendarGridEntry(context);
            DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(context);
            // Only the hour is set on today's date because the formatter prints just the time. The
            // label is that time, followed by a comma, the count and the entries string when any
            // events match.
            Date hour = new Date();
            hour.setHours(i);
            hour.setMinutes(0);
            hour.setSeconds(0);
            newEntry.setVisibleText(timeFormatter.format(hour)
            		+ (((nEntryCount > 0) ? ", " + nEntryCount + context.getString(R.string.calendar_entries) : "")));
            newEntry.setSpeakText(newEntry.getVisibleText());
            newEntry.setEntryType(MACalendarGridEntry.ENTRYTYPE_HOUR);
            newEntry.setEventId(nEventId);
            newEntry.setStartDate(startHour);
            newEntry.setEndDate(endHour);
            if (nEntryCount > 0) {
            	newEntry.setCalendarColor(0xFFAAAABB);
            } else {
            	newEntry.setCalendarColor(0xFFDDDDDD);
            }
            gridEntries.add(newEntry);
        }
        
        // Position 8 is the 08:00 entry, so the view starts focused there whatever the events.
        gridEntries.get(8).setDefaultEntry(true);
    };
}
