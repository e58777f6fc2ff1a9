/*
 * Month view of the calendar grid. The interval runs from day one of the month containing
 * nCurrentDate to the month's last day at 23:59:59, and it moves one month at a time.
 * buildGridEntries refreshes the cursor for that interval. It then fills the shared gridEntries
 * list with seven weekday header cells, blank cells up to the weekday of day one, and one entry
 * per day from the inherited buildDayEntry. With seven columns, each day falls under its weekday
 * name.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class to handle "Month" type view for the appointments activity: a row of weekday names, then
 * the days of the current month in seven columns
 *
 */
public class MACalendarLayoutMonth extends MACalendarLayout {

    /**
     * The interval is computed from the inherited nCurrentDate before any entries are built.
     */
    MACalendarLayoutMonth(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries) {
        super(context, calendarManager, gridEntries);
        updateDateInterval();
        nColumns = 7;
    }

    @Override
    public void moveNext() {
    	// Calendar.add clamps the day to the target month, so the 31st plus one month can become
    	// the 28th. A later move starts from that smaller day.
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(nCurrentDate);
    	calendar.add(Calendar.MONTH, 1);
    	nCurrentDate = calendar.getTimeInMillis();
        updateDateInterval();
    };

    @Override
    public void movePrevious() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(nCurrentDate);
    	calendar.add(Calendar.MONTH, -1);
    	nCurrentDate = calendar.getTimeInMillis();
        updateDateInterval();
    };

    @Override
    public void updateDateInterval() {
    	// The start is day one of the current month as returned by getDayStart. The end is the
    	// month's actual last day at 23:59:59, which is the 29th for February in a leap year.
    	Calendar calendar = getDayStart(nCurrentDate);
    	calendar.set(Calendar.DAY_OF_MONTH, 1);
    	start = calendar.getTime();
    	calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    	calendar.set(Calendar.HOUR_OF_DAY, 23);
    	calendar.set(Calendar.MINUTE, 59);
    	calendar.set(Calendar.SECOND, 59);
    	end = calendar.getTime();
    };

    @Override
    public void buildGridEntries() {
        updateCursor(getStartDate(), getEndDate());
        gridEntries.clear();

        sHeader = DateUtils.formatDateTime(context, getStartDate().getTime(),
        		DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
        sViewTitle = sHeader;

        // Header row with the weekday names, from the first day of the week
        Calendar day = getDayStart(getStartDate().getTime());
        // getFirstDayOfWeek depends on the locale. The formula cycles from it through the seven
        // weekday constants: with Monday (2) first, i from 0 to 6 yields 2 through 7 and then 1
        // (Sunday).
        int nFirstDay = day.getFirstDayOfWeek();
        for (int i=0; i<7; i++) {
        	addHeaderEntry(DateUtils.getDayOfWeekString((nFirstDay + i - 1) % 7 + 1, DateUtils.LENGTH_SHORT));
        }
        // Blank cells before the first day of the month
        int nPadding = (day.get(Calendar.DAY_OF_WEEK) - nFirstDay + 7) % 7;
        for (int i=0; i<nPadding; i++) {
        	addHeaderEntry("");
        }

        DateFormat dateFormatter = android.text.format.DateFormat.getLongDateFormat(context);
        int nDays = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i=0; i<nDays; i++) {
        	// buildDayEntry's visible text is kept as a suffix after the day number. The spoken
        	// text carries the weekday and long date instead, so the cell stays short while the
        	// full date is read aloud.
        	MACalendarGridEntry newEntry = buildDayEntry(day);
        	String sCount = newEntry.getVisibleText();
        	newEntry.setVisibleText(day.get(Calendar.DAY_OF_MONTH) + sCount);
        	newEntry.setSpeakText(DateUtils.getDayOfWeekString(day.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG)
        			+ " " + dateFormatter.format(day.getTime()) + sCount);
        	gridEntries.add(newEntry);
        	// The day advances one date per cell, so after the loop it points to the first day of
        	// the next month.
        	day.add(Calendar.DATE, 1);
        }
    };

    /**
     * Adds a header cell, which starts at the start of the month, so a new event made from it
     * falls in the month shown
     */
    private void addHeaderEntry(String sText) {
    	// Header and blank cells are marked ENTRYTYPE_HEADER, and their start and end are both the
    	// month start, so they cover no time.
    	MACalendarGridEntry newEntry = new MACalendarGridEntry(context);
    	newEntry.setEntryType(MACalendarGridEntry.ENTRYTYPE_HEADER);
    	newEntry.setVisibleText(sText);
    	newEntry.setSpeakText(sText);
    	newEntry.setStartDate(getStartDate().getTime());
    	newEntry.setEndDate(getStartDate().getTime());
    	newEntry.setCalendarColor(0xFF8888AA);
    	gridEntries.add(newEntry);
    }
}
