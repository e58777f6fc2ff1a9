/*
 * Connects one activity to the accessibility services and drives its start-up. startActivity
 * creates the text, speech, braille, sound, notification and license components, wires them into
 * the input manager and shows the initialization screen. That screen calls back here on the
 * initialization thread (OnInitializeProgress) and then on the UI thread (OnInitializeComplete or
 * OnInitializeCancel), and each callback is forwarded to the activity. The activity must then call
 * configureBasicComponents, which attaches input to its window and turns on preference forwarding,
 * and must call stopActivity to release what startActivity acquired. License results share a
 * per-process expiration time with refreshLicenseTimer, and message boxes and prompts are built by
 * the nested MessageDialog.
 */
package es.cylatro.android.lib.accessibility.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import es.cylatro.android.app.ma.IMABackgroundService;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.asr.AccessibleASR;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechConnectionListener;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationScreen;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleTextView;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboardData;
import es.cylatro.android.lib.activation.ActivationEngine;
import es.cylatro.android.lib.activation.ActivationStatusListener;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Accessibility engine of one activity: it shows the initialization screen while the speech,
 * braille, sound, preference and text components are connected, builds the input manager, calls
 * the activity's initialization hooks, adds and handles the common quick menu options, shows
 * message boxes and prompts, and runs the license check of the application.
 */
