/*
 * Edits one alarm entry in an accessible dialog. The constructor starts a background scan of the
 * system alarm tones. setAlarmEntry must be called before the dialog starts, because onStart fills
 * the recurrence spinner, active checkbox, description and time picker from that entry. Center or
 * Enter on the ringtone spinner waits for the scan, then opens a menu that speaks each highlighted
 * tone and previews it through the shared MediaPlayer field. The OK button writes the widgets back
 * into the entry, stores it through the alarm manager, announces whether it is active and
 * refreshes the system alarms.
 */
package es.cylatro.android.app.ma.clock;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleCheckbox;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;

import java.util.Vector;

public class AlarmEditDialog extends AccessibleDialog implements DialogInterface.OnDismissListener
{
	private Context parentContext =							null;
	private MAAlarmEntry alarmEntry = 						null;
	private boolean newAlarm =								false;
	private MAAlarmManager alarmManager =					null;
	private AccessibleSpinnerMultiple alarmRecurrence =		null;
	private AccessibleSpinnerMultiple alarmRingtone =		null;
	private AccessibleCheckbox alarmActiveCheckbox =		null;
	private AccessibleEditView alarmDescriptionEdit =		null;
	private AccessibleTimePickerCF alarmTimePicker =		null;
	
	/**
	 * Chosen tone as a URI string. onStart copies it from the entry, a click in the tone menu
	 * replaces it, and saveDialog writes it back.
	 */
	private String selectedRingtone =						"";
	/**
	 * Written only by the background thread; every reader joins that thread first. It stays null
	 * when the cursor is null or has no rows, and then the tone menu is never built.
	 */
	private Vector<RingtoneInfo> ringtones =				null;
	private Thread backgroundThread =						null;
	private AccessibleOptionsMenu ringtoneMenu =			null;
	/**
	 * Holds the one preview player. Each new preview, menu dismissal and onStop stops and releases
	 * the previous player first.
	 */
	private MediaPlayer mediaPlayer =						null;
	private AudioManager audioManager =						null;
	
