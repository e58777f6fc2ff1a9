/*
 * Holds one stored alarm in memory: name, time, ringtone, active flag, database id and a weekday
 * bitmask. The setters for hour, minute and recurrence refresh a time string formatted for the
 * locale. toString joins the parts that are present into the label shown for the entry.
 */
package es.cylatro.android.app.ma.clock;

import android.content.Context;
import android.text.format.DateFormat;

import es.cylatro.android.app.ma.R;

import java.util.Calendar;

public class MAAlarmEntry 
{
	public static final int RECURRENCE_NONE = 0;
	/**
	 * Weekday bits for the recurrence mask; a mask of 0 means a one-shot alarm, and e.g. Monday
	 * plus Friday is 0x01|0x10 = 0x11.
	 */
	public static final int RECURRENCE_MONDAY = 0x01;
	public static final int RECURRENCE_TUESDAY = 0x02;
	public static final int RECURRENCE_WEDNESDAY = 0x04;
	public static final int RECURRENCE_THURSDAY = 0x08;
	public static final int RECURRENCE_FRIDAY = 0x10;
	public static final int RECURRENCE_SATURDAY = 0x20;
	public static final int RECURRENCE_SUNDAY = 0x40;

	private String name = "";
	/**
	 * Stays null until setHour, setMinute or setRecurrenceFlags runs, so an entry built only by
	 * the constructor has no time text.
	 */
	private String alarmTimeText = null;
	private int hour = 0;
	private int minute = 0;
	private int recurrence = 0;
	private Context context = null;
	private long id = 0;
	private String ringtone = "";
	private boolean active = false;
	
	public MAAlarmEntry(Context ctx)
	{
		context = ctx;
		final Calendar now = Calendar.getInstance();
		// Adding the hour rolls the date when needed: at 14:35 the default is 15:00, and at 23:40
		// it is 0:00.
		now.add(Calendar.HOUR_OF_DAY, 1); //This defaults to the hour following the current time  
		now.set(Calendar.MINUTE, 0);
		hour = now.get(Calendar.HOUR_OF_DAY);
		minute = now.get(Calendar.MINUTE);
	}
	
	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getAlarmTimeText()
	{
		return alarmTimeText;
	}
	
	public void setRecurrenceFlags(int flags)
	{
		recurrence = flags;
		updateTimeText();
	}
	
	public int getRecurrenceFlags()
	{
		return recurrence;
	}
	
	public void setHour(int hour)
	{
		this.hour = hour;
		updateTimeText();
	}
	
	public void setMinute(int minute)
	{
		this.minute = minute;
		updateTimeText();
	}
	
	public int getHour()
	{
		return hour;
	}
	
	public int getMinute()
	{
		return minute;
	}
	
	public String getRingtone()
	{
		return ringtone;
	}
	
	public void setRingtone(String ringtone)
	{
		this.ringtone = ringtone;
	}
	
	private void updateTimeText()
	{
		final Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, hour);
		today.set(Calendar.MINUTE, minute);
		// Uses the 12-hour or 24-hour style that the device settings choose for this context.
		alarmTimeText = DateFormat.getTimeFormat(context).format(today.getTime());
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setActive(boolean f)
	{
		active = f;
	}
	
	public boolean getRecurrenceDay(int flag)
	{
		// True only when every bit of flag is set, so a combined flag asks for all of its days at
		// once.
		return ((getRecurrenceFlags() & flag) == flag);
	}
	
	@Override
	public String toString()
	{
		String entry = "";
		if (name != null && name.length() > 0)
			entry += name;
		if (alarmTimeText != null && alarmTimeText.length() > 0)
			entry += (entry.length() > 0 ? ", " : "") + alarmTimeText;
		if (recurrence != MAAlarmEntry.RECURRENCE_NONE)
			entry += (entry.length() > 0 ? ", " : "") + context.getString(R.string.clock_alarm_recurrent_indicator);
		// The active or inactive word is always appended, so the result is never empty; the parts
		// are separated by ", ".
		entry += (entry.length() > 0 ? ", " : "") + (active ? context.getString(R.string.clock_alarm_active_indicator) : context.getString(R.string.clock_alarm_notactive_indicator));
		
		return entry;
	}
}
