/*
 * Shows the details of one calendar grid entry as a list of label and value rows, and lets the
 * user close it through Edit or Delete. The constructor binds an EventDetailsAdapter to the items
 * list, wires both buttons and hides them when the entry's access level is below editor. Only then
 * does it call loadEntry to fill the rows, because loadEntry relies on items and adapter already
 * existing. Each button stores its identifier in nButton before dismissing, so whoever shows the
 * dialog can read the choice afterwards through getButton. Delete also removes the event through
 * the parent activity's calendar manager before closing.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class that represents the dialog to show the detail 
 * of a selected event in the appointments grid
 *
 */
public class MACalendarEventViewDialog extends AccessibleDialog {
	
	/** Identifier for Edit button pressed event */
    public static final int BUTTON_EDIT				= 1;
    /** Identifier for Delete button pressed event */
    public static final int BUTTON_DELETE			= 2;
    /** Identifier for Add reminder button pressed event */
    public static final int BUTTON_ADD_REMINDER		= 3;

    /**
     * Stays 0 when the dialog is closed without Edit or Delete, since only the button handlers and
     * setButton change it.
     */
    private int nButton = 0;

    protected MACalendarActivity parentActivity = null;
    private MACalendarGridEntry entry = null;
    private ArrayList<EventDetails> items = null;
    private EventDetailsAdapter adapter = null;
    private ListView listView = null;

    /**
     * Adapter to fill the event details list
     */
    private class EventDetailsAdapter extends ArrayAdapter<EventDetails> {
        /**
         * This is the same list object as the dialog's items field, so the rows that loadEntry
         * clears and adds are what getView reads after notifyDataSetChanged.
         */
        private ArrayList<EventDetails> items;
        public EventDetailsAdapter(Context context, int textViewResourceId,
                ArrayList<EventDetails> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row already holds the inflated layout, so only a fresh row is inflated.
            // Both text views are set on every call, so a reused row never keeps the previous
            // position's text.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)MACalendarEventViewDialog.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.calendar_event_details, null);
            }
            TextView text1 = (TextView) v.findViewById(R.id.calendar_event_details_text1);
            text1.setText(items.get(position).getText1());
            TextView text2 = (TextView) v.findViewById(R.id.calendar_event_details_text2);
            text2.setText(items.get(position).getText2());
                
            return v;
        }
    }

    /**
     * Class to store a detail line of the event
     *
     */
    private class EventDetails {
        /**
         * Both texts start empty and the setters ignore null, so a row never shows the word null.
         * An all-day row has no value, and a missing location or description shows as blank.
         */
        private String text1 = "";
        private String text2 = "";

        public String getText1() {
            return text1;
        }
        public void setText1(String text1) {
            if (text1 != null) {
                this.text1 = text1;
            }
        }
        public String getText2() {
            return text2;
        }
        public void setText2(String text2) {
            if (text2 != null) {
                this.text2 = text2;
            }
        }
        @Override
        public String toString(){
            return  text1 + ", " + text2;
        }
    }

    public MACalendarEventViewDialog(MACalendarActivity parentActivity, MACalendarGridEntry entry) {
        super(parentActivity);
        this.entry = entry;
        this.parentActivity = parentActivity;
        setContentView(R.layout.calendar_view_event);
        TextView viewTitle = (TextView)findViewById(R.id.calendar_event_view_title_textview);
        viewTitle.setText(context.getString(R.string.calendar_event_details));

        //-- Add current items for details list
        items = new ArrayList<EventDetails>();
        // The adapter gets the items list by reference, so it is bound while the list is still
        // empty and is filled later by loadEntry.
        ListView eventDetailsList = (ListView) findViewById(R.id.calendar_event_view_list);
        adapter = new EventDetailsAdapter(context, R.layout.calendar_event_details, items);
        eventDetailsList.setAdapter(adapter);
        Button button;

        button = (Button)findViewById(R.id.calendar_edit_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                nButton = BUTTON_EDIT;
                dismiss();
            }
        });

        button = (Button)findViewById(R.id.calendar_delete_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                nButton = BUTTON_DELETE;
                // Only entries with editor access level (600) or above can be deleted
                if (getCurrentEntry().getAccessLevel() >= CalendarContract.Calendars.CAL_ACCESS_EDITOR) {
                    // Deletes by the entry's event id; the dialog closes right after, whether or
                    // not the deletion ran.
                    MACalendarEventViewDialog.this.parentActivity.getCalendarManager().DeleteCalendarEntry(getCurrentEntry().getEventId());
                }
                dismiss();
            }
        });
       
        // Entries below editor level lose both buttons, leaving only the details; the delete
        // handler repeats the same comparison.
        if (entry.getAccessLevel() < CalendarContract.Calendars.CAL_ACCESS_EDITOR) {
            //-- Hide Edit and Delete buttons
            button = (Button)findViewById(R.id.calendar_edit_button);
            button.setVisibility(View.GONE);
            button = (Button)findViewById(R.id.calendar_delete_button);
            button.setVisibility(View.GONE);
        }

       
        // Fills the rows only after the adapter is attached, so the notifyDataSetChanged inside
        // loadEntry refreshes a list that is already bound.
        loadEntry();
    }

    /**
     * Obtain the current calendar entry
     */
    public MACalendarGridEntry getCurrentEntry() {
        return entry;
    }

    /**
     * Set the specified button related to the option chosen by the user
     */
    public void setButton(int nButton) {
        this.nButton = nButton;
    }

    /**
     * Get the specified button related to the option chosen by the user
     */
    public int getButton(){
        return nButton;
    }

    /**
     * Load the options into the calendar entry details dialog
     */
    public void loadEntry() {
        // Clearing first lets loadEntry be called again without duplicating rows. The resulting
        // order is subject, then either start and end or one all-day row, then location and
        // description. A timed event therefore gives five rows and an all-day event four.
        items.clear();
        EventDetails subjectRow = new EventDetails();
        subjectRow.setText1(context.getString(R.string.calendar_subject));
        subjectRow.setText2((getCurrentEntry().getVisibleText() != null) ? getCurrentEntry().getVisibleText() : "");
        items.add(subjectRow);
        if (!getCurrentEntry().isAllDay()) {
            EventDetails startRow = new EventDetails();
            Date start = new Date(getCurrentEntry().getStartDate());
            startRow.setText1(context.getString(R.string.calendar_start) + ": ");
            // Only a time format is used, so the start and end rows show the time of day without
            // the date.
            DateFormat dateFormatter = android.text.format.DateFormat.getTimeFormat(context);
            startRow.setText2(dateFormatter.format(start));
            items.add(startRow);
            EventDetails endRow = new EventDetails();
            Date end = new Date(getCurrentEntry().getEndDate());
            endRow.setText1(context.getString(R.string.calendar_end) + ": ");
            endRow.setText2(dateFormatter.format(end));
            items.add(endRow);
        } else {
            EventDetails allDayRow = new EventDetails();
            allDayRow.setText1(context.getString(R.string.calendar_all_day));
            items.add(allDayRow);
        }
        EventDetails locationRow = new EventDetails();
        locationRow.setText1(context.getString(R.string.calendar_location) + ": ");
        locationRow.setText2(getCurrentEntry().getLocation());
        items.add(locationRow);
        EventDetails descriptionRow = new EventDetails();
        descriptionRow.setText1(context.getString(R.string.calendar_description) + ": ");
        descriptionRow.setText2(getCurrentEntry().getDescription());
        items.add(descriptionRow);
        adapter.notifyDataSetChanged();
    }
}
