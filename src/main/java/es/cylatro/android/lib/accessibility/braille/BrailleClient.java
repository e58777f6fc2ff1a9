/*
 * Connects an app to a braille service bound across processes, sending display commands to it and
 * relaying its events back. connect() finds the service package and binds; once the binder
 * arrives, MyServiceConnection registers this object as the remote callback and, if
 * enableBraille() ran earlier, asks the service to connect the device. The display methods each
 * build a BrailleMessage and hand it to the service only while it reports braille enabled.
 * Incoming remote calls are wrapped as BrailleEngineMessage objects and posted to a Handler, so
 * BrailleClientCallback methods run on the thread that constructed the client. release() unbinds.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;

import java.util.List;

/**
 * Extends the remote callback stub, so the service invokes the overridden methods near the end of
 * this class, normally on binder threads rather than on the thread that owns mHandler.
 */
public class BrailleClient extends IBrailleCallback.Stub {
	private static final String TAG = "BT";
	/**
	 * Remote proxy, null until onServiceConnected and again after onServiceDisconnected or
	 * release(); each outgoing call checks it first.
	 */
	private IBrailleServer mService = null;
	private Context mContext = null;
	/**
	 * Set before bindService is attempted and kept until release(), even while no proxy is
	 * available yet or any more, which is how release() knows a binding exists.
	 */
	private MyServiceConnection mConnection = null;
	private BrailleClientCallback mCallback = null;
	/**
	 * Remembers an enableBraille() request made while unbound; onServiceConnected acts on it once,
	 * and disableBraille() clears it while unbound.
	 */
	private boolean bMustEnableAtConnect = false;
	/**
	 * Stays null for standalone clients, which makes isBrailleConfigured() return false and
	 * enableBrailleAtStartup() do nothing.
	 */
	private SharedPreferences sharedPreferences = null;
	/**
	 * Computed once in the constructor; a service installed later is not reflected here, although
	 * connect() resolves the package again on each call.
	 */
	private boolean bBrailleInstalled = false;
	/**
	 * Sent to the service together with this callback; setCallback(callBack) fills it with the
	 * uptime in milliseconds.
	 */
	private long mCallbackTimestamp = 0;
	
	final class MyServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	try {
        		Log.i(TAG, "onServiceConnected");

        		// Wraps the raw binder in the generated proxy; every later call on mService
        		// crosses the process boundary.
        		mService = IBrailleServer.Stub.asInterface(service);
        		
        		// Registers this client on the new binding when a callback was set earlier,
        		// because setCallback could not reach the service while mService was null.
        		if( null != mCallback )
        			mService.setClientCallback(BrailleClient.this, mCallbackTimestamp);
        		
        		if( bMustEnableAtConnect )
        			mService.connectDevice();
        		
