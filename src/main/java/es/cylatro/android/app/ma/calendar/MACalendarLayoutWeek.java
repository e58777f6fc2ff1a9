/*
 * Week view of the calendar grid. The interval runs from the locale's first day of the week
 * containing nCurrentDate to six days later at 23:59:59, and it moves one week at a time.
 * buildGridEntries refreshes the cursor for that interval and fills the shared gridEntries with
 * one single-column row per day. Each row shows and speaks the weekday, the medium date and
 * whatever text buildDayEntry gave it.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.text.format.DateUtils;

import es.cylatro.android.app.ma.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class to handle "Week" type view for the appointments activity: one row a day, from the first
 * day of the week of the current date
 *
 */
public class MACalendarLayoutWeek extends MACalendarLayout {

    MACalendarLayoutWeek(Context context, MACalendarManager calendarManager, ArrayList<MACalendarGridEntry> gridEntries) {
        super(context, calendarManager, gridEntries);
        updateDateInterval();
        nColumns = 1;
    }

    @Override
    public void moveNext() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(nCurrentDate);
    	calendar.add(Calendar.WEEK_OF_YEAR, 1);
    	nCurrentDate = calendar.getTimeInMillis();
        updateDateInterval();
    };

    @Override
    public void movePrevious() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(nCurrentDate);
    	calendar.add(Calendar.WEEK_OF_YEAR, -1);
    	nCurrentDate = calendar.getTimeInMillis();
        updateDateInterval();
    };

    @Override
    public void updateDateInterval() {
    	Calendar calendar = getDayStart(nCurrentDate);
    	// Steps back to the first day of the week. On a Thursday (5) with Monday (2) first, (5 - 2
    	// + 7) % 7 = 3 moves back to Monday; on the first day itself it moves zero.
    	calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
    	start = calendar.getTime();
    	// Six days after the first day is the last day of the week, and the end is set to 23:59:59
    	// on it.
    	calendar.add(Calendar.DATE, 6);
    	calendar.set(Calendar.HOUR_OF_DAY, 23);
    	calendar.set(Calendar.MINUTE, 59);
    	calendar.set(Calendar.SECOND, 59);
    	end = calendar.getTime();
    };

    @Override
    public void buildGridEntries() {
        updateCursor(getStartDate(), getEndDate());
        gridEntries.clear();

        DateFormat dateFormatter = android.text.format.DateFormat.getMediumDateFormat(context);
        sHeader = context.getString(R.string.calendar_week) + " " + dateFormatter.format(getStartDate())
        		+ " - " + dateFormatter.format(getEndDate());
        sViewTitle = sHeader;

        Calendar day = getDayStart(getStartDate().getTime());
        for (int i=0; i<7; i++) {
        	MACalendarGridEntry newEntry = buildDayEntry(day);
        	// The visible text from buildDayEntry is appended after the weekday and date, and the
        	// spoken text is the same string.
        	newEntry.setVisibleText(DateUtils.getDayOfWeekString(day.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG)
        			+ " " + dateFormatter.format(day.getTime()) + newEntry.getVisibleText());
        	newEntry.setSpeakText(newEntry.getVisibleText());
        	gridEntries.add(newEntry);
        	day.add(Calendar.DATE, 1);
        }
    };
}
