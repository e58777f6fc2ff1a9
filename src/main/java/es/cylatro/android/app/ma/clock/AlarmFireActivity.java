/*
 * Presents a fired alarm. On build it reads the alarm's name, ringtone and id from the launch
 * intent, disables the keyguard, acquires a wake lock, shows the name and starts a looping tone
 * with repeating vibration. Keys drive the rest. Up or Volume Up speaks a snooze notice; two
 * seconds after that speech ends, it schedules a broadcast to AlarmReceiver and finishes. Center
 * or Enter pauses the tone to speak the name. Down or Volume Down finishes. ActivityDestroy
 * restores the keyguard, releases the wake lock, sets the flag that blocks a pending snooze and
 * stops the tone.
 */
package es.cylatro.android.app.ma.clock;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;

import java.util.Calendar;

public class AlarmFireActivity extends AccessibleStandardActivity
{
	private String alarmName =					null;
	private Uri alarmRingtone =					null;
	private long alarmID =						0;
	private MediaPlayer mediaPlayer =			null;
	private Vibrator vibrator =					null;
	/**
	 * 600 seconds, so a snooze lasts 10 minutes and the spoken notice says 10.
	 */
	private int snoozeTimeSeconds =				60 * 10;
	/**
	 * Checked by the delayed snooze runnable. ActivityDestroy sets it, so finishing before the
	 * runnable fires keeps the snooze from being scheduled.
	 */
	private boolean snoozeCancelled =			false;
	private KeyguardManager keyguardManager =	null;
	private KeyguardManager.KeyguardLock keyguardLock = 		null;
	private PowerManager powerManager =			null;
	private PowerManager.WakeLock wakeLock =					null;
	/**
	 * Set once a snooze notice has started, so Down can announce that the snooze was cancelled.
	 */
	private boolean snoozing =					false;

	@Override
	protected void ActivityPreInitialize()
	{
		setInitializationIcon(R.drawable.clock_icon);
		setSettingsFlags(AccessibleActivityUIManager.SETTINGS_NONE);
		setQuickMenuDisabled(true);
	}
	
	@Override
	protected void ActivityBuildUI()
	{
		setContentView(R.layout.clock_alarm_fire);
		
		vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if(keyguardManager != null)	{keyguardLock = keyguardManager.newKeyguardLock(this.toString());}
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// These flags turn the screen on at full brightness when acquired and keep it on briefly
		// after release.
		if(powerManager != null) {wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
			   				   						  				PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, this.toString());}
		