public class AccessibleActivityUtil implements AccessibilityInitializationListener, ActivationStatusListener,
		SpeechConnectionListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Receives the text typed in a prompt shown by messagePrompt.
	 */
	public interface TextPromptListener
	{
		/**
		 * Called on the UI thread after the prompt has closed, with the field's text; it is never
		 * called when the negative button is used.
		 */
		public void onPromptResult(String text);
	}

	/** Common quick menu options, beside the UI manager's 1002, 1004 to 1007, 1012 and 5000. */
	public static final int COMMON_QUICK_MENU_SYSTEMNOTIFICATIONS = 1001;
	/**
	 * These ids share one space with the activity's own quick menu ids: onQuickMenuOptionSelected
	 * claims every id listed here, so an activity option with the same number would never reach
	 * the activity.
	 */
	public static final int COMMON_QUICK_MENU_ABOUT = 1002;
	public static final int COMMON_QUICK_MENU_READMANUAL = 1005;
	public static final int COMMON_QUICK_MENU_GETSUPPORT = 1006;
	public static final int COMMON_QUICK_MENU_CALLSUPPORTCENTER = 1007;
	public static final int COMMON_QUICK_MENU_LAUNCHTUTORIAL = 1012;

	/** Start tutorial activity of the application. */
	private static final String TUTORIAL_ACTIVITY = "es.cylatro.android.app.ma.starttutorial.MAStartTutorialActivity";

	/** Public key handed to the Market license check; the key of the product is not part of this project. */
	private static final String LICENSE_PUBLIC_KEY = "LICENSE_PUBLIC_KEY_PLACEHOLDER";

	/** Time an unlicensed process runs before its screens close, as in the screen reader (10 minutes). */
	private static final long EXPIRATION_TIMEOUT = 600000;

	/** Checks of the speech connection during initialization, 50 ms apart. */
	private static final int SPEECH_CONNECT_CHECKS = 60;

	private Activity activity = null;
	private AccessibilityInitializationScreen initScreen = null;
	/**
	 * Set by startActivity; when true, OnInitializeProgress hands over to the activity's own
	 * OnInitializeProgress on the initialization thread.
	 */
	private boolean extraInitialization = false;
	/**
	 * Written by the speech connection callbacks and polled by the initialization thread, so it is
	 * volatile to make the polling loop see the change.
	 */
	private volatile boolean speechConnected = false;
	/**
	 * Becomes true only in configureBasicComponents; it tells stopActivity the focus receiver is
	 * registered and lets preference changes reach the components.
	 */
	private boolean componentsConfigured = false;

	private SpeechClient speechClient = null;
	private BrailleClient brailleClient = null;
	private TextProcessor textProcessor = null;
	private SoundManager soundManager = null;
	private SharedPreferences sharedPreferences = null;
	private AccessibilityInputManager inputManager = null;
	private AccessibleASR accessibleASR = null;
	private MANotificationClient notificationClient = null;
	private AccessibilityGlobalWrapper globalWrapper = null;

	private ActivationEngine activationEngine = null;
	/**
	 * Created in startActivity; licenseTimer is posted to it and removed again on a valid license
	 * and on stop.
	 */
	private Handler handler = null;
	/**
	 * Reruns the license check when the unlicensed period of the process ends; only
	 * refreshLicenseTimer schedules it.
	 */
	private final Runnable licenseTimer = new Runnable()
	{
		public void run()
		{
			startLicenseCheck();
		}
	};
	/** The screen reader's word that the focus is back in the suite: the screen in front takes the braille keys. */
	private final BroadcastReceiver focusReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// Only the window with focus takes the callback, so screens in the background do not
			// take over the braille keys; the broadcast's timestamp is passed along, defaulting to
			// 0 when absent.
			if (activity.hasWindowFocus())
				brailleClient.setCallback(inputManager, intent.getLongExtra("timestamp", 0));
		}
	};

	/**
	 * Only stores the activity; every component stays null until startActivity runs.
	 */
	public AccessibleActivityUtil(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Creates the accessibility components and shows the initialization screen, which calls the
	 * activity's OnInitializeProgress (only if extraInit) and OnInitializeComplete once they are
	 * ready.
	 *
	 * @param iconRes   Icon of the initialization screen
	 * @param extraInit Whether the activity performs its own extra initialization
	 */
	public void startActivity(int iconRes, boolean extraInit)
	{
		this.extraInitialization = extraInit;
		// new Handler() binds to the looper of the calling thread, so this must be called from a
		// thread with a Looper, normally the activity's UI thread.
		this.handler = new Handler();

		// Keeps the process-wide engines and keyboard data alive while this activity lives
		this.globalWrapper = AccessibilityGlobalWrapper.get(activity);
		// The first activity creates the wrapper, and later ones only add a reference;
		// globalWrapper.release in stopActivity gives it back.
		if (this.globalWrapper == null)
			this.globalWrapper = AccessibilityGlobalWrapper.create(activity);
		else
			this.globalWrapper.incrementReferenceCount();

		this.sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(activity);
		// Registered before any component exists, but onSharedPreferenceChanged ignores changes
		// until componentsConfigured is set.
		this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		this.textProcessor = new TextProcessor();
		this.textProcessor.Initialize(activity);

		this.speechClient = new SpeechClient(activity);
		this.speechClient.setTextProcessor(textProcessor);
		this.speechClient.setSpeechConnectionListener(this);
		// connect does not wait here; onSpeechServerConnected, reported through the listener set
		// just above, is what OnInitializeProgress polls for.
		this.speechClient.connect();

		this.brailleClient = new BrailleClient(activity);
		this.brailleClient.connect();
		this.brailleClient.enableBrailleAtStartup();

		this.soundManager = new SoundManager(activity);
		this.accessibleASR = AccessibleASR.getInstance();

		// The input manager is built after speech, braille, sound and ASR exist, since it receives
		// each of them; it is attached to a window only later, in configureBasicComponents.
		this.inputManager = new AccessibilityInputManager(activity);
		this.inputManager.setSpeechClient(speechClient);
		this.inputManager.setBrailleClient(brailleClient);
		this.inputManager.setSoundManager(soundManager);
		this.inputManager.setSharedPreferences(sharedPreferences);
		this.inputManager.setAccessibleASR(accessibleASR);

		// The activity must also be an AccessibleActivity; otherwise this cast throws
		// ClassCastException, as does the one in configurePreferences.
		this.notificationClient = new MANotificationClient(activity, (AccessibleActivity) activity);
		this.notificationClient.connect();

		this.activationEngine = new ActivationEngine(activity, this);

		// The screen is shown last, once every component it may wait on exists; its callbacks come
		// back to this object as its listener.
		this.initScreen = new AccessibilityInitializationScreen(iconRes, activity, this);
		this.initScreen.show();
	}

	/**
	 * Releases everything started by startActivity.
	 */
	public void stopActivity()
	{
		// The timer is removed first so that no license check starts while the components are
		// being torn down.
		if (handler != null)
			handler.removeCallbacks(licenseTimer);
		if (initScreen != null && initScreen.isShowing())
			initScreen.dismiss();
		if (activationEngine != null)
			activationEngine.onDestroy();
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		if (notificationClient != null)
			notificationClient.disconnect();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, so it is called only once configureBasicComponents has registered it.
		if (componentsConfigured)
			activity.unregisterReceiver(focusReceiver);
		if (inputManager != null)
			inputManager.shutDown();
		if (brailleClient != null)
			brailleClient.release();
		if (speechClient != null)
			speechClient.release();
		if (soundManager != null)
			soundManager.shutDown();
		if (globalWrapper != null)
			globalWrapper.release(activity, false);
	}

	/**
	 * Cancels the initialization; the activity's OnInitializeCancel is called.
	 */
	public void cancelInitialization()
	{
		if (initScreen != null)
			initScreen.notifyProgressCancel();
	}

	/**
	 * Shows a text on the initialization screen; it may be called from the initialization thread.
	 */
	public void notifyProgressText(String text)
	{
		if (initScreen != null)
			initScreen.notifyProgressText(text);
	}

	/**
	 * Runs on the initialization thread: waits for the speech server, loads the touch keyboard and
	 * then lets the activity perform its extra initialization.
	 */
	public void OnInitializeProgress()
	{
		notifyProgressText(activity.getString(R.string.access_init_speechengine));
		try
		{
			// Polls at most 60 times, 50 ms apart, which is about 3 seconds, and stops early once
			// speech connects; if speech never connects, initialization goes on after the wait.
			for (int i = 0; i < SPEECH_CONNECT_CHECKS && !speechConnected; i++)
				Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
		}

		// The keyboard data lives in the shared wrapper, so only the first activity of the process
		// loads it; if loading fails or returns false, the field stays null and the next activity
		// tries again.
		if (globalWrapper != null && globalWrapper.getVirtualKeyboardData() == null)
		{
			notifyProgressText(activity.getString(R.string.access_init_touchkeyboard));
			try
			{
				VirtualKeyboardData data = new VirtualKeyboardData();
				if (data.loadFromResource(activity.getResources().openRawResource(R.raw.access_vkbd)))
					globalWrapper.setVirtualKeyboardData(data);
			}
			catch (Exception e)
			{
				Log.e("EDIT", "Touch keyboard data not loaded: " + e);
			}
		}

		if (extraInitialization)
		{
			// The activity's own step runs on this same thread, after the speech wait and the
			// keyboard load.
			notifyProgressText(activity.getString(R.string.access_init_please_wait));
			((AccessibilityInitializationListener) activity).OnInitializeProgress();
		}
	}

	/**
	 * Runs on the UI thread once initialization has ended: the activity builds its screen, then
	 * the license is checked (once per process, or again once its time has expired).
	 */
	public void OnInitializeComplete()
	{
		((AccessibilityInitializationListener) activity).OnInitializeComplete();

		// In the shown code -1 means no unlicensed period has started, so the check runs only
		// while none is pending; once one is set, refreshLicenseTimer takes over on resume. A
		// finishing activity skips the check.
		if (!activity.isFinishing() && AccessibilityApplicationBase.getExpirationTime(activity) == -1)
			startLicenseCheck();
	}

	public void OnInitializeCancel()
	{
		((AccessibilityInitializationListener) activity).OnInitializeCancel();
	}

	public void onSpeechServerConnected()
	{
		speechConnected = true;
	}

	public void onSpeechServerLost()
	{
		speechConnected = false;
	}

	/**
	 * Attaches the input manager to the activity window, once the activity has built its screen.
	 */
	public void configureBasicComponents()
	{
		Window window = activity.getWindow();
		inputManager.setView((ViewGroup) window.getDecorView());
		inputManager.setEventWindow(window);
		inputManager.setVolumeControlStream(activity.getVolumeControlStream());
		// Registers the input manager as the braille callback without a timestamp; the focus
		// receiver registers it again with the broadcast's timestamp.
		brailleClient.setCallback(inputManager);
		activity.registerReceiver(focusReceiver, new IntentFilter("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_MAFOCUS"));
		inputManager.resume();
		// Set before the commit below, so a preference change that the commit causes is already
		// forwarded by onSharedPreferenceChanged.
		componentsConfigured = true;

		// Options such as calling the support center depend on the device having a phone
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as no phone; commit writes at once, and listeners are
		// told only if the stored value changes.
		boolean hasPhone = tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		sharedPreferences.edit().putBoolean("access_telephonymanager_hasphone", hasPhone).commit();
	}

	/**
	 * Applies the common preferences to the components and then to the activity.
	 *
	 * @param key The changed preference, or null for all of them
	 */
	public void configurePreferences(String key)
	{
		// The components are updated before the activity, so its handler sees speech, text and
		// sound already reconfigured.
		speechClient.onHandleSharedPreferenceChanged(sharedPreferences, key);
		textProcessor.onHandleSharedPreferenceChanged(sharedPreferences, key);
		soundManager.onHandleSharedPreferenceChanged(sharedPreferences, key);
		((AccessibleActivity) activity).onHandleSharedPreferenceChanged(sharedPreferences, key);
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Changes before the screen is built are applied by the first configurePreferences(null)
		if (componentsConfigured && key != null)
			configurePreferences(key);
	}

	/**
	 * Closes the notification panel, which the activity may have opened before regaining focus;
	 * the braille server keeps the newest callback, so the input manager registers again.
	 */
	public void hideNotificationBar()
	{
		// The callback is set only after configureBasicComponents, once the input manager is
		// attached to the window.
		if (componentsConfigured)
			brailleClient.setCallback(inputManager);
		try
		{
			Object statusBar = activity.getSystemService("statusbar");
			Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
			// The collapse method is looked up by reflection; from JELLY_BEAN_MR1 on it is named
			// collapsePanels instead of collapse, so the name is chosen from the running SDK
			// level.
			Method collapse = statusBarManager.getMethod(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? "collapse" : "collapsePanels");
			collapse.invoke(statusBar);
		}
		catch (Exception e)
		{
			// Any failure, such as a missing method or permission, is only logged, and the panel
			// then stays open.
			Log.d("EDIT", "hideNotificationBar Exception: " + e);
		}
	}

	/* * * * * License * * * * */

	public ActivationEngine getActivationEngine()
	{
		return activationEngine;
	}

	/**
	 * Checks the license of the application; the result comes to handleValidLicense or
	 * handleInvalidLicense.
	 */
	public void startLicenseCheck()
	{
		// Before startActivity has created the engine this does nothing.
		if (activationEngine != null)
			activationEngine.checkLicenseStatus(LICENSE_PUBLIC_KEY);
	}

	/**
	 * Called on every resume: once the time of an unlicensed process has passed, the license is
	 * checked again, otherwise the check is scheduled for that time.
	 */
	public void refreshLicenseTimer()
	{
		long expirationTime = AccessibilityApplicationBase.getExpirationTime(activity);
		// Nothing is scheduled before startActivity has created the handler, nor while no
		// unlicensed period is running (-1).
		if (handler == null || expirationTime == -1)
			return;
		// Removing the pending timer first keeps at most one scheduled, since this runs on every
		// resume.
		handler.removeCallbacks(licenseTimer);
		// elapsedRealtime counts from boot, including sleep, and ignores wall-clock changes.
		// Example: with expiration at 1600000 and a refresh at 1300000, remaining is 300000, so
		// the check is posted 5 minutes later; a refresh at 1600000 or later gives zero or less,
		// and the check runs now.
		long remaining = expirationTime - SystemClock.elapsedRealtime();
		if (remaining <= 0)
			startLicenseCheck();
		else
			handler.postDelayed(licenseTimer, remaining);
	}

	public void handleValidLicense()
	{
		// Runs on the UI thread, where licenseTimer is posted; setting -1 ends the unlicensed
		// period and removing the timer cancels any pending recheck.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AccessibilityApplicationBase.setExpirationTime(activity, -1);
				handler.removeCallbacks(licenseTimer);
			}
		});
	}

	/**
	 * Tells the user why the license is not valid. The first time in the process the expiration
	 * time is set; once it has passed, accepting or cancelling the message closes the activity.
	 *
	 * @param status Resource id of the engine's message
	 */
	public void handleInvalidLicense(final int status)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				int message = status;
				// A demo period that ended on a dealer product gets the dealer wording; every
				// other status is shown as given.
				if (message == R.string.access_activationdemoperiodended && activationEngine.isDealerProduct())
					message = R.string.access_activationdemoperiodendeddealer;

				// Only the first invalid result starts the ten-minute period and schedules the
				// recheck; later results keep the existing expiration time.
				if (AccessibilityApplicationBase.getExpirationTime(activity) == -1)
				{
					AccessibilityApplicationBase.setExpirationTime(activity, SystemClock.elapsedRealtime() + EXPIRATION_TIMEOUT);
					refreshLicenseTimer();
				}
				// After the first invalid result this is false, so the notice only informs; at the
				// recheck after expiry it is true, and OK closes the activity.
				boolean expired = SystemClock.elapsedRealtime() >= AccessibilityApplicationBase.getExpirationTime(activity);

				// No negative text is passed, so the notice has a single OK button; its listener
				// is null until expired, so OK just closes it.
				MessageDialog notice = new MessageDialog(activity, 0, null, activity.getString(message), null,
						activity.getString(android.R.string.ok), null, !expired ? null : new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								activity.finish();
							}
						}, null, null, true);
				// Once expired, leaving the notice in any way closes the activity as accepting it does
				if (expired)
					notice.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							activity.finish();
						}
					});
				notice.show();
			}
		});
	}

	/* * * * * Quick menu * * * * */

	/**
	 * Adds the options every screen offers to its quick menu.
	 */
	public void addQuickMenuCommonOptions(AccessibilityInputManager aim, AccessibleOptionsMenu menu)
	{
		// Only the notifications option is added here; the other ids handled below are not added
		// by this method.
		menu.addOption(COMMON_QUICK_MENU_SYSTEMNOTIFICATIONS, activity.getString(R.string.access_quickmenu_command_systemnotifications));
	}

	/**
	 * Handles the common quick menu options and those of the about and support entries.
	 *
	 * @return True if the option was handled here
	 */
	public boolean onQuickMenuOptionSelected(int id)
	{
		switch (id)
		{
			case COMMON_QUICK_MENU_SYSTEMNOTIFICATIONS:
				speakSystemNotifications();
				return true;
			case COMMON_QUICK_MENU_ABOUT:
				new AccessibilityAboutDialog(activity).show();
				return true;
			case COMMON_QUICK_MENU_READMANUAL:
				openUrl(activity.getString(R.string.access_custom_onlinemanualurl));
				return true;
			case COMMON_QUICK_MENU_GETSUPPORT:
				openUrl(activity.getString(R.string.access_custom_getsupporturl));
				return true;
			case COMMON_QUICK_MENU_CALLSUPPORTCENTER:
				callNumberWithConfirmation(activity.getString(R.string.access_custom_supportcenternumber));
				return true;
			case COMMON_QUICK_MENU_LAUNCHTUTORIAL:
				// When no activity matches the tutorial class, startActivity throws
				// ActivityNotFoundException; isTrainingTranslated tells beforehand whether it
				// resolves.
				activity.startActivity(getTutorialIntent());
				return true;
		}
		// False lets the caller handle the id as one of its own options.
		return false;
	}

	/**
	 * Speaks the missed calls and unread messages since they were last seen, then the system
	 * notifications received.
	 */
	private void speakSystemNotifications()
	{
		// Earlier speech at priority 20 is stopped first; then missed calls, unread messages and
		// each notification in list order are spoken at that same priority.
		speechClient.stop(20);
		int missedCalls = notificationClient.getMissedCallCount();
		// A count of exactly 1 uses the singular string; any other count is formatted into the
		// plural string.
		speechClient.speak(20, missedCalls == 1 ? activity.getString(R.string.access_missedcalls_status_format_1)
				: activity.getString(R.string.access_missedcalls_status_format_more, missedCalls));
		int unreadSMS = notificationClient.getUnreadSMSCount();
		speechClient.speak(20, unreadSMS == 1 ? activity.getString(R.string.access_unreadsms_status_format_1)
				: activity.getString(R.string.access_unreadsms_status_format_more, unreadSMS));
		List<String> notifications = notificationClient.getSystemNotifications();
		for (String notification : notifications)
			speechClient.speak(20, notification);
	}

	private void openUrl(String url)
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private Intent getTutorialIntent()
	{
		// The class is named inside the application's own package, so the intent resolves only if
		// this application declares that activity.
		return new Intent().setClassName(activity.getPackageName(), TUTORIAL_ACTIVITY);
	}

	/**
	 * @return True if the start tutorial can be launched in this application
	 */
	public boolean isTrainingTranslated()
	{
		// resolveActivity returns null when no activity matches the explicit class name.
		return activity.getPackageManager().resolveActivity(getTutorialIntent(), 0) != null;
	}

	/* * * * * Dialogs and actions * * * * */

	/**
	 * Displays an accessible message box. The title, the negative button and the listeners may be
	 * null; a button closes the box and then calls its listener.
	 *
	 * @param bPositiveFocus True to focus the positive button, false for the negative one
	 */
	public void messageBox(int icon, String title, String body, String positiveText, String negativeText,
			DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick, boolean bPositiveFocus)
	{
		// A null default text makes MessageDialog build a plain box with no edit field.
		new MessageDialog(activity, icon, title, body, null, positiveText, negativeText, positiveClick, null, negativeClick,
				bPositiveFocus).show();
	}

	/**
	 * Displays an accessible prompt for a single line of text; the positive button gives the text
	 * typed to the listener.
	 */
	public void messagePrompt(int icon, String title, String promptText, String positiveText, String negativeText,
			TextPromptListener listener, DialogInterface.OnClickListener negativeClick, boolean bPositiveFocus)
	{
		// Delegates with an empty default text, so the field starts empty.
		messagePrompt(icon, title, promptText, positiveText, negativeText, listener, negativeClick, bPositiveFocus, "");
	}

	/**
	 * Displays an accessible prompt whose field starts with the given text.
	 */
	public void messagePrompt(int icon, String title, String promptText, String positiveText, String negativeText,
			TextPromptListener listener, DialogInterface.OnClickListener negativeClick, boolean bPositiveFocus, String defaultText)
	{
		// A null default becomes empty because a non-null default text is what makes MessageDialog
		// add the edit field that the prompt listener reads.
		new MessageDialog(activity, icon, title, promptText, defaultText != null ? defaultText : "", positiveText, negativeText, null,
				listener, negativeClick, bPositiveFocus).show();
	}

	/**
	 * Warns the user that the action leaves the application and runs it if the user accepts.
	 */
	public void warnExitOutside(final Runnable action)
	{
		// Yes is focused; No has no listener, so declining only closes the box.
		messageBox(0, null, activity.getString(R.string.access_warn_goingoutside), activity.getString(R.string.access_yes),
				activity.getString(R.string.access_no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						action.run();
					}
				}, null, true);
	}

	/**
	 * Calls the given number.
	 */
	public void callNumber(String number)
	{
		try
		{
			// ACTION_CALL dials at once and needs the CALL_PHONE permission; a SecurityException
			// or a missing dialer is caught and written to the crash log instead of propagating.
			activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(activity, e);
		}
	}

	/**
	 * Asks whether to call the given number and calls it if the user accepts.
	 */
	public void callNumberWithConfirmation(final String number)
	{
		// The number is part of the prompt, so the user hears which number will be called before
		// accepting.
		messageBox(0, null, activity.getString(R.string.access_callnumber_prompt, number), activity.getString(R.string.access_yes),
				activity.getString(R.string.access_no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						callNumber(number);
					}
				}, null, true);
	}

	/* * * * * Getters * * * * */

	public AccessibilityInputManager getAccessibilityInputManager()
	{
		return inputManager;
	}

	public SharedPreferences getSharedPreferences()
	{
		return sharedPreferences;
	}

	public SpeechClient getSpeechClient()
	{
		return speechClient;
	}

	public BrailleClient getBrailleClient()
	{
		return brailleClient;
	}

	public TextProcessor getTextProcessor()
	{
		return textProcessor;
	}

	public SoundManager getSoundManager()
	{
		return soundManager;
	}

	public AccessibleASR getAccessibleASR()
	{
		return accessibleASR;
	}

	public MANotificationClient getNotificationClient()
	{
		return notificationClient;
	}

	/**
	 * @return The background service of the application, bound in this process, or null while it
	 * is not bound
	 */
	public IMABackgroundService getMABackgroundService()
	{
		return notificationClient != null ? notificationClient.getBackgroundService() : null;
	}

	/**
	 * Accessible message box or single-line prompt: the title and text are spoken when it opens,
	 * then the focused field or button.
	 */
	private static class MessageDialog extends AccessibleDialog
	{
		/**
		 * Kept for onStart, which speaks them every time the dialog starts.
		 */
		private final String titleText;
		private final String bodyText;

		MessageDialog(Activity activity, int icon, String title, String body, String defaultText, String positiveText,
				String negativeText, final DialogInterface.OnClickListener positiveClick, final TextPromptListener promptListener,
				final DialogInterface.OnClickListener negativeClick, boolean bPositiveFocus)
		{
			super(activity);
			this.titleText = title;
			this.bodyText = body;

			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			// setPadding takes pixels, not density-independent units.
			layout.setPadding(16, 16, 16, 16);

			// A null or empty title adds no view, and onStart then speaks only the body.
			if (title != null && title.length() > 0)
			{
				AccessibleTextView titleView = new AccessibleTextView(activity, null);
				titleView.setText(title);
				titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				layout.addView(titleView);
			}

			AccessibleTextView messageView = new AccessibleTextView(activity, null);
			messageView.setId(R.id.message);
			messageView.setText(body);
			messageView.setFocusable(true);
			layout.addView(messageView);

			// The edit field exists only for prompts, which always pass a non-null default text;
			// message boxes pass null.
			final AccessibleEditView edit = defaultText == null ? null : new AccessibleEditView(activity, null);
			if (edit != null)
			{
				edit.setId(android.R.id.edit);
				edit.setSingleLine(true);
				edit.setText(defaultText);
				// The cursor starts after the default text, so typing adds to its end.
				edit.setSelection(defaultText.length());
				layout.addView(edit);
			}

			LinearLayout buttons = new LinearLayout(activity);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(buttons);

			AccessibleButton positive = new AccessibleButton(activity, null);
			positive.setText(positiveText);
			positive.setId(android.R.id.button1);
			positive.setOnClickListener(new android.view.View.OnClickListener()
			{
				public void onClick(android.view.View v)
				{
					// The dialog is dismissed before any listener runs, so a listener can open
					// another dialog without this one still showing.
					dismiss();
					if (positiveClick != null)
						positiveClick.onClick(MessageDialog.this, DialogInterface.BUTTON_POSITIVE);
					// Set only for prompts, where edit is never null.
					if (promptListener != null)
						promptListener.onPromptResult(edit.getText().toString());
				}
			});
			buttons.addView(positive);

			AccessibleButton negative = null;
			// Without negative text the box has a single button.
			if (negativeText != null)
			{
				negative = new AccessibleButton(activity, null);
				negative.setText(negativeText);
				negative.setId(android.R.id.button2);
				negative.setOnClickListener(new android.view.View.OnClickListener()
				{
					public void onClick(android.view.View v)
					{
						dismiss();
						if (negativeClick != null)
							negativeClick.onClick(MessageDialog.this, DialogInterface.BUTTON_NEGATIVE);
					}
				});
				buttons.addView(negative);
			}

			setContentView(layout);
			// A prompt focuses its edit field; otherwise the positive button is focused when
			// bPositiveFocus is true or there is no negative button, and the negative one
			// otherwise. Example: a box with no negative text and bPositiveFocus false still
			// focuses the positive button.
			setFocusOnShow(edit != null ? edit : (bPositiveFocus || negative == null ? positive : negative));
		}

		@Override
		public void onStart()
		{
			SpeechClient sc = parentActivity.getSpeechClient();
			// With no speech client, the dialog opens without speaking its text.
			if (sc != null)
			{
				// Earlier window info is stopped first; then the title and body are spoken at that
				// priority before super.onStart runs.
				sc.stop(SpeechClient.PRIORITY_WINDOW_INFO);
				if (titleText != null && titleText.length() > 0)
					sc.speak(SpeechClient.PRIORITY_WINDOW_INFO, titleText);
				if (bodyText != null)
					sc.speak(SpeechClient.PRIORITY_WINDOW_INFO, bodyText);
			}
			super.onStart();
		}
	}
}