        		// Cleared only after both remote calls return; if either throws, the catch skips
        		// this line and the pending request is retried on the next onServiceConnected.
        		bMustEnableAtConnect = false;
        	}
        	catch( Exception ex ) {        		
        	}
        	
		}

        public void onServiceDisconnected(ComponentName className) {
        	// Only the proxy is dropped; mConnection stays set so release() still unbinds, and the
        	// system may deliver onServiceConnected again for the same binding.
        	mService = null;
        }
    };
		
    /**
     * Carries one remote callback into the handler; depending on msg, param1 holds a key, command
     * or tap index, param2 a command code or tap type, param3 text, param4 a long-press or
     * replace-selection flag and param5 a character.
     */
    private class BrailleEngineMessage {
		final static int MSG_SIMULATEKEY = 1;
		final static int MSG_SIMULATECHAR = 2;
		final static int MSG_INVOKECOMMAND = 3;
		final static int MSG_ADDTEXTTOCURRENTCONTROL = 4;
		final static int MSG_TAP = 5;
		final static int MSG_ONBRAILLECONNECTED = 6;
		final static int MSG_ONBRAILLEDISCONNECTED = 7;
		final static int MSG_REFRESHCONTENTS = 8;
    	
		int msg = 0;
		int param1 = 0;
		int param2 = 0;
		String param3 = null;
		boolean param4 = false;
		char param5 = '\0';
    }
    
	/**
	 * The only what value the handler acts on; any other message is ignored by the default branch.
	 */
	private static final int EVENT_HANDLER_MSG_BRAILLEMESSAGE = 7;
	private Handler mHandler = null;
    
	
    // Constructor
	public BrailleClient(Context ctx, boolean bStandaloneApp) {
		mContext = ctx;
		
		if( !bStandaloneApp )
			sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(mContext);
		
		bBrailleInstalled = ( null != getBrailleServerPackageName() );
		
		// Created without a Looper argument, so it is tied to the constructing thread's Looper;
		// that thread must have one, and every callback runs there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message message ) {
				switch( message.what ) {
					case EVENT_HANDLER_MSG_BRAILLEMESSAGE:
						handleBrailleMessage((BrailleEngineMessage)message.obj);	 
						break;

					default:
						break;
				}
			}
		};
	}
	
	
	/**
	 * Non-standalone client, which reads the common shared preferences for configuration and
	 * auto-reconnect.
	 */
	public BrailleClient(Context ctx) {
		this(ctx, false);
	}
	
	
	
	private void handleBrailleMessage( BrailleEngineMessage message ) {
		// Checked when the message is handled rather than when it was posted, so events already
		// queued before setCallback(null) are dropped.
		if( null == message || null == mCallback )
			return;
		
		if( message.msg == BrailleEngineMessage.MSG_INVOKECOMMAND ) {
			mCallback.onBrailleInvokeCommand(message.param1, message.param2);
		}
		else if( message.msg == BrailleEngineMessage.MSG_ADDTEXTTOCURRENTCONTROL ) {
			mCallback.onBrailleAddTextToCurrentControl(message.param3, message.param4);
		}
		else if( message.msg == BrailleEngineMessage.MSG_ONBRAILLECONNECTED ) {
			mCallback.onBrailleConnected();
		}
		else if( message.msg == BrailleEngineMessage.MSG_ONBRAILLEDISCONNECTED ) {
			mCallback.onBrailleDisconnected();
		}
		else if( message.msg == BrailleEngineMessage.MSG_REFRESHCONTENTS ) {
			mCallback.onBrailleRefreshContents();
		}		
		else if( message.msg == BrailleEngineMessage.MSG_SIMULATECHAR ) {
			mCallback.onBrailleSimulateChar(message.param5);
		}
		else if( message.msg == BrailleEngineMessage.MSG_SIMULATEKEY ) {
			mCallback.onBrailleSimulateKey(message.param1, message.param4);			
		}
		else if( message.msg == BrailleEngineMessage.MSG_TAP ) {
			mCallback.onBrailleTap(message.param1, message.param2);			
		}
	}
	
	
	/**
	 * Send a message to handle it in current UI thread
	 * @param message
	 */
	private void sendMessage( BrailleEngineMessage message ) {
		if( null != message ) {
			// Message.obtain() takes a pooled Message; the BrailleEngineMessage travels in obj and
			// is cast back in handleMessage.
			Message msg = Message.obtain(); 
		    msg.what = EVENT_HANDLER_MSG_BRAILLEMESSAGE; 
		    msg.obj = message; 
		    mHandler.sendMessage(msg);
		}
	}
    
    
	
    /***************************************************
     * RESOLVE BRAILLE SERVER PACKAGE NAME
     ***************************************************/
 	/**
	 * Return the package name for the Braille Server, or null if none is installed
	 */
	private String getBrailleServerPackageName() {
    	String pkgName = null;
    	
    	try {
			// Used as the intent action for the service query, and the same name is the component
			// class bound in connect().
			String serviceClass = "es.cylatro.android.lib.accessibility.braille.BrailleServer";
			
			pkgName = resolvePreferredServicePackage(mContext, serviceClass);
    	}
		catch( Exception ex ) {			
		}
    	
    	// Null, also after any exception, means no usable service was found; the constructor and
    	// connect() both read it that way.
    	return pkgName;
    }
  
	    
	/**
	 * Establish connection to the Braille Server
	 * @return false if connection failed
	 */
	public boolean connect() {
		// Starts true so that an existing proxy counts as connected without binding again.
		boolean bConnected = true;
		
		try {
			if( null == mService ) {
				bConnected = false;
								
				// Resolve package name for the Braille Server
				String brailleServerPackageName = getBrailleServerPackageName();
				// No matching service: returns false without binding.
				if( null == brailleServerPackageName )
					return bConnected;
				
				// Bind to the Braille Server
				mConnection = new MyServiceConnection();
				Intent i = new Intent();
				// Explicit component plus the interface name as action; bindService returns true
				// when the system accepts the bind, while the proxy itself arrives later in
				// onServiceConnected.
				i.setClassName(brailleServerPackageName, "es.cylatro.android.lib.accessibility.braille.BrailleServer");
				i.setAction(IBrailleServer.class.getName());
				bConnected = mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
		catch( Exception ex ) {
			// An exception here returns false, because bConnected was already reset before any
			// call that can throw.
			Log.e(TAG, "connect EXCEPTION: " + ex);
		}
		
		return bConnected;
	}
	
	
	/***********************************************************************************************************************************
	 * isBrailleInstalled
	 * 		Check if Mobile Braille is installed on this device
	 *@return true if it is installed
	 ***********************************************************************************************************************************/
	public boolean isBrailleInstalled() {
		return bBrailleInstalled;
	}
	
	
	/***********************************************************************************************************************************
	 * isBrailleConfigured
	 * 		Check if Mobile Braille has been configured
	 *@return If returns true, the user has configured a Mobile Braille device at least one time
	 ***********************************************************************************************************************************/
	public boolean isBrailleConfigured() {
		boolean bConfigured = false;
		if( null != sharedPreferences && bBrailleInstalled ) {
				// Requires both the common preferences and an installed service; validity of the
				// stored device info decides the result.
				BrailleDeviceInfo deviceInfo = BrailleDeviceInfo.fromSharedPreferences(sharedPreferences);
				bConfigured = deviceInfo.isValid();
		}	
		
		return bConfigured;
	}
	
	
	/**
	 * Release connection to the Braille Server
	 * @return always true
	 */
	public boolean release() {		
		// Unbinding happens whenever a binding exists, even before onServiceConnected or after
		// the proxy was dropped.
		if( null != mService || null != mConnection ) {
			// Free resources
			mService = null;
			
			// and disconnect service
			if( mConnection != null ) {    
				try {
					mContext.unbindService(mConnection);
				}
				catch( Exception ex ) {					
				}
	            mConnection = null;
	        }
		}
		
		return true;
	}
	
	
	/**
	 * Set the callback that receives braille events and register it on the Braille Server if connected.
	 * @return the previous callback
	 */
	public synchronized BrailleClientCallback setCallback( BrailleClientCallback callBack, long timeStamp ) {
		// The previous callback is returned so a caller can put it back later.
		BrailleClientCallback oldCallback = mCallback;
		mCallback = callBack;
		mCallbackTimestamp = timeStamp;
		
		// Register callback on BrailleServer if binding was established
		if( null != mService ) {
			// While unbound, registration waits for onServiceConnected, which sends mCallback with
			// this stored timestamp.
			try {
				mService.setClientCallback(this, mCallbackTimestamp);
			}
			catch( Exception ex ) {				
			}
		}
		
		return oldCallback;
	}
	
	
	public BrailleClientCallback setCallback( BrailleClientCallback callBack ) {
		// Uptime in milliseconds, so successive calls pass non-decreasing timestamps until the
		// device restarts.
		return setCallback(callBack, SystemClock.uptimeMillis() );
	}
	
	
	public void enableBraille() {
		if( null != mService ) {
			try {
				mService.connectDevice();
			}
			catch( Exception ex ) {				
			}
		}
		else {
			// Without a proxy the request is only remembered; connect() must still be called so
			// that onServiceConnected can issue it.
			bMustEnableAtConnect = true;
		}
	}
	
	
	public void enableBrailleAtStartup() {
		// Enables only when the automatic-reconnect preference is true; a missing preference
		// counts as false.
		if( null != sharedPreferences && bBrailleInstalled )
			if( sharedPreferences.getBoolean("access_commonprefs_brailleautomaticreconnect", false)==true )
				enableBraille();
	}
	
	
	public void disableBraille() {
		if( null != mService ) {
			try {
				mService.disconnectDevice();
			}
			catch( Exception ex ) {				
			}
		}
		else {
			// While unbound this only cancels a pending enableBraille() request; with a proxy the
			// service is asked to disconnect the device instead.
			bMustEnableAtConnect = false;
		}
	}
		
	
	public boolean isBrailleEnabled() {
		if( null != mService ) {
			try {
				// Remote query; the method returns false while unbound or when the call throws.
				// Every display method calls this first, so each makes one extra remote call
				// before sending.
				return mService.isBrailleEnabled();
			}
			catch( Exception ex ) {				
			}
		}
		
		return false;
	}
	
	
	public boolean setBrailleStartPosition( int brailleOutputPositionType ) {
		// True only when addMessage returned without an exception; false when braille is disabled,
		// the client is unbound or the call fails.
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {
			BrailleMessage brailleMessage = new BrailleMessage();

			brailleMessage.mCommand = BrailleMessage.MSG_SETBRAILLESTARTPOSITION;
			brailleMessage.mOutputPositionType = brailleOutputPositionType;		
			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}
		
		return bRequested;
	}
	
	
	public boolean add( String text, int recordType, int x, int y, int selectionStart, int selectionEnd, int cursorPosition ) {
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {
			BrailleMessage brailleMessage = new BrailleMessage();

			brailleMessage.mCommand = BrailleMessage.MSG_APPENDTEXT;
			// processText removes each replacement character that precedes a comma or period,
			// together with that punctuation; null text stays null.
			brailleMessage.mText = processText( text );
			brailleMessage.mRecordType = recordType;
			brailleMessage.mX = x;
			brailleMessage.mY = y;
			brailleMessage.mSelectionStart = selectionStart;
			brailleMessage.mSelectionEnd = selectionEnd;
			brailleMessage.mCursorPosition = cursorPosition;

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}	
		}
		
		return bRequested;
	}
		
	
	
	public boolean displayControlText( String text, int roleType, int itemIndex, int itemCount, int controlState, int itemLevel, int x, int y, int selectionStart, int selectionEnd ) {
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {
			BrailleMessage brailleMessage = new BrailleMessage();
			brailleMessage.mCommand = BrailleMessage.MSG_SHOWCONTROL;
			brailleMessage.mText = processText( text );
			brailleMessage.mRoleType = roleType;
			brailleMessage.mItemIndex = itemIndex;
			brailleMessage.mItemCount = itemCount;
			brailleMessage.mControlState = controlState;
			brailleMessage.mItemLevel = itemLevel;
			brailleMessage.mX = x;
			brailleMessage.mY = y;
			brailleMessage.mSelectionStart = selectionStart;
			brailleMessage.mSelectionEnd = selectionEnd;

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}
		
		return bRequested;
	}
	
	
	/**
	 * Same fields as displayControlText(); only the command differs.
	 */
	public boolean appendControl( String text, int roleType, int itemIndex, int itemCount, int controlState, int itemLevel, int x, int y, int selectionStart, int selectionEnd ) {
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {
			BrailleMessage brailleMessage = new BrailleMessage();
			brailleMessage.mCommand = BrailleMessage.MSG_APPENDCONTROL;
			brailleMessage.mText = processText( text );
			brailleMessage.mRoleType = roleType;
			brailleMessage.mItemIndex = itemIndex;
			brailleMessage.mItemCount = itemCount;
			brailleMessage.mControlState = controlState;
			brailleMessage.mItemLevel = itemLevel;
			brailleMessage.mX = x;
			brailleMessage.mY = y;
			brailleMessage.mSelectionStart = selectionStart;
			brailleMessage.mSelectionEnd = selectionEnd;

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}	
		
		return bRequested;
	}
	
	
	/**
	 * Same fields as add() but with the MSG_SHOWTEXT command; note cursorPosition comes third here
	 * and last in add().
	 */
	public boolean brailleOut( String text, int recordType, int cursorPosition, int x, int y, int selectionStart, int selectionEnd ) {
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {			
			BrailleMessage brailleMessage = new BrailleMessage();
			brailleMessage.mCommand = BrailleMessage.MSG_SHOWTEXT;
			brailleMessage.mText = processText( text );
			brailleMessage.mRecordType = recordType;
			brailleMessage.mCursorPosition = cursorPosition;
			brailleMessage.mX = x;
			brailleMessage.mY = y;
			brailleMessage.mSelectionStart = selectionStart;
			brailleMessage.mSelectionEnd = selectionEnd;

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}	
		
		return bRequested;
	}
	
	
	public boolean addToSpeechHistory ( String text ) {
		boolean bRequested = false;
				
		// Unlike the other senders, null or empty text returns false without sending anything.
		if( isBrailleEnabled() && null != text && text.length()!=0 ) {			
			BrailleMessage brailleMessage = new BrailleMessage();
			brailleMessage.mCommand = BrailleMessage.MSG_ADDTEXTTOSPEECHHISTORY;
			brailleMessage.mText = processText( text );

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}	
		
		return bRequested;
	}
	
	
	public boolean displayTransientMessage ( String text ) {
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {			
			BrailleMessage brailleMessage = new BrailleMessage();
			brailleMessage.mCommand = BrailleMessage.MSG_SHOWTRANSIENT;
			brailleMessage.mText = processText( text );

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}	
		
		return bRequested;
	}
		
	
	public boolean displayControlTransient( String text, int roleType, int itemIndex, int itemCount, int controlState, int itemLevel, int messageType, int x, int y, int selectionStart, int selectionEnd ) {
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {			
			BrailleMessage brailleMessage = new BrailleMessage();
			// Fills the same fields as displayControlText() but sends the transient-control
			// command.
			brailleMessage.mCommand = BrailleMessage.MSG_SHOWTRANSIENTCONTROL;
			brailleMessage.mText = processText( text );
			brailleMessage.mRoleType = roleType;
			brailleMessage.mItemIndex = itemIndex;
			brailleMessage.mItemCount = itemCount;
			brailleMessage.mControlState = controlState;
			brailleMessage.mItemLevel = itemLevel;
			brailleMessage.mX = x;
			brailleMessage.mY = y;
			brailleMessage.mSelectionStart = selectionStart;
			brailleMessage.mSelectionEnd = selectionEnd;

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}			
		
		return bRequested;
	}
		
	
	public boolean render() {
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {			
			BrailleMessage brailleMessage = new BrailleMessage();
			// Command-only message: no text, coordinates or selection are set.
			brailleMessage.mCommand = BrailleMessage.MSG_RENDER;

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}			
		
		return bRequested;
	}
	
			
	public boolean startFlashing() {
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {			
			BrailleMessage brailleMessage = new BrailleMessage();
			brailleMessage.mCommand = BrailleMessage.MSG_STARTFLASHING;

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}			
		
		return bRequested;
	}
	
			
	public boolean stopFlashing() {
		boolean bRequested = false;
				
		if( isBrailleEnabled() ) {			
			BrailleMessage brailleMessage = new BrailleMessage();
			brailleMessage.mCommand = BrailleMessage.MSG_STOPFLASHING;

			if( null != mService ) {
				try {
					mService.addMessage(brailleMessage);
					bRequested = true;
				}
				catch( Exception ex ) {				
				}		
			}
		}			
		
		return bRequested;
	}
	
	
	/**
	 * Get the package name of the preferred service with the given action (first if there are more than one
	 * and it is signed like this app, unless one belongs to this app).
	 */
	private String resolvePreferredServicePackage(Context context, String action) {
		String pkgName = null;
		
		try {
			String thisAppPackage = context.getApplicationContext().getPackageName();
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> list = pm.queryIntentServices(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY);
			
			// Defaults to the first match when it is signed like this app, then prefers a service
			// from this app's own package if one matches.
			if( list.size() > 0 && pm.checkSignatures(thisAppPackage, list.get(0).serviceInfo.packageName) == PackageManager.SIGNATURE_MATCH )
				pkgName = list.get(0).serviceInfo.packageName;
			
			// Give preference to the service in this app's own package
			for( ResolveInfo info : list ) {
				// Example: if the first match comes from another package signed like this app and
				// a later match is in this app's package, pkgName first takes the other package
				// and is then replaced here by this app's.
				if( info.serviceInfo.packageName.compareTo(thisAppPackage)==0 ) {
					pkgName = info.serviceInfo.packageName;
					break;
				}
			}					
		}
		catch( Exception ex ) {			
		}
		
		// Null when nothing matches, when the first match is signed differently and none belongs
		// to this app (later same-signed matches are not considered), or after any exception.
		return pkgName;
	}


	/**
	 * Each remote callback only fills a BrailleEngineMessage and posts it; the client callback is
	 * called later on the handler thread.
	 */
	@Override
	public void simulateKey(int key, boolean longPress) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_SIMULATEKEY;
		message.param1 = key;
		message.param4 = longPress;
		sendMessage(message);
	}


	@Override
	public void simulateChar(char simC) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_SIMULATECHAR;
		message.param5 = simC;
		sendMessage(message);
	}


	@Override
	public void invokeCommand(int cmd, int commandCode) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_INVOKECOMMAND;
		message.param1 = cmd;
		message.param2 = commandCode;
		sendMessage(message);
	}


	@Override
	public void addTextToCurrentControl(String text, boolean forceSelectionReplace) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_ADDTEXTTOCURRENTCONTROL;
		message.param3 = text;
		message.param4 = forceSelectionReplace;
		sendMessage(message);
	}


	@Override
	public void tap(int tapIndex, int tapType) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_TAP;
		message.param1 = tapIndex;
		message.param2 = tapType;
		sendMessage(message);
	}


	@Override
	public void onBrailleConnected() {
		// Connection changes use the same queue, so they are delivered in posting order with key
		// and text events.
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_ONBRAILLECONNECTED;
		sendMessage(message);
	}


	@Override
	public void onBrailleDisconnected() {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_ONBRAILLEDISCONNECTED;
		sendMessage(message);
	}


	@Override
	public void onBrailleRefreshContents() {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_REFRESHCONTENTS;
		sendMessage(message);
	}
	
	
	private String processText( String text ) {
		String modText = null;
		
		// Null input returns null; an empty string returns an empty string because the loop never
		// runs.
		if( null == text ) {
			return modText;
		}
		
		try {
			// Process text removing special chars:
			int length = text.length();
			char currentChar;
			modText = "";
			for( int i = 0; i < length; i++ ) {
				currentChar = text.charAt(i);
				// A U+FFFD at the last position is kept, as is one followed by anything other than
				// a comma or period. Example: for a, U+FFFD, comma, b (length 4), at i=1 the next
				// char is a comma, so i becomes 2 and continue moves on to i=3, giving "ab".
				if( currentChar == 0xfffd && i < length - 1 ) {
					if( text.charAt(i + 1) == ',' || text.charAt(i + 1) == '.' ) {
						// Dismiss 0xfffd char together with the following punctuation
						i++;
						continue;
					}
				}
				modText += currentChar;
			}       			
		}
		catch( Exception ex ) {
			modText = text; // Rollback to original Text if error processing it.
			Log.e(TAG, "Exception: " + ex + " rollback final string." );
		}
		
		return modText;
	}
}