	/**
	 * Starting the scan here lets it overlap with dialog setup; doToneSelection and onStop join
	 * this thread before they use its result.
	 */
	AlarmEditDialog(Context context, MAAlarmManager alarmManager)
	{
		super(context);
		this.parentContext = context;
		this.alarmManager = alarmManager;
		setContentView(R.layout.clock_edit_alarm);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		backgroundThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					ringtones = buildToneList(RingtoneManager.TYPE_ALARM);
				}
			}
		);
		backgroundThread.start();
	}
	
	/**
	 * Must run before onStart, which dereferences the entry. With newFlag true the active checkbox
	 * is hidden and saving adds the alarm instead of updating it.
	 */
	public void setAlarmEntry(MAAlarmEntry entry, boolean newFlag)
	{
		alarmEntry = entry;
		newAlarm = newFlag;
	}
	
	public void onStart()
	{
		alarmRecurrence = (AccessibleSpinnerMultiple) findViewById(R.id.clock_alarmrecurrence_spinner);
		alarmActiveCheckbox = (AccessibleCheckbox) findViewById(R.id.clock_activealarm_checkbox);
		alarmDescriptionEdit = (AccessibleEditView) findViewById( R.id.clock_alarmdescription_edit );
		alarmTimePicker = (AccessibleTimePickerCF) findViewById( R.id.clock_alarmtime_picker);
		alarmRingtone = (AccessibleSpinnerMultiple) findViewById(R.id.clock_alarmringtone_spinner);
		alarmTimePicker.setIs24HourView(DateFormat.is24HourFormat(context));
		alarmTimePicker.setSpeechClient(parentActivity.getSpeechClient());

		// Both the down and up events of Center and Enter are consumed, but only key-up opens the
		// menu. Other keys return false, so the spinner still handles them.
		View.OnKeyListener keyListener = new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				boolean consumed = true;
				
				switch(keyCode)
				{
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
					{
						if(event.getAction() == KeyEvent.ACTION_UP)
						{
							doToneSelection();
						}
						break;
					}
					
					default:
					{
						consumed = false;
						break;
					}
				}
				
				return consumed;
			}
		};
		alarmRingtone.setKeyListener(keyListener);

		
		// Update UI
		if(newAlarm)
		{
			alarmActiveCheckbox.setVisibility(View.GONE);
			// Nulled for new alarms; saveDialog reads the checkbox only in the branch for existing
			// alarms.
			alarmActiveCheckbox = null;
		}
		else
		{
			alarmActiveCheckbox.setVisibility(View.VISIBLE);
			alarmActiveCheckbox.setChecked(alarmEntry.isActive());
		}
		
		// Clearing first keeps a repeated onStart from duplicating options. Each weekday option
		// starts checked according to the entry's recurrence flag for that day.
		alarmRecurrence.clearOptions();
		alarmRecurrence.addOption(MAAlarmEntry.RECURRENCE_NONE, context.getString(R.string.clock_alarm_recurrence_none));
		alarmRecurrence.addOption(MAAlarmEntry.RECURRENCE_MONDAY,
				context.getString(R.string.clock_alarm_recurrence_monday), alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_MONDAY));
		alarmRecurrence.addOption(MAAlarmEntry.RECURRENCE_TUESDAY,
				context.getString(R.string.clock_alarm_recurrence_tuesday), alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_TUESDAY));
		alarmRecurrence.addOption(MAAlarmEntry.RECURRENCE_WEDNESDAY,
				context.getString(R.string.clock_alarm_recurrence_wednesday), alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_WEDNESDAY));
		alarmRecurrence.addOption(MAAlarmEntry.RECURRENCE_THURSDAY,
				context.getString(R.string.clock_alarm_recurrence_thursday), alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_THURSDAY));
		alarmRecurrence.addOption(MAAlarmEntry.RECURRENCE_FRIDAY,
				context.getString(R.string.clock_alarm_recurrence_friday), alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_FRIDAY));
		alarmRecurrence.addOption(MAAlarmEntry.RECURRENCE_SATURDAY,
				context.getString(R.string.clock_alarm_recurrence_saturday), alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_SATURDAY));
		alarmRecurrence.addOption(MAAlarmEntry.RECURRENCE_SUNDAY,
				context.getString(R.string.clock_alarm_recurrence_sunday), alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_SUNDAY));
		
		alarmDescriptionEdit.setText(alarmEntry.getName());
		
		alarmTimePicker.setCurrentHour(alarmEntry.getHour());
		alarmTimePicker.setCurrentMinute(alarmEntry.getMinute());	
		// Reset on every start, so a tone picked but not saved is discarded.
		selectedRingtone = alarmEntry.getRingtone();
		
		// Moving focus up from the recurrence spinner goes to the AM/PM button in 12-hour mode, if
		// that button exists, or to the minute field in 24-hour mode.
		boolean is24HourView = DateFormat.is24HourFormat(context);
		if(!is24HourView)
		{
			if(alarmTimePicker.getAmPmButton() != null)
			{
				alarmRecurrence.setNextFocusUpId(alarmTimePicker.getAmPmButton().getId());
			}
		}
		else
		{
			alarmRecurrence.setNextFocusUpId(alarmTimePicker.getMinuteEdit().getId());
		}

		// Set up button handlers
		AccessibleButton cancelButton = (AccessibleButton) findViewById(R.id.clock_editalarm_cancelbutton);
		cancelButton.setOnClickListener(new View.OnClickListener() 
										{
											public void onClick(View v) 
											{
												cancel();
											}
										});
		
		AccessibleButton okButton = (AccessibleButton) findViewById(R.id.clock_editalarm_okbutton);
		okButton.setOnClickListener(new View.OnClickListener() 
									{									
										public void onClick(View v) 
                                        {
											saveDialog();
										}
									});

		if(!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.parentContext))
		{
			setFocusOnShow(alarmDescriptionEdit);
		}
		
		super.onStart();
	}
	
	public void onStop()
	{
		// Makes sure the scan thread has ended before the dialog stops. An interrupt is ignored.
		try {backgroundThread.join();} catch(Exception e) {}
		if(mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onStop();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		return;
	}

	public void saveDialog()
	{
		alarmEntry.setHour(alarmTimePicker.getCurrentHour());
		alarmEntry.setMinute(alarmTimePicker.getCurrentMinute());
		alarmEntry.setName(alarmDescriptionEdit.getText().toString());
		alarmEntry.setRingtone(selectedRingtone);
		
		// The selected option values are ORed into one int. For example, selected values 2 and 16
		// give 18. An empty selection gives 0.
		int recurrence =0;
		int selection[] = alarmRecurrence.getSelection();
		for(int i=0; i<selection.length; i++)
		{
			Log.v("EDIT","RECURRENCE FLAG: "+selection[i]);
			recurrence |= selection[i];
		}
		
		alarmEntry.setRecurrenceFlags(recurrence);
		
		// A new alarm is always saved as active. An existing alarm takes the checkbox state.
		if(newAlarm)
		{
			alarmEntry.setActive(true);
			alarmManager.addAlarmToDB(alarmEntry);
		}
		else
		{
			alarmEntry.setActive(alarmActiveCheckbox.isChecked());
			alarmManager.updateAlarmFromDB(alarmEntry);
		}

		SpeechClient speechClient = parentActivity.getSpeechClient();
		if(speechClient != null)
		{
			// Stopping utterance 10000 first lets the confirmation replace any earlier speech on
			// the same id.
			speechClient.stop(10000);
			if(alarmEntry.isActive())
			{
				speechClient.speak(10000, 
						context.getString(R.string.clock_alarm_set_notification));
			}
			else
			{
				speechClient.speak(10000, 
						context.getString(R.string.clock_alarm_not_active_notification));
			}
		}

		// Runs after the entry is stored, so the refresh sees the saved values.
		alarmManager.updateSystemAlarms();
		
		dismiss();
	}
	
	/*
	 * buildToneList -
	 * 
	 * Scans the system tones of the given type and returns them as a list, which is
	 * later used to display the alarm tone choices.
	 */
	 private Vector<RingtoneInfo> buildToneList(int type)
	 {
		 // Stays null unless the cursor has at least one row, so callers never get an empty
		 // vector.
		 Vector<RingtoneInfo> ret = null;
		 RingtoneManager ringtoneManager = new RingtoneManager(context);
		 ringtoneManager.setIncludeDrm(true);
		 ringtoneManager.setType(type);
		
		 Cursor cursor = ringtoneManager.getCursor();
		 Log.v("EDIT", "Cursor: " + cursor);
		 
		 if(cursor != null)
		 {
			 if(cursor.moveToFirst())
			 {
				 Log.v("EDIT", "Moved to first");
				 int position = 0;
				 ret = new Vector<RingtoneInfo>();
				 do
				 {
					 String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
					 // position counts rows from 0 in step with the cursor, so each URI belongs to
					 // the same row as the title read just before it.
					 Uri thisUri = ringtoneManager.getRingtoneUri(position++);
					 RingtoneInfo rInfo = new RingtoneInfo();
					 rInfo.mTitle = title;
					 rInfo.mUri = thisUri;
					 ret.add(rInfo);
				 }while(cursor.moveToNext());
			 }
		 }
		 
		 return ret;
	 }
	 
	 /**
	  * Returns the index of the first tone whose URI string matches rToFind, ignoring case. With
	  * no match, or a null list, it returns 0, so the first tone is highlighted.
	  */
	 private int findToneIndexInList(Vector<RingtoneInfo> ringtones, String rToFind)
	 {
		int ret = 0;
		
		if(ringtones != null)
		{
			int num = ringtones.size();
			for(int i=0; i<num; i++)
			{
				RingtoneInfo ri = ringtones.get(i);
				if(ri.mUri.toString().compareToIgnoreCase(rToFind.toString()) == 0)
				{
					ret = i;
					break;
				}
			}
		}
		return ret;
	}
	 
	private void doToneSelection()
	{
		Log.v("EDIT", "doToneSelection " + ringtones);
		
		// Blocks the UI thread until the tone scan finishes.
		try {backgroundThread.join();} catch(Exception e) {}
		if(ringtones != null)
		{
			ringtoneMenu = new AccessibleOptionsMenu(context); 
			// The menu gets no speech client, so the handler below does all the speaking for the
			// menu.
			ringtoneMenu.setSpeechClient(null);
			// A single handler serves both clicks (choose a tone) and highlight changes (announce
			// and preview a tone).
			final class OptionsMenuHandler implements AdapterView.OnItemClickListener,
													  AdapterView.OnItemSelectedListener
			{
				Vector<RingtoneInfo> list;
				
				OptionsMenuHandler(Vector<RingtoneInfo> list)
				{
					this.list = list;
				}
				
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					ringtoneMenu.cancel();
					RingtoneInfo ri = list.get(position);
					if(ri != null)
					{
						// Only a click changes the selection; highlighting a tone only previews
						// it.
						selectedRingtone = ri.mUri.toString();
					}
				}
				
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
				
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// Stops the previous preview before announcing the next tone, so two tones
					// never overlap.
					if(mediaPlayer != null)
					{
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}

					final class RingtonePlayer implements SpeechClientListener
					{
						private Uri uri;
						
						RingtonePlayer(Uri uri)
						{
							this.uri = uri;
						}

						/**
						 * Playback starts only after the announcement ends. MediaPlayer.create
						 * returns null when it fails, so start then throws and the field is reset
						 * to null.
						 */
						public void onSpeechCompleted(String utteranceID)
						{
							try
							{
								mediaPlayer = MediaPlayer.create(context, uri);
								mediaPlayer.start();
							}
							catch(Exception e) {mediaPlayer = null;}
						}
					};
					
					RingtoneInfo ringtone = list.get(position);
					if(ringtone != null)
					{
						SpeechClient speechClient = parentActivity.getSpeechClient();
						if(speechClient != null)
						{
							// Stopping utterance 20 before speaking lets fast scrolling cut off
							// the previous announcement. For the 3rd of 12 tones it says the
							// title, then "3", the localized "of", then "12".
							speechClient.stop(20);
							speechClient.speakNotify(20,
									ringtone.mTitle + " " + (position + 1) + " " + context.getString(R.string.access_generic_of) + " " + list.size(),
									new RingtonePlayer(ringtone.mUri));
						}
					}
				}
			}
			
			OptionsMenuHandler handler = new OptionsMenuHandler(this.ringtones);
			
			// Option ids equal list indices, which match the positions the handler receives.
			int num = ringtones.size();
			for(int i=0; i<num; i++)
			{
				RingtoneInfo ri = ringtones.get(i);
				ringtoneMenu.addOption(i, ri.mTitle);
			}
			
			// Closing the menu in any way ends the preview.
			ringtoneMenu.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					if(mediaPlayer != null)
					{
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
			});

			ringtoneMenu.setItemClickListener(handler);
			// Highlights the saved tone, or the first tone when it is not found.
			ringtoneMenu.setDefaultSelectedItem(findToneIndexInList(this.ringtones, selectedRingtone));
			ringtoneMenu.show();
			
			// The highlight listener goes on the menu's list view after show; if no list view is
			// returned, tones are never previewed.
			AccessibleListView listView = ringtoneMenu.getListView();
			if(listView != null)
			{
				listView.setOnItemSelectedListener(handler);
			}
		}
	}
	
	/**
	 * Pairs a tone's display title with the URI that plays it and that is stored as the selection.
	 */
	private class RingtoneInfo
	{
		public String mTitle;
		public Uri mUri;
	}
}
