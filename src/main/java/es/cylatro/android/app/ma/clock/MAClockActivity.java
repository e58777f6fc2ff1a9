/*
 * Shows the alarm list with a clock that updates itself, and lets the user add, edit and delete
 * alarms stored through MAAlarmManager. ActivityBuildUI creates the manager, the shared m_alarms
 * list and its adapter, then loads the list. Every later change goes through refreshAlarmsList,
 * which refills that same list from the manager and notifies the adapter. Adding or editing sets
 * editedAlarm and isNewAlarm before showDialog, because onPrepareDialog hands those two fields to
 * the one reused AlarmEditDialog, and dismissing it rereads the list. Deletes from the quick menu
 * ask for confirmation, then remove the alarm from the database and resync the system alarms
 * before rereading the list.
 */
package es.cylatro.android.app.ma.clock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.ArrayList;
import java.util.Date;

public class MAClockActivity extends AccessibleListActivity
{
	/**
	 * Id of the managed edit dialog; it is the only id onCreateDialog and onPrepareDialog handle,
	 * so any other id yields no dialog.
	 */
	private static final int DIALOG_EDIT_ALARM = 1;
	/**
	 * Quick menu option ids; they only need to differ from each other, since
	 * ActivityQuickMenuOptionSelected compares against both.
	 */
	private static final int COMMAND_DELETE_ALARM = 1;
	private static final int COMMAND_DELETE_ALL_ALARMS = 2;
	
	private AccessibleListView listView = null;
	private MAAlarmManager alarmManager = null;
	private AlarmEditDialog alarmEditDlg = null;
	/**
	 * The alarm handed to the edit dialog the next time it is prepared; newAlarm puts a fresh
	 * entry here, editAlarm an existing one.
	 */
	private MAAlarmEntry editedAlarm = null;
	/**
	 * The same list object backs the adapter, so filling it through readAlarmList is what changes
	 * the rows shown.
	 */
	private ArrayList<MAAlarmEntry> m_alarms;
    private AlarmListAdapter m_adapter;
    /**
     * Tells the dialog whether editedAlarm is a new entry or one already stored.
     */
    private boolean isNewAlarm = false;

	@Override
	protected void ActivityPreInitialize() 
	{
		// set initialization icon
		setInitializationIcon(R.drawable.clock_icon);
	}

	@Override
	public void ActivityDestroy() 
	{
		// The manager is created only in ActivityBuildUI, so it may still be null if the screen is
		// destroyed before the UI was built.
		if(alarmManager != null)
		{
			this.alarmManager.close();
		}
	}
	
	private void refreshAlarmsList()
	{
		// readAlarmList writes into m_alarms in place; notifyDataSetChanged must follow, or the
		// list view keeps drawing the old rows.
		alarmManager.readAlarmList(m_alarms);
        m_adapter.notifyDataSetChanged();
	}

