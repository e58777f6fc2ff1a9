package es.cylatro.android.lib.accessibility.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import es.cylatro.android.app.ma.IMABackgroundService;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

import java.util.ArrayList;

/**
 * Per-activity UI helper: builds the quick menu, opens the settings screen, speaks the activity
 * contents and shows the EULA, all through the AccessibleActivity it was given.
 */
public class AccessibleActivityUIManager
{
	/**
	 * Values for setSettingsFlags: DEFAULT shows activity pages plus common preferences, NONE
	 * hides the settings option, ONLY_COMMON and ONLY_ACTIVITY show just one of the two sets.
	 */
	public static final int SETTINGS_DEFAULT = 0;
	public static final int SETTINGS_NONE = 1;
	public static final int SETTINGS_ONLY_COMMON = 2;
	public static final int SETTINGS_ONLY_ACTIVITY = 3;
	
	
	/**
	 * Option id for the settings entry; onQuickMenuOptionSelected handles only this id and returns
	 * false for every other one.
	 */
	public static final int COMMON_QUICK_MENU_SETTINGS = 5000;

	private Activity activity = null;
	private boolean quickMenuDisabled = false;
	private ArrayList<Integer> configurationPages = null;
	private int settingsFlags = 0;
	private boolean bShowAbout = false;
	private AccessibleActivityUtil activityUtil = null;
	private String eulaAcceptedKey = null;
	
	AccessibleActivityUIManager(Activity activity)
	{
		this.activity = activity;
	}
	
	void setActivityUtil(AccessibleActivityUtil activityUtil)
	{
		this.activityUtil = activityUtil;
	}
	
	/**
	 * Method that is called when activity is being destroyed.
	 */
	public void onDestroy()
	{
		
	}

	/**
	 * Method that is called when activity is started
	 */
	public void onStart()
	{
		
	}
	
	/**
	 * Method that is called when activity is stopped
	 */
	public void onStop()
	{
		
	}
	
	

	/**
	 * Sets if about frame is shown in options menu
	 * @param bShow    If <code>true</code> about frame is shown in options menu.
	 */
	public void setShowAbout(boolean bShow)
	{
		bShowAbout = bShow;
	}
	
	/**
	 * Sets settings flags
	 * @param flags  Settings flags
	 */
	public void setSettingsFlags(int flags)
	{
		this.settingsFlags = flags;
	}
	
	/**
	 * Sets whether quick menu is disabled or not
	 * @param flag
	 */
	public void setQuickMenuDisabled(boolean flag)
	{
		this.quickMenuDisabled = flag;
	}
	
	/**
	 * Sets the eulaAccepted preference key
	 * @param key  Eula accepted key in SharedPreferences
	 */
	public void setEulaAcceptedKey(String key)
	{
		this.eulaAcceptedKey = key;
	}
	
	
	
	
	/**
	 * Adds a configuration page by resource id
	 * @param iPageID   Resource id of configuration page
	 */
	public void addConfigurationPage(int iPageID)
	{
		// Created on the first page, so the list stays null until something is added; the settings
		// code checks for that null.
		if (configurationPages == null)
		{
			configurationPages = new ArrayList<Integer>();
		}
		configurationPages.add(Integer.valueOf(iPageID));
	}
	
	
	/**
	 * Returns if quick menu is disabled
	 * @return If <code>true</code>, quick menu is disabled
	 */
	public boolean isQuickMenuDisabled()
	{
		return quickMenuDisabled;
	}

	
	/**
	 * Shows the quick menu.
	 * @param menu   Options menu
	 * @return If <code>true</code> the operation is successful
	 */
	public boolean onQuickMenuShow(AccessibleOptionsMenu menu)
	{
		try
		{
			// The activity must implement AccessibleActivity; if it doesn't, the cast throws, the
			// error goes to the crash log and the method returns false.
			AccessibleActivityUtil au = ((AccessibleActivity)activity).getAccessibleActivityUtil();
			au.addQuickMenuCommonOptions(((AccessibleActivity) activity).getAccessibilityInputManager(), menu);

			if (this.settingsFlags != AccessibleActivityUIManager.SETTINGS_NONE)
				menu.addOption(COMMON_QUICK_MENU_SETTINGS, activity.getString(R.string.access_quickmenu_settings));			
			 
			// Without the about option the menu ends after the common options and settings, so the
			// support submenu is never built.
			if (bShowAbout == false)
				return true;
				
			menu.addOption(AccessibleActivityUtil.COMMON_QUICK_MENU_ABOUT, activity.getString(R.string.access_about_quickmenuoption));
			AccessibleOptionsMenuItem supportItem = menu.addOption(1004, activity.getString(R.string.access_quickmenu_command_support));		
			
			//If training translated and no non-MA system accessibility touch mode is active, add an option to launch tutorial
			if (au.isTrainingTranslated() && 
				AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(activity.getApplicationContext()) == false)
			{
				supportItem.addOption(AccessibleActivityUtil.COMMON_QUICK_MENU_LAUNCHTUTORIAL, activity.getString(R.string.access_quickmenu_command_launchtutorial));
			}
			
			supportItem.addOption(AccessibleActivityUtil.COMMON_QUICK_MENU_READMANUAL, activity.getString(R.string.access_quickmenu_command_readmanual));
			supportItem.addOption(AccessibleActivityUtil.COMMON_QUICK_MENU_GETSUPPORT, activity.getString(R.string.access_quickmenu_command_getsupport));
			
			//Add an option to call support center, only if a support number is configured and there is a phone for making calls
			String callCenterNumber = activity.getString(R.string.access_custom_supportcenternumber);
			SharedPreferences prefs = ((AccessibleActivity) activity).getAccessibleActivityUtil().getSharedPreferences();
		    // When the flag has never been stored, the device is assumed to have a phone, so the
		    // call option can still appear.
		    boolean hasphone = prefs.getBoolean("access_telephonymanager_hasphone", true);

			// An empty support number string in the resources hides the call option as well.
			if (callCenterNumber != null && callCenterNumber.length() > 0 && hasphone)
			{
				supportItem.addOption(AccessibleActivityUtil.COMMON_QUICK_MENU_CALLSUPPORTCENTER, activity.getString(R.string.access_quickmenu_command_callsupportcenter));
			}

			return true;
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(activity, e);
		}
		return false;
	}
	
	
	
