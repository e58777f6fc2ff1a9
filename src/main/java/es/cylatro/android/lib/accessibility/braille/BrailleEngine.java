/*
 * Bridges a native braille engine in the CFBraille library to Android. Native methods drive the
 * engine, and public methods supply timers, device writes, SharedPreferences settings, localized
 * strings, asset braille tables, and speech and input forwarded to a BrailleServerCallback.
 * Connection objects report bytes and connect or disconnect events through notifyDataReceived and
 * notifyConnection, which post to mHandler so the work runs on the thread that built the engine. A
 * connect event initializes the native side and loads the protocol of the current
 * BrailleDeviceInfo; a disconnect event stops timers and uninitializes it. For Bluetooth devices,
 * connectDevice may first enable the adapter and resume when a state broadcast reports it on.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import es.cylatro.android.lib.accessibility.R;

import java.io.InputStream;
import java.util.Hashtable;

public class BrailleEngine
{

    /**
     * Repeating timer delivered through mTimerHandler. Its message's what is the timer id, so
     * stopTimer and startTimer can find and remove it by id, and each run re-queues the same
     * object after timeout milliseconds.
     */
    private class Timer implements Runnable {
        int id;
        int timeout;
        Timer (int nId, int nTimeout) {
            id = nId;
            timeout = nTimeout;
        }
        public void run()
        {
            // Re-arm first so the timer keeps firing until it is stopped
            scheduleTimer(this);
            onTimer(id);
        }
    }

    private static final String TAG = "BT";

    /**
     * Message codes for mHandler only; timer ids travel on the separate mTimerHandler, so they can
     * reuse these values without clashing.
     */
    private static final int NOTIFY_DATA_RECEIVED = 1;

    private static final int NOTIFY_CONNECTED = 2;

    private static final int NOTIFY_DISCONNECTED = 3;

    /**
     * Numeric string IDs accepted by loadLocale, each mapped there to the string resource of the
     * same name; any other ID yields null.
     */
    private static final int IDS_MSP_BRL_CTRL_STATUS_CHECKED = 240;

    private static final int IDS_MSP_BRL_CTRL_STATUS_UNCHECKED = 241;

    private static final int IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED = 242;

    private static final int IDS_MSP_BRL_CTRL_STATUS_SELECTED = 243;

    private static final int IDS_MSP_BRL_CTRL_STATUS_UNSELECTED = 244;

    private static final int IDS_MSP_BRL_CTRL_STATUS_CLOSED = 245;

    private static final int IDS_MSP_BRL_CTRL_STATUS_OPENED = 246;

    private static final int IDS_MSP_BRL_CTRL_STATUS_COLLAPSED = 247;

    private static final int IDS_MSP_BRL_CTRL_STATUS_EXPANDED = 248;

    private static final int IDS_MSP_BRL_CTRL_STATUS_PRESSED = 249;

    private static final int IDS_MSP_BRL_CTRL_STATUS_DISABLED = 250;

    private static final int IDS_MSP_BRL_CTRL_STATUS_SUBMENU = 251;

    private static final int IDS_MSP_BRL_CTRL_TYPE_EDITBOX = 252;

    private static final int IDS_MSP_BRL_CTRL_TYPE_LISTBOX = 253;

    private static final int IDS_MSP_BRL_CTRL_TYPE_LABEL = 254;

    private static final int IDS_MSP_BRL_CTRL_TYPE_CHECKBOX = 255;

    private static final int IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON = 256;

    private static final int IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON = 257;

    private static final int IDS_MSP_BRL_CTRL_TYPE_TABLE = 258;

    private static final int IDS_MSP_BRL_CTRL_TYPE_GROUPBOX = 259;

    private static final int IDS_MSP_BRL_CTRL_TYPE_COMBOBOX = 260;

    private static final int IDS_MSP_BRL_CTRL_TYPE_PASSWORD = 261;

    private static final int IDS_MSP_BRL_CTRL_TYPE_TABCONTROL = 262;

    private static final int IDS_MSP_BRL_CTRL_TYPE_GRAPHIC = 263;

    private static final int IDS_MSP_BRL_HTML_WEB = 264;

    private static final int IDS_MSP_BRL_HTML_LINK = 265;

    private static final int IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL = 266;

    private static final int IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL = 267;

    private static final int IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL = 268;

    private static final int IDS_MSP_BRL_CTRL_TYPE_FLASHMSG = 269;

    private static final int IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL = 271;

    private static final int IDS_MS_TREEVIEW_LEVEL = 183;

    private static final int IDS_MS_OF = 10;

    private static final int IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION = 529;

    private static final int IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION = 530;

    private static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER = 497;

    private static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER = 498;

    private static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1 = 499;

    private static final int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2 = 500;

    private static final int IDS_MSP_BRL_DEVICE_LOCKED_PROMPT = 514;

    private static final int IDS_MSP_BRL_HTML_E_MAIL_LINK = 1378;

    private static final int IDS_MSP_BRL_HTML_SAME_PAGE_LINK = 1377;

    private static final int IDS_MSP_BRL_HTML_FTP_LINK = 1379;

    private static final int IDS_MSP_BRL_HTML_HEADING1 = 1380;

    private static final int IDS_MSP_BRL_HTML_HEADING2 = 1381;

    private static final int IDS_MSP_BRL_HTML_HEADING3 = 1382;

    private static final int IDS_MSP_BRL_HTML_HEADING4 = 1383;

    private static final int IDS_MSP_BRL_HTML_HEADING5 = 1384;

    private static final int IDS_MSP_BRL_HTML_HEADING6 = 1385;

    private static final int IDS_BRL_ENABLELONGPRESSMODE = 1139;

    private static final int IDS_BRL_DISABLELONGPRESSMODE = 1138;

    static
    {
        // Runs once when the class is initialized; System.loadLibrary throws UnsatisfiedLinkError
        // if the library is not packaged, so the class cannot be used at all without it.
        System.loadLibrary("CFBraille");
    }

    /**
     * Value returned by getPlatform.
     */
    private static final int PLATFORM_ANDROID = 3;

    /**
     * Registry of open braille tables keyed by their descriptor; an entry keeps the table bytes
     * reachable from openBrailleTable until closeBrailleTable removes it. Static, so it is shared
     * by every engine instance.
     */
    private static Hashtable<Integer, BrailleTableInfo> mBrailleTables = new Hashtable<Integer, BrailleTableInfo>();

    /**
     * Set by each constructor call and used by the static openBrailleTable; until an engine has
     * been constructed it is null and openBrailleTable returns null.
     */
    private static Context mAppContext = null;

    /**
     * Implemented in the native library; handleConnection calls it on each connect event before
     * loadProtocol, and a false result aborts the connection.
     */
    public native boolean initialize();

    public native void loadBrailleSettings();

    /**
     * Called from handleConnection on disconnect, after the timers are stopped and onDisconnected
     * has run.
     */
    public native boolean uninitialize();

    public native void addMessage(BrailleMessage msg);

    private Handler mTimerHandler = null;

    private Handler mHandler = null;

    /**
     * True between a connect and a disconnect event handled by handleConnection, the only place
     * that changes it; incoming bytes are dropped while it is false.
     */
    private boolean bConnected = false;

    private BrailleDeviceInfo mDeviceInfo = null;

    /**
     * Non-null from a successful connect() in connectDevice until disconnectDevice or a disconnect
     * event clears it; while set, connectDevice returns true without reconnecting.
     */
    private BrailleConnection mConnection = null;

    private Context mContext = null;

    private BrailleServerCallback mCallback = null;

    private SharedPreferences mSharedPreferences = null;

    /**
     * Must run on a thread with a Looper: both Handlers are built with the no-argument constructor
     * and bind to the current thread, so every timer and connection callback later runs there.
     */
    public BrailleEngine(Context ctx, SharedPreferences prefs)
    {
        mContext = ctx;
        mSharedPreferences = prefs;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mAppContext = ctx.getApplicationContext();
        // Dispatch is overridden so every message on this handler is taken as a Timer carrying
        // itself in obj; only scheduleTimer posts here.
        mTimerHandler = new Handler() {
            public void dispatchMessage(Message msg)
            {
                Timer timer = (Timer) msg.obj;
                timer.run();
            }
        };
        mHandler = new Handler() {
            public void dispatchMessage(Message msg)
            {
                switch (msg.what)
                {
                    case NOTIFY_DATA_RECEIVED: {
                        // A byte that arrives after a disconnect event has been handled is
                        // discarded rather than passed to the native side.
                        if (bConnected)
                            onDataReceived(((byte[]) msg.obj)[0]);
                    }
                        break;
                    case NOTIFY_CONNECTED: {
                        handleConnection(true);
                    }
                        break;
                    case NOTIFY_DISCONNECTED: {
                        handleConnection(false);
                    }
                        break;
                }
            }
        };
        // Completes a deferred Bluetooth connection: connectDevice sets bConnectAfterBtOn when it
        // has to turn the adapter on, and this receiver calls connectDevice again once the adapter
        // reports STATE_ON.
        mBluetoothReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    int extra = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                    if (mDeviceInfo != null && mDeviceInfo.isBluetoothProtocol() && extra == BluetoothAdapter.STATE_ON && bConnectAfterBtOn == true)
                    {
                        Log.i(TAG, "Bluetooth just turned on and connection to device is pending");
                        connectDevice();
                    }
                }
            }
        };
        // Paired with the unregisterReceiver call in shutDown.
        mContext.registerReceiver(mBluetoothReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Unregisters the Bluetooth receiver registered by the constructor. It does not close the
     * device connection; call disconnectDevice for that.
     */
    public void shutDown()
    {
        bConnectAfterBtOn = true;
        if (mBluetoothReceiver != null)
            mContext.unregisterReceiver(mBluetoothReceiver);
    }

    public void setBrailleCallback(BrailleServerCallback callBack)
    {
        mCallback = callBack;
    }

    /**
     * The timer id doubles as the message what, letting removeMessages(id) find the pending run.
     */
    private void scheduleTimer(Timer timer)
    {
        Message msg = Message.obtain();
        msg.what = timer.id;
        msg.obj = timer;
        mTimerHandler.sendMessageDelayed(msg, timer.timeout);
    }

    /**
     * May be called from a connection's own thread; wrapping the byte in a one-element array lets
     * it ride in Message.obj, and posting moves the native onDataReceived call onto mHandler's
     * thread.
     */
    public void notifyDataReceived(byte c)
    {
        synchronized (this)
        {
            Message msg = Message.obtain();
            msg.what = NOTIFY_DATA_RECEIVED;
            msg.obj = new byte[] { c };
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Like notifyDataReceived, this hands the event to mHandler, so handleConnection always runs
     * on the engine's thread, in the order the events were posted.
     */
    public void notifyConnection(boolean conn)
    {
        synchronized (this)
        {
            Message msg = Message.obtain();
            msg.what = conn ? NOTIFY_CONNECTED : NOTIFY_DISCONNECTED;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * On connect, the native engine is initialized and given the protocol and device ids from
     * mDeviceInfo, which must therefore be set. If either step fails, the connection is closed and
     * the callback is not told of a connection.
     */
    private void handleConnection(boolean conn)
    {
        bConnected = conn;
        if (bConnected)
        {
            if (!initialize() || !loadProtocol(mDeviceInfo.getProtocolId(),
                    mDeviceInfo.getDeviceId()))
            {
                disconnectDevice();
                return;
            }
            onConnected();
            if (mCallback != null)
                mCallback.onBrailleConnected();
        }
        else
        {
            // Timers are removed first so no queued onTimer reaches the native side after
            // uninitialize.
            stopAllTimers();
            onDisconnected();
            uninitialize();
            if (mCallback != null)
                mCallback.onBrailleDisconnected();
            // Cleared last so a later connectDevice builds a fresh connection instead of returning
            // early.
            mConnection = null;
        }
    }

    public boolean isConnected()
    {
        return bConnected;
    }

    private native boolean loadProtocol(String protocolId, String deviceId);

    private native boolean onConnected();

    private native void onDataReceived(byte c);

    private native boolean onDisconnected();

    private native void onTimer(int id);

    /**
     * Default Bluetooth adapter captured at construction; null when the device has no Bluetooth,
     * in which case Bluetooth protocols cannot connect.
     */
    private BluetoothAdapter mBtAdapter = null;

    /**
     * Set while a Bluetooth connection waits for the adapter to turn on; the broadcast receiver
     * reconnects only while it is true, and disconnectDevice clears it.
     */
    private boolean bConnectAfterBtOn = false;

    private BroadcastReceiver mBluetoothReceiver = null;

    public void setDeviceInfo(BrailleDeviceInfo devInfo)
    {
        mDeviceInfo = devInfo;
    }

    /**
     * Disables the adapter only for a Bluetooth device; any exception from the adapter is ignored.
     */
    public void turnOffBluetooth()
    {
        try
        {
            if (mBtAdapter != null)
                if (mDeviceInfo != null)
                {
                    if (mDeviceInfo.isBluetoothProtocol())
                    {
                        Log.i(TAG, "Turning Off Bluetooth");
                        mBtAdapter.disable();
                    }
                }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns true when a connection exists, was opened, or is pending on Bluetooth start-up; the
     * connected state itself arrives later through notifyConnection. Example: adapter off → flag
     * set, enable() requested, true returned; on STATE_ON the receiver calls this again, the flag
     * is cleared and the Bluetooth connection is built.
     */
    public boolean connectDevice()
    {
        Log.i(TAG, "BrailleEngine connectDevice");
        if (mDeviceInfo != null)
        {
            if (mConnection != null)
                return true;
            else
            {
                if (mDeviceInfo.isBluetoothProtocol())
                {
                    if (mBtAdapter != null)
                    {
                        int btStatus = mBtAdapter.getState();
                        if (btStatus != BluetoothAdapter.STATE_ON)
                        {
                            Log.v(TAG, "Turning on Bluetooth");
                            bConnectAfterBtOn = true;
                            // Adapter already starting: keep the flag and wait for the broadcast
                            // rather than calling enable() again.
                            if (btStatus == BluetoothAdapter.STATE_TURNING_ON)
                                return true;
                            else
                            {
                                try
                                {
                                    // A false result means the request was refused, so no
                                    // broadcast will come; the pending flag is cleared and the
                                    // caller gets false.
                                    if (!mBtAdapter.enable())
                                    {
                                        bConnectAfterBtOn = false;
                                        return false;
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "EXCEPTION WHILE TRYING TO TURN ON BLUETOOTH: " + e);
                                }
                                // Also reached after an exception from enable(), leaving the flag
                                // set and the connection pending.
                                return true;
                            }
                        }
                        else
                        {
                            bConnectAfterBtOn = false;
                        }
                    }
                    else
                        return false;
                }
                if (mDeviceInfo.isBluetoothProtocol())
                {
                    BrailleConnectionBluetooth conn = new BrailleConnectionBluetooth(this);
                    conn.setDeviceAddress(mDeviceInfo.getDeviceAddress());
                    mConnection = conn;
                }
                else if (mDeviceInfo.getProtocolId().equals("{5E8D729F-F5E2-4b8d-AB87-2549B86108EF}"))
                {
                    mConnection = new BrailleConnectionBraille2Go(this);
                }
                if (mConnection == null)
                {
                    Log.e(TAG, "Cannot connect to device. Unable to resolve the right connection type.");
                    return false;
                }
                // A failed connect drops the object so a later call starts over rather than
                // short-circuiting on a dead connection.
                if (!mConnection.connect())
                {
                    Log.e(TAG, "Failed to connect to device");
                    mConnection = null;
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing the pending flag first stops a later Bluetooth STATE_ON broadcast from
     * reconnecting. Always returns true, even when nothing was open.
     */
    public boolean disconnectDevice()
    {
        bConnectAfterBtOn = false;
        if (mConnection != null)
        {
            mConnection.close();
            mConnection = null;
        }
        return true;
    }

    /**
     * Returns false without a connection; otherwise the connection's own write result.
     */
    public boolean writeData(byte buffer[])
    {
        if (mConnection != null)
            return mConnection.write(buffer);
        else
            return false;
    }

    /**
     * This and the following forwarding methods log the request and pass it to the callback; with
     * no callback set they do nothing.
     */
    public void tap(int x, int y)
    {
        Log.i(TAG, "tap: " + x + " " + y);
        if (mCallback != null)
            mCallback.tap(x, y);
    }

    public void invokeCommand(int cmd, int command)
    {
        Log.i(TAG, "invokeCommand: " + cmd + " " + command);
        if (mCallback != null)
            mCallback.invokeCommand(cmd, command);
    }

    public void simulateKey(int key, boolean down)
    {
        Log.i(TAG, "simulateKey: " + key + " " + down);
        if (mCallback != null)
            mCallback.simulateKey(key, down);
    }

    public void simulateChar(char c)
    {
        Log.i(TAG, "simulateChar: " + c);
        if (mCallback != null)
            mCallback.simulateChar(c);
    }

    /**
     * Milliseconds since boot, not counting deep sleep, from SystemClock.uptimeMillis.
     */
    public long getTickCount()
    {
        Log.i(TAG, "getTickCount");
        return SystemClock.uptimeMillis();
    }

    public int getPlatform()
    {
        Log.i(TAG, "getPlatform");
        return PLATFORM_ANDROID;
    }

    /**
     * Passes the API level as the first field and zeros for the other two.
     */
    public BrailleOSVersion getOSVersion()
    {
        Log.i(TAG, "getOSVersion");
        return new BrailleOSVersion(Build.VERSION.SDK_INT, 0, 0);
    }

    /**
     * Blocks the calling thread; an interruption ends the wait early and is ignored.
     */
    public void sleep(int ms)
    {
        Log.i(TAG, "sleep: " + ms);
        try
        {
            Thread.sleep(ms);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Always reports an unlocked device.
     */
    public boolean isDeviceLocked()
    {
        Log.i(TAG, "isDeviceLocked");
        return false;
    }

    public void addTextToCurrentControl(String text, boolean replaceOrInsert)
    {
        Log.i(TAG, "addTextToCurrentControl: " + text + " " + replaceOrInsert);
        // Exceptions thrown by the callback are swallowed, so a failed text insert is not reported
        // to the caller.
        if (mCallback != null)
            try
            {
                mCallback.addTextToCurrentControl(text, replaceOrInsert);
            }
            catch (Exception e)
            {
            }
    }

    /**
     * Grades are stored as strings, as list preferences store them, and parsed here; a non-numeric
     * stored value throws NumberFormatException. With nothing stored the result is 1.
     */
    public int readOutputBrailleGrade()
    {
        return new Integer(mSharedPreferences.getString("access_commonprefs_brailleoutputgrade",
                "1"));
    }

    public void writeOutputBrailleGrade(int grade)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Written back as a string so the matching read method parses it; commit writes
        // synchronously and its result is ignored.
        editor.putString("access_commonprefs_brailleoutputgrade", "" + grade);
        editor.commit();
    }

    public int readInputBrailleGrade()
    {
        return new Integer(mSharedPreferences.getString("access_commonprefs_brailleinputgrade",
                "1"));
    }

    public void writeInputBrailleGrade(int grade)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("access_commonprefs_brailleinputgrade", "" + grade);
        editor.commit();
    }

    /**
     * Grade selects which table preference is read: 0 is the 6-dot table, 2 grade 1, 3 grade 2,
     * and 1 or any other value the 8-dot table. Example: grade 3 with no stored value returns
     * "en-us-g2.ctb".
     */
    public String readCurrentBrailleTable(int grade, boolean inputTable)
    {
        String ret;

        switch (grade) {
            case 0:
                ret = mSharedPreferences.getString("access_commonprefs_brailletable_6dot", "en-us-computer6.6tb");
                break;
            case 2:
                ret = mSharedPreferences.getString("access_commonprefs_brailletable_grade1", "en-us-g1.utb");
                break;
            case 3:
                ret = mSharedPreferences.getString("access_commonprefs_brailletable_grade2", "en-us-g2.ctb");
                break;
            case 1:
            default:
                ret = mSharedPreferences.getString("access_commonprefs_brailletable_8dot", "en-us-Computer8.8tb");
                break;
        }

        return ret;
    }

    /**
     * Read as a string and parsed; defaults to 2 when unset.
     */
    public int readBrailleCursorBlink()
    {
        return new Integer(mSharedPreferences.getString("access_commonprefs_braillecursorblink", "2"));
    }

    /**
     * Values 0 to 3 are stored as they are; anything else is stored as "2", matching the read
     * default. Example: type 7 stores "2".
     */
    public void writeBrailleCursorBlink(int type)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        switch (type)
        {
            case 0:
                editor.putString("access_commonprefs_braillecursorblink", "0");
                break;
            case 1:
                editor.putString("access_commonprefs_braillecursorblink", "1");
                break;
            case 2:
                editor.putString("access_commonprefs_braillecursorblink", "2");
                break;
            case 3:
                editor.putString("access_commonprefs_braillecursorblink", "3");
                break;
            default:
                editor.putString("access_commonprefs_braillecursorblink", "2");
        }

        editor.commit();
    }

    public boolean readUncontractWordUnderCursor()
    {
        return mSharedPreferences.getBoolean(
                "access_commonprefs_brailleuncontractwordundercursor", true);
    }

    public void writeUncontractWordUnderCursor(boolean uncontract)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("access_commonprefs_brailleuncontractwordundercursor", uncontract);
        editor.commit();
    }

    public boolean readShowControlIdicator()
    {
        return mSharedPreferences.getBoolean("access_commonprefs_brailleshowcontrolindicator", true);
    }

    public void writeShowControlIdicator(boolean show)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("access_commonprefs_brailleshowcontrolindicator", show);
        editor.commit();
    }

    /**
     * Mode is kept as a string and parsed; 0 when unset, and a non-numeric stored value throws
     * NumberFormatException.
     */
    public int readBrailleMode()
    {
        return new Integer(mSharedPreferences.getString("access_commonprefs_braillemode", "0"));
    }

    public void writeBrailleMode(int brailleMode)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        editor.putString("access_commonprefs_braillemode", "" + brailleMode);
        editor.commit();
    }

    public boolean readLongPressMode()
    {
        return mSharedPreferences.getBoolean("access_commonprefs_braillelongpressmode", false);
    }

    public void writeLongPressMode(boolean longPressmode)
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        editor.putBoolean("access_commonprefs_braillelongpressmode", longPressmode);
        editor.commit();
    }

    public void speak(String text)
    {
        Log.i(TAG, "speak: " + text);
        if (mCallback != null)
            mCallback.speak(text);
    }

    public void stopSpeech()
    {
        Log.i(TAG, "stopSpeech");
        if (mCallback != null)
            mCallback.stopSpeech();
    }

    /**
     * Removing any pending message with this id first keeps at most one live timer per id, so
     * restarting resets the countdown instead of adding a second timer.
     */
    public void startTimer(int id, int timeOut)
    {
        mTimerHandler.removeMessages(id);
        scheduleTimer(new Timer(id, timeOut));
    }

    public void stopTimer(int id)
    {
        mTimerHandler.removeMessages(id);
    }

    /**
     * Removes every pending timer message at once; used by handleConnection on disconnect.
     */
    public void stopAllTimers()
    {
        mTimerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads assets/brailletables/fileName fully into memory and registers it under a descriptor
     * taken from the uptime clock. Size comes from available() and the bytes from a single read
     * call. Any failure, including a missing file or no engine constructed yet, is logged and
     * returns null.
     */
    public static BrailleTableInfo openBrailleTable(String fileName)
    {
        try
        {
            InputStream inStream = mAppContext.getAssets()
                    .open("brailletables/" + fileName);
            BrailleTableInfo bti = new BrailleTableInfo();
            bti.mDescriptor = (int) SystemClock.uptimeMillis();
            bti.mLength = inStream.available();
            bti.mData = new byte[(int) bti.mLength];
            inStream.read(bti.mData);
            inStream.close();
            synchronized (mBrailleTables)
            {
                mBrailleTables.put(bti.mDescriptor, bti);
            }
            return bti;
        }
        catch (Exception e)
        {
            Log.e(TAG, "openBrailleTable EXCEPTION: " + e);
            return null;
        }
    }

    /**
     * Drops the table registered under this descriptor; an unknown handle is only logged.
     */
    public static void closeBrailleTable(int handle)
    {
        synchronized (mBrailleTables)
        {
            if (mBrailleTables.remove(handle) == null)
            {
                Log.e(TAG, "closeBrailleTable FAILED! Handle: " + handle);
            }
        }
    }

    /**
     * Maps the numeric IDs declared above to string resources of the same name in the current
     * locale. Example: 10 is IDS_MS_OF and returns R.string.IDS_MS_OF; an ID with no case logs an
     * error and returns null.
     */
    public String loadLocale(int localeId)
    {
        String localeStr = null;

        switch (localeId)
        {
            case IDS_MSP_BRL_CTRL_STATUS_CHECKED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_CHECKED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_UNCHECKED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_UNCHECKED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_SELECTED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_SELECTED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_UNSELECTED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_UNSELECTED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_CLOSED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_CLOSED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_OPENED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_OPENED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_COLLAPSED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_COLLAPSED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_EXPANDED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_EXPANDED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_PRESSED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_PRESSED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_DISABLED:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_DISABLED);
                break;

            case IDS_MSP_BRL_CTRL_STATUS_SUBMENU:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_SUBMENU);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_EDITBOX:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_EDITBOX);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_LISTBOX:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_LISTBOX);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_LABEL:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_LABEL);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_CHECKBOX:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_CHECKBOX);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_TABLE:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_TABLE);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_GROUPBOX:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_GROUPBOX);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_COMBOBOX:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_COMBOBOX);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_PASSWORD:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_PASSWORD);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_TABCONTROL:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_TABCONTROL);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_GRAPHIC:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_GRAPHIC);
                break;

            case IDS_MSP_BRL_HTML_WEB:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_WEB);
                break;

            case IDS_MSP_BRL_HTML_LINK:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_LINK);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_FLASHMSG:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_FLASHMSG);
                break;

            case IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL);
                break;

            case IDS_MS_TREEVIEW_LEVEL:
                localeStr = mContext.getString(R.string.IDS_MS_TREEVIEW_LEVEL);
                break;

            case IDS_MS_OF:
                localeStr = mContext.getString(R.string.IDS_MS_OF);
                break;

            case IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION);
                break;

            case IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION);
                break;

            case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER);
                break;

            case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER);
                break;

            case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1);
                break;

            case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2);
                break;

            case IDS_MSP_BRL_DEVICE_LOCKED_PROMPT:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_DEVICE_LOCKED_PROMPT);
                break;

            case IDS_MSP_BRL_HTML_E_MAIL_LINK:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_E_MAIL_LINK);
                break;

            case IDS_MSP_BRL_HTML_SAME_PAGE_LINK:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_SAME_PAGE_LINK);
                break;

            case IDS_MSP_BRL_HTML_FTP_LINK:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_FTP_LINK);
                break;

            case IDS_MSP_BRL_HTML_HEADING1:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING1);
                break;

            case IDS_MSP_BRL_HTML_HEADING2:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING2);
                break;

            case IDS_MSP_BRL_HTML_HEADING3:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING3);
                break;

            case IDS_MSP_BRL_HTML_HEADING4:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING4);
                break;

            case IDS_MSP_BRL_HTML_HEADING5:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING5);
                break;

            case IDS_MSP_BRL_HTML_HEADING6:
                localeStr = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING6);
                break;

            case IDS_BRL_ENABLELONGPRESSMODE:
                localeStr = mContext.getString(R.string.IDS_BRL_ENABLELONGPRESSMODE);
                break;

            case IDS_BRL_DISABLELONGPRESSMODE:
                localeStr = mContext.getString(R.string.IDS_BRL_DISABLELONGPRESSMODE);
                break;

            default:
                Log.e(TAG, "LoadLocale ID NOT FOUND!: " + localeId);
                localeStr = null;
                break;
        }

        return localeStr;
    }

}