	/**
	 * The receiver turns a one-shot alarm off while the ring screen is in front, so the list is
	 * read again when this screen comes back.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// m_adapter is created only in ActivityBuildUI, so before that there is nothing to
		// refresh.
		if(m_adapter != null)
		{
			refreshAlarmsList();
		}
	}

	@Override
	protected void ActivityBuildUI() 
	{
		final class EmptyClickListener implements DialogInterface.OnClickListener
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        }
        
		// Inflate main layout
        setContentView(R.layout.clock);
        
        alarmManager = new MAAlarmManager(this);
        
        m_alarms = new ArrayList<MAAlarmEntry>();
        m_adapter = new AlarmListAdapter(this, R.layout.clock_conversationlistentry, m_alarms);
        setListAdapter(m_adapter);
        
        Button newAlarmButton = (Button) findViewById(R.id.clock_newalarm_button);
        newAlarmButton.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		newAlarm();
        	}
        });
		
        // The list and adapter must exist before this first read, since refreshAlarmsList fills
        // m_alarms and notifies m_adapter.
        refreshAlarmsList();
        // Starts the clock update, which reschedules itself from then on.
        refreshTime();
        
        listView = (AccessibleListView)getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        	{
        		// The adapter item at the clicked position is the same MAAlarmEntry object that
        		// m_alarms holds.
        		editAlarm(m_adapter.getItem(position));
			}
		});
        
        newAlarmButton.requestFocus(1234);
	}
	
	private void refreshTime()
	{
		TextView time = (TextView)findViewById(R.id.clock_ClockTime);
		// Formats the current time in the device's 12- or 24-hour style, as returned by
		// DateFormat.getTimeFormat.
		time.setText(DateFormat.getTimeFormat(this).format(new Date(System.currentTimeMillis())));
		final Runnable runnable = new Runnable()
		{
			public void run() 
			{
				refreshTime();
			}
		};
		
		// Reposts refreshTime on the decor view every 5000 ms, so the shown time can trail a
		// minute change by up to about five seconds.
		getWindow().getDecorView().postDelayed(runnable, 5000);
	}
	
	private void newAlarm()
	{
		// Check if the user has reach the limit
		if(m_alarms.size() == MAAlarmManager.MAX_ALARMS)
		{
			// Show max limit notification and exit
			SpeechClient speechClient = getSpeechClient();
			// Without a speech client the limit passes silently, but the method still returns
			// without creating an entry.
			if(speechClient != null)
			{
				speechClient.stop(20);
				speechClient.speak(20, getString(R.string.clock_maxalarms_notification));
			}
			
			return;
		}
		
		// A new, unsaved entry; onPrepareDialog passes it to the dialog with isNewAlarm true.
		this.editedAlarm = new MAAlarmEntry(this);
		this.isNewAlarm = true;
		// showDialog reuses the dialog that onCreateDialog built once and calls onPrepareDialog on
		// every show, so the two fields above must be set first.
		showDialog(DIALOG_EDIT_ALARM);
	}
	
	private void editAlarm(MAAlarmEntry alarm)
	{
		// refreshAlarmEntry reloads the entry through the manager. When it returns false the
		// dialog is not shown and the list is reread instead, so the rows match what the manager
		// now holds.
		if(this.alarmManager.refreshAlarmEntry(alarm) == true)
		{
			this.editedAlarm = alarm;
			this.isNewAlarm = false;
			showDialog(DIALOG_EDIT_ALARM);
		}
		else
		{
			// Refresh the alarms list
			refreshAlarmsList();
		}
	}
	
	private void deleteAllAlarms()
	{
		final DialogInterface.OnClickListener yesButtonAction = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					// Clears the stored alarms, then updateSystemAlarms syncs the system-scheduled
					// alarms with the now empty store, and only then is the list reread; any
					// exception in these steps is dropped.
					alarmManager.clearAlarmsDB();
					alarmManager.updateSystemAlarms();
					refreshAlarmsList();
				}
				catch(Exception e)
				{
					
				}
			}
		};
		
		final DialogInterface.OnClickListener noButtonAction = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};
		
		// Confirmation prompt; only the yes action deletes, and the no action does nothing.
		this.accessibleActivityUtil.messageBox(0, "", getString(R.string.clock_prompt_deleteallalarms), getString(android.R.string.yes), getString(android.R.string.no), 
												yesButtonAction, noButtonAction, true);
	}
	
	private void deleteAlarm(final MAAlarmEntry entry)
	{
		// The entry comes from the list's selected item and may be null, in which case no prompt
		// is shown.
		if(entry != null)
		{
			// Keeps the entry captured when the prompt opens, so the alarm deleted is the one
			// selected when the menu was used, even if the selection moves while the prompt is
			// open.
			class DeleteAlarmAction implements DialogInterface.OnClickListener
			{
				private MAAlarmEntry alarmEntry = null;
				
				public DeleteAlarmAction(MAAlarmEntry entry) 
				{
					this.alarmEntry = entry;
				}

				public void onClick(DialogInterface dialog, int which) 
				{
					// Same order as deleting all: remove from the database, resync the system
					// alarms, then reread the list.
					alarmManager.deleteAlarmFromDB(this.alarmEntry);
					alarmManager.updateSystemAlarms();
					refreshAlarmsList();
				}
			};
			
			final DialogInterface.OnClickListener noButtonAction = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			};
			
			this.accessibleActivityUtil.messageBox(0, "", getString(R.string.clock_prompt_deletealarm), getString(android.R.string.yes), getString(android.R.string.no), 
													new DeleteAlarmAction(entry), noButtonAction, true);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch(id)
		{
			case DIALOG_EDIT_ALARM:
			{
				// Built once for this id by the managed dialog mechanism; later shows reuse it,
				// and only onPrepareDialog runs again.
				this.alarmEditDlg = new AlarmEditDialog(this, this.alarmManager);
				this.alarmEditDlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					public void onDismiss(DialogInterface arg0) 
					{
						// Rereads the list on every dismissal, whether the edit was saved or not.
						refreshAlarmsList();
					}
				});
				dialog = this.alarmEditDlg;
			}
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		switch(id)
		{
			case DIALOG_EDIT_ALARM:
			{
				AlarmEditDialog dlg = (AlarmEditDialog)dialog;
				if(dlg != null)
				{
					// Each time the dialog is shown, passes it the entry chosen by newAlarm or
					// editAlarm together with the new-entry flag.
					dlg.setAlarmEntry(this.editedAlarm, this.isNewAlarm);
				}
			}
			break;
		}
	}

	@Override
	protected void ActivityQuickMenuOptionSelected(int id) 
	{
		if(id == COMMAND_DELETE_ALL_ALARMS)
		{
			this.deleteAllAlarms();
		}
		else if(id == COMMAND_DELETE_ALARM)
		{
			// getSelectedItem returns the adapter item, an MAAlarmEntry, or null when nothing is
			// selected; deleteAlarm ignores null.
			this.deleteAlarm((MAAlarmEntry)this.listView.getSelectedItem());
		}
	}

	@Override
	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) 
	{
		// Both delete options are added only when the list has rows and one of them is selected;
		// the method returns true in both cases.
		if(this.m_adapter.getCount() > 0 && this.listView.getSelectedItemPosition() != AdapterView.INVALID_POSITION)
		{
			quickMenu.addOption(COMMAND_DELETE_ALARM, getString(R.string.clock_delete_alarm));
			quickMenu.addOption(COMMAND_DELETE_ALL_ALARMS, getString(R.string.clock_delete_allalarms));
		}
		return true;
	}
	
	/**
	 * Binds each MAAlarmEntry to the clock_alarmlist row layout and, while system touch
	 * accessibility is active, builds a spoken description for the row.
	 */
	private class AlarmListAdapter extends ArrayAdapter<MAAlarmEntry> 
    {
        private ArrayList<MAAlarmEntry> items;