	/**
	 * Quick menu option was selected by the user
	 * @param item  Menu item that was selected
	 * @return If <code>true</code> the option was processed
	 */
	public boolean onQuickMenuOptionSelected(int item)
	{
		switch(item)
		{
			case COMMON_QUICK_MENU_SETTINGS:
				try
				{
					ArrayList<Integer> preferencesList = new ArrayList<Integer>();
					
					//Only add activity preferences if not only common settings flag selected
					if ((this.settingsFlags == SETTINGS_DEFAULT || this.settingsFlags == SETTINGS_ONLY_ACTIVITY) && this.configurationPages != null)
					{
						preferencesList.addAll(this.configurationPages);
					}
				
					if (this.settingsFlags == SETTINGS_ONLY_COMMON || this.settingsFlags == SETTINGS_DEFAULT)
					{
						preferencesList.add(R.xml.accessibility_common_preferences);
					}

					
					// If nothing was collected, for example ONLY_ACTIVITY with no pages added, no
					// activity is started and the option still counts as handled.
					if (preferencesList.size() > 0)
					{
						int []configPages = new int[preferencesList.size()];
						for (int i=0;i<preferencesList.size();i++)
							configPages[i] = preferencesList.get(i);
						
						Intent myIntent = new Intent();
						// Built from the app's own package name, so AccessibleDefaultPreferences
						// has to be declared in that app's manifest.
						myIntent.setClassName(activity.getApplicationContext().getPackageName(), AccessibleDefaultPreferences.class.getName());
						// AccessibleDefaultPreferences reads this key and closes itself when the
						// array is missing or empty.
						myIntent.putExtra("pref_pages", configPages);
						Log.v("EDIT", "Launching preferences activity");
						activity.startActivity(myIntent);
					}
					
				}
				catch (Exception e)
				{
					AccessibilityApplicationBase.contextAddToCrashLog(activity, e);
				}
				return true;
		}
		return false;
	}
	
	
	/**
	 * Method that is called to force activity contents to be spoken
	 * @param bStop    If <code>true</code> ongoing speech is stopped first
	 */
	public void speakActivityContents(boolean bStop)
	{
		try
		{
			//1. If call is on-going show call info
			//2. Get view with focus, if any
			
			SpeechClient sc = ((AccessibleActivity) activity).getSpeechClient();
			if (sc != null)
			{
				if (bStop)
					sc.stop(SpeechClient.PRIORITY_WINDOW_INFO);
			
				//If a call is active, announce it and show the phone UI
				try
				{
					TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
					{
						sc.speak(SpeechClient.PRIORITY_WINDOW_INFO, activity.getString(R.string.access_activecall));
						if (activityUtil != null)
						{
							IMABackgroundService backgroundService = activityUtil.getMABackgroundService(); 
							if (backgroundService != null)
							{
								backgroundService.showPhoneUI();
								// The title and focused view are spoken only when the phone UI
								// could not be shown.
								return;
							}
						}
					}
				}
				catch (Exception e)
				{
					
				}
				
				CharSequence charSequence = activity.getTitle();
				if (charSequence != null)
					sc.speak(SpeechClient.PRIORITY_WINDOW_INFO, charSequence.toString());
			
				// Spoken with priority 10 after the title at 15, so the title is announced first.
				AccessibleView avView = ((AccessibleActivity) activity).getAccessibilityInputManager().getAccessibleViewWithFocus(null);
				if (avView != null)
				{
					avView.speak(SpeechClient.PRIORITY_CONTROL_FOCUS);
				}
			}
			
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(activity, e);
		}
	}	
	
	
	/**
	 * Shows the EULA dialog
	 */
	public void showEulaDialog()
	{
		SharedPreferences prefs = ((AccessibleActivity)activity).getAccessibleActivityUtil().getSharedPreferences();
		// With no preferences or no key set, the EULA is never shown.
		if (prefs == null || this.eulaAcceptedKey == null)
			return;
		
		//Check if EULA was accepted and if not, show it
		if (prefs.getBoolean(this.eulaAcceptedKey, false) == false)
		{
			AccessibleEULADialog dialog = new AccessibleEULADialog(activity, eulaAcceptedKey, prefs);
			dialog.show();
		}
	}
}
