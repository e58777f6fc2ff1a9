/*
 * Turns alarm broadcasts into the ringing screen. A snooze broadcast is passed on to
 * AlarmFireActivity with all of its extras. An alarm broadcast carries the entry's "ID", and the
 * entry is read again from the database. One-shot entries are switched off and saved. On KitKat
 * and newer, recurring entries are booked again for the same time tomorrow, and then the code
 * checks whether today is one of their days. The activity starts only when the entry exists and is
 * due today.
 */
package es.cylatro.android.app.ma.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Action set on the broadcasts that MAAlarmManager.updateSystemAlarms and resetExactAlarm
	 * schedule; onReceive picks its branch by comparing against it.
	 */
	public static final String MA_ALARM_ACTION = "MA_ALARM_FIRED";
	/**
	 * Action that leads to the snooze branch, which forwards the broadcast's extras to the
	 * activity as they are.
	 */
	public static final String MA_SNOOZE_ITENT_ACTION = "MA_SNOOZE_ACTION";
	
	public AlarmReceiver() 
	{
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			String action = intent.getAction();
			if (action != null)
			{
				if (action.compareTo(MA_SNOOZE_ITENT_ACTION) == 0) //Snooze
				{
					Log.v("EDIT", "SNOOZE!");
					Intent refreshIntent = new Intent(context, AlarmFireActivity.class);
					// The extras are copied whole, so whatever the snooze sender put in them
					// reaches AlarmFireActivity unchanged.
					refreshIntent.putExtras(intent.getExtras());
					// The activity is started from a receiver's context rather than an activity,
					// so Android requires a new task.
					refreshIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(refreshIntent);
				}
				else if (action.compareTo(MA_ALARM_ACTION) == 0)
				{	
					Log.v("EDIT", "MA ALARM!");
					Bundle extras = intent.getExtras();
					if (extras != null) 
					{
						boolean mustGoOff = false;
						final MAAlarmManager manager = new MAAlarmManager(context);
						// A missing "ID" reads as 0, and an id with no row gives null; in either
						// case mustGoOff stays false and nothing rings.
						final MAAlarmEntry alarmEntry = manager.readAlarmEntry(extras.getLong("ID"));
						if (alarmEntry != null)
						{
							if (alarmEntry.getRecurrenceFlags() == MAAlarmEntry.RECURRENCE_NONE)
							{
								Log.v("EDIT", "DEACTIVATING ONE-SHOT ALARM");
								// One-shot alarms are stored as inactive before they ring, so a
								// later updateSystemAlarms will not book them again.
								alarmEntry.setActive(false);
								manager.updateAlarmFromDB(alarmEntry);
								mustGoOff = true;
							}
							else
							{
								// On these versions the broadcast was booked with setExact, which
								// fires once, so the next day must be booked here. This runs even
								// on days the entry is not set for, so a recurring entry arrives
								// every day and the check below decides whether it rings.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
									resetExactAlarm(context, alarmEntry, extras);

								final Calendar today = Calendar.getInstance();
								// DAY_OF_WEEK is matched against the entry's bit for that day;
								// e.g. on a Friday with flags 0x11 the Friday test passes and the
								// alarm rings.
								int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
								//If this alarm is scheduled for today
								if ((dayOfWeek == Calendar.MONDAY && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_MONDAY)) || 
								    (dayOfWeek == Calendar.TUESDAY && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_TUESDAY)) || 
								    (dayOfWeek == Calendar.WEDNESDAY && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_WEDNESDAY)) || 
								    (dayOfWeek == Calendar.THURSDAY && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_THURSDAY)) || 
								    (dayOfWeek == Calendar.FRIDAY && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_FRIDAY)) || 
								    (dayOfWeek == Calendar.SATURDAY && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_SATURDAY)) || 
								    (dayOfWeek == Calendar.SUNDAY && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_SUNDAY)))
								{
									Log.v("EDIT", "Recurring alarm scheduled for today!");
									mustGoOff = true;
								}
								else
								{
									Log.v("EDIT", "Recurring alarm not scheduled for today!");
								}
							}
						}
						
						if (mustGoOff)
						{
							//Launch the activity that will handle the alarm
							Intent alarmFireIntent = new Intent(context, AlarmFireActivity.class);
							alarmFireIntent.putExtra("NAME", alarmEntry.getName());
							alarmFireIntent.putExtra("RINGTONE", alarmEntry.getRingtone());
							alarmFireIntent.putExtra("ID", alarmEntry.getId());
							alarmFireIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(alarmFireIntent);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.v("EDIT", "AlarmReceiver.onReceive EXCEPTION!: " + e);
		}
	}
	
	/**
	 * Books the next firing at the entry's hour and minute, one calendar day after now; e.g. fired
	 * at 07:00 on the 3rd, it books 07:00:00 on the 4th. The request code comes from
	 * "ALARMPOSITION", which is 0 if absent. The action and component match what
	 * updateSystemAlarms used, so FLAG_UPDATE_CURRENT updates that slot's PendingIntent instead of
	 * adding a second one.
	 */
	private void resetExactAlarm(Context context, MAAlarmEntry alarmEntry, Bundle extras)
	{
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.set(Calendar.HOUR_OF_DAY, alarmEntry.getHour());
		alarmTime.set(Calendar.MINUTE, alarmEntry.getMinute());
		alarmTime.set(Calendar.SECOND, 0);
		alarmTime.add(Calendar.DAY_OF_MONTH, 1);
		
        Intent alarm = new Intent();
        alarm.setClassName(context, AlarmReceiver.class.getName());
        alarm.setAction(MA_ALARM_ACTION);
        alarm.putExtra("ID", alarmEntry.getId());
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, extras.getInt("ALARMPOSITION"), alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
        	Log.e("EDIT", "Could not get Alarm service, this alarm could not ring again.");
        else
    		alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);		 
	}
}
