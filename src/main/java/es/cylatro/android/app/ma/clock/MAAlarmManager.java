/*
 * Stores alarm entries in one SQLite table and registers the active ones with the system
 * AlarmManager. Entries are read and written as MAAlarmEntry objects, keyed by the table's
 * auto-increment ID, which becomes the entry's id after an insert. updateSystemAlarms rebuilds all
 * system alarms from the table. It cancels slots 0 to MAX_ALARMS-1, then books each active entry
 * in the slot equal to its list position. The broadcast carries the entry id and, on KitKat and
 * newer, the slot number, which AlarmReceiver uses to book the next day.
 */
package es.cylatro.android.app.ma.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class MAAlarmManager
extends SQLiteOpenHelper
{
	/**
	 * Changing this value makes onUpgrade run, which drops the table.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String ALARMS_TABLE_NAME = "MAAlarms";
	/**
	 * Columns other than ID have no declared type, so SQLite keeps each value with the type it was
	 * given.
	 */
	private static final String ALARMS_TABLE_CREATE = "CREATE TABLE " + ALARMS_TABLE_NAME + " (DESCRIPTION, HOUR, MINUTE, RECURRENCE, RINGTONE, ACTIVE, ID INTEGER PRIMARY KEY AUTOINCREMENT);";
	
	/**
	 * Number of PendingIntent request codes that updateSystemAlarms clears and fills; entries past
	 * this position in the list get no system alarm.
	 */
	public static final int MAX_ALARMS = 10;
	
	private Context context = null;
	
    MAAlarmManager(Context context) {
        // The database file is named "MAAlarmsDB"; SQLiteOpenHelper opens it, and creates or
        // upgrades it, on the first getReadableDatabase or getWritableDatabase call.
        super(context, "MAAlarmsDB", null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
    	Log.v("EDIT", ">>>>>>>>>>>>>>>>>>> CREATING DB!");
        db.execSQL(ALARMS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Any version change throws away all stored alarms and starts again with an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + ALARMS_TABLE_NAME);
        onCreate(db);
    }
    
    public void clearAlarmsDB()
    {
    	SQLiteDatabase database = this.getWritableDatabase();
    	// A null where clause deletes every row; system alarms that are already booked are not
    	// cancelled here.
    	database.delete(ALARMS_TABLE_NAME, null, null);
    }
    
    public boolean deleteAlarmFromDB(MAAlarmEntry alarm)
    {
    	boolean success = false;
 	  	if (alarm != null)
	  	{
			SQLiteDatabase database = this.getWritableDatabase();
			// Returns false when no row has this id, e.g. for an entry that was never inserted and
			// whose id is still 0.
			final int deletedRows = database.delete(ALARMS_TABLE_NAME, "ID=" + alarm.getId(), null);
			Log.v("EDIT", "deleteAlarmFromDB: " + deletedRows + " " + alarm.getId());
			success = deletedRows > 0;
	  	}
	  	return success;
    }    
    
    public boolean updateAlarmFromDB(MAAlarmEntry alarm)
    {
    	boolean success = false;
 	  	if (alarm != null)
	  	{
			SQLiteDatabase database = this.getWritableDatabase();
			
		    ContentValues values = new ContentValues();
		    values.put("DESCRIPTION", alarm.getName());
		    values.put("HOUR", alarm.getHour());
		    values.put("MINUTE", alarm.getMinute());
		    values.put("RECURRENCE", alarm.getRecurrenceFlags());
		    values.put("RINGTONE", alarm.getRingtone());
		    // Stored as 1 or 0; the readers below treat any non-zero value as active.
		    values.put("ACTIVE", new Integer(alarm.isActive() ? 1 : 0));
		    
		    // Only changes an existing row; an entry with no matching ID is not inserted, and the
		    // call returns false.
		    final int affectedRows = database.update(ALARMS_TABLE_NAME, values, "ID=" + alarm.getId(), null);
		    success = affectedRows > 0;
	  	}
	  	return success;
    }
    
    public boolean addAlarmToDB(MAAlarmEntry alarm)
    {
    	boolean success = false;
 	  	if (alarm != null)
	  	{
			SQLiteDatabase database = this.getWritableDatabase();
			
		    ContentValues values = new ContentValues();
		    values.put("DESCRIPTION", alarm.getName());
		    values.put("HOUR", alarm.getHour());
		    values.put("MINUTE", alarm.getMinute());
		    values.put("RECURRENCE", alarm.getRecurrenceFlags());
		    values.put("RINGTONE", alarm.getRingtone());
		    values.put("ACTIVE", new Integer(alarm.isActive() ? 1 : 0));
		    
		    // insert returns the new row id, or -1 on failure; on failure the entry's id is left
		    // unchanged and false is returned.
		    final long id = database.insert(ALARMS_TABLE_NAME, null, values);
		    if (id != -1)
		    	Log.v("EDIT", "insert: " + id);
		    if (id != -1)
		    {
		    	alarm.setId(id);
		    	success = id != -1;
		    }
	  	}
	  	return success;
    }    
    
    /**
     * Overwrites the given entry's fields from the row with its id; if no row matches, the entry
     * stays as it was and false is returned.
     */
    public boolean refreshAlarmEntry(MAAlarmEntry alarmEntry)
    {
    	boolean success = false;
    	if (alarmEntry != null)
    	{
	    	SQLiteDatabase database = this.getReadableDatabase();
	    	final Cursor cursor = database.query(true, ALARMS_TABLE_NAME, null, "ID=" + alarmEntry.getId(), null, null, null, null, null);
	    	if (cursor != null)
	    	{
	    	    if (cursor.moveToFirst()) 
	    	    {
	        		alarmEntry.setName(cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION")));
	        		alarmEntry.setHour(cursor.getInt(cursor.getColumnIndexOrThrow("HOUR")));
	        		alarmEntry.setMinute(cursor.getInt(cursor.getColumnIndexOrThrow("MINUTE")));
	        		alarmEntry.setRecurrenceFlags(cursor.getInt(cursor.getColumnIndexOrThrow("RECURRENCE")));
	        		alarmEntry.setRingtone(cursor.getString(cursor.getColumnIndexOrThrow("RINGTONE")));
	        		alarmEntry.setActive(cursor.getInt(cursor.getColumnIndexOrThrow("ACTIVE")) == 0 ? false : true);
	        		alarmEntry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("ID")));
	        		success = true;
	    	    }
	    	    cursor.close();
		    }
    	}
    	return success;
    }
    
    /**
     * Builds a new entry from the row with this id, or returns null when there is none; the entry
     * uses this manager's context.
     */
    public MAAlarmEntry readAlarmEntry(long id)
    {
    	SQLiteDatabase database = this.getReadableDatabase();
    	MAAlarmEntry alarmEntry = null;
    	
    	final Cursor cursor = database.query(true, ALARMS_TABLE_NAME, null, "ID=" + id, null, null, null, null, null);
    	if (cursor != null)
    	{
    	    if (cursor.moveToFirst()) 
    	    {
    	    	// The constructor fills in a default time, which the setters below then overwrite.
    	    	alarmEntry = new MAAlarmEntry(context);
    	    	alarmEntry.setName(cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION")));
    	    	alarmEntry.setHour(cursor.getInt(cursor.getColumnIndexOrThrow("HOUR")));
    	    	alarmEntry.setMinute(cursor.getInt(cursor.getColumnIndexOrThrow("MINUTE")));
    	    	alarmEntry.setRecurrenceFlags(cursor.getInt(cursor.getColumnIndexOrThrow("RECURRENCE")));
    	    	alarmEntry.setRingtone(cursor.getString(cursor.getColumnIndexOrThrow("RINGTONE")));
    	    	alarmEntry.setActive(cursor.getInt(cursor.getColumnIndexOrThrow("ACTIVE")) == 0 ? false : true);
    	    	alarmEntry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("ID")));
    	    }
    	    cursor.close();
	    }
    	return alarmEntry;
    }
    
    public void readAlarmList(ArrayList<MAAlarmEntry> alarmList)
    {
    	alarmList.clear();
    	SQLiteDatabase database = this.getReadableDatabase();
    	// Rows are ordered by HOUR ascending only; minutes play no part in the order.
    	final Cursor cursor = database.query(true, ALARMS_TABLE_NAME, null, null, null, null, null, "HOUR", null);
    	if (cursor != null)
    	{
    	    if (cursor.moveToFirst()) 
    	    {
    	        do 
    	        {
    	        	MAAlarmEntry alarmEntry = new MAAlarmEntry(context);
	            	alarmEntry.setName(cursor.getString(cursor.getColumnIndexOrThrow("DESCRIPTION")));
	            	alarmEntry.setHour(cursor.getInt(cursor.getColumnIndexOrThrow("HOUR")));
	            	alarmEntry.setMinute(cursor.getInt(cursor.getColumnIndexOrThrow("MINUTE")));
	            	alarmEntry.setRecurrenceFlags(cursor.getInt(cursor.getColumnIndexOrThrow("RECURRENCE")));
	            	alarmEntry.setRingtone(cursor.getString(cursor.getColumnIndexOrThrow("RINGTONE")));
	            	alarmEntry.setActive(cursor.getInt(cursor.getColumnIndexOrThrow("ACTIVE")) == 0 ? false : true);
	            	alarmEntry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("ID")));
	            	// Inserting at the front reverses the cursor order, so rows at hours 6, 7 and
	            	// 9 end up as 9, 7, 6. These list positions become the alarm slots in
	            	// updateSystemAlarms.
	            	alarmList.add(0, alarmEntry);
    	        } 
    	        while (cursor.moveToNext());
    	    }
    	    cursor.close();
	    }
    }
    
    public boolean updateSystemAlarms()
    {
    	Log.v("EDIT", "updateSystemAlarms");   
    	boolean success = false;
    	
       	//Read all alarms
    	ArrayList<MAAlarmEntry> alarmList = new ArrayList<MAAlarmEntry>();
    	this.readAlarmList(alarmList);
    	
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
        	return false;
        
        Context applicationContext = context.getApplicationContext();
        int alarmCount = 0;
        //Clear all alarms to avoid re-declaring them
        for (int n = 0; n < MAX_ALARMS; n++)
        {
    		// Cancelling matches on action, component and request code but not on extras, so this
    		// clears a slot whatever entry id it was booked with.
    		Intent intent = new Intent(applicationContext, AlarmReceiver.class);
    		intent.setAction(AlarmReceiver.MA_ALARM_ACTION);
    		alarmManager.cancel(PendingIntent.getBroadcast(applicationContext, n, intent, PendingIntent.FLAG_UPDATE_CURRENT));       	    
        } 
        
        // With 12 stored entries, only positions 0 to 9 are booked.
        alarmCount = Math.min(alarmList.size(), MAX_ALARMS);

        //Schedule alarm expirations
        for (int n = 0; n < alarmCount; n++)
        {
           	final MAAlarmEntry alarmEntry = alarmList.get(n);
           	if (alarmEntry.isActive())
           	{
				//Use the first time the alarm can expire as scheduling time
				final Calendar now = Calendar.getInstance();
				Calendar alarmTime = Calendar.getInstance();
				alarmTime.set(Calendar.HOUR_OF_DAY, alarmEntry.getHour());
				alarmTime.set(Calendar.MINUTE, alarmEntry.getMinute());
				alarmTime.set(Calendar.SECOND, 0);
				// Seconds were set to 0, so at 08:30:20 an entry set for 08:30 counts as past and
				// is booked for 08:30 tomorrow.
				if (alarmTime.compareTo(now) < 0)//If selected time is less than today ->schedule for tomorrow
				{
					Log.v("EDIT", "SETTING ALARM FOR TOMORROW!");
					alarmTime.add(Calendar.DAY_OF_MONTH, 1);
				}	
				
		        Intent alarm = new Intent();
		        alarm.setClassName(applicationContext, AlarmReceiver.class.getName());
		        alarm.setAction(AlarmReceiver.MA_ALARM_ACTION);
		        alarm.putExtra("ID", alarmEntry.getId());
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		        	alarm.putExtra("ALARMPOSITION", n); //This is used in onReceive to set the alarm for the next day on Android versions more recent than Jelly Bean, when only inexact alarms are permited.
		        // Request code n ties this PendingIntent to slot n: the same slot cleared above
		        // and reused by AlarmReceiver through "ALARMPOSITION".
		        final PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, n, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
		        
		        // On KitKat and newer, both kinds use setExact, which fires once; AlarmReceiver
		        // then books recurring entries for the following day.
		        if (alarmEntry.getRecurrenceFlags() == MAAlarmEntry.RECURRENCE_NONE)
		        {
		        	Log.v("EDIT", "Scheduling non-recurring alarm");
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			        	alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
		            else
		            	alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
		        }
		        else
		        {
		        	Log.v("EDIT", "Scheduling recurring alarm");
		            // Before KitKat, the system repeats the broadcast every day, and AlarmReceiver
		            // skips the days that are not in the mask.
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		            	alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		            else
		            	alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
		        }
           	}
        }
        
        success = true;
        
    	return success;
    }
    
    
}