        public AlarmListAdapter(Context context, int textViewResourceId, ArrayList<MAAlarmEntry> items) 
        {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
                View v = convertView;
                // Recycled rows are reused as they are, so each visibility below is set in both
                // branches, not only when hiding.
                if (v == null) 
                {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.clock_alarmlist, null);
                }
                MAAlarmEntry alarm = items.get(position);
                if (alarm != null) 
                {
            		String contentDescriptionText = "";
            		int recurrence = alarm.getRecurrenceFlags();
            		boolean isActive = alarm.isActive();
            		
                	TextView tt = (TextView) v.findViewById(R.id.clock_toptext);
                    TextView bt = (TextView) v.findViewById(R.id.clock_bottomtext);
                    if (tt != null) 
                    {
                    	String alarmName = alarm.getName();
                    	tt.setText(alarmName);
                    	
                    	if(alarmName != null && alarmName.length() > 0)
                    	{
                    		contentDescriptionText += alarmName;
                    	}
                    }
                    if(bt != null)
                    {    
                    	String alarmTimeText = alarm.getAlarmTimeText();
                        // A missing or empty time text hides both the time line and the alarm
                        // icon.
                        if(alarmTimeText == null || alarmTimeText.length() == 0) 
                        {
                        	bt.setVisibility(View.GONE);
                        	ImageView iv = (ImageView)v.findViewById(R.id.clock_alarmicon);
                        	if(iv != null) 
                        	{
                        		iv.setVisibility(View.GONE);
                        	}
                        }
                        else
                        {
                        	bt.setText(alarm.getAlarmTimeText());
                        	
                        	if(alarmTimeText != null && alarmTimeText.length() > 0)
                        	{
                        		// Adds ", " only when a part is already present; e.g. name "Work"
                        		// and time "07:00" give "Work, 07:00".
                        		contentDescriptionText += (contentDescriptionText.length() > 0?", ":"") + alarmTimeText;
                        	}
                        	
                        	bt.setVisibility(View.VISIBLE);
                        	ImageView iv = (ImageView)v.findViewById(R.id.clock_alarmicon);
                        	if(iv != null) 
                        	{
                        		iv.setVisibility(View.VISIBLE);
                        	}
                        }
                    }
                    
                    // The description is set only while that service is active; otherwise the row
                    // keeps whatever description it had.
                    if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())) 
                    {
                            if (recurrence != MAAlarmEntry.RECURRENCE_NONE) 
                            {
                            	contentDescriptionText += (contentDescriptionText.length() > 0?", ":"") + getString(R.string.clock_alarm_recurrent_indicator);
                            }
                            // The active or inactive word is always appended last, so an alarm
                            // with no name or time still gets a description. A recurring, active
                            // "Work" alarm at "07:00" reads "Work, 07:00", then the recurrent
                            // indicator, then the active indicator.
                            contentDescriptionText += (contentDescriptionText.length() > 0?", ":"") + ((isActive) ? getString(R.string.clock_alarm_active_indicator) : getString(R.string.clock_alarm_notactive_indicator));
                            // Set content description.
                            v.setContentDescription(contentDescriptionText);
                    }                    
                }
                return v;
        }
    }
}
