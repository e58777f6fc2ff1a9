/*
 * Rebuilds the scheduled alarms from the database after the device boots, through
 * MAAlarmManager.updateSystemAlarms; other actions are ignored, and any exception is only logged.
 */
package es.cylatro.android.app.ma.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmRefresher extends BroadcastReceiver {

	public AlarmRefresher()
	{
		
	}
	
	@Override	
	public void onReceive(Context context, Intent intent) 
	{
		Log.v("EDIT", "AlarmRefresher.onReceive!!");
		try
		{
			String action = intent.getAction();
			// Alarms booked with AlarmManager do not survive a reboot, so they have to be
			// registered again here.
			if (action != null && action.compareTo("android.intent.action.BOOT_COMPLETED") == 0)
			{
				MAAlarmManager alarmManager = new MAAlarmManager(context);
				alarmManager.updateSystemAlarms();
			}
		}
		catch (Exception e)
		{
			Log.v("EDIT", "AlarmRefresher EXCEPTION: " + e);
		}
	}
}