		// Get the intent that was used to start us
		try
		{
			// Without extras, the name and ringtone stay null. Any exception here is only logged,
			// and the build continues.
			Bundle extras = this.getIntent().getExtras();		
			if(extras != null)
			{
				alarmName = extras.getString("NAME");
				String tempAlarmRingtone = extras.getString("RINGTONE");
				alarmID = extras.getLong("ID");
				// A null or empty ringtone extra falls back to the user's default alarm tone.
				if((tempAlarmRingtone == null) || (tempAlarmRingtone.length() == 0))
				{
					alarmRingtone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
				}
				else
				{
					alarmRingtone = Uri.parse(tempAlarmRingtone);
				}
				
				if((alarmName == null) || (alarmName.length() == 0))
				{
					alarmName = getString(R.string.clock_default_alarm_name);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("EDIT", "Exception in AlarmFireActivity::onCreate: " + e);
		}
		
		// Disable keyguard
		if(keyguardLock != null)
		{
			keyguardLock.disableKeyguard();
		}
		
		// Lock the CPU on
		if(wakeLock != null)
		{
			wakeLock.acquire();
		}
			
		// Update the view
		TextView label = (TextView) findViewById(R.id.clock_alarm_fire_description);
		label.setText(alarmName);
		
		// Kick off tone playing
		startTone();
	}
	
	@Override
	public boolean ActivityUIReady()
	{
		return true;
	}
	
    @Override
	public void ActivityDestroy()
    {
    	if(keyguardLock != null)
    	{
    		keyguardLock.reenableKeyguard();
    	}
    	
    	if(wakeLock != null)
    	{
    		wakeLock.release();
    	}
    	
    	// Blocks a snooze runnable that is still pending after the activity goes away.
    	snoozeCancelled = true;
        stopTone();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	// Every handled key reports the event as consumed, whatever its action. Only unhandled
    	// keys fall through to the superclass.
    	boolean consume = true;
    	int eventAction = event.getAction();
    	int keyCode = event.getKeyCode();
    	
    	switch(keyCode)
    	{
    		case KeyEvent.KEYCODE_DPAD_UP:	// Snooze alarm
    		case KeyEvent.KEYCODE_VOLUME_UP:
    		{
    			if(eventAction == KeyEvent.ACTION_UP)
    			{
    				// Re-arms the snooze in case an earlier cancel set the flag.
    				snoozeCancelled = false;
    				stopTone();
    				SpeechClient sc = getSpeechClient();
    				if(sc != null)
    				{
    					sc.stop(10000);
    					snoozing = true;
    					// Formats the snooze length in minutes: 600 / 60 = 10.
    					String snoozeText = String.format(getString(R.string.clock_snooze_alarm_format), (snoozeTimeSeconds / 60));
    					sc.speakNotify(10000,
    							       snoozeText,
    							       new SpeechClientListener()
    	        					   {
										@Override
										public void onSpeechCompleted(String utteranceID)
										{
											AlarmFireActivity.this.getWindow().getDecorView().postDelayed(new Runnable()
											{
												@Override
												public void run()
												{
						    						if(snoozeCancelled == false)
						    						{
					    		    					Calendar alarmTriggerTime = Calendar.getInstance();
					    		    					// Trigger time is the current moment plus 600
					    		    					// seconds.
					    		    					alarmTriggerTime.add(Calendar.SECOND, snoozeTimeSeconds);
					
					    		    					AlarmManager systemAlarmManager = (AlarmManager) AlarmFireActivity.this.getSystemService(ALARM_SERVICE);
					    		    					if(systemAlarmManager != null)
					    		    					{
					    		    						Intent notificationIntent = new Intent(AlarmFireActivity.this, AlarmReceiver.class);
					    		    						notificationIntent.setAction("MA_SNOOZE_ACTION");
					    		    						// Copies the original extras, so the receiver gets
					    		    						// the same name, ringtone and id.
					    		    						notificationIntent.putExtras(AlarmFireActivity.this.getIntent().getExtras());
					    		    						// The request code is the alarm id plus 1000; for
					    		    						// example, id 5 gives 1005. FLAG_UPDATE_CURRENT
					    		    						// replaces the extras of an existing matching
					    		    						// PendingIntent.
					    		    						PendingIntent pendingIntent = PendingIntent.getBroadcast(AlarmFireActivity.this,
					    		    								(int) alarmID + 1000,
					    		    								notificationIntent,
					    		    								PendingIntent.FLAG_UPDATE_CURRENT);
					    		    				
					    		    						// From KitKat on, set may be delivered inexactly, so
					    		    						// setExact is used there to keep the snooze on time.
					    		    						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)  // ANDROID 4.4 KitKat
					    		    						{
					    		    							systemAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTriggerTime.getTimeInMillis(), pendingIntent);
					    		    						}
					    		    						else
					    		    						{
					    		    							systemAlarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTriggerTime.getTimeInMillis(), pendingIntent);
					    		    						}
															// Finishes only after the snooze has been scheduled.
															AlarmFireActivity.this.finish();
					    		    					}
						    						}
												}
											}, 2000);
						        		}
					        		});
    				}
    			}
    			break;
    		}
    		
    		case KeyEvent.KEYCODE_DPAD_CENTER:
    		case KeyEvent.KEYCODE_ENTER:
    		{
    			// The tone stops while the name is spoken, and the speech callback restarts it.
    			stopTone();
    			SpeechClient sc = getSpeechClient();
    			if(sc != null)
    			{
    				sc.stop(10000);
    				sc.speakNotify(10000,
    								alarmName,
    								new SpeechClientListener()
    								{
    									@Override
    									public void onSpeechCompleted(String utteranceID)
    									{
    										startTone();
    									}
    								});
    			}
    			break;
    		}

    		case KeyEvent.KEYCODE_DPAD_DOWN:
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    		{
    			if(eventAction == KeyEvent.ACTION_UP)
    			{
    				// The cancel message is spoken only if a snooze notice was already given.
    				// Finishing then leads to ActivityDestroy, which blocks the pending snooze.
    				if(snoozing)
    				{
    					SpeechClient sc = getSpeechClient();
    					if(sc != null)
    					{
    						sc.stop(10000);
    						sc.speak(10000, this.getString(R.string.clock_snooze_cancel));
    					}
    				}
    				
    				this.finish();
    			}
    			break;
    		}
    		
    		default:
    		{
    			consume = super.dispatchKeyEvent(event);
    			break;
    		}
    	}
    	
    	return consume;
    }
    
    /**
     * Repeated calls are harmless: the player is released once and then nulled.
     */
    private void stopTone()
    {
    	if(vibrator != null)
		{
			vibrator.cancel();
		}

		if(mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
    }
    
    private void startTone()
    {
    	try
		{
			if(vibrator != null)
			{
				// One cycle lasts 1700 ms (0 + 200 + 300 + 200 + 1000). Repeat index 0 restarts it
				// until cancel is called.
				long vibratorPattern[] = {0, // Start immediately
										  200, // Vibrate for 200ms
										  300, // Pause for 300ms
										  200, // Vibrate for 200ms
										  1000}; // Pause for 1 second
				vibrator.vibrate(vibratorPattern, 0 /* Indicate index into pattern to repeat */);
			}
			
			// MediaPlayer.create returns null for a null or unplayable URI. setLooping then
			// throws, the player is set to null, and the vibration keeps running.
			mediaPlayer = MediaPlayer.create(this, alarmRingtone);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		}
		catch(Exception e) {mediaPlayer = null;}
    }
}
