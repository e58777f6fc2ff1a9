/*
 * Keeps a long-running service that listens for phone call state changes and, on ringing or
 * off-hook, can lay a full-screen system-alert window over everything else, unless the user has
 * chosen the system call screens or isNonMASystemAccessibilityTouchActive reports true. The window
 * is built in onCreate and given a WCallback, which turns key presses, swipes, double taps and
 * hover events from touch exploration into answer, hang-up, speakerphone, dial pad and caller-id
 * announcement actions; braille commands reach the same actions. Speech and text processing start
 * lazily in initialize on the first ringing or off-hook state and are released by unInitialize.
 * The phone listener, the window callback, the braille callback and the bound interface all share
 * bInCall, mIncomingNumber, mCallerName and mLayout.
 */
package es.cylatro.android.app.ma;

import android.annotation.TargetApi;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleClientCallback;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibilityManagerUtil;
import es.cylatro.android.lib.contactsapi.MACallerId;

/**	Background service that stays running and manages the incoming call screen
 * 
 */

public class MABackgroundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, BrailleClientCallback
{
	/** Local instance AccessibilityManager */
	private AccessibilityManager accManager = null;

	/** Local instance AudioManager */
	private AudioManager audioManager;

	/** Local instance PowerManager */
	private PowerManager powerManager;

	/** Local instance KeyguardLock */
	private KeyguardManager.KeyguardLock keyguardLock;

	/** Local instance KeyguardManager */
	private KeyguardManager keyguardManager;

	/** Local instance WakeLock */
	private PowerManager.WakeLock wakeLock;

	/** Window manager used to show the call screen */
	private WindowManager windowManager;

	/** Vibrator to provide feedback giving orders to the call state */
	private Vibrator vibrator;

	/** Window created for the call screen */
	private Window mWindow;

	/** Caller ID module */
	private MACallerId callerId;
	
	/** Decor View of the call screen layout */
	private View mDecor;

	/** Phone number of incoming call */
	private String mIncomingNumber;

	/** Caller ID of incoming call */
	private String mCallerName;

	/** The managed phone layout */
	private View mLayout;

	/** Whether key events are bypassed while simulating keys */
	private boolean bypassKeyEvents;

	/** TTS */
	private SpeechClient speechClient;

	/** Braille */
	private BrailleClient brailleClient = null;

	/** Local instance of a TelephonyManager */
	private TelephonyManager telephonyManager;

	/**	A listener to get call state events */
	private PhoneStateListener listener;

	/** Handle to shared preferences */
	private SharedPreferences sharedPreferences;

	/** Whether the user is in a call or not */
	private boolean bInCall;

	/** Whether the module has been initialized or not */
	private boolean bInitialized;
	
	/** Whether or not volume keys must be used for incoming call controls */
	private boolean bUseVolumeKeys;
	
	/** Whether or not the system call screens must be used for incoming call controls */
	private boolean bUseSystemCallScreens;
	
	/** Text processor */
	private TextProcessor textProcessor;

	/**
	 * Binder whose getService hands the running service instance itself to whoever holds it.
	 */
	public class LocalBinder extends Binder
	{
		MABackgroundService getService()
		{
			return MABackgroundService.this;
		}
	}

	/**
	 * Instrumentation's synchronous key injection cannot run on the main thread, so each simulated
	 * key press gets its own short-lived thread.
	 */
	private class KeySimulatorThread extends Thread implements Runnable
	{

		private int code;

		KeySimulatorThread(int code)
		{
			this.code = code;
		}
		


		@Override
		public void run()
		{
			Instrumentation inst = new Instrumentation();
			// While the flag is set, WCallback.dispatchKeyEvent returns false for every key, so
			// the injected press passes through the overlay instead of firing call actions again.
			bypassKeyEvents = true;
			inst.sendKeyDownUpSync(code);
			bypassKeyEvents = false;
		}
	}


	
    /**
     * KEYCODE_UNKNOWN is ignored; any other code starts a new thread, so two quick calls can
     * inject in either order.
     */
    public void simulateKey(int code) 
    { 
    	if (code != KeyEvent.KEYCODE_UNKNOWN)
    	{
	    	KeySimulatorThread simThread = new KeySimulatorThread(code);
	    	simThread.start();
    	}
    } 	
	
