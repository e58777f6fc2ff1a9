/*
 * A settings screen built from two preference resources. While the preferences load, a background
 * thread collects up to 100 ringtones and 100 notification tones from RingtoneManager.
 * recursiveWalk removes phone-related entries when there is no phone or when
 * isNonMASystemAccessibilityTouchActive reports true, and it fills non-persistent entries from
 * AudioManager. onPreferenceChange writes changes to those entries back to AudioManager.
 * canEnterScreen takes over the tone screens: it shows a spoken options menu, plays a preview
 * after each title is announced, and sets the clicked tone as the system default.
 */
package es.cylatro.android.app.ma.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessibleListPreference;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import java.util.Vector;

public class MASettingsActivity
	extends AccessiblePreferenceActivity
	implements Preference.OnPreferenceChangeListener
{
	
	/**
	 * Cap on entries per list; buildToneList stops once a list holds this many.
	 */
	private static final int MAX_TONES = 100;

	/**
	 * Filled by the background thread; null if the cursor is empty or building fails.
	 */
	private Vector<RingtoneInfo> ringtones = null;
	private Vector<RingtoneInfo> notifications = null;
	private Thread backgroundThread = null;

	/**
	 * Chooses which list doToneSelection shows and which tone type a click writes.
	 */
	private boolean bSelectingRingtone = false;
	private AccessibleOptionsMenu ringtoneMenu = null;
	private MediaPlayer mediaPlayer = null;
	private AudioManager audioManager = null;
	/**
	 * True from show until dismiss; RingtonePlayer checks it so a preview never starts after the
	 * menu has closed.
	 */
	private boolean isShowingRingtoneMenu = false;
	/**
	 * Set at the end of the thread's run, even after a cancel; canEnterScreen opens a tone menu
	 * only once it is true.
	 */
	private boolean bRingtoneListCompleted = false;
	/**
	 * Set in onDestroy; checked between the two lists and on each cursor row so the thread stops
	 * early.
	 */
	private boolean bCancel = false;
	

	/**
	 * Pairs a tone title with the URI at the same cursor position.
	 */
	private class RingtoneInfo
	{
		public String mTitle;
		public Uri mUri;
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);		

		// Started before super.onCreate, so the lists build while the preferences load; this
		// thread writes ringtones, notifications and bRingtoneListCompleted, and other threads
		// read them.
		backgroundThread = new Thread(
				new Runnable() {
					@Override
					public void run() {

						int type;

						if (!bCancel)
						{
							type = RingtoneManager.TYPE_RINGTONE;
							ringtones = buildToneList(type);
						}
						
						
						if (!bCancel)
						{
							type = RingtoneManager.TYPE_NOTIFICATION;
							notifications = buildToneList(type);
						}
						
						bRingtoneListCompleted = true;
					}
				}
				);
		backgroundThread.start();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() 
	{
		try
		{
			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null)
			{
				speechClient.stop(20);
			}
			bCancel = true;
			// Waits for the thread to finish before the player is released; any exception, such as
			// an interrupt, is ignored.
			backgroundThread.join();
		}
		catch (Exception e)
		{
		}
		
		// Releases any preview still playing.
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		super.onDestroy();
	}	

	@Override
	public void OnInitializeComplete()
	{
		// Load the preferences from an XML resource
		// Pre-load values from system settings.
		addPreferencesFromResource(R.xml.settings_preferences);
		addPreferencesFromResource(R.xml.accessibility_common_preferences);
		super.OnInitializeComplete();
		// Runs after both resources and the base initialisation, so every preference to remove or
		// fill already exists.
		recursiveWalk(this.getPreferenceScreen());
		setVolControlStream(AudioManager.STREAM_RING);
	}
	
	@SuppressWarnings("deprecation")
	void recursiveWalk(PreferenceGroup prefGroup)
	{
		// i moves only when nothing is removed: after a removal the next item shifts into slot i,
		// so the count drops instead, e.g. with 5 items, removing item 2 moves item 3 to slot 2
		// and leaves 4 items.
		int i=0, prefCount = prefGroup.getPreferenceCount();
		while(i<prefCount)
		{
			Preference pref = prefGroup.getPreference(i);
			if (pref != null)
			{
				// Read for each preference; a missing key defaults to true, which keeps the phone
				// entries.
				boolean hasphone = getSharedPreferences().getBoolean("access_telephonymanager_hasphone", true);
				if (!hasphone) 
				{
					String[] screenNamesToRemove = {
							"settings_phone_ringtoneselectionscreen"
							, "settings_phone_vibrateoncalls"
							, "accessibility_commonpref_phoneadvanced"
					};
					boolean skipThis = false;
					for (int nameIndex = 0 ; nameIndex<screenNamesToRemove.length ; nameIndex++)
					{
						if (pref.getKey() != null && pref.getKey().equals(screenNamesToRemove[nameIndex]))
						{
							if(prefGroup.removePreference(pref)==true)
							{
								skipThis = true;
								break;
							}
						}
					}
					if (skipThis)
					{
						//Catch the next item
						prefCount--;
						continue;
					}
				}
				// Removes the advanced phone screen as well when this check reports true.
				boolean isSony = AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext());
				if (isSony) 
				{
					String[] screenNamesToRemove = {
							"accessibility_commonpref_phoneadvanced"
					};
					boolean skipThis = false;
					for (int nameIndex = 0 ; nameIndex<screenNamesToRemove.length ; nameIndex++)
					{
						if (pref.getKey() != null && pref.getKey().equals(screenNamesToRemove[nameIndex]))
						{
							if(prefGroup.removePreference(pref)==true)
							{
								skipThis = true;
								break;
							}
						}
					}
					if (skipThis)
					{
						//Catch the next item
						prefCount--;
						continue;
					}
				}

				// Nested groups are walked too, so removals and initial values apply at every
				// depth.
				if (pref instanceof PreferenceGroup)
				{
					recursiveWalk((PreferenceGroup)pref);
				}
				// Only keyed, non-persistent entries get this listener and start values from
				// AudioManager, since their state is not stored in shared preferences.
				if(pref.getKey()!=null && ! pref.isPersistent())
				{
					pref.setOnPreferenceChangeListener(this);
	
					if ( pref.getKey().compareTo("settings_phone_vibrateoncalls") == 0 )
					{
						((CheckBoxPreference) pref).setChecked(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON);
					}
					else if ( pref.getKey().compareTo("settings_phone_vibrateonnotification") == 0 )
					{
						((CheckBoxPreference) pref).setChecked(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) == AudioManager.VIBRATE_SETTING_ON);
					}
					else if ( pref.getKey().compareTo("settings_phone_ringermode") == 0 )
					{
						// Silent maps to index 1, vibrate to 2, and normal or any other mode to 0;
						// onPreferenceChange uses the same indexes.
						switch(audioManager.getRingerMode())
						{
							case AudioManager.RINGER_MODE_SILENT:
								setListPreferenceInternalSelection(pref, 1);
								break;
							case AudioManager.RINGER_MODE_VIBRATE:
								setListPreferenceInternalSelection(pref, 2);
								break;
							case AudioManager.RINGER_MODE_NORMAL:
							default:
								setListPreferenceInternalSelection(pref, 0);
								break;
						}
					}
					i++;
				}
				else
				{
					i++;
				}
			}
			else
			{
				i++;
			}
		}
	}
	
	
	private void enableAirplaneMode(boolean enable)
	{
		Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enable == true ? 0 : 1);  
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", !enable);
		sendBroadcast(intent);
	}

	
	/**
	 * Returns null on an empty cursor or any exception; otherwise each row's title is paired with
	 * getRingtoneUri for the same position.
	 */
	private Vector<RingtoneInfo> buildToneList(int type)
	{
		Vector<RingtoneInfo> tones = null;
		
		try
		{
			RingtoneManager manager = new RingtoneManager(this);
			manager.setIncludeDrm(true); // Allow DRM tones
			manager.setType(type);
		
			Cursor cursor = manager.getCursor();
			if (cursor != null && cursor.moveToFirst())
			{
				int position = 0;
				tones = new Vector<RingtoneInfo>();
				do {
					String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
					Uri ruri = manager.getRingtoneUri(position++);
					RingtoneInfo info = new RingtoneInfo();
					info.mTitle = title;
					info.mUri = ruri;
					tones.add(info);
				} while (cursor.moveToNext() && tones.size() < MAX_TONES && !bCancel);
			}
		}
		catch (Exception e)
		{
			Log.e("EDIT", "buildToneList EXCEPTION: " + e);
		}

		return tones;
	}
	
	@Override
	public boolean canEnterScreen(PreferenceScreen pref) 
	{
		// Returning false keeps the platform from opening the screen; the tone screens show a menu
		// instead, but only after the lists are complete, and do nothing before that.
		if (pref != null) 
		{
			if (pref.getKey().compareToIgnoreCase("settings_phone_ringtoneselectionscreen") == 0)
			{
				if (bRingtoneListCompleted)
				{
					bSelectingRingtone = true;
					doToneSelection();
				}
				return false;
			}
			else if (pref.getKey().compareToIgnoreCase("settings_phone_notificationselectionscreen") == 0)
			{
				if (bRingtoneListCompleted)
				{
					bSelectingRingtone = false;
					doToneSelection();
				}
				return false;
			}
			else if (pref.getKey().compareToIgnoreCase("settings_ma_setdefaultlauncher") == 0)
			{
				// Enable fake home activity
				try
				{
					// FakeHome is enabled just while the HOME intent is started and is disabled
					// right after; DONT_KILL_APP keeps this app running during both changes.
					getAccessibleActivityUtil().warnExitOutside(new Runnable() {
						public void run() {
							PackageManager packageManager = getApplicationContext().getPackageManager();
							ComponentName fakeHomeComponent = new ComponentName(getApplicationContext(), FakeHome.class);
							packageManager.setComponentEnabledSetting(fakeHomeComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					 		
							Intent selector = new Intent(Intent.ACTION_MAIN);
							selector.addCategory(Intent.CATEGORY_HOME);
							selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(selector);
							
							// Disable fake activity again
							packageManager.setComponentEnabledSetting(fakeHomeComponent,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
						}
					});
				}
				catch (Exception e)
				{
					Log.d("MASETTINGS", "Set default launcher exception!!!");
					e.printStackTrace();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns 0 when the list is null or holds no matching URI, so the menu then starts on the
	 * first entry.
	 */
	private int findToneIndexInList(Vector<RingtoneInfo> tones, Uri defaultTone)
	{
		int index = 0;
		
		if (tones != null)
		{
			int itemCount = tones.size();
			for (int i=0; i<itemCount; ++i)
			{
				Uri uri = tones.get(i).mUri;
				if (uri.equals(defaultTone))
				{
					index = i;
					break;
				}
			}
		}
		return index;
	}
	
	private void doToneSelection()
	{
		try
		{
			// Normally returns at once, since callers only get here after the lists are complete.
			backgroundThread.join();
		}
		catch (Exception e)
		{
		}
	
		Vector<RingtoneInfo> tones;
		if (bSelectingRingtone)
		{
			tones = ringtones;
		} 
		else
		{
			tones = notifications;
		}
		
		// With a null list no menu is shown.
		if (tones != null)
		{
			ringtoneMenu = new AccessibleOptionsMenu(this);
			// Prevent default speak what is announced!
			ringtoneMenu.setSpeechClient(null);
			
			int itemCount = tones.size();
			for (int i=0; i<itemCount; ++i)
			{
				ringtoneMenu.addOption(i, tones.get(i).mTitle);
			}

			ringtoneMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing clears the flag first, so a preview pending on speech will not
					// start, and then stops speech and releases the player.
					isShowingRingtoneMenu = false;
					SpeechClient speechClient = getSpeechClient();
					if (speechClient != null)
					{
						speechClient.stop(20);
					}
					if (mediaPlayer != null)
					{
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
			});
			
			final class OptionsMenuHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
			{
				Vector<RingtoneInfo> list;
				OptionsMenuHandler(Vector<RingtoneInfo> _list) { list = _list; }
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// A click closes the menu and sets the chosen URI as the system default for
					// the current type.
					ringtoneMenu.cancel();
					
					RingtoneInfo info = list.get(position);
					if (info != null)
					{
						RingtoneManager.setActualDefaultRingtoneUri(MASettingsActivity.this, bSelectingRingtone ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION, info.mUri);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					// A new selection stops the previous preview before the next title is
					// announced.
					if (mediaPlayer != null)
					{
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					
					RingtoneInfo info = list.get(position);
					if (info != null)
					{
						// Plays the tone once its title has been announced
						final class RingtonePlayer implements SpeechClientListener
						{
							private Uri uri;
							
							RingtonePlayer(Uri u) 	{ uri = u;	}
							@Override
							public void onSpeechCompleted(String textId) 
							{
								try
								{
									if (isShowingRingtoneMenu)
									{
										mediaPlayer = MediaPlayer.create(MASettingsActivity.this, uri);
										mediaPlayer.start();
									}
								}
								catch (Exception e)
								{
									mediaPlayer = null;
								}
							}
						}
						
						SpeechClient speechClient = getSpeechClient();
						if (speechClient != null)
						{
							speechClient.stop(20);
							// Spoken as title, position, the "of" string and the count, e.g. "Bell
							// 2 of 10"; the preview starts only when that speech completes.
							speechClient.speakNotify(20, 
									info.mTitle + " " + (position+1) + " " + getString(R.string.access_generic_of) + " " + list.size(),
									new RingtonePlayer(info.mUri));
						}
					}
				}
			}
			
			OptionsMenuHandler handler = new OptionsMenuHandler(tones);
			ringtoneMenu.setItemClickListener(handler);
			// Starts on the current system default for the type being edited.
			ringtoneMenu.setDefaultSelectedItem(findToneIndexInList(tones, RingtoneManager.getActualDefaultRingtoneUri(this, bSelectingRingtone ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION)));
			ringtoneMenu.show();
			isShowingRingtoneMenu = true;
			AccessibleListView listView = ringtoneMenu.getListView();
			if (listView != null)
			{
				// Attached after show(); if there is no list view, selections are neither
				// announced nor previewed.
				listView.setOnItemSelectedListener(handler);
			}
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue)
	{
		if (pref != null && newValue != null)
		{
			if ( pref.getKey().compareTo("settings_phone_vibrateoncalls") == 0 )
			{
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, (Boolean)newValue ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
			}
			else if ( pref.getKey().compareTo("settings_phone_vibrateonnotification") == 0 )
			{
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, (Boolean)newValue ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
			}
			else if ( pref.getKey().compareTo("settings_phone_ringermode") == 0 )
			{
				// The new value is an index string such as "1"; a string that is not a number
				// throws here, and any number other than 1 or 2 gives normal mode.
				switch( new Integer((String)newValue) )
				{
					case 1:
						setListPreferenceInternalSelection(pref, 1);
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						break;
					case 2:
						setListPreferenceInternalSelection(pref, 2);
						audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						break;
					case 0:
					default:
						setListPreferenceInternalSelection(pref, 0);
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						break;
				}
			}
			// Every change is accepted, handled or not.
			return true;
		}
		return true;
	}
	
	/*
	 * Set the selected item of a AccessibleListPreference
	 */
	private void setListPreferenceInternalSelection(Preference pref, int selectedItem){
		// The preference must be an AccessibleListPreference; both the forced item and the stored
		// index are set so they agree.
		AccessibleListPreference p = (AccessibleListPreference ) pref;
		p.setForcedSelectedItem(selectedItem);
		p.setValueIndex(selectedItem);
	}

}
