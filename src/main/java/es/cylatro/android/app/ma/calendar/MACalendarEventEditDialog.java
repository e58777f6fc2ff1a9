/*
 * Builds a dialog that creates a new calendar event or edits an existing one for its owning
 * calendar activity. The constructor inflates the layout and prefills the start and end pickers
 * from the given date. It then chains keyboard focus and prompts across the pickers, fills the
 * calendar, recurrence and reminder spinners, and copies an existing grid entry into the fields
 * when one is given. Pressing OK reads every field into an event object, checks the times and
 * hands the object to the calendar manager to add or update. The pressed button is recorded so the
 * owner can read it through getButton.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Intent;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.view.AccessibleDatePickerCF;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MACalendarEventEditDialog extends AccessibleDialog {
	
	/**
	 * Which button closed the dialog, BUTTON_OK or BUTTON_CANCEL, and 0 until one is pressed or
	 * setButton is called. OK sets it before its checks, so a rejected OK leaves it at BUTTON_OK
	 * while the dialog stays open.
	 */
	private int nButton = 0;
	public static final int BUTTON_OK = 1;
	public static final int BUTTON_CANCEL = 2;
	private MACalendarActivity parentActivity = null;
	private MACalendarManager calendarManager = null;
	/**
	 * Every calendar the manager reported, including those not offered in the spinner.
	 */
	ArrayList<MACalendarObject> calendars = null;
	// Calendars offered in the calendar spinner, in option order
	private ArrayList<MACalendarObject> writableCalendars = new ArrayList<MACalendarObject>();
	/**
	 * The event being edited; when null, OK adds a new event instead of updating this entry's
	 * event id.
	 */
	protected MACalendarGridEntry entry = null;
	/**
	 * The moment used to prefill both start and end; loadEntry runs later and overwrites that
	 * prefill when an entry is given.
	 */
	protected Date currentCalendarDate = null;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            Calendar activity that owns the dialog
	 */
	public MACalendarEventEditDialog(MACalendarActivity activity, MACalendarGridEntry entry, Date currentCalendarDate) {
		super(activity);
		this.entry = entry;
		this.currentCalendarDate = currentCalendarDate;
		parentActivity = activity;
		
		if (parentActivity != null) {
			calendarManager = parentActivity.getCalendarManager();
		}
		else {
			calendarManager = new MACalendarManager(parentActivity);
		}
		
		// Add layout to the Dialog
		setContentView(R.layout.calendar_edit_event);
		
		final AccessibleDatePickerCF startDate = (AccessibleDatePickerCF)findViewById(R.id.calendar_date_from_datepicker);
		final AccessibleTimePickerCF startTime = (AccessibleTimePickerCF)findViewById(R.id.calendar_time_from_timepicker);
		final AccessibleDatePickerCF endDate = (AccessibleDatePickerCF)findViewById(R.id.calendar_date_to_datepicker);
		final AccessibleTimePickerCF endTime = (AccessibleTimePickerCF)findViewById(R.id.calendar_time_to_timerpicker);
		
		// Add 24 hour format options.
		final boolean is24HourFormat = DateFormat.is24HourFormat(context);
		// The device's 12/24-hour setting decides both the picker display and which sub-view ends
		// the start time in the focus chain further down.
		startTime.setIs24HourView(is24HourFormat);
        endTime.setIs24HourView(is24HourFormat); 
		startTime.setSpeechClient(parentActivity.getSpeechClient());
		endTime.setSpeechClient(parentActivity.getSpeechClient());
		
		// Start and end both begin at the same moment, a zero-length event; hour and minute are
		// read from the Date in the device's local time zone.
		if (currentCalendarDate != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentCalendarDate);
			startDate.setCurrentDate(cal);
	        startTime.setCurrentHour(currentCalendarDate.getHours()); 
	        startTime.setCurrentMinute(currentCalendarDate.getMinutes());
			endDate.setCurrentDate(cal);
			endTime.setCurrentHour(currentCalendarDate.getHours()); 
			endTime.setCurrentMinute(currentCalendarDate.getMinutes());
		}
		
		// Each prompt joins the start or end label, a space and the unit name, so every day,
		// month, year, hour and minute field tells which end of the event it belongs to.
		startDate.getDayEdit().setPrompt(parentActivity.getString(R.string.calendar_start) + " " + parentActivity.getString(R.string.calendar_day));
		startDate.getMonthButton().setPrompt(parentActivity.getString(R.string.calendar_start) + " " + parentActivity.getString(R.string.calendar_month));
		startDate.getYearEdit().setPrompt(parentActivity.getString(R.string.calendar_start) + " " + parentActivity.getString(R.string.calendar_year));
		// The year's down and right focus go to the start hour, and the hour's up and left point
		// back, so keyboard navigation moves from date to time.
		startDate.getYearEdit().setNextFocusDownId(startTime.getHourEdit().getId());
		startDate.getYearEdit().setNextFocusRightId(startTime.getHourEdit().getId());
		
		startTime.getMinuteEdit().setPrompt(parentActivity.getString(R.string.calendar_start) + " " + parentActivity.getString(R.string.calendar_minute));
		startTime.getHourEdit().setPrompt(parentActivity.getString(R.string.calendar_start) + " " + parentActivity.getString(R.string.calendar_hour));
		startTime.getHourEdit().setNextFocusUpId(startDate.getYearEdit().getId());
		startTime.getHourEdit().setNextFocusLeftId(startDate.getYearEdit().getId());
		// In 24-hour mode the minute edit is the last field of a time picker; in 12-hour mode the
		// AM/PM button comes after it. The link to the end day, and the location field's up link
		// to the end time, use whichever comes last.
		if (is24HourFormat)
		{
			startTime.getMinuteEdit().setNextFocusDownId(endDate.getDayEdit().getId());
			startTime.getMinuteEdit().setNextFocusRightId(endDate.getDayEdit().getId());
			endDate.getDayEdit().setNextFocusUpId(startTime.getMinuteEdit().getId());
			endDate.getDayEdit().setNextFocusLeftId(startTime.getMinuteEdit().getId());
			((EditText)findViewById(R.id.calendar_location_edit)).setNextFocusUpId(endTime.getMinuteEdit().getId());
		}
		else
		{
			startTime.getAmPmButton().setNextFocusDownId(endDate.getDayEdit().getId());
			startTime.getAmPmButton().setNextFocusRightId(endDate.getDayEdit().getId());
			endDate.getDayEdit().setNextFocusUpId(startTime.getAmPmButton().getId());
			endDate.getDayEdit().setNextFocusLeftId(startTime.getAmPmButton().getId());
			((EditText)findViewById(R.id.calendar_location_edit)).setNextFocusUpId(endTime.getAmPmButton().getId());
		}
		
		endDate.getDayEdit().setPrompt(parentActivity.getString(R.string.calendar_end) + " " + parentActivity.getString(R.string.calendar_day));
		endDate.getMonthButton().setPrompt(parentActivity.getString(R.string.calendar_end) + " " + parentActivity.getString(R.string.calendar_month));
		endDate.getYearEdit().setPrompt(parentActivity.getString(R.string.calendar_end) + " " + parentActivity.getString(R.string.calendar_year));
		endDate.getYearEdit().setNextFocusDownId(endTime.getHourEdit().getId());
		endDate.getYearEdit().setNextFocusRightId(endTime.getHourEdit().getId());

		endTime.getMinuteEdit().setPrompt(parentActivity.getString(R.string.calendar_end) + " " + parentActivity.getString(R.string.calendar_minute));
		endTime.getHourEdit().setPrompt(parentActivity.getString(R.string.calendar_end) + " " + parentActivity.getString(R.string.calendar_hour));
		endTime.getHourEdit().setNextFocusUpId(endDate.getYearEdit().getId());
		endTime.getHourEdit().setNextFocusLeftId(endDate.getYearEdit().getId());
		
		final AccessibleSpinnerMultiple calendarSpinner = (AccessibleSpinnerMultiple)findViewById(R.id.calendar_calendar_spinner);
		// Only calendars whose access level, parsed as an int, is above CalendarContract's editor
		// level are offered, with the calendar id parsed as the option id. A non-numeric id or
		// access level throws NumberFormatException.
		if (calendarManager != null) {
			calendars = calendarManager.getAvailableCalendars();
			calendarSpinner.clearOptions();
			for (MACalendarObject c : calendars) {
				if (Integer.parseInt(c.getAccessLevel()) > CalendarContract.Calendars.CAL_ACCESS_EDITOR) {
					calendarSpinner.addOption(Integer.parseInt(c.getId()), c.getName());
					// Kept to find the calendar of the chosen option id.
					writableCalendars.add(c);
				}
			}
		}
		
		// Ends the focus chain: spinner down to OK, OK down to Cancel, Cancel up to OK.
		calendarSpinner.setNextFocusDownId(findViewById(R.id.calendar_new_event_ok_button).getId());
		findViewById(R.id.calendar_new_event_ok_button).setNextFocusDownId(findViewById(R.id.calendar_new_event_cancel_button).getId());
		findViewById(R.id.calendar_new_event_cancel_button).setNextFocusUpId(findViewById(R.id.calendar_new_event_ok_button).getId());
		
		final AccessibleSpinnerMultiple recurrenceSpinner = (AccessibleSpinnerMultiple)findViewById(R.id.calendar_recurrence_spinner);
		// Option ids 1 to 6 are stored as the event's recurrence code.
		recurrenceSpinner.addOption(1, parentActivity.getString(R.string.calendar_recurrence_single_event));
		recurrenceSpinner.addOption(2, parentActivity.getString(R.string.calendar_recurrence_every_day));
		recurrenceSpinner.addOption(3, parentActivity.getString(R.string.calendar_recurrence_working_days));
		recurrenceSpinner.addOption(4, parentActivity.getString(R.string.calendar_recurrence_weekly));
		recurrenceSpinner.addOption(5, parentActivity.getString(R.string.calendar_recurrence_monthly));
		recurrenceSpinner.addOption(6, parentActivity.getString(R.string.calendar_recurrence_yearly));
		
		// Reminder option ids are in minutes
		final AccessibleSpinnerMultiple reminderSpinner = (AccessibleSpinnerMultiple)findViewById(R.id.calendar_reminder_spinner);
		// For example, option 1440 shows as "1" plus the days string and, when chosen, gives a
		// reminder 1440 minutes (24 hours) before the event; 10080 is 7 days.
		reminderSpinner.addOption(10, "10 " + parentActivity.getString(R.string.calendar_minutes));
		reminderSpinner.addOption(15, "15 " + parentActivity.getString(R.string.calendar_minutes));
		reminderSpinner.addOption(20, "20 " + parentActivity.getString(R.string.calendar_minutes));
		reminderSpinner.addOption(25, "25 " + parentActivity.getString(R.string.calendar_minutes));
		reminderSpinner.addOption(30, "30 " + parentActivity.getString(R.string.calendar_minutes));
		reminderSpinner.addOption(45, "45 " + parentActivity.getString(R.string.calendar_minutes));
		reminderSpinner.addOption(60, "1 " + parentActivity.getString(R.string.calendar_hours));
		reminderSpinner.addOption(120, "2 " + parentActivity.getString(R.string.calendar_hours));
		reminderSpinner.addOption(180, "3 " + parentActivity.getString(R.string.calendar_hours));
		reminderSpinner.addOption(720, "12 " + parentActivity.getString(R.string.calendar_hours));
		reminderSpinner.addOption(1440, "1 " + parentActivity.getString(R.string.calendar_days));
		reminderSpinner.addOption(2880, "2 " + parentActivity.getString(R.string.calendar_days));
		reminderSpinner.addOption(10080, "1 " + parentActivity.getString(R.string.calendar_weeks));
		
		// Runs after the spinners and the date prefill, so the entry's own dates replace the
		// currentCalendarDate prefill.
		if (entry != null) {
			loadEntry();
		}
		
		((Button)findViewById(R.id.calendar_add_invitation_button)).setOnClickListener(new View.OnClickListener() {
			// Opens the contacts picker by explicit class name with the filter extra set to email.
			// Because the parent activity starts it, the result arrives in that activity with
			// request code EMAIL_PICK_CONTACT_INVITATION, not in this dialog.
			public void onClick(View v) {
				Intent contactIntent = new Intent();
				contactIntent.setClassName("es.cylatro.android.app.ma.contacts", "es.cylatro.android.app.ma.contacts.MAContactsPickerActivity");
				contactIntent.putExtra("filter", "email");
				parentActivity.startActivityForResult(contactIntent, EMAIL_PICK_CONTACT_INVITATION);
			}
		});

		((CheckBox)findViewById(R.id.calendar_all_day_checkbox)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles all four pickers together from the start date's current visibility, so
				// they track the checkbox only while they start in step; loadEntry hides them for
				// all-day entries to keep that true.
				int nVisibility = (startDate.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				startDate.setVisibility(nVisibility);
				startTime.setVisibility(nVisibility);
				endDate.setVisibility(nVisibility);
				endTime.setVisibility(nVisibility);
			}
		});			
			
		((Button)findViewById(R.id.calendar_new_event_ok_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nButton = BUTTON_OK;
				
				MACalendarEventObject event = new MACalendarEventObject();
				event.setSubject(((EditText)findViewById(R.id.calendar_subject_edit)).getText().toString());
				boolean bAllDay = ((CheckBox)findViewById(R.id.calendar_all_day_checkbox)).isChecked();
				event.setAllDay(bAllDay);
				if (!bAllDay)
				{
					AccessibleDatePickerCF datePicker = (AccessibleDatePickerCF)findViewById(R.id.calendar_date_from_datepicker);
					AccessibleTimePickerCF timePicker = (AccessibleTimePickerCF)findViewById(R.id.calendar_time_from_timepicker);
					// Combines the date picker's day with the time picker's hour and minute, both
					// read in local time.
					Date date = datePicker.getCurrentDate().getTime();
					date.setHours(timePicker.getCurrentHour());
					date.setMinutes(timePicker.getCurrentMinute());
					event.setStartDateTime(date.getTime());
					datePicker = (AccessibleDatePickerCF)findViewById(R.id.calendar_date_to_datepicker);
					timePicker = (AccessibleTimePickerCF)findViewById(R.id.calendar_time_to_timerpicker);
					date = datePicker.getCurrentDate().getTime();
					date.setHours(timePicker.getCurrentHour());
					date.setMinutes(timePicker.getCurrentMinute());
					event.setEndDateTime(date.getTime());
					
					// An end before the start shows a message and returns with the dialog still
					// open so the user can correct it; equal times are accepted.
					if (event.getEndDateTime() < event.getStartDateTime()) {
						parentActivity.getAccessibleActivityUtil().messageBox(0, "", 
								context.getString(R.string.calendar_end_date_later_than_start), context.getString(android.R.string.ok), null, null, null, true);
						return;
					}
				}
				else
				{
					AccessibleDatePickerCF datePicker = (AccessibleDatePickerCF)findViewById(R.id.calendar_date_from_datepicker);
					Date date = datePicker.getCurrentDate().getTime();
					// An all-day event stores the chosen start day at 01:00 local time as both its
					// start and end; the end pickers are not read.
					date.setHours(1);
					date.setMinutes(0);
					event.setStartDateTime(date.getTime());
					event.setEndDateTime(date.getTime());
				}				
				event.setLocation(((EditText)findViewById(R.id.calendar_location_edit)).getText().toString());
				event.setDescription(((EditText)findViewById(R.id.calendar_description_edit)).getText().toString());
				AccessibleSpinnerMultiple calendarSpinner = (AccessibleSpinnerMultiple)findViewById(R.id.calendar_calendar_spinner);
				// The spinners keep the ids of the options the user chose in getSelection(); the
				// first chosen counts. Calendar options are identified by the calendar id, and the
				// first writable calendar is taken when none was chosen.
				if (writableCalendars.isEmpty()) {
					// With no offered calendar, OK neither saves nor dismisses.
					return;
				}
				// Example: calendars with ids 3 and 7 are offered and option 7 is chosen; the
				// default is the calendar with id 3, then the loop replaces it with the one whose
				// id equals 7.
				event.setCalendar(writableCalendars.get(0));
				for (MACalendarObject c : writableCalendars) {
					if (calendarSpinner.getSelection().length > 0 && Integer.parseInt(c.getId()) == calendarSpinner.getSelection()[0]) {
						event.setCalendar(c);
					}
				}
				event.setInvitations(((EditText)findViewById(R.id.calendar_invite_to_edit)).getText().toString());
				
				AccessibleSpinnerMultiple recurrenceSpinner = (AccessibleSpinnerMultiple)findViewById(R.id.calendar_recurrence_spinner);
				// Stores the option id, 1 for "single event", or 0 when none was chosen.
				event.setRecurrence((recurrenceSpinner.getSelection().length > 0) ? recurrenceSpinner.getSelection()[0] : 0);
			
				AccessibleSpinnerMultiple reminderSpinner = (AccessibleSpinnerMultiple)findViewById(R.id.calendar_reminder_spinner);
				// Stores the option id, which is the minutes, or 0 when none was chosen.
				event.setReminder((reminderSpinner.getSelection().length > 0) ? reminderSpinner.getSelection()[0] : 0);
				
				// Updates the edited event by its id, otherwise inserts a new one; the dialog is
				// dismissed only after the manager call returns.
				if (entry != null) {
					calendarManager.UpdateCalendarEntry(event, entry.getEventId());
				}
				else
					calendarManager.AddCalendarEntry(event);
				dismiss();
			}
		});
		
		((Button)findViewById(R.id.calendar_new_event_cancel_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nButton = BUTTON_CANCEL;
				dismiss();
			}
		});
	}

	/**
	 * Copies the edited entry into the fields, converting its start and end epoch milliseconds to
	 * a date and a local hour and minute with one reused Date and Calendar. The calendar,
	 * recurrence and reminder spinners are not set from the entry.
	 */
	private void loadEntry() {
		AccessibleDatePickerCF startDate = (AccessibleDatePickerCF)findViewById(R.id.calendar_date_from_datepicker);
		AccessibleTimePickerCF startTime = (AccessibleTimePickerCF)findViewById(R.id.calendar_time_from_timepicker);
		AccessibleDatePickerCF endDate = (AccessibleDatePickerCF)findViewById(R.id.calendar_date_to_datepicker);
		AccessibleTimePickerCF endTime = (AccessibleTimePickerCF)findViewById(R.id.calendar_time_to_timerpicker);
		Calendar cal = Calendar.getInstance();
		Date date = new Date();
		date.setTime(entry.getStartDate());
		cal.setTime(date);
		startDate.setCurrentDate(cal);
        startTime.setCurrentHour(date.getHours()); 
        startTime.setCurrentMinute(date.getMinutes());
        date.setTime(entry.getEndDate());
        cal.setTime(date);
        endDate.setCurrentDate(cal);
        endTime.setCurrentHour(date.getHours()); 
        endTime.setCurrentMinute(date.getMinutes());
		((EditText)findViewById(R.id.calendar_subject_edit)).setText(entry.getTitle());
		((CheckBox)findViewById(R.id.calendar_all_day_checkbox)).setChecked(entry.isAllDay());
		if (entry.isAllDay())
		{
			startDate.setVisibility(View.GONE);
			startTime.setVisibility(View.GONE);
			endDate.setVisibility(View.GONE);
			endTime.setVisibility(View.GONE);
		}
		((EditText)findViewById(R.id.calendar_location_edit)).setText(entry.getLocation());
		((EditText)findViewById(R.id.calendar_description_edit)).setText(entry.getDescription());
		((EditText)findViewById(R.id.calendar_invite_to_edit)).setText(entry.getInvitations());
	}
	
	/**
	 * Replaces the whole invitation list with the given text.
	 */
	public void setInviteTo(String sTo) {
		((EditText)findViewById(R.id.calendar_invite_to_edit)).setText(sTo);
	}
	
	/**
	 * Appends one address to the comma-separated list: with "a@x" present, appending "b@y" gives
	 * "a@x,b@y", while an empty field gets just "b@y" with no leading comma.
	 */
	public void appendInviteTo(String sTo) {
		String sInviteTo = ((EditText)findViewById(R.id.calendar_invite_to_edit)).getText().toString();
		if (sInviteTo.length() > 0)
			sInviteTo += ",";
		sInviteTo += sTo;
		((EditText)findViewById(R.id.calendar_invite_to_edit)).setText(sInviteTo);
	}
	
	/**
	 * Overrides the recorded button value that getButton reports.
	 */
	public void setButton(int nButton) {
		this.nButton = nButton;
	}
	
	public int getButton() {
		return nButton;
	}
	
	/**
	 * Request code for the contact picker started by the invite button.
	 */
	public static final int EMAIL_PICK_CONTACT_INVITATION = 1;
}
