/*
 * Runs as a sticky Android service that owns a BrailleEngine, exposes it to clients through the
 * IBrailleServer binder, and relays engine events back to one registered client callback. Binder
 * calls arrive on client threads, but connect, disconnect and message requests are not acted on
 * there: they are posted as Messages to mHandler, so engine work runs on the handler's thread in
 * the order received. The engine reports back through the BrailleServerCallback methods. These
 * update the enabled flag, the wake lock, the speech mute state and the status broadcasts, and may
 * schedule a reconnect through the same handler. Shared preference changes reload settings, manage
 * the wake lock and force a disconnect when the configured device changes.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;

public class BrailleServer extends Service implements BrailleServerCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "BT";

    /**
     * These are the what codes for mHandler. RECONNECT_TIMER and MSG_CONNECT both end in
     * connectDevice, but stopReconnectTimer removes only RECONNECT_TIMER, so it never cancels a
     * queued user connect.
     */
    private static final int RECONNECT_TIMER = 1;
    private static final int MSG_CONNECT = 2;
    private static final int MSG_DISCONNECT = 3;
    private static final int MSG_ADDMESSAGE = 4;
    /**
     * Delay in milliseconds before an automatic reconnect attempt, passed to sendMessageDelayed.
     */
    private static final int RECONNECT_TIMEOUT = 5000;

    private BrailleEngine mEngine = null;
    /**
     * Set true only in onBrailleConnected and cleared on disconnect or destroy. Binder threads
     * read it too, so it goes through the synchronized accessors below.
     */
    private boolean bBrailleEnabled = false;
    /**
     * Marks the pending disconnect as client-requested. In onBrailleDisconnected this chooses
     * between turning Bluetooth off and scheduling a reconnect. It is cleared only by the next
     * connectDevice.
     */
    private boolean bDisconnectUserRequest = false;
    /**
     * Marks the pending connect as client-requested so connectDevice may speak the outcome. It is
     * set on a binder thread and consumed on the handler thread.
     */
    private boolean bConnectUserRequest = false;
    private IBrailleCallback mClientCallback = null;
    /**
     * Uptime of the previous setClientCallback call, used to detect the uptime clock going
     * backwards.
     */
    private long mLastSystemTickMillis = 0;
    /**
     * Timestamp of the currently accepted callback registration, compared against later requests.
     */
    private long mClientCallbackTimestamp = 0;
    private SpeechClient speechClient = null;
    private Handler mHandler = null;

    private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;

    private SharedPreferences sharedPreferences = null;

    /**
     * Records whether speech was muted before automatic mute on connection. Disconnect and destroy
     * use it to unmute only when this service did the muting. UNKNOWN means no connection has
     * recorded a state yet.
     */
    enum MuteState {UNKNOWN, MUTED, NOT_MUTED};

    private MuteState mPrevMuteState = MuteState.UNKNOWN;


    /**
     * Binder entry points run on binder threads. Apart from callback registration and the enabled
     * query, each one only posts a Message so that the engine is touched from the handler thread
     * alone.
     */
    private final IBrailleServer.Stub mBinder = new IBrailleServer.Stub() {


        @Override
        public void connectDevice()
        {
            // Set before posting, so the handler-side connectDevice sees a user request and may
            // announce success or failure.
            setConnectUserRequest(true);
            Message msg = Message.obtain();
            msg.what = MSG_CONNECT;
            mHandler.sendMessage(msg);
        }

        @Override
        public void disconnectDevice() {
            // Set before posting, so the later onBrailleDisconnected knows the drop was requested:
            // it then skips automatic reconnect and may turn Bluetooth off.
            setDisconnectUserRequest(true);
            Message msg = Message.obtain();
            msg.what = MSG_DISCONNECT;
            mHandler.sendMessage(msg);
        }

        @Override
        public void addMessage(BrailleMessage message)
        {
            Message msg = Message.obtain();
            msg.what = MSG_ADDMESSAGE;
            // The message object is handed on as-is; processAddMessage may lowercase its text in
            // place.
            msg.obj = message;
            mHandler.sendMessage(msg);
        }

        @Override
        public void setClientCallback(IBrailleCallback callBack, long timestamp)
        {
            // Locks the service object, the same monitor the flag accessors use, so concurrent
            // registrations are applied one at a time.
            synchronized(BrailleServer.this)
            {
	            // Clock went backwards: skip the timestamp check
	            if ( SystemClock.uptimeMillis() < mLastSystemTickMillis ) {
	            	timestamp = 0;
	            }
	            mLastSystemTickMillis = SystemClock.uptimeMillis();
	            // A zero timestamp always wins; otherwise a registration older than the accepted
	            // one is dropped. Example: with 500 accepted, a request carrying 400 is logged and
	            // ignored, while 500 or 600 replaces the callback. A null callBack that passes
	            // this check clears the registration.
	            if ( timestamp == 0 || timestamp >= mClientCallbackTimestamp )
	            {
	            	mClientCallback = callBack;
	            	mClientCallbackTimestamp = timestamp;
	            } else {
	            	Log.e(TAG, "setClientCallback. Ignoring late registration request");
	            }
            }
        }

        @Override
        public boolean isBrailleEnabled()
        {
            // Answers from the flag, so it is true only between onBrailleConnected and the next
            // disconnect or destroy.
            return getIsBrailleEnabled();
        }
    };

    public BrailleServer() {
        super();

        // The no-argument Handler binds to the looper of the thread constructing the service. All
        // connect, disconnect, reconnect and message work therefore runs there, one message at a
        // time.
        mHandler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                // Unknown what codes fall through and are ignored.
                switch(msg.what)
                {
                case RECONNECT_TIMER:
                case MSG_CONNECT:
                    connectDevice();
                    break;
                case MSG_DISCONNECT:
                    disconnectDevice();
                    break;
                case MSG_ADDMESSAGE:
                    processAddMessage((BrailleMessage)msg.obj);
                    break;
                }
            }
        };
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.i(TAG, "BrailleServer onCreate");

        // Used for userActivity pokes on braille input and for the optional wake lock.
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

        sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so preference changes reach this service
        // only while it is alive.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Seeds the clock-backwards check in setClientCallback.
        mLastSystemTickMillis = SystemClock.uptimeMillis();

        mEngine = new BrailleEngine(this, sharedPreferences);
        // The engine reports connection, input and speech events back through this service's
        // BrailleServerCallback methods.
        mEngine.setBrailleCallback(this);

        speechClient = new SpeechClient(this);
        // Primes the speech client with the current preferences before connecting it, passing a
        // null key as for a full change.
        speechClient.onHandleSharedPreferenceChanged(sharedPreferences, null);
        speechClient.connect();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.i(TAG, "BrailleServer onDestroy");

        // Unmute speech if it was muted on connection
        if ( speechClient != null )
        {
            // Restores speech only if it was unmuted before automatic mute and is still muted now,
            // so a mute the user had already set is kept.
            if ( mPrevMuteState == MuteState.NOT_MUTED && speechClient.isMuted() )
            {
                speechClient.setMute(false);
                speechClient.speak(10000, getString(R.string.access_speech_muteoff));
            }
        }

        if ( sharedPreferences != null )
        {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        // Drops any queued connect, disconnect, message or reconnect so none of them reaches the
        // engine after it is shut down below.
        mHandler.removeCallbacksAndMessages(null);

        // The flag and client are cleared and status 4 is broadcast here, the same value
        // onBrailleDisconnected sends. The engine callback is then detached before disconnecting,
        // so teardown does not depend on a disconnect event coming back.
        bBrailleEnabled = false;
        mClientCallback = null;
        broadcastBrailleStatusChange(4);

        if ( mEngine != null )
        {
            mEngine.setBrailleCallback(null);
            mEngine.disconnectDevice();
            mEngine.shutDown();
            mEngine = null;
        }

        if ( speechClient != null )
        {
            speechClient.release();
            speechClient = null;
        }

        if ( mWakeLock != null )
        {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the interface
        if ( IBrailleServer.class.getName().equals(intent.getAction()) )
            return mBinder;
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to restart the service after it is killed; the intent and
        // start id are not used.
        return START_STICKY;
    }


    /**
     * This and the accessors below read or write a flag under the service monitor, because binder
     * threads and the handler thread both touch these flags.
     */
    private boolean getIsBrailleEnabled()
    {
        boolean bRes = false;
        synchronized(this)
        {
            bRes = bBrailleEnabled;
        }
        return bRes;
    }

    private void setIsBrailleEnabled(boolean bFlag)
    {
        synchronized(this)
        {
            bBrailleEnabled = bFlag;
        }
    }

    private void setDisconnectUserRequest(boolean bFlag)
    {
        synchronized(this)
        {
            bDisconnectUserRequest = bFlag;
        }
    }

    private void setConnectUserRequest(boolean bFlag)
    {
        synchronized(this)
        {
            bConnectUserRequest = bFlag;
        }
    }

    private boolean getDisconnectUserRequest()
    {
        boolean bRet = false;
        synchronized(this)
        {
            bRet = bDisconnectUserRequest;
        }
        return bRet;
    }

    private boolean getConnectUserRequest()
    {
        boolean bRet = false;
        synchronized(this)
        {
            bRet = bConnectUserRequest;
        }
        return bRet;
    }

    private void disconnectDevice()
    {
        // Only asks the engine to disconnect; the flags, wake lock and mute cleanup happen in
        // onBrailleDisconnected.
        mEngine.disconnectDevice();
    }

    private void processAddMessage(BrailleMessage message)
    {
        // Lower-case the text if capital signs are suppressed
        if ( message.mText != null && sharedPreferences.getBoolean("access_commonprefs_braillesupresscapitalsign", false) )
        {
            // Changes the caller's message object before it is queued; toLowerCase uses the
            // default locale.
            message.mText = message.mText.toLowerCase();
        }
        mEngine.addMessage(message);
    }

    private void connectDevice()
    {
        // Cancels any pending automatic reconnect, since this attempt replaces it.
        stopReconnectTimer();

        // A connect while braille is already enabled is dropped without a broadcast.
        if ( getIsBrailleEnabled() )
        {
            Log.i(TAG, "connectDevice. Ignoring request since braille is already enabled.");
            return;
        }

        // The outcome is spoken only for a client request with status speech on, so timer
        // reconnects fail silently. Both request flags are reset here, so each request is consumed
        // once and a later engine drop counts as unrequested.
        boolean reportResult = getReportStatusChange() && getConnectUserRequest();
        setConnectUserRequest(false);
        setDisconnectUserRequest(false);
        // Cleared here and recorded afresh in onBrailleConnected.
        mPrevMuteState = MuteState.UNKNOWN;

        // Device info is read from preferences on every attempt, so device changes take effect on
        // the next connect.
        BrailleDeviceInfo deviceInfo = BrailleDeviceInfo.fromSharedPreferences(sharedPreferences);
        if ( !deviceInfo.isValid() )
        {
            Log.e(TAG, "Cannot connect to device. Braille is not (correctly) configured.");
            if ( reportResult )
            {
                if ( speechClient != null )
                {
                    speechClient.speak(10000, getString(R.string.access_braille_enablingerror));
                }
            }

            // Status 3 is broadcast for a missing configuration and also for an engine failure
            // below.
            broadcastBrailleStatusChange(3);
            return;
        }
        Log.v(TAG, "Connecting to device: " + deviceInfo.getDeviceAddress() + " protocol Id: " + deviceInfo.getProtocolId()
                + " device id: " + deviceInfo.getDeviceId() + " isBluetooth: " + deviceInfo.isBluetoothProtocol());

        // Let's do connection
        mEngine.setDeviceInfo(deviceInfo);
        // A true result does not set bBrailleEnabled: only status 2 is sent here. The enabled flag
        // and status 1 wait for onBrailleConnected.
        boolean bResult = mEngine.connectDevice();

        if ( !bResult )
        {
            if ( reportResult )
            {
                if ( speechClient != null )
                {
                    speechClient.speak(10000, getString(R.string.access_braille_enablingerror));
                }
            }

            broadcastBrailleStatusChange(3);
            return;
        } else {
            broadcastBrailleStatusChange(2);
            if ( reportResult )
            {
                if ( speechClient != null )
                {
                    speechClient.speak(10000, getString(R.string.access_braille_enabling));
                }
            }
        }
    }



    /**
     * Input events from the engine first count as user activity and then go to the registered
     * client. Exceptions from the client, such as a dead remote, are swallowed so the engine call
     * never fails. The forwarding methods below follow the same pattern.
     */
    @Override
    public void simulateKey(int nKeyCode, boolean isPressed) {
        reportUserActivity();
        if ( mClientCallback != null )
        {
            try {
                mClientCallback.simulateKey(nKeyCode, isPressed);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void simulateChar(char chKey)
    {
        reportUserActivity();
        if ( mClientCallback != null )
        {
            try {
                mClientCallback.simulateChar(chKey);
            } catch ( Exception e ) {
            }
        }
    }

    @Override
    public void invokeCommand(int nCommand, int nExtra) {
        reportUserActivity();
        if ( mClientCallback != null )
        {
            try {
                mClientCallback.invokeCommand(nCommand, nExtra);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void addTextToCurrentControl(String text, boolean bReplace) {
        reportUserActivity();
        if ( mClientCallback != null )
        {
            try {
                mClientCallback.addTextToCurrentControl(text, bReplace);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBrailleConnected() {
        // Clears any reconnect still pending, since the device is back.
        stopReconnectTimer();
        reportUserActivity();

        // Keeps the screen awake while connected when the keep-device-on preference is set.
        if ( sharedPreferences.getBoolean("access_commonprefs_braillekeepdeviceon", false) )
        {
            createAndAquireWakeLock();
        }

        // Check if automatic mute is enabled.
        // When on : mute it
        if ( sharedPreferences.getBoolean("access_commonprefs_brailleautomaticmute", false) )
        {
            if ( speechClient != null )
            {
                // Set the state speech client mute/unmute is in
                mPrevMuteState = (speechClient.isMuted() ? MuteState.MUTED : MuteState.NOT_MUTED);

                if ( mPrevMuteState == MuteState.NOT_MUTED )
                {
                    // Speak, and mute when speaking is completed
                    speechClient.speakNotify(10000, this.getString(R.string.access_speech_muteon),
                            new SpeechClientListener() {
                                @Override
                                public void onSpeechCompleted(String audioId) {

                                    speechClient.setMute(true);
                                }
                    });
                }
            }
        }

        // Enabled is set before the client is told, so an isBrailleEnabled query made from the
        // client's callback returns true.
        setIsBrailleEnabled(true);

        if ( mClientCallback != null )
        {
            try {
                mClientCallback.onBrailleConnected();
            } catch (Exception e) {
            }
        }

        // Status 1 is broadcast only here, after a successful connection is reported.
        broadcastBrailleStatusChange(1);
        if ( speechClient != null )
        {
            if ( getReportStatusChange() )
            {
                speechClient.speak(10000, getString(R.string.access_braille_enabled), speechClient.getDefaultSpeechProps());
            }
        }
    }

    @Override
    public void onBrailleDisconnected() {
        // The client notification, the unmute and status 4 happen only if a connection had been
        // reported. The wake lock and state cleanup below always run.
        if ( getIsBrailleEnabled() )
        {
            if ( mClientCallback != null )
            {
                try {
                    mClientCallback.onBrailleDisconnected();
                } catch (Exception e) {
                }
            }

            if ( speechClient != null && mPrevMuteState == MuteState.NOT_MUTED && speechClient.isMuted() )
            {
                speechClient.setMute(false);
                speechClient.speak(10000, getString(R.string.access_speech_muteoff));
            }

            broadcastBrailleStatusChange(4);
        }

        if ( mWakeLock != null )
        {
            mWakeLock.release();
            mWakeLock = null;
        }

        setIsBrailleEnabled(false);
        mPrevMuteState = MuteState.UNKNOWN;

        boolean bReconnecting = false;
        // A requested disconnect may turn Bluetooth off. An unrequested one, a lost device or a
        // forced disconnect after a device preference change, schedules a reconnect when automatic
        // reconnect is on. Example: the device drops with that preference on, RECONNECT_TIMER
        // fires 5000 ms later and calls connectDevice, which speaks nothing on failure because the
        // request flag is clear.
        if ( getDisconnectUserRequest() && sharedPreferences.getBoolean("access_commonprefs_brailleturnoffbluetooth", false) )
        {
            mEngine.turnOffBluetooth();
        } else if ( !getDisconnectUserRequest() && sharedPreferences.getBoolean("access_commonprefs_brailleautomaticreconnect", false) ) {

            Log.i(TAG, "Scheduled reconnection of braille in " + RECONNECT_TIMEOUT + " secs.");
            startReconnectTimer();
            bReconnecting = true;
        }

        // The disabled announcement is skipped while a reconnect is pending.
        if ( speechClient != null && getReportStatusChange() && !bReconnecting )
        {
            speechClient.speak(10000, getString(R.string.access_braille_disabled));
        }
    }

    @Override
    public void tap(int x, int y) {
        reportUserActivity();

        if ( mClientCallback != null )
        {
            try {
                mClientCallback.tap(x, y);
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void speak(String text)
    {
        if ( speechClient != null )
        {
            // Engine speech uses the braille priority; stopSpeech below stops that same priority.
            speechClient.speak(SpeechClient.PRIORITY_BRAILLE, text);
        }
    }

    @Override
    public void stopSpeech()
    {

        if ( speechClient != null )
        {
            speechClient.stop(SpeechClient.PRIORITY_BRAILLE);
        }
    }

    private void startReconnectTimer()
    {
        Message msg = Message.obtain();
        msg.what = RECONNECT_TIMER;
        // This delayed message is handled like MSG_CONNECT once RECONNECT_TIMEOUT milliseconds
        // have passed.
        mHandler.sendMessageDelayed(msg, RECONNECT_TIMEOUT);
    }

    private void stopReconnectTimer()
    {
        // Removes only pending timer messages; queued client connect messages stay.
        mHandler.removeMessages(RECONNECT_TIMER);
    }

    private boolean getReportStatusChange() {

        // Status announcements default to on when the preference is absent.
        return sharedPreferences.getBoolean("access_commonprefs_braillespeakstatus", true);
    }

    private void reportUserActivity()
    {
        if ( mPowerManager != null )
        {
            // Reports braille input to the power manager as user activity at the current uptime.
            mPowerManager.userActivity(SystemClock.uptimeMillis(), true);
        }
    }

    private void createAndAquireWakeLock()
    {
        try
        {
            // Any previous lock is released first, so at most one lock is held.
            if ( mWakeLock != null )
            {
                mWakeLock.release();
                mWakeLock = null;
            }

            // A dim screen lock that wakes the screen when acquired and, through ON_AFTER_RELEASE,
            // keeps it lit a little longer after release.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, BrailleServer.class.toString());
            // Not reference counted, so the single release in disconnect, destroy or a preference
            // change always drops it.
            mWakeLock.setReferenceCounted(false);

            mWakeLock.acquire();
        } catch ( Exception e ) {
            // A failure is only logged; braille keeps working without the lock.
            Log.e(TAG, "createAndAquireWakeLock EXCEPTION: " + e);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A null key is treated as a change of every setting, so the engine reloads. The parameter
        // here shadows the field of the same name.
        if ( key == null ||
                key.equalsIgnoreCase("access_commonprefs_brailleshowcontrolindicator")||
                key.equalsIgnoreCase("access_commonprefs_brailleuncontractwordundercursor") ||
                key.equalsIgnoreCase("access_commonprefs_brailleinputgrade") ||
                key.equalsIgnoreCase("access_commonprefs_brailleoutputgrade") ||
                key.equalsIgnoreCase("access_commonprefs_brailletable_6dot") ||
                key.equalsIgnoreCase("access_commonprefs_brailletable_8dot") ||
                key.equalsIgnoreCase("access_commonprefs_brailletable_grade1") ||
                key.equalsIgnoreCase("access_commonprefs_brailletable_grade2"))
        {
            Log.i(TAG,  "Realoading Braille Settings due to change.");
            mEngine.loadBrailleSettings();
        }

        // Control wake lock...
        if ( key != null && key.equalsIgnoreCase("access_commonprefs_braillekeepdeviceon") )
        {
            boolean bKeeyDeviceOn = sharedPreferences.getBoolean("access_commonprefs_braillekeepdeviceon", false);
            if ( mWakeLock != null )
            {
                mWakeLock.release();
                mWakeLock = null;
            }

            // The old lock is always dropped first. A new one is taken only if the preference is
            // on and braille is enabled; turning it on while disconnected waits for
            // onBrailleConnected.
            if ( getIsBrailleEnabled() && bKeeyDeviceOn )
                createAndAquireWakeLock();
        }

        // If device info has changed while braille is enabled, force disconnection.
        if ( key != null &&
                ( key.equalsIgnoreCase("access_commonprefs_brailledevice") ||
                    key.equalsIgnoreCase("access_commonprefs_brailledevicemodel") ) )
        {
            // Called directly rather than through the handler, and without the request flag.
            // onBrailleDisconnected therefore treats it as an unrequested loss and may reconnect
            // using the new device settings.
            if ( getIsBrailleEnabled() ) {
                disconnectDevice();
            }
        }
    }

    private void broadcastBrailleStatusChange(int nStatus)
    {
        // Receivers read the integer extra "status"; the values sent are 1 and 4 from the
        // callbacks and 2 and 3 from connectDevice.
        Intent intent = new Intent("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_BRAILLESTATUSCHANGE");
        intent.putExtra("status", nStatus);
        sendBroadcast(intent);
    }

    /**
     * Queues the text as a transient message straight on the engine. This bypasses the handler and
     * the capital-sign lowercasing of processAddMessage.
     */
    private void displayTransientMessage(String chTranslation)
    {
        if ( mEngine != null && chTranslation != null )
        {
            BrailleMessage Msg = new BrailleMessage();
            Msg.mCommand = BrailleMessage.MSG_SHOWTRANSIENT;
            Msg.mText = chTranslation;
            mEngine.addMessage(Msg);
        }
    }
}