	/** Show phone UI */
	private void showPhoneUI()
	{
		// mLayout doubles as the "shown" flag, so repeated calls while the screen is up add
		// nothing and acquire no second keyguard or wake lock; mDecor is null when the window
		// could not be built in onCreate, and then the screen is never shown.
		if (mLayout == null && mDecor != null)
		{
			WindowManager.LayoutParams params = mWindow.getAttributes();
			// TYPE_SYSTEM_ALERT lets a service, which has no activity, place the window above
			// other apps; both dimensions fill the screen and FLAG_LAYOUT_NO_LIMITS lets the
			// layout extend past the screen decorations.
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            params.width = WindowManager.LayoutParams.FILL_PARENT;
            params.height = WindowManager.LayoutParams.FILL_PARENT;
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			windowManager.addView(mDecor, params);
			mLayout = mDecor;

			try
			{
				keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
				if (keyguardManager != null)
				{
					// The keyguard is disabled and the wake lock held while the screen is shown;
					// hidePhoneUI re-enables and releases them.
					keyguardLock = keyguardManager.newKeyguardLock(toString());
					keyguardLock.disableKeyguard();
				}
				
				powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
				if (powerManager != null)
				{
					// The flags turn the screen on brightly when acquired and keep it lit briefly
					// after release; with reference counting off, the single release in
					// hidePhoneUI frees it however the acquire went.
					wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, toString());
					wakeLock.setReferenceCounted(false);
					wakeLock.acquire();
				}
			}
			catch (Exception e)
			{
				// An exception here is only logged; mLayout is already set, so the window stays
				// shown and hidePhoneUI will still remove it.
				Log.e("EDIT", "showPhoneUI EXCEPTION: " + e);
			}
		}	
	}

	/** Hide phone UI */
	private void hidePhoneUI()
	{
		// Does nothing when the screen is not shown, which lets the idle state, onDestroy and the
		// listener's error path call it without checking first.
		if (mLayout != null)
		{
			try
			{
				if (keyguardLock != null)
				{
					keyguardLock.reenableKeyguard();
				}
				
				if (wakeLock != null)
				{
					wakeLock.release();
				}
			}
			catch (Exception e)
			{
				Log.e("EDIT", "hidePhoneUI EXCEPTION: " + e);
			}
			
			// The lock fields are cleared even if re-enabling or releasing threw, so the next
			// showPhoneUI creates fresh ones; the window is removed outside the try so a lock
			// failure does not leave it on screen.
			keyguardLock = null;
			wakeLock = null;
			windowManager.removeView(mLayout);
			mLayout = null;
		}
	}	

	/** Uninitialize */
	public boolean unInitialize()
	{
		// Only the speech client is released; clearing the flag lets the next ringing or off-hook
		// state run initialize again.
		if (bInitialized)
		{
			bInitialized = false;
			
			if (speechClient != null)
			{
				speechClient.release();
				speechClient = null;
			}
		}
		
		return true;
	}
	
	/** Initialize */
	public boolean initialize()
	{
		// Returns true when already initialized or when setup finishes, false when any step
		// throws; bInitialized then stays false, so the next call state tries again.
		boolean bRetVal = true;
		
		if (!bInitialized)
		{
			try 
			{			
				textProcessor = new TextProcessor();
				// The text processor is set up first because it is handed to the speech client on
				// the next lines.
				textProcessor.Initialize(this);
				
				speechClient = new SpeechClient(this);
				speechClient.setTextProcessor(textProcessor);
				speechClient.connect();
				
				sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(this);
				sharedPreferences.registerOnSharedPreferenceChangeListener(this);
							
				// A null key makes onSharedPreferenceChanged read every setting once, through the
				// same path later used for single-key updates.
				onSharedPreferenceChanged(sharedPreferences, null);
				
				bInitialized = true;
			} 
			catch (Exception e) 
			{
				Log.e("EDIT", "MABackgroundService.initialize EXCEPTION: " + e);
				bRetVal = false;
			}
		}
		
		return bRetVal;
	}	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		try
		{
	        if (speechClient != null)
			{
				speechClient.onHandleSharedPreferenceChanged(sharedPreferences, key);
			}
			
			if (textProcessor != null)
			{
				textProcessor.onHandleSharedPreferenceChanged(sharedPreferences, key);
			}
	        
	        // A null key means a full reload; otherwise only the changed setting is reread. Both
	        // default to false, so volume keys are ignored and the custom screen is used until the
	        // user enables the options.
	        if (key == null || key.compareTo("settings_phone_usevolumekeysforcalls") == 0)
	        	bUseVolumeKeys = sharedPreferences.getBoolean("settings_phone_usevolumekeysforcalls", false);
	        
	        if (key == null || key.compareTo("settings_phone_usesystemcallscreens") == 0)
	        	bUseSystemCallScreens = sharedPreferences.getBoolean("settings_phone_usesystemcallscreens", false);
		}
        catch (Exception e)
        {
        	Log.e("EDIT", "onSharedPreferenceChanged EXCEPTION " + e);
        }
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// System services are fetched once here; the window is also built here so it is ready
		// before the first call arrives.
		accManager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		try
		{
			// The window is built from the internal window class by reflection, so a service
			// can host a full window with its own callback. If this fails, mWindow and mDecor stay
			// null and the call screen is never shown.
			Class<?> policy = Class.forName("com.android.internal.policy.PhoneWindow");
	
			// Wrapping the service with a fullscreen, no-title theme gives the decor view no title
			// bar or status area.
			ContextWrapper mContext = new ContextWrapper(this); 
			mContext.setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
			
			mWindow = (Window)policy.getConstructor(Context.class).newInstance(mContext);

			// No app token is given; the window reaches the screen only through
			// windowManager.addView in showPhoneUI.
			mWindow.setWindowManager(windowManager, null, null);
			
			mWindow.setCallback(new WCallback());
			
			mWindow.setGravity(Gravity.CENTER);
			
			// Inflating the layout now means later code only looks views up by id under mLayout
			// and sets their text.
			mWindow.setContentView(R.layout.ma_incoming_call);

			mDecor = mWindow.getDecorView();
		}
		catch(Exception e)
		{
			Log.e("EDIT", "onCreate EXCEPTION " + e);
		}
			
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Called on each call state change; any exception is added to the crash log and the
        // overlay is hidden, so a failure never leaves a stale call screen up.
        listener = new PhoneStateListener()
        {
            public void onCallStateChanged(int state,String incomingNumber)
            {
            	try
            	{
	                switch (state) 
	                {
		                // Caller data is cleared and flashing stopped; the status text is set
		                // before hidePhoneUI removes the window.
		                case TelephonyManager.CALL_STATE_IDLE:
				            bInCall = false;
		                    mIncomingNumber = null;
				            mCallerName = null;
		    		       	if (mLayout != null) ((TextView)mLayout.findViewById(R.id.ma_IncomingCallStatus)).setText(R.string.ma_call_ended);
		    		       	if (brailleClient != null) brailleClient.stopFlashing();
							hidePhoneUI();
		                    break;

		                case TelephonyManager.CALL_STATE_RINGING:
		    	            bInCall = false;
				            // Speech is set up on ringing because speakCallerId may announce the
				            // caller before the call is answered.
				            initialize();
				            mIncomingNumber = incomingNumber;
				            mCallerName = null;

				            if (mIncomingNumber != null)
				            {
				            	// When the caller id string equals the number itself, the name is
				            	// cleared; for example, number "555" with caller id "555" leaves
				            	// mCallerName null, so the name field stays blank and
				            	// announcements fall back to the number instead of repeating it.
				            	mCallerName = callerId.buildCallerIdString(mIncomingNumber);
				            	if (mCallerName != null && mCallerName.compareTo(mIncomingNumber) == 0) mCallerName = null;
				            }
				            
				            try
				            {
					            // The setting is parsed as an integer; a value that is not a
					            // number throws and is swallowed by the empty catch, and any
					            // number other than 0 or 1 does nothing.
					            if (brailleClient != null && sharedPreferences != null)
					            {
						            // 0: show the caller id on the braille display, 1: flash the display
						            switch (new Integer(sharedPreferences.getString("access_commonprefs_brailleringingaction", "0")))
						            {
							            case 0:
							            	brailleOutCallerId();
							            	break;
							            	
							            case 1:
							            	brailleClient.startFlashing();
							           		break;

							            default:
							            	break;
							        } 
					            }
				            }
				            catch (Exception e)
				            {
				            }
				            
		                	// The custom screen is shown only when the user has not chosen the
		                	// system call screens and the touch accessibility check returns false.
		                	if (!bUseSystemCallScreens && !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()))
			                {
				    	    	showPhoneUI();
			
				    		    // mLayout is null when the window could not be built; both fields
				    		    // are blanked when there is no number so text from an earlier call
				    		    // does not linger.
				    		    if (mLayout != null)
				    		    {
				    		    	((TextView)mLayout.findViewById(R.id.ma_IncomingCallStatus)).setText(R.string.ma_incoming_call);
				    		    	
						            if (mIncomingNumber != null)
						            { 
						        	    TextView widget = (TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_number);
							            widget.setText(mIncomingNumber);
							            
							            widget = (TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_name);
				            	        
				            	        if (mCallerName != null)
				            	        {
									        widget.setText(mCallerName);
				            	        } 
				            	        else
				            	        {
				            	        	widget.setText("");
				            	       	}
						            } 
						            else
						            {
						        	    TextView widget = (TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_number);
										widget.setText("");
				            	        
										widget = (TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_name);
				            	        widget.setText("");
						        	}
				    		    }
			                }
		                    break;

		                case TelephonyManager.CALL_STATE_OFFHOOK:
				            // Android also reports off-hook when the user places a call, so the
				            // screen appears for outgoing calls too.
				            initialize();
				            bInCall = true;
				            if (brailleClient != null) brailleClient.stopFlashing();
				            
		                	if (!bUseSystemCallScreens && !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()))
			                {
				    	    	showPhoneUI();
			
				    		    // Caller data is cleared once the call is active, and the announce
				    		    // methods also check bInCall, so nothing is spoken or brailled
				    		    // during the call.
				    		    mIncomingNumber = null;
				    		    mCallerName = null;
				    		    if (mLayout != null)
				    		    {
					    		    ((TextView)mLayout.findViewById(R.id.ma_IncomingCallStatus)).setText(R.string.ma_call_active);
			
		                            TextView widget = (TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_number);
		                            widget.setText("");
		                            
		                            widget = (TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_name);
		                            widget.setText("");
				    		    }
			                }
			    		    break;
		                   default:
		                   	   break;
					}
            	}
            	catch (Exception e)
            	{
            		// Hiding is wrapped again so a second failure inside the error handler cannot
            		// escape the listener.
            		AccessibilityApplicationBase.contextAddToCrashLog(MABackgroundService.this, e);
            		try
            		{
            			hidePhoneUI();
            		}
            		catch (Exception ie)
            		{
            		}
            	}
            }
        };

        brailleClient = new BrailleClient(this);
        brailleClient.connect();
        // Listening starts here and stops in onDestroy.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        callerId = MACallerId.create(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to restart the service after it is killed; the intent
		// itself is ignored.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The listener is removed first so no state change can reopen the overlay while teardown
		// is running.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		hidePhoneUI();
		unInitialize();
		
		if (brailleClient != null)
		{
			brailleClient.release();
			brailleClient = null;
		}
	}

	@Override
	public IBinder onBind(Intent i)
	{
		IBinder retBinder = null;

		// The interface stub is returned only when the intent's action equals the interface class
		// name; any other action gets null and the bind yields no binder.
		if (IMABackgroundService.class.getName().equals(i.getAction())) 
		{
			retBinder = mBinder;
		}

		return retBinder;
	}

	/** IMABackgroundService interface implementation */
	private final IBinder mBinder = new IMABackgroundService.Stub()
	{
		// Reopens the screen only during an active call and under the same setting and
		// accessibility checks; true means showPhoneUI was called, even if mDecor is null and
		// nothing appears.
		public boolean showPhoneUI()
		{
			boolean bRetVal = false;
			
			if (bInCall && !bUseSystemCallScreens && !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()))
			{
				MABackgroundService.this.showPhoneUI();
				bRetVal = true;
			}
			
			return bRetVal;
		}
	};	

	/**
	 * Answers a ringing call or hangs up an active one; cancelling before vibrating keeps the 50
	 * ms feedback pulses from overlapping.
	 */
	private void slideUpAction()
	{
		try
		{
	        if (vibrator != null)
			{
		    	vibrator.cancel();
				vibrator.vibrate(50);
			}
		    	
	        if (bInCall)
	        {
	        	endCallAidl(this);
	        }
	    	else
	    	{
				// If answering through the telecom service fails (for example, it is refused),
				// a headset-hook button press is sent instead.
				boolean bRetry = false;
				try
				{
					answerPhoneAidl(this);
				}
				catch (Exception e)
				{
					Log.e("EDIT", "Exception calling answerPhoneAidl: " + e);
					bRetry = true;
				}
			    		
			    if (bRetry)
			    {
			   		answerPhoneHeadsethook(this);
			    }
			}
		}
		catch (Exception e)
		{
			Log.e("EDIT", "slideUpAction EXCEPTION: " + e);
		}
	}
	
	/**
	 * Always ends the call, which rejects a ringing call or hangs up an active one.
	 */
	private void slideDownAction()
	{
		try
		{
	        if (vibrator != null)
			{
		    	vibrator.cancel();
				vibrator.vibrate(50);
			}

        	endCallAidl(this);
		}
		catch (Exception e)
		{
			Log.e("EDIT", "slideDownAction EXCEPTION: " + e);
		}
	}
	
	private void speakCallerId()
	{
		try
		{
			// The ringer is silenced first so the spoken caller id can be heard; a failure is
			// logged and the announcement still goes ahead.
			silenceRingerPhoneAidl(this);
		}
		catch(Exception e)
		{
			Log.e("EDIT", "speakCallerId silenceRingerPhoneAidl EXCEPTION: " + e);
			e.printStackTrace();
		}

		try
		{
	        if (vibrator != null)
			{
		    	vibrator.cancel();
				vibrator.vibrate(50);
			}
		    	
	        // The name is preferred, the number is the fallback, and nothing is spoken during a
	        // call or when both are empty; braille output follows either way.
	        if (speechClient != null && !bInCall && mCallerName != null && mCallerName.length() > 0)
	        {
	        	speechClient.stop(10000);
	        	speechClient.speak(10000, mCallerName);
	        }
	        else if (speechClient != null && !bInCall && mIncomingNumber != null && mIncomingNumber.length() > 0)
	        {
	        	speechClient.stop(10000);
	        	speechClient.speak(10000, mIncomingNumber);
	        }
	        
	        brailleOutCallerId();
		}
		catch (Exception e)
		{
			Log.e("EDIT", "speakCallerId EXCEPTION: " + e);
			e.printStackTrace();
		}
	}
	
	private void brailleOutCallerId()
	{
		try
		{
	        if (brailleClient != null)
	        {
	        	String callerId = null;
	        	// Same priority as speech: name, then number, and nothing during a call. Flashing
	        	// is stopped so the caller id replaces the flashing display.
	        	if (!bInCall && mCallerName != null && mCallerName.length() > 0)
	        	{
	        		callerId = mCallerName;
	        	}
	        	else if (!bInCall && mIncomingNumber != null && mIncomingNumber.length() > 0)
	        	{
	        		callerId = mIncomingNumber;
	        	}
	        	if (callerId != null)
	        	{
	        		brailleClient.stopFlashing();
	        		brailleClient.add(callerId, 3, -1,  -1, -1, -1, -1);
	        		brailleClient.render();
	        	}
	        }
		}
		catch (Exception e)
		{
			Log.e("EDIT", "brailleOutCallerId EXCEPTION: " + e);
		}
	}
	
	private void toggleSpeakerPhone()
	{
		try
		{
	        if (vibrator != null)
			{
		    	vibrator.cancel();
				vibrator.vibrate(50);
			}
		    	
	        if (audioManager != null)
	        {
	        	// Flips the current speakerphone state, so each call toggles it.
	        	audioManager.setSpeakerphoneOn(audioManager.isSpeakerphoneOn() ? false : true);
	        }
		}
		catch (Exception e)
		{
			Log.e("EDIT", "toggleSpeakerPhone EXCEPTION: " + e);
		}
	}
	
	private void showSystemDialpad()
	{
		try
		{
	        if (vibrator != null)
			{
		    	vibrator.cancel();
				vibrator.vibrate(50);
			}
		    	
	        // The overlay is removed before the system in-call screen with dial pad is requested
	        // so it does not cover it; it comes back only through showPhoneUI on a later state
	        // change or the bound interface.
	        hidePhoneUI();
	    	
	        showCallScreenWithDialpad(MABackgroundService.this, true);
		}
		catch (Exception e)
		{
			Log.e("EDIT", "showSystemDialpad EXCEPTION: " + e);
		}
	}

	private void silenceRingerPhoneAidl(Context context) throws Exception
	{
		// The telecom service throws if it refuses (no permission), and callers catch that.
		((TelecomManager)getSystemService(Context.TELECOM_SERVICE)).silenceRinger();
	}

	/**
	 * An exception from acceptRingingCall is what makes slideUpAction fall back to the
	 * headset-hook broadcast.
	 */
	private void answerPhoneAidl(Context context) throws Exception
	{
		((TelecomManager)getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
	}

	private void endCallAidl(Context context) throws Exception
	{
		((TelecomManager)getSystemService(Context.TELECOM_SERVICE)).endCall();
	}
	
	private void showCallScreenWithDialpad(Context context, boolean showDialpad) throws Exception
	{
		  ((TelecomManager)getSystemService(Context.TELECOM_SERVICE)).showInCallScreen(showDialpad);
	}
	
	/**
	 * Sends a down then an up headset-hook key as two ordered media-button broadcasts, the same
	 * pair a wired headset button produces; any exception is logged, not rethrown.
	 */
	private void answerPhoneHeadsethook(Context context) 
	{
		try
		{
		    Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		    buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		    context.sendOrderedBroadcast(buttonDown, null);
		
		    Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		    buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		    context.sendOrderedBroadcast(buttonUp, null);	
		}
		catch (Exception e)
		{
			Log.e("EDIT", "answerPhoneHeadsethook EXCEPTION: " + e);
		}
	}

	/**
	 * Window callback for the overlay and listener for its own GestureDetector: touches feed the
	 * detector, whose fling and double-tap callbacks trigger actions, keys go through
	 * dispatchKeyEvent, and hover events become touches.
	 */
	private class WCallback extends GestureDetector.SimpleOnGestureListener implements Window.Callback
	{

		private GestureDetector gestureDetector;
		/**
		 * hoverDown records that a synthetic down was sent; genericDownTime is shared by the down,
		 * moves and up built from one hover sequence so the detector sees them as a single
		 * gesture.
		 */
		private boolean hoverDown = false;
		private long genericDownTime = 0;
		private boolean calledFromHoverHandler = false;
		private AccessibilityManagerUtil accManagerUtil;
		
		WCallback()
		{
			gestureDetector = new GestureDetector(this);
			
			accManagerUtil = AccessibilityManagerUtil.getInstance();
		}

		// / WINDOW.CALLBACK implementation ////////////////////////////////////////
		@Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			boolean retVal = true;

			// A key is handled when no simulated key is in flight and it is either not a volume
			// key or volume keys are enabled; for example, volume up with the option off returns
			// false and the system handles it. Actions run on key up only, and down events are
			// consumed, so one press fires once.
			if (!bypassKeyEvents && (bUseVolumeKeys || (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP)))
			{
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					switch (event.getKeyCode()) 
					{
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							slideDownAction();
							break;

						case KeyEvent.KEYCODE_VOLUME_UP:
			        		slideUpAction();
			        		break;
			        		
						case KeyEvent.KEYCODE_MENU:
			        		if (bInCall) showSystemDialpad();
			        		break;
			        		
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
			        		speakCallerId();
			        		break;

						// These keys are consumed without any action.
						case KeyEvent.KEYCODE_HOME:
						case KeyEvent.KEYCODE_SEARCH:

						case KeyEvent.KEYCODE_VOLUME_MUTE:
							break;

						default:
							break;
			      }
				}
			}
			else
			{
				retVal = false;
			}
			
			return retVal;
		}

		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent event)
		{
			return false;
		}
		
	    @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) 
	    {
	    	// A copy built from the event's fields is fed to the gesture detector, and every touch
	    	// is reported as handled.
	    	MotionEvent event = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getAction(), ev.getX(), ev.getY(), ev.getPressure(), ev.getSize(), ev.getMetaState(), ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(), ev.getEdgeFlags());
			gestureDetector.onTouchEvent(event);
	        return true;
	    }
	    
	    @Override
	    public boolean dispatchTrackballEvent(MotionEvent event)
	    {
	        return false;
	    }

	    @Override
	    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	    {
	        return false;
	    }
	    
	    @Override
	    public View onCreatePanelView(int featureId)
	    {
	        return null;
	    }
	    
	    @Override
	    public boolean onCreatePanelMenu(int featureId, Menu menu)
	    {
	        return false;
	    }

	    @Override
	    public boolean onPreparePanel(int featureId, View view, Menu menu)
	    {
	        return false;
	    }
	    
	    @Override
	    public boolean onMenuOpened(int featureId, Menu menu)
	    {
	        return false;
	    }
	    
	    @Override
	    public boolean onMenuItemSelected(int featureId, MenuItem item)
	    {
	        return false;
	    }
	    
	    @Override
	    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) 
	    {
	        // Attribute changes are pushed to the window manager only when the decor view exists.
	        if (mDecor != null) 
	        {
	            windowManager.updateViewLayout(mDecor, attrs);
	        }
	    }
	    
	    @Override
	    public void onContentChanged()
	    {
	    }
	    
	    @Override
	    public void onWindowFocusChanged(boolean hasFocus)
	    {
	        if (hasFocus)
	        {
	            // Gaining focus makes the service the braille callback, so onBrailleInvokeCommand
	            // receives commands while the call screen is up.
	            if (brailleClient != null) brailleClient.setCallback(MABackgroundService.this);
	        }
	    }

	    @Override
	    public void onAttachedToWindow()
	    {
	    }

	    @Override
	    public void onDetachedFromWindow()
	    {
	    }

	    @Override
	    public void onPanelClosed(int featureId, Menu menu)
	    {
	    }

	    @Override
	    public boolean onSearchRequested()
	    {
	        return false;
	    }	    
	    
		/// Gesture Detector callbacks ///////////////////////////////////////////////////////////////////////////////

		@Override
		public void onLongPress(MotionEvent event)
		{
		}

		@Override
		public boolean onDown(MotionEvent event)
		{
			return false;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			if (mDecor != null)
			{
				int iHeight = mDecor.getHeight();
				// A swipe must move more than two thirds of the decor height on either axis; with
				// a height of 1800 pixels, that means over 1200 pixels.
				int iDXMin = (iHeight * 2 / 3);
				int iDYMin = (iHeight * 2 / 3);
				
				if (Math.abs(event1.getX() - event2.getX()) > iDXMin || Math.abs(event1.getY() - event2.getY()) > iDYMin) // Detects a long enough swipe in either direction
				{
					// Direction comes only from the sign of the vertical velocity: downward ends
					// the call, and anything else, including a mostly horizontal swipe, goes to
					// slideUpAction.
					if (velocityY > 0)
					{
						slideDownAction();
					}
					else
					{
						slideUpAction();
					}
				}
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
		{
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
    		// During a call a double tap toggles the speakerphone; otherwise it silences the
    		// ringer and announces the caller.
    		if (bInCall)
    		{
    			toggleSpeakerPhone();
    		}
    		else
    		{
    			speakCallerId();
    		}
    		return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event)
		{
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			return true;
		}	    
		
	    @Override
	    public void onActionModeFinished(ActionMode mode)
	    {
	    }

	    @Override
	    public void onActionModeStarted(ActionMode mode)
	    {
	    }

	    @TargetApi(11)
	    @Override
	    public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback)
	    {
	        return null;
	    }

	    @Override
	    public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type)
	    {
	        return null;
	    }

	    @Override
	    public boolean onSearchRequested(android.view.SearchEvent searchEvent)
	    {
	        return false;
	    }
	    
	    /** Converts hover events from touch exploration into touch events */
	    @Override
	    public boolean dispatchGenericMotionEvent(MotionEvent event)
	    {
	    	boolean bRetVal = false;
	        
	    	// Hover events are converted only while touch exploration is on; otherwise false is
	    	// returned and they are left unhandled.
	    	if (accManagerUtil.isTouchExplorationEnabled(MABackgroundService.this))
	    	{
	    	    MotionEvent newEvent;
	            
		    	
	    	    switch (event.getAction()) 
	    	    {
	                case MotionEvent.ACTION_HOVER_ENTER:
	                	// A second hover enter before an exit is swallowed so no second down
	                	// reaches the detector.
	                	if (hoverDown)
	                	{
	                		return true;
	                	}
	                	
	                	// A hover enter at uptime 1000 gives every later move and the final up a
	                	// down time of 1000, so a long hover drag reaches onFling like a real
	                	// swipe.
	                	genericDownTime = SystemClock.uptimeMillis();
	        	        newEvent = MotionEvent.obtain(genericDownTime, event.getEventTime(),
		    	                MotionEvent.ACTION_DOWN, event.getX(), event.getY(),
		    	                event.getPressure(), event.getSize(), event.getMetaState(),
		    	                event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
		        	    hoverDown = true;
	                    break;
	    	
	                case MotionEvent.ACTION_HOVER_MOVE:
	                	hoverDown = true;
	        	        newEvent = MotionEvent.obtain(genericDownTime, event.getEventTime(),
		    	                MotionEvent.ACTION_MOVE, event.getX(), event.getY(),
		    	                event.getPressure(), event.getSize(), event.getMetaState(),
		    	                event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
	                    break;
	    	
	                case MotionEvent.ACTION_HOVER_EXIT:
	                	hoverDown = false;
	        	        newEvent = MotionEvent.obtain(genericDownTime, event.getEventTime(),
		    	                MotionEvent.ACTION_UP, event.getX(), event.getY(),
		    	                event.getPressure(), event.getSize(), event.getMetaState(),
		    	                event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
	                    break;
	    	
	                default:
	                    // Hover actions other than enter, move and exit are consumed without
	                    // reaching the detector.
	                    return true;
	    	    }
	    	
			    calledFromHoverHandler = true;
			    bRetVal = dispatchTouchEvent(newEvent);
			    calledFromHoverHandler = false;
			    // The synthetic event is recycled once dispatchTouchEvent returns, because
			    // dispatchTouchEvent hands the detector a copy, not this event.
			    newEvent.recycle();
	    	}
	    	
	        return bRetVal;
	    }
	}

	/**
	 * This callback and the other braille notifications except onBrailleInvokeCommand have empty
	 * bodies, so taps, simulated keys and text from the braille device have no effect here.
	 */
	@Override
	public void onBrailleConnected()
	{
		
	}

	@Override
	public void onBrailleDisconnected()
	{
		
	}

	@Override
	public void onBrailleTap(int col, int row)
	{

	}

	@Override
	public void onBrailleSimulateKey(int code, boolean bDown)
	{

	}

	@Override
	public void onBrailleSimulateChar(char ch)
	{
		
	}

	@Override
	public void onBrailleRefreshContents()
	{
		
	}
	
	@Override
	public void onBrailleInvokeCommand(int command, int arg)
	{
		// Three command values, used as they stand, map onto the same actions as the gestures: one
		// acts like a swipe up, one like a double tap and one like a swipe down; any other command
		// is ignored.
		switch(command)
		{
			case 93:
				slideUpAction();
				break;
				
			case 5:
				if (bInCall)
				{
					toggleSpeakerPhone();
				}
				else
				{
					speakCallerId();
				}
				break;
				
			case 94:
				slideDownAction();
				break;
				
			default:
				break;
		}
	}

	@Override
	public void onBrailleAddTextToCurrentControl(String newText, boolean addNewLine)
	{

	}	
}
