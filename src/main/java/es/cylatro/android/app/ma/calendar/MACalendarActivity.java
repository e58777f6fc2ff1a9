/*
 * Shows a calendar as an accessible grid whose cells come from one of four layouts: agenda, day,
 * week and month. All four layouts and the adapter share one entry list. Switching views, paging,
 * jumping to today and deleting all end in updateGrid. It clears the shared list, lets the current
 * layout refill it, sets the columns, picks the default cell and speaks the header. Menu choices
 * and grid clicks set currentEntry, which the edit and view dialogs read when they are created.
 * Closing a dialog refreshes the grid and may chain from the view dialog to the editor.
 */
package es.cylatro.android.app.ma.calendar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleGridView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MACalendarActivity extends AccessibleStandardActivity implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

    /**
     * Marks that no event is to be focused; it only matters when a real date is passed alongside
     * it.
     */
    public static final int NO_EVENT = -1;
    /**
     * Marks that no date is given; setCalendarLayout then leaves the agenda's date unchanged and
     * ignores the event id as well.
     */
    public static final long NO_DATE = 0;
    /**
     * View codes read only by setCalendarLayout; an unknown code keeps the current layout but
     * still rebuilds the grid.
     */
    private static final int VIEWTYPE_AGENDA = 1;
    private static final int VIEWTYPE_DAY = 2;
    private static final int VIEWTYPE_WEEK = 3;
    private static final int VIEWTYPE_MONTH = 4;
    /**
     * Dialog ids for showDialog; each show is preceded by removeDialog so onCreateDialog builds a
     * fresh dialog around the current entry.
     */
    private static final int DIALOG_EVENT_EDIT = 1;
    private static final int DIALOG_EVENT_VIEW = 2;
    /**
     * Option ids given to the quick menu and dispatched in ActivityQuickMenuOptionSelected.
     */
    private static final int COMMAND_NEW_EVENT = 1;
    private static final int COMMAND_DAY_VIEW = 2;
    private static final int COMMAND_WEEK_VIEW = 3;
    private static final int COMMAND_MONTH_VIEW = 4;
    private static final int COMMAND_AGENDA_VIEW = 5;
    private static final int COMMAND_TODAY = 6;
    private static final int COMMAND_SELECT_CALENDARS = 7;
    private static final int COMMAND_EDIT_EVENT = 8;
    private static final int COMMAND_DELETE_EVENT = 9;
    /**
     * View type shown when the UI first becomes ready.
     */
    private int nDefaultViewType = VIEWTYPE_AGENDA;
    private MACalendarManager calendarManager = null;
    private MACalendarEventEditDialog eventEditDialog = null;
    private MACalendarEventViewDialog eventViewDialog = null;
    private AccessibleGridView gridView = null;
    private GridAdapter gridAdapter = null;
    /**
     * The single list that layouts fill, the adapter displays and grid positions index, so it must
     * never be replaced by another instance.
     */
    private ArrayList<MACalendarGridEntry> gridEntries = null;
    /**
     * Entry the dialogs act on; null is passed to the edit dialog for a new event.
     */
    private MACalendarGridEntry currentEntry = null;
    /**
     * Layout whose entries are on screen; paging, today and updateGrid all act on it.
     */
    private MACalendarLayout currentCalendarLayout = null;
    /**
     * Each layout is built once, on first selection, and reused afterwards, so it keeps its own
     * date across view switches.
     */
    private MACalendarLayoutAgenda agendaCalendarLayout = null;
    private MACalendarLayoutDay dayCalendarLayout = null;
    private MACalendarLayoutWeek weekCalendarLayout = null;
    private MACalendarLayoutMonth monthCalendarLayout = null;

    public MACalendarManager getCalendarManager() {
        return (calendarManager);
    }

    public void setCalendarManager(
            MACalendarManager oCalendarManager) {
        calendarManager = oCalendarManager;
    }

    /**
     * Makes the layout for nViewType current, creating it on first use with the shared list and
     * manager, then rebuilds the grid. Only the agenda takes a date and event id, and the id is
     * applied only when a date is given. For example, clicking a day cell passes that day's start
     * date, so the agenda opens on that day.
     */
    private void setCalendarLayout(int nViewType, int nEventId, long date) {
        switch (nViewType) {
            case VIEWTYPE_AGENDA:
                if (agendaCalendarLayout == null) {
                    agendaCalendarLayout = new MACalendarLayoutAgenda(this, calendarManager, gridEntries);
                }

                if (date != NO_DATE) {
                    agendaCalendarLayout.setCurrentDate(date);

                    if (nEventId != NO_EVENT) {
                        agendaCalendarLayout.setEventId(nEventId);
                    }
                }

                currentCalendarLayout = agendaCalendarLayout;
                break;

            case VIEWTYPE_DAY:
                if (dayCalendarLayout == null) {
                    dayCalendarLayout = new MACalendarLayoutDay(this, calendarManager, gridEntries);
                }

                currentCalendarLayout = dayCalendarLayout;
                break;

            case VIEWTYPE_WEEK:
                if (weekCalendarLayout == null) {
                    weekCalendarLayout = new MACalendarLayoutWeek(this, calendarManager, gridEntries);
                }

                currentCalendarLayout = weekCalendarLayout;
                break;

            case VIEWTYPE_MONTH:
                if (monthCalendarLayout == null) {
                    monthCalendarLayout = new MACalendarLayoutMonth(this, calendarManager, gridEntries);
                }

                currentCalendarLayout = monthCalendarLayout;
                break;
        }

        updateGrid();
    }

    private void updateGrid() {
        // The layout fills the shared list in place, so old entries must be removed first or they
        // would be kept alongside the new ones.
        gridEntries.clear();
        currentCalendarLayout.buildGridEntries();
        ((TextView) findViewById(R.id.calendar_view_title)).setText(currentCalendarLayout.getViewTitle());
        gridView.setNumColumns(currentCalendarLayout.getColumns());

        // While another touch accessibility service is active, any previous selection is cleared;
        // the loop below may then select the default entry.
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())) {
            gridView.setSelection(AdapterView.INVALID_POSITION);
        }

        // The adapter is told of the new data before any selection is set, so positions refer to
        // the rebuilt entries.
        gridAdapter.notifyDataSetChanged();

        // Set the default selected entry in the grid view
        for (int i = 0; i < gridEntries.size(); i++) {
            // Only the first entry marked as default gets selected; if none is marked, no position
            // is selected here.
            if (gridEntries.get(i).isDefaultEntry()) {
                gridView.setSelection(i);
                break;
            }
        }

        // Stops speech under the same id 1 that the header announcement and the grid speech use,
        // so quick paging does not stack old announcements.
        getSpeechClient().stop(1);
        getSpeechClient().speakAnnounce(1, currentCalendarLayout.getHeaderText());
        gridView.speak(1);
    }

    @Override
    protected void ActivityBuildUI() {
        // The manager is made here because setCalendarLayout passes it to each layout it creates,
        // so this must run before ActivityUIReady.
        setContentView(R.layout.calendar);
        calendarManager = new MACalendarManager(this);
    }

    @Override
    protected boolean ActivityUIReady() {
        // The grid view initialization
        gridView = (AccessibleGridView) findViewById(R.id.calendar_gridview);
        gridView.setGridNavigation(true);
        gridView.setSpeakCurrentCell(false);
        // The list exists before the adapter and the first layout, so all of them hold the same
        // instance.
        gridEntries = new ArrayList<MACalendarGridEntry>();
        gridAdapter = new GridAdapter(this, gridEntries);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        // Builds the first view with no date, so the layout starts at its own default date.
        setCalendarLayout(nDefaultViewType, NO_EVENT, NO_DATE);
        gridView.requestFocus();

        findViewById(R.id.calendar_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons only shift the current layout's date; updateGrid then refills and
                // announces the new range.
                currentCalendarLayout.moveNext();
                updateGrid();
            }
        });

        findViewById(R.id.calendar_previous_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCalendarLayout.movePrevious();
                updateGrid();
            }
        });

        return (false);
    }

    @Override
    public boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
        // New event is always offered. Edit and delete appear only when the selected position is
        // inside the list and holds an event. That entry is saved in currentEntry for the option
        // chosen next.
        quickMenu.addOption(COMMAND_NEW_EVENT, getString(R.string.calendar_new_event));
        int selectedPosition = gridView.getSelectedItemPosition();

        if (selectedPosition >= 0 && selectedPosition < gridEntries.size()) {
            currentEntry = gridEntries.get(selectedPosition);

            if (currentEntry != null && currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_EVENT) {
                quickMenu.addOption(COMMAND_EDIT_EVENT, getString(R.string.calendar_edit_event));
                quickMenu.addOption(COMMAND_DELETE_EVENT, getString(R.string.calendar_delete_event));
            }
        }

        // Today and the four view switches are offered whatever is selected.
        quickMenu.addOption(COMMAND_TODAY, getString(R.string.calendar_today));

        quickMenu.addOption(COMMAND_DAY_VIEW, getString(R.string.calendar_day_view));
        quickMenu.addOption(COMMAND_WEEK_VIEW, getString(R.string.calendar_week_view));
        quickMenu.addOption(COMMAND_MONTH_VIEW, getString(R.string.calendar_month_view));
        quickMenu.addOption(COMMAND_AGENDA_VIEW, getString(R.string.calendar_agenda_view));
        return (true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void ActivityQuickMenuOptionSelected(int optionId) {
        switch (optionId) {
            // Clearing currentEntry passes a null entry to the edit dialog; removeDialog forces
            // onCreateDialog to run again instead of reusing an old dialog.
            case COMMAND_NEW_EVENT:
                currentEntry = null;
                removeDialog(DIALOG_EVENT_EDIT);
                showDialog(DIALOG_EVENT_EDIT);
                break;

            case COMMAND_DAY_VIEW:
                setCalendarLayout(VIEWTYPE_DAY, NO_EVENT, NO_DATE);
                break;

            case COMMAND_WEEK_VIEW:
                setCalendarLayout(VIEWTYPE_WEEK, NO_EVENT, NO_DATE);
                break;

            case COMMAND_MONTH_VIEW:
                setCalendarLayout(VIEWTYPE_MONTH, NO_EVENT, NO_DATE);
                break;

            case COMMAND_AGENDA_VIEW:
                setCalendarLayout(VIEWTYPE_AGENDA, NO_EVENT, NO_DATE);
                break;

            case COMMAND_TODAY:
                // Resets the current layout's date only; the view type stays the same.
                currentCalendarLayout.setTodayDate();
                updateGrid();
                break;

            case COMMAND_EDIT_EVENT:
                // This reads the live selection again when it is in range, and otherwise keeps the
                // entry the menu was built from.
                if (gridView.getSelectedItemPosition() >= 0 && gridView.getSelectedItemPosition() < gridEntries.size()) {
                    currentEntry = gridEntries.get(gridView.getSelectedItemPosition());
                }
                removeDialog(DIALOG_EVENT_EDIT);
                showDialog(DIALOG_EVENT_EDIT);
                break;

            case COMMAND_DELETE_EVENT:
                // Rereads the selection as editing does. The manager deletes only when the entry
                // is an event, and the grid is rebuilt so the deleted event disappears.
                if (gridView.getSelectedItemPosition() >= 0 && gridView.getSelectedItemPosition() < gridEntries.size()) {
                    currentEntry = gridEntries.get(gridView.getSelectedItemPosition());
                }

                if (currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_EVENT) {
                    getCalendarManager().DeleteCalendarEntry(currentEntry.getEventId());
                }

                updateGrid();
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            case DIALOG_EVENT_EDIT:
                // The new-event date is the selected cell's start date when a position is
                // selected, otherwise the layout's start date. For example, with an hour cell
                // selected, the editor receives that hour's start as its date.
                Date newEntryDate = null;

                if (gridView.getSelectedItemPosition() >= 0) {
                    newEntryDate = new Date(gridEntries.get(gridView.getSelectedItemPosition()).getStartDate());
                } else {
                    if (currentCalendarLayout != null) {
                        newEntryDate = currentCalendarLayout.getStartDate();
                    }
                }

                eventEditDialog = new MACalendarEventEditDialog(this, currentEntry, newEntryDate);
                // Only one dialog field is set at a time, which onDismiss uses to tell whether the
                // view dialog was the one closed.
                eventViewDialog = null;
                dlg = eventEditDialog;
                break;

            case DIALOG_EVENT_VIEW:
                removeDialog(id);
                eventEditDialog = null;
                // The view dialog shows currentEntry, which onItemClick sets just before showing
                // it.
                eventViewDialog = new MACalendarEventViewDialog(this, currentEntry);
                dlg = eventViewDialog;
                break;
        }

        dlg.setOnDismissListener(this);
        dlg.setOnCancelListener(this);
        return dlg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == MACalendarEventEditDialog.EMAIL_PICK_CONTACT_INVITATION) {
            // This method is called when the sub-activity returns.
            if (resultCode == RESULT_OK) {
                // The chosen address is added to the invitations only while the edit dialog is the
                // current one.
                String strEmail = data.getStringExtra("email_address");

                if (eventEditDialog != null) {
                    eventEditDialog.appendInviteTo(strEmail);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        currentEntry = gridEntries.get(position);

        if (currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_EVENT) {
            removeDialog(DIALOG_EVENT_VIEW);
            showDialog(DIALOG_EVENT_VIEW);
        } else {
            if (currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_HOUR) {
                setCalendarLayout(VIEWTYPE_AGENDA, currentEntry.getEventId(), currentEntry.getStartDate());
            } else {
                if (currentEntry.getEntryType() == MACalendarGridEntry.ENTRYTYPE_DAY) {
                    setCalendarLayout(VIEWTYPE_AGENDA, currentEntry.getEventId(), currentEntry.getStartDate());
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (eventViewDialog != null) {
            switch (eventViewDialog.getButton()) {
                // The edit button opens the editor only when the entry's access level is at least
                // editor. With a lower level, closing simply returns to the grid.
                case MACalendarEventViewDialog.BUTTON_EDIT:
                    if (currentEntry.getAccessLevel() >= CalendarContract.Calendars.CAL_ACCESS_EDITOR) {
                        removeDialog(DIALOG_EVENT_EDIT);
                        showDialog(DIALOG_EVENT_EDIT);
                    }

                    break;

                case MACalendarEventViewDialog.BUTTON_DELETE:
                    // Clearing the field after the delete button ends the view dialog's handling.
                    eventViewDialog = null;
                    break;
            }
        }

        updateGrid();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        eventViewDialog = null;
    }

    /**
     * Displays the shared list directly, so updateGrid's notifyDataSetChanged is enough to redraw
     * every cell.
     */
    private class GridAdapter extends BaseAdapter {
        ArrayList<MACalendarGridEntry> items = null;
        private Context context = null;
        private LayoutInflater inflater = null;

        GridAdapter(Context context, ArrayList<MACalendarGridEntry> items) {
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (items.size());
        }

        @Override
        public Object getItem(int position) {
            return (items.get(position));
        }

        @Override
        public long getItemId(int position) {
            return (0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            MACalendarGridEntry entry = items.get(position);

            switch (entry.getEntryType()) {
                case MACalendarGridEntry.ENTRYTYPE_HEADER:
                    // Header cells center both text lines and paint the whole row in the entry's
                    // color.
                    view = inflater.inflate(R.layout.calendar_text_entry, null);
                    ((TextView) view.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText());
                    view.setBackgroundColor(entry.getCalendarColor());
                    view.findViewById(R.id.calendar_text_entry_text1).setBackgroundColor(entry.getCalendarColor());
                    view.findViewById(R.id.calendar_text_entry_text2).setBackgroundColor(entry.getCalendarColor());
                    ((TextView) view.findViewById(R.id.calendar_text_entry_text1)).setGravity(Gravity.CENTER);
                    ((TextView) view.findViewById(R.id.calendar_text_entry_text2)).setGravity(Gravity.CENTER);
                    break;

                case MACalendarGridEntry.ENTRYTYPE_EVENT:
                    view = inflater.inflate(R.layout.calendar_text_entry, null);
                    ((TextView) view.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText());

                    Date start = new Date(entry.getStartDate());
                    Date end = new Date(entry.getEndDate());
                    DateFormat dateFormatter = android.text.format.DateFormat.getTimeFormat(context);
                    // All-day events show the all-day string; other events show the start and end
                    // in the device's time format, for example "09:00 - 10:30" on a 24-hour
                    // device.
                    String s = entry.isAllDay() ? getString(R.string.calendar_all_day) : dateFormatter.format(start) + " - " + dateFormatter.format(end);
                    ((TextView) view.findViewById(R.id.calendar_text_entry_text2)).setText(s);
                    view.findViewById(R.id.calendar_text_entry_color).setBackgroundColor(entry.getCalendarColor());
                    // The spoken description comes from the entry's speak text rather than from
                    // the visible lines.
                    view.setContentDescription(entry.getSpeakText());
                    break;

                case MACalendarGridEntry.ENTRYTYPE_HOUR:
                    view = inflater.inflate(R.layout.calendar_text_entry, null);
                    ((TextView) view.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText());
                    view.findViewById(R.id.calendar_text_entry_color).setBackgroundColor(entry.getCalendarColor());
                    view.findViewById(R.id.calendar_text_entry_text1).setBackgroundColor(entry.getCalendarColor());
                    view.findViewById(R.id.calendar_text_entry_text2).setBackgroundColor(entry.getCalendarColor());
                    view.setContentDescription(entry.getSpeakText());
                    break;

                case MACalendarGridEntry.ENTRYTYPE_DAY:
                    view = inflater.inflate(R.layout.calendar_text_entry, null);
                    ((TextView) view.findViewById(R.id.calendar_text_entry_text1)).setText(entry.getVisibleText());
                    view.findViewById(R.id.calendar_text_entry_color).setBackgroundColor(entry.getCalendarColor());
                    view.findViewById(R.id.calendar_text_entry_text1).setBackgroundColor(entry.getCalendarColor());
                    view.findViewById(R.id.calendar_text_entry_text2).setBackgroundColor(entry.getCalendarColor());
                    view.setContentDescription(entry.getSpeakText());
                    break;

                default:
                    view = inflater.inflate(R.layout.calendar_text_entry, null);
                    break;
            }

            return view;
        }
    }
}
