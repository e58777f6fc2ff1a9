/*
 * Full-screen incoming-call activity driven by keys and speech. ActivityBuildUI shows the number
 * and looked-up caller name from the intent, registers a call-state listener, disables the
 * keyguard and takes a wake lock that turns the screen on. The listener keeps bInCall true only
 * while off-hook, and finishes the activity when the call goes idle. ActivityDestroy ends the call
 * and undoes each step of setup. Key releases map to hang up, answer or hang up, and silence plus
 * a spoken caller ID.
 */
package es.cylatro.android.app.ma;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.contactsapi.MACallerId;

public class MAIncomingCall extends AccessibleStandardActivity {
	
	/**
	 * keyguardLock and wakeLock are taken in ActivityBuildUI and given back in ActivityDestroy.
	 */
	private TelephonyManager telephonyManager = null;
	private PhoneStateListener listener = null;
	private String phoneNumber = null;
	private String callerId = null;
	private KeyguardManager keyguardManager = null;
	private KeyguardManager.KeyguardLock keyguardLock = null;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Set only by the call-state listener, and read by the down and volume-down key to choose
	 * between answering and hanging up.
	 */
	private boolean bInCall = false;
	
	/**
	 * The telecom service throws if it refuses (no permission), and every caller swallows it.
	 */
	private void silenceRingerPhoneAidl(Context context) throws Exception {
		((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).silenceRinger();
	}

	/**
	 * Exceptions from the telecom service propagate, and each caller ignores them.
	 */
	private void answerPhoneAidl(Context context) throws Exception {
		((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
	}

	private void endCallAidl(Context context) throws Exception {
		((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
	}

	@Override
	protected void ActivityPreInitialize() {
		setInitializationIcon(R.drawable.ma_icon);
		setSettingsFlags(AccessibleActivityUIManager.SETTINGS_NONE);
		// The quick menu is off and settings are none, so keys reach dispatchKeyEvent below.
		setQuickMenuDisabled(true);
	}
	
	@Override
	protected void ActivityBuildUI() {
		setContentView(R.layout.ma_incoming_call);
		
		// A failure here is only logged, and setup below still runs; callerId then stays null and
		// Enter speaks nothing.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				phoneNumber = extras.getString("phone_number");
				// Starts as the raw number, which Enter announces when the lookup finds no name.
				callerId = phoneNumber;
				if(phoneNumber != null) {
					TextView tv = (TextView) findViewById(R.id.ma_incoming_caller_id_number);
					tv.setText(phoneNumber);
					
					/* Do the Caller-ID lookup */
					MACallerId cid = MACallerId.create(this);
					
					// With no lookup or no name, only the number is shown, and callerId keeps the
					// number.
					if ( cid != null ) {
						String name = cid.buildCallerIdString(phoneNumber);
						if ( name != null ) {
							callerId = name;
							tv = (TextView) findViewById(R.id.ma_incoming_caller_id_name);
							tv.setText(callerId);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("EDIT", "Exception in MAIncomingCall::onCreate: " + e);
		}
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				TextView tv;
				switch (state) {
				
				// Call ends here
				case TelephonyManager.CALL_STATE_IDLE:
					try {
						bInCall = false;
						tv = (TextView) findViewById(R.id.ma_IncomingCallStatus);
						tv.setText(R.string.ma_call_ended);

						// Idle means the call ended or was rejected, so the screen closes itself.
						finish();
					} catch (Exception e) {
					}
					break;

				// Call in progress here.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					try {
						bInCall = true;
						tv = (TextView) findViewById(R.id.ma_IncomingCallStatus);
						tv.setText(R.string.ma_call_active);
					} catch (Exception e) {
					}
					break;

				// Ringing state
				case TelephonyManager.CALL_STATE_RINGING:
					try {
						bInCall = false;
					} catch (Exception e) {
					}
					break;
				}
			}
		};

		if (listener != null) {
			telephonyManager.listen(listener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager != null) {
			keyguardLock = keyguardManager.newKeyguardLock(this.toString());
		}
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {		
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and ON_AFTER_RELEASE keeps
			// it on briefly after release.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, this.toString());
		}

		if (keyguardLock != null) {
			keyguardLock.disableKeyguard();
		}
		if (wakeLock != null) {
			wakeLock.acquire();
		}

	}

	@Override
	public boolean ActivityUIReady() {
		return true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// A stop (screen off, the in-call screen in front) keeps this screen, because finishing
		// it ends the call; the idle state finishes it.
	}

	@Override
	public void ActivityDestroy() {
		try {
			// Ends any call still ringing or active before the locks are released; exceptions are
			// ignored.
			endCallAidl(this);
		} catch (Exception e) {
		}

		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		if (wakeLock != null) {
			wakeLock.release();
		}
		
		if (listener != null) {
			// LISTEN_NONE unregisters the listener so no state changes reach a destroyed activity.
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handled keys are consumed on both down and up, but act only on ACTION_UP, so each press
		// acts once.
		boolean bRet = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		/* Filter DpadUp/Vol+ keys */
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (action == KeyEvent.ACTION_UP) {
				try {
					endCallAidl(this);
				} catch (Exception e) {
				}
			}
		}
		/* Filter DpadDown/Vol- keys */
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (action == KeyEvent.ACTION_UP) {
				try {
					// The same key answers while ringing and hangs up once the listener has seen
					// off-hook.
					if ( bInCall == true ) {
						/* Hangup active call */
						endCallAidl(this);
					} else {
						/* Answer Call */
						answerPhoneAidl(this);
					}
				} catch (Exception e) {
				}
			}
		}
		/* Filter next-ok keys */
		else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			if (action == KeyEvent.ACTION_UP) {
				try {
					silenceRingerPhoneAidl(this.getBaseContext());
				} catch (Exception e) {
				}
				// Separate try blocks let the announcement run even if silencing the ringer fails.
				try {
					
					/* Announce the caller-id of the incoming call */
					SpeechClient speechClient = getSpeechClient();
					if ( speechClient != null) {
						// callerId holds the name when the lookup found one, else the number; null
						// or empty speaks nothing.
						if ( callerId != null && callerId.length() > 0 ) {
							speechClient.stop(10000);
							speechClient.speakAnnounce(10000, callerId);
						}
					}
					
				} catch (Exception e) {
				}
			}
		} else {
			// Any other key goes to the superclass, and its result is returned.
			bRet = super.dispatchKeyEvent(event);
		}
		return bRet;
	}
}
