/*
 * Turns Android accessibility events into speech through a SpeechClient, into braille through a
 * BrailleClient and into sounds through a SoundManager. onAccessibilityEvent works on a clone of
 * each event. It tracks whether the event's package contains MA_PACKAGE_NAME (inMA), and then
 * routes the event by its class name to handlers for windows, checkboxes, buttons, edit fields,
 * images or a default handler. Delayed work runs through one Handler keyed by the MESSAGE_* codes:
 * the focus sound, the warning on leaving, replaying the window on screen-on, scroll sound and
 * speech, and licence expiry. onServiceConnected calls unInitialize and then initialize, and until
 * initialize succeeds the service ignores events and getInstance returns null. Braille callbacks
 * and gestures are turned into simulated keys, cursor moves or global actions.
 */
package es.cylatro.android.app.ma;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleClientCallback;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechConnectionListener;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.text.TextReaderController;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView.KeyboardEcho;
import es.cylatro.android.lib.activation.ActivationSimpleEngine;
import es.cylatro.android.lib.activation.ActivationSimpleListener;

import java.util.List;

/**
 * Acts as the accessibility service and also as the listener for preferences, activation, speech
 * connection and braille; the running object is kept in the static sInstance.
 */
public class MAAccessibilityService extends AccessibilityService implements 
             SharedPreferences.OnSharedPreferenceChangeListener, ActivationSimpleListener, SpeechConnectionListener,
             BrailleClientCallback
{
    /**
     * Snapshot of one scroll event, carried as Message.obj from scheduleScrollEvent to
     * handleScrollEvent and then to speakScrollInfo; item positions are stored 1-based and -1
     * marks a value that was never filled in.
     */
    private class ScrollInfo
    {
       public int mFirstVisibleItem  = -1;
       public int mLastVisibleItem   = -1;
       public int mItemCount         = -1;
       public String mText           = null;
    }
    
    private boolean bExploringScreen = false;

    // Instance attributes
    private boolean validLicense = true;

    private SpeechClient      speechClient = null;
    private TextProcessor     textProcessor = null;
    /**
     * Gates onAccessibilityEvent, getInstance and handleScreenStateChange; it becomes true only at
     * the very end of a successful initialize.
     */
    private boolean           bInitialized = false;
    private SharedPreferences sharedPreferences = null;

    /**
     * True after an event whose package name contains MA_PACKAGE_NAME, false after one from any
     * other package; the flips decide touch exploration, the leave warning and what
     * processSystemFocusSwitch does.
     */
    private boolean   inMA        = false;
    /**
     * Kept up to date by screenStateMonitor; onAccessibilityEvent speaks event contents only while
     * it is true, and the deferred leave warning checks it again when delivered.
     */
    private boolean   isScreenOn  = true;
    private Handler   messageHandler = null;
    /**
     * Clone of the most recent TYPE_WINDOW_STATE_CHANGED event, replayed through
     * handleWindowMessage by speakScreenOn after the screen turns back on.
     */
    private AccessibilityEvent    lastWindowFocusEvent = null;
    
    private boolean      warnWhenLeavingMA      = true;
    private boolean      speakSystemNotifications = false;
    private SoundManager soundManager = null;
    /**
     * Set in onCreate and cleared after the welcome message, so the welcome is spoken at most once
     * per creation.
     */
    private boolean      bJustCreated = false;

    private ActivationSimpleEngine activationEngine = null;
    private MANotificationClient   notificationClient = null;
    private boolean                bTurnOffListNumbering = false;
    /**
     * Type of the previous event, not counting scroll events; scroll handling reads it to accept
     * scroll events without text that follow a hover exit.
     */
    private int                    lastAccessibilityEventType = -1;
    
    /**
     * Package of the last event from outside MA_PACKAGE_NAME; when it was the system UI package,
     * returning to MA does not stop speech.
     */
    private String lastPackageNameOutsizeMA = null;
    private BrailleClient brailleClient = null;

    private CursorManager  cursorManager = null;

    /**
     * Role of a control, taken from an exact match on its class name; anything unmatched is
     * UNKNOWN and goes to the default handler.
     */
    enum ControlType
    {
      UNKNOWN,
      CHECKBOX,
      BUTTON,
      EDIT,
      IMAGE
    }
    
    /**
     * Compared with contains rather than equals, so any package name that includes this string
     * counts as being inside MA.
     */
    private static final String MA_PACKAGE_NAME = "es.cylatro.android.app.ma";
    private static final String ANDROID_SEEKBAR_CLASSNAME  = "android.widget.SeekBar";
          
    /**
     * Set in onCreate and onServiceConnected and cleared in onDestroy; read only through
     * getInstance.
     */
    private static MAAccessibilityService sInstance = null;

    // Messages
    private static final int MESSAGE_SPEAK_SCREEN_ON         = 1;
    private static final int MESSAGE_NOTIFY_FOCUS_CHANGE     = 2;
    private static final int MESSAGE_SPEAK_OUTSIDEMA         = 3;
    private static final int MESSAGE_EXPIRE                  = 4;
    private static final int MESSAGE_SCROLL                  = 5;
    private static final int MESSAGE_SPEAK_SCROLLINFO        = 6;
    private static final int MESSAGE_SHOW_NOTIFICATION_SCREEN = 7;
    
    /**
     * Default delay, in milliseconds, for scheduleDeferredMessage when the caller gives none; used
     * for the leave warning and the screen-on replay.
     */
    private static final int MESSAGE_DEFERRED_DELAY   = 500;
    
    /**
     * Delay before MESSAGE_EXPIRE fires after a deactivation report: 600000 ms is 10 minutes.
     */
    private static final int EXPIRATION_TIMEOUT       = 600000;   // 10 minutes
    /**
     * Once set, later deactivation reports schedule no second expiry message; removing
     * MESSAGE_EXPIRE on activation does not clear it.
     */
    private boolean          bExpirationTimerSet      = false;

    
    @Override
    public void onCreate () {
        // The Handler below is built without a Looper argument, so it binds to the thread running
        // onCreate, and every deferred message runs on that thread.
        super.onCreate();
        
        sInstance = this;
        bJustCreated = true;
        // Prepare message handler
        messageHandler = new Handler()
        {
           @Override
           public void handleMessage (Message msg)
           {
              // Dispatches the deferred work; MESSAGE_SCROLL and MESSAGE_SPEAK_SCROLLINFO carry a
              // ScrollInfo in msg.obj, while the other codes carry the service and ignore it.
              switch (msg.what)
              {
                 case MESSAGE_SPEAK_SCREEN_ON:
                    speakScreenOn();
                 break;
                 case MESSAGE_NOTIFY_FOCUS_CHANGE:
                 {
                    if (soundManager != null)
                    {
                       Log.d("SR", "MESSAGE_NOTIFY_FOCUS_CHANGE soundManager.notifyFocusChangeEvent()");
                       soundManager.notifyFocusChangeEvent();
                    }
                 }
                 break;
                 case MESSAGE_SPEAK_OUTSIDEMA:
                    // The screen state and the preference are checked when the message is
                    // delivered, 500 ms after scheduling, not when it was scheduled.
                    if (isScreenOn && warnWhenLeavingMA)
                       doSpeak(10000, 
                                                  getString(R.string.access_sr_warnoutsidema));
                 break;
                 case MESSAGE_EXPIRE: 
                 {
                    Log.w("SR", "Expiring screen reader");
                    // From here on doSpeak speaks only the registration prompt until
                    // onActivationStatusChanged reports activation again.
                    validLicense = false;
                 }
                 break;
                 case MESSAGE_SCROLL:
                 {
                    handleScrollEvent( (ScrollInfo)msg.obj );
                 }
                 break;
                 case MESSAGE_SPEAK_SCROLLINFO:
                 {
                    speakScrollInfo( (ScrollInfo)msg.obj );
                 }
                 break;
                 case MESSAGE_SHOW_NOTIFICATION_SCREEN:
                 {
                   // GLOBAL_ACTION_NOTIFICATIONS is only available from API 16, so older devices
                   // log nothing and do nothing.
                   if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                   {
                       Log.w("SR", "Showing Notifications");
                       performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                   }
                 }
                 break;
              }
           }
        };
        
        // Prepare the screen on monitor
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts are delivered only to receivers registered at runtime, so
        // the receiver is registered here and unregistered in onDestroy.
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateMonitor, iFilter);

        // Initialize the notification engine
        notificationClient = new MANotificationClient(this, null);
        // The notification client is created before initialize runs, so handleNotificationMessage
        // can forward events to it even between unInitialize and initialize.
        notificationClient.connect();

        // Start listening on activation events
        activationEngine = new ActivationSimpleEngine(this);
        // This service is the listener, so activation changes arrive in onActivationStatusChanged
        // and can set or clear the expiry timer.
        activationEngine.startListening(this);
        
        // Setup the cursor
        cursorManager = new CursorManager(MAAccessibilityService.this);      
        
        // Initialize system focus
        processSystemFocusSwitch();
    }

    @Override
    public void onDestroy()
    {
        // unInitialize releases the speech, braille and sound components and unhooks the
        // preference listener; the receiver, activation and notification clients are released
        // separately below.
        super.onDestroy();
        // Uninitilize. Very important to avoid leaks
        this.unInitialize();

        if (screenStateMonitor != null)
           unregisterReceiver(screenStateMonitor);

        if (activationEngine != null)
           activationEngine.stopListening();

        if (notificationClient != null)
           notificationClient.disconnect();

        // Only the expiry message is removed here; other pending messages are not cancelled.
        messageHandler.removeMessages(MESSAGE_EXPIRE);

        sInstance = null;
    }
    
    /**
     * START_STICKY asks the system to recreate the service if it is killed while started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        return START_STICKY;
    }
    
    private boolean isInitialized()
    {
      return bInitialized;
    }
    
    /**
     * Returns null both before onCreate has run and while the components are not initialized, so
     * callers can use a non-null result directly.
     */
    public static MAAccessibilityService getInstance()
    {
      if (sInstance == null)
        return null;

      if (!sInstance.isInitialized())
        return null;

      return sInstance;
    }
    
    @Override
    public void onInterrupt()
    {
       // Cancels the screen-on, focus and scroll messages; the leave warning and expiry messages
       // are not in that list and stay scheduled.
       cancelAllPendingMessages();
       
       if (speechClient != null)
          speechClient.stop(10000);
    }
    
    @Override
    public void onServiceConnected()
    {
       // unInitialize first, so a reconnect rebuilds every component from scratch; it does nothing
       // when nothing is initialized.
       sInstance = this;
       this.unInitialize();
       
       //
       // On 4.0+ we should not reset the configuration!
       //
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
       {
           // Prepare AccessibilityService configuration. We want to be notified of everything!
           AccessibilityServiceInfo configuration = new AccessibilityServiceInfo();
           // Below API 14 the service asks for every event type with spoken feedback and no
           // notification delay; on newer versions the configuration set elsewhere is kept.
           configuration.eventTypes         = AccessibilityEvent.TYPES_ALL_MASK;
           configuration.feedbackType       = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
           configuration.notificationTimeout = 0;
           configuration.flags               = AccessibilityServiceInfo.DEFAULT;
           setServiceInfo(configuration);
       }
       
       // A failure inside initialize leaves bInitialized false, and every later event is then
       // ignored.
       this.initialize();
    }

   /**
    * Reads the current service info and flips only the touch-exploration flag, keeping the other
    * flags; below API 16 it does nothing.
    */
   public void setSRTouch(boolean bTouchOn)
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
         AccessibilityServiceInfo info = getServiceInfo();
         
         if (bTouchOn)
           info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
         else
           info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
           
         setServiceInfo(info);
      }
   }
   
   /**
    * Entry point for every event. It sets accessibility focus on hover, tracks entering and
    * leaving MA, logs the type, handles clicks, window changes, scrolls and notifications, and
    * then, with the screen on, speaks the contents through the matching handler.
    */
   @Override
   public void onAccessibilityEvent (AccessibilityEvent ev)
   {
       try
       {
           // Events that arrive before initialize has finished, or null events, are dropped
           // without any processing.
           if (!bInitialized || ev == null)
              return;

           // Screen reader actually cares about setting accessibility focus
           setAccessibilityFocusFromEvent(ev);
           
           // Work on a copy of the event
           AccessibilityEvent event = cloneEvent(ev);
           
           boolean focusEvent;
           // The clone is used from here on because it can outlive this callback, as
           // lastWindowFocusEvent does, while the system may reuse the original.
           CharSequence packageName = event.getPackageName();

           // Get the window focus events nevertheless the package name.
           focusEvent = event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED; 
           
           // Track switches between our package and the other packages
           if ( (packageName != null && packageName.toString().contains(MA_PACKAGE_NAME)) || focusEvent ) {                
               // Only events from an MA package or window state changes reach this block; a window
               // state change with a null package changes nothing here.
               if ( packageName != null) {
                   if (packageName.toString().contains(MA_PACKAGE_NAME)) {
                       
                       // Entering MA stops any speech still playing, except when the last outside
                       // package was the system UI, for example after pulling down the status bar.
                       if (!inMA && (lastPackageNameOutsizeMA == null || !lastPackageNameOutsizeMA.equals("com.android.systemui"))) {
                           // Make sure outstanding stuff is clean
                           speechClient.stop(10000);
                       }
                       inMA = true;
                       // Turn off deferred MESSAGE_SPEAK_OUTSIDEMA
                       cancelPendingMessage(MESSAGE_SPEAK_OUTSIDEMA);
                       // Remember the event type
                       lastAccessibilityEventType = event.getEventType();
                       processSystemFocusSwitch();
                       // Touch exploration is turned off when a window of our package gets shown
                       if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                         setSRTouch(false);
                         Log.e("Web", event.getEventType()+" deactived Touch and Explore. Should only be a WindowsStateChange event while on a MA package.. "+packageName.toString());
                       }
                       // Events from MA packages end here, so none of the speaking, scroll or
                       // notification handling below runs for them.
                       return;
                   }
                   else {
                       // On the first outside event after being in MA, touch exploration is turned
                       // back on and the leave warning is rescheduled, so only one warning is
                       // pending.
                       if (inMA) {
                           inMA =false;
                           
                           setSRTouch(true);
                           // Schedule a warning message to inform that we've left the MA
                           // Ignore system UI stuff
                           cancelPendingMessage(MESSAGE_SPEAK_OUTSIDEMA);
                           
                           // The warning is scheduled only when the package does not match the
                           // system UI package name.
                           if (!packageName.equals("com.android.systemui"))
                              scheduleDeferredMessage(MESSAGE_SPEAK_OUTSIDEMA);
                       }
                       // Recorded for every outside event, so when MA is entered again this holds
                       // the package that was left most recently.
                       lastPackageNameOutsizeMA = packageName.toString();
                       
                       // Handle system focus switch outside MA, except for
                       // TYPE_TOUCH_EXPLORATION_GESTURE_END, TYPE_VIEW_HOVER_EXIT and TYPE_VIEW_HOVER_ENTER events
                       if (event.getEventType() != AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END && event.getEventType() != AccessibilityEvent.TYPE_VIEW_HOVER_EXIT
                               && event.getEventType() != AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
                           processSystemFocusSwitch();
                   }

               }
           }

           // Apart from hover enter and announcements, the cases only log; the real handling comes
           // after the switch.
           switch (event.getEventType()) {
               case AccessibilityEvent.TYPE_VIEW_CLICKED:
                   Log.v("SR", "TYPE_VIEW_CLICKED");
                   break;
               case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                   Log.v("SR", "TYPE_VIEW_LONG_CLICKED");
                   break;
               case AccessibilityEvent.TYPE_VIEW_SELECTED: 
                   Log.v("SR", "TYPE_VIEW_SELECTED");
                   break;
               case AccessibilityEvent.TYPE_VIEW_FOCUSED: 
                   Log.v("SR", "TYPE_VIEW_FOCUSED");
                   break;
               case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                   Log.v("SR", "TYPE_VIEW_TEXT_CHANGED");
                   break;
               case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: 
                   Log.v("SR", "TYPE_WINDOW_STATE_CHANGED");
                   break;
               case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED: 
                   Log.v("SR", "TYPE_NOTIFICATION_STATE_CHANGED");
                   break;
               case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER: 
                   Log.v("SR", "TYPE_VIEW_HOVER_ENTER");
                   // A hover enter cuts off current speech at level 40 before the new target is
                   // spoken.
                   speechClient.stop(40);
                   break;
               case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT: 
                   Log.v("SR", "TYPE_VIEW_HOVER_EXIT");
                   break;
               case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START: 
                   Log.v("SR", "TYPE_TOUCH_EXPLORATION_GESTURE_START");
                   break;
               case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END: 
                   Log.v("SR", "TYPE_TOUCH_EXPLORATION_GESTURE_END");
                   break;
               case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED: 
                   Log.v("SR", "TYPE_WINDOW_CONTENT_CHANGED");
                   break;
               case AccessibilityEvent.TYPE_VIEW_SCROLLED: 
                   // Below API 16 the log leaves out the to-index.
                   if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                      Log.v("SR", "TYPE_VIEW_SCROLLED: "+event.getFromIndex()+" "+event.getItemCount());
                   else
                      Log.v("SR", "TYPE_VIEW_SCROLLED: "+event.getFromIndex()+" "+event.getToIndex()+" "+event.getItemCount());
                   break;
               case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: 
                   Log.v("SR", "TYPE_VIEW_TEXT_SELECTION_CHANGED");
                   break;
               case AccessibilityEvent.TYPE_ANNOUNCEMENT: 
                   Log.v("SR", "TYPE_ANNOUNCEMENT");
                   // Speaks the last text item of the announcement (styled text too). An event with
                   // no text throws here, and the exception is caught at the end of the method.
                   speechClient.speakAnnounce(1,
                           event.getText().get(event.getText().size() - 1).toString());
                   break;
               case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED: 
                   Log.v("SR", "TYPE_VIEW_ACCESSIBILITY_FOCUSED");
                   break;
               case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED: 
                   Log.v("SR", "TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED");
                   break;
               default:
                   // The touch interaction types exist only from API 16, so they are checked in
                   // the default branch and not as case labels.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                      if ( event.getEventType() == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START ) {
                        Log.v("SR", "TYPE_TOUCH_INTERACTION_START");
                        break;
                      }
                      else
                      if ( event.getEventType() == AccessibilityEvent.TYPE_TOUCH_INTERACTION_END ) {
                        Log.v("SR", "TYPE_TOUCH_INTERACTION_END");
                        break;
                      }
                   }
                   Log.v("SR", "UNKNOWN EVENT!: "+event.getEventType());
                   break;
           }

           // Check to see if it is time for us to handle a scroll message
           final int eventType = event.getEventType();

           // Clicks are announced before the control handlers run, so a clicked button or checkbox
           // is followed by its own handler's speech.
           if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED)
              notifyItemClicked(event);
           else
           if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
           {
              // Have a copy ready
              lastWindowFocusEvent = cloneEvent(event);
           }
           else
           if (eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED)
           {
              // Let's try to get some proper text for this event, so check for valid event
              String text = getAllTextFromEvent(event);
              
              // A scroll is forwarded only when it has text, or when the previous non-scroll event
              // was a hover exit; lastAccessibilityEventType is never updated by scroll events, so
              // a run of scrolls still sees that earlier type.
              if (text != null || lastAccessibilityEventType == AccessibilityEvent.TYPE_VIEW_HOVER_EXIT)
              {
                  speechClient.stop(40);
                  scheduleScrollEvent(event);
              }
           }
           else
           if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
           {
              handleNotificationMessage(event);
           }

           // All speaking of event contents, including the focus sound, is skipped while the
           // screen is off.
           if ( isScreenOn )
           {
               Log.i("SR", "Speaking contents");
               
               // The focus sound is debounced: each qualifying event cancels the pending one and
               // reschedules it 100 ms later, so three focus events 30 ms apart give a single
               // sound. Seek bar selections are left out.
               if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED ||
                   (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED && !(event.getClassName().toString().equalsIgnoreCase(ANDROID_SEEKBAR_CLASSNAME))) ||
                   eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
               {
                  // Send notification message for sounds
                  cancelPendingMessage(MESSAGE_NOTIFY_FOCUS_CHANGE);
                  scheduleDeferredMessage(MESSAGE_NOTIFY_FOCUS_CHANGE, 100);
               }

               // Process event
               ControlType controlType = getControlTypeFromEvent(event);
               
               // Window changes are checked before the control type, and the edit handler also
               // receives text-change and selection events from any class.
               if ( eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED )
               {
                  cancelPendingMessage(MESSAGE_SPEAK_SCREEN_ON);
                  handleWindowMessage(event);
               }
               else
               if ( controlType == ControlType.CHECKBOX )
                  handleCheckboxMessage(event);
               else
               if ( controlType == ControlType.BUTTON )
                  handleButtonMessage(event);
               else
               if ( controlType == ControlType.EDIT || 
                    eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ||
                    eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED )
                  handleEditMessage(event);
               else
               if ( controlType == ControlType.IMAGE )
                  handleImageMessage(event);
               else
                  handleMessageDefault(event);
           }
           
           // Keep our last event type
           if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_SCROLLED)
              lastAccessibilityEventType = event.getEventType();
      }
      catch (Exception ex)
      {
         // Any exception ends handling of this event only; the next event is processed normally.
         Log.e("SR", "onAccessibilityEvent EXCEPTION: "+ex);
      }
   }   

   
   /**
    * Sets accessibility focus based on an AccessibilityEvent
    * @param ev accessibility event
   */
   private boolean setAccessibilityFocusFromEvent(AccessibilityEvent ev)
   {
      // Only hover enter events on API 16+ move accessibility focus, and the source node is
      // recycled afterwards; the result is true only when the focus action succeeded.
      boolean bRet = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
         try
         {
            int  eventType = ev.getEventType();

            if (eventType != AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
               bRet = false;
            else
            {
               AccessibilityNodeInfo eventNodeInfo = ev.getSource();
               
               bRet = setAccessibilityFocus(eventNodeInfo, true);
               
               if (eventNodeInfo != null)
                  eventNodeInfo.recycle();
            }
         }
         catch (Exception e)
         {
            Log.e("MATOUCH", "setAccessibilityFocusFromEvent Exception: "+e.getMessage());
         }
      }

      return bRet;
   }

   /**
    * Asks the node to take accessibility focus. When that works and bSilent is false, it speaks
    * the content description, or else the text, followed by the role words, and then plays the
    * focus sound. It returns whether the focus action succeeded.
    */
   public boolean setAccessibilityFocus(AccessibilityNodeInfo nodeInfo, boolean bSilent)
   {
      boolean bRet = false;
      try
      {
         if (nodeInfo != null && nodeInfo.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS))
         {
            bRet = true;

            if (!bSilent)
            {
               // Build up text
               CharSequence text = null;
               
               // A content description takes priority over the visible text, so an image button
               // with both is read by its description.
               if (nodeInfo.getContentDescription() != null)
                  text = nodeInfo.getContentDescription();
               else
                  text = nodeInfo.getText();

               if (text != null)
               {
                  speechClient.stop(1);
                  doSpeak(1, text.toString());
                       
                  // Generic based on type
                  ControlType controlType = getControlTypeFromClassName(nodeInfo.getClassName().toString());

                  switch (controlType)
                  {
                     case BUTTON:
                     {
                        doSpeak(1, getString(R.string.access_button_name));
                        if (!nodeInfo.isEnabled())
                           doSpeak(1, getString(R.string.access_disabled));
                     }
                     break;
                     case CHECKBOX:
                     {
                        doSpeak(1, getString(R.string.access_checkbox_name));
                        if (nodeInfo.isChecked())
                           doSpeak(1, getString(R.string.access_checkbox_checked));
                        else
                           doSpeak(1, getString(R.string.access_checkbox_not_checked));
                        if (!nodeInfo.isEnabled())
                           doSpeak(1, getString(R.string.access_disabled));
                      }
                      break;
                      case EDIT:
                      {
                         if (nodeInfo.isPassword())
                            doSpeak(1, getString(R.string.access_passwordedit_name));
                         else
                            doSpeak(1, getString(R.string.access_edit_name));
                         if (!nodeInfo.isEnabled())
                            doSpeak(1, getString(R.string.access_disabled));
                      }
                      break;
                      case IMAGE:
                      {
                         doSpeak(1, getString(R.string.access_image_name));
                         if (!nodeInfo.isEnabled())
                            doSpeak(1, getString(R.string.access_disabled));
                      }
                      break;
                  }
               }
               
               // Output to soundManager too
               Log.d("SR", "setAccessibilityFocus soundManager.notifyFocusChangeEvent()");
               // The focus sound plays even when there was no text to speak.
               soundManager.notifyFocusChangeEvent();
            }
         }
      }
      catch (Exception e)
      {
         Log.e("SR", "setAccessibilityFocus exception "+e);
      }
      
      return bRet;
   }
   
   /**
    * Release all the common components
    */
    private boolean unInitialize ()
    {
        // Releases speech and braille, then drops the text processor, sound manager and preference
        // listener. If a release throws, the remaining steps are skipped and false is returned.
        boolean success = true;

        if (bInitialized)
        {
            try
            {
                if (null != speechClient)
                {
                   speechClient.release();
                }

                if (brailleClient != null)
                   brailleClient.release();
                
                // Cleared before the remaining releases, so getInstance returns null from this
                // point on.
                bInitialized = false;
                textProcessor = null;
                speechClient = null;
                brailleClient = null;
                   
                if (null != soundManager)
                {
                   soundManager.shutDown();
                   soundManager = null;
                }
                
                if (null != sharedPreferences)
                {
                   sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                   sharedPreferences = null;
                }
            }
            catch (Exception ex)
            {
                success = false;
            }
        }

        return success;
    }
    
    /**
     * Initilize all common components
     */
    public boolean initialize ()
    {
        // Builds the components in dependency order: the text processor first, because the speech
        // client is given it; then braille, sound and preferences. bInitialized is set only after
        // every step succeeds, so an exception leaves it false and returns false.
        boolean success = true;

        if (!bInitialized)
        {
            try
            {
                // Create Text Processor
                textProcessor = new TextProcessor();

                textProcessor.Initialize(this);
                //
                // Create Speech Client
                //
                speechClient = new SpeechClient(this);
                speechClient.setSpeechConnectionListener(this);
                speechClient.connect();
                speechClient.setTextProcessor(textProcessor);

                // Create Braille Client, used to report focus switches and output braille
                brailleClient = new BrailleClient(this);
                brailleClient.connect();
                brailleClient.enableBrailleAtStartup();
                
                // Creates sound manager
                soundManager = new SoundManager(this);

                //
                // Hook preferences change listener
                //
                sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(this);

                    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
                // A null key makes each component and this service load all of their settings at
                // once instead of reacting to a single changed key.
                this.onSharedPreferenceChanged(sharedPreferences, null);
                
                bInitialized = true;
            }
            catch (Exception ex)
            {
                success = false;
            }
        }

        return success;
    }
    
    /**
     * Checks event in order to queue the appropiate message
     */
    private void handleWindowMessage (AccessibilityEvent event)
    {
        // Stops current speech at window-info priority, then chooses what to announce from the
        // window's class name: menus, the lock screen, alert dialogs and the status bar each have
        // their own text, and any other window speaks all its text followed by the word for
        // window.
        try
        {
            String text;

           // Hard cancellation of any speech, to clear up whatever is going on
           speechClient.stop(SpeechClient.PRIORITY_WINDOW_INFO);

           if (event == null)
              Log.v("SR", "handleWindowMessage: event is null!");
           else {
              Log.v("SR", "handleWindowMessage: "+event.getClassName().toString());

              if ( classNameEquals(event, "com.android.internal.view.menu.IconMenuView") )
                 doSpeak(SpeechClient.PRIORITY_WINDOW_INFO, getString(R.string.access_menu_name));
              else
              if (classNameContains(event, "com.android.internal.policy.impl.KeyguardViewManager"))
              {
                 // For the lock screen, the unlock prompt is followed by the network operator name
                 // and the current time, formatted in the device's 12- or 24-hour style.
                 doSpeak(SpeechClient.PRIORITY_WINDOW_INFO, getString(R.string.access_sr_unlockwindow));
                 
                 // Add the network name
                 TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
                 doSpeak(SpeechClient.PRIORITY_WINDOW_INFO, telephonyManager.getNetworkOperatorName());

                 text = DateFormat.getTimeFormat(this).format(Long.valueOf(System.currentTimeMillis()));
                 doSpeak(SpeechClient.PRIORITY_WINDOW_INFO, text);
              }
              else 
              if ( classNameEquals(event, "android.app.AlertDialog") )
              {
                 // Alert dialogs speak all their texts but send only the first text to braille,
                 // with the 0x100 bit set in the flags when the event is not enabled.
                 doSpeak(SpeechClient.PRIORITY_WINDOW_INFO, getAllTextFromEvent(event));
                 
                 // Braille output
                 if (brailleClient != null)
                 {
                    int flags = 0;
                    
                    if (!event.isEnabled())
                       flags |= 0x100;
                    
                    brailleClient.setBrailleStartPosition(1);
                    brailleClient.appendControl(getSomeTextFromEvent(event, 1), 3, -1, -1, flags, -1, -1, -1, -1, -1);
                    brailleClient.render();
                 }
              }
              else
              if (classNameContains(event, "com.android.server.status.StatusBarService"))
              {
                 // Status bar windows speak only their first text.
                 text = getSomeTextFromEvent(event, 1);
                 doSpeak(SpeechClient.PRIORITY_WINDOW_INFO, text);
              }
              else
              {
                 text = getAllTextFromEvent(event);

                 if (null != text)
                 {
                    doSpeak(SpeechClient.PRIORITY_WINDOW_INFO, text);
                 }
                 
                 // The word for window is spoken even when the window had no text at all.
                 doSpeak(SpeechClient.PRIORITY_WINDOW_INFO, getString(R.string.access_window_name));
              }
           }
        }
        catch (Exception e)
        {
           Log.e("SR", "handleWindowMessage EXCEPTION: "+e);
        }
    }

    /**
     * Spoken only when the preference is on and the screen is on, but always forwarded to the
     * notification client, even when the joined text is null.
     */
    private void handleNotificationMessage (AccessibilityEvent event)
    {
       if (speakSystemNotifications && isScreenOn)
          doSpeak(SpeechClient.PRIORITY_NOTIFICATION, getAllTextFromEvent(event));
       
       if (notificationClient != null)
          notificationClient.addSystemNotification(getAllTextFromEvent(event));
    }

    /**
     * Handles controls of unknown type on focus, selection, gesture start or hover enter. It
     * speaks the description when it differs from the text, then the text, then the list position
     * and the disabled state, and, except on hover, sends the same text to braille.
     */
    private void handleMessageDefault (AccessibilityEvent event)
    {
        Log.i("SR", "handleMessageDefault");
        
        // Check that the accessibility event is valid
        if ( isValidAccessibilityEvent(event) )
        {
            if ( event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED ||
                 event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED ||
                 event.getEventType() == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START ||
                 event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER )
            {
               // Get the text
               String text = getAllTextFromEvent(event);
               String contentDescription = null;
               CharSequence csContentDescription = event.getContentDescription();

               int    flags = 0;   
               String brailleText = "";
               
               // An empty content description counts as none.
               if (csContentDescription != null && csContentDescription.length() > 0)
                  contentDescription = csContentDescription.toString();

               Log.i("SR", "handleMessageDefault text: "+text+" Content description: "+
                           csContentDescription);

               if (text != null)
               {
                  speechClient.stop(1);

                  // Speak description if different to text
                  if (contentDescription != null && !text.equals(contentDescription))
                  {
                     doSpeak(1, contentDescription);
                     brailleText += contentDescription;
                  }
                  
                  // If we have text, speak it
                  if (null != text)
                  {
                     doSpeak(1, text);
                     brailleText += " " + text;
                  }
                  
                  int currentItem = -1;
                  int itemCount   = -1;
                  
                  // Add positioning info if available
                  if (event.getItemCount() > 0 && event.getCurrentItemIndex() != -1 && !bTurnOffListNumbering)
                  {
                      // The event index is 0-based, so index 2 in a list of 7 is spoken as "3 of
                      // 7"; the preference bTurnOffListNumbering suppresses this.
                      currentItem = event.getCurrentItemIndex() + 1;
                      itemCount   = event.getItemCount();
                      doSpeak(1, 
                                                 (currentItem) + " " + getString(R.string.access_generic_of) + " " + itemCount);
                  }
                  
                  if ( !event.isEnabled() )
                  {
                      doSpeak(1, getString(R.string.access_disabled));
                      flags |= 0x100;
                  }
                  // Braille is not refreshed on hover enter, so exploring by touch leaves the
                  // braille display unchanged.
                  if ((event.getEventType() != AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) && (brailleClient != null))
                  {
                     Log.d("SR", "outputting braille: " + brailleText);
                     if (brailleText != null)
                        brailleText = brailleText.trim();
                     brailleClient.setBrailleStartPosition(1);
                     brailleClient.appendControl(brailleText, 0, currentItem, itemCount, flags, -1, -1, -1, -1, -1);
                     brailleClient.render();
                  }
               }
            }
        }
    }
    
    /**
     * Exact, case-sensitive comparison; an event without a class name never matches.
     */
    private boolean classNameEquals (AccessibilityEvent event, String className)
    {
        boolean result = false;
        CharSequence classCS = event.getClassName();
        
        if (classCS != null)
        {
           String classString = classCS.toString();

           result = (classString.compareTo(className) == 0);
        }
        
        return result;
    }

    /**
     * Substring match, so any class name that includes the given text matches; a null class name
     * gives false.
     */
    private boolean classNameContains (AccessibilityEvent event, String className)
    {
        boolean result = false;
        CharSequence classCS = event.getClassName();
        
        if (classCS != null)
        {
           String classString = classCS.toString();
           
           result = classString.contains(className);
        }

        return result;
    }
    
    /**
     * Joins the first num non-empty texts with a separator string, for example ["A", "", "B"] with
     * num 3 gives "A" + separator + "B". An empty first text still yields "" rather than null, and
     * the content description is used only when no text was appended and nothing was started. An
     * exception returns whatever was built so far.
     */
    private String getSomeTextFromEvent (AccessibilityEvent event, int num)
    {
       String text = null;
       try
       {
           // Join the first num texts of the event (all of them when num is negative)
           List<CharSequence> texts = event.getText();
           
            if (texts != null)
            {
               int n = texts.size();
               
               // A negative num means all texts, and a num larger than the list is clamped to its
               // size.
               if (num < 0)
                  num = n;
               else
               if (num > n)
                  num = n;

               for (int i=0; i < num; i++)
               {
                  if (text == null)
                     text = new String();
                  CharSequence tempCS = texts.get(i);
                  if (tempCS != null)
                  {
                     if (tempCS.length() > 0)
                     {
                        text = text + tempCS;
                        if (i < num - 1)
                          text += "\ufffd, ";   
                     }
                  }
               }
            }
            
            // Fall back to the content description
            if (text == null)
            {
               CharSequence description = event.getContentDescription();
               if (description != null && description.length() > 0)
                  text = new String(description.toString());
            }
       }
       catch (Exception e)
       {}

       return text;
    }
    
    /**
     * Joins every text of the event; used wherever the whole content should be spoken.
     */
    private String getAllTextFromEvent (AccessibilityEvent event)
    {
       return getSomeTextFromEvent(event, -1);
    }

    
    /**
     * On focus-like events it speaks the first text, the word for button and the disabled state;
     * on a click it speaks the first text only when the button is enabled. Both paths send the
     * first text to braille.
     */
    private void handleButtonMessage (AccessibilityEvent event)
    {
       final int eventType = event.getEventType();
       
       boolean bBrailleOut = false;
       
       if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_SELECTED ||
           eventType == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START || 
           eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER )
       {
          bBrailleOut = true; 
          speechClient.stop(1);
          String text = getSomeTextFromEvent(event, 1);

          if (null != text)
             doSpeak(1, text);
          doSpeak(1, getString(R.string.access_button_name));
          if ( !event.isEnabled() )
             doSpeak(1, getString(R.string.access_disabled));
       }
       else
       if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED)
       {
          bBrailleOut = true; 
          speechClient.stop(1);

          if ( event.isEnabled() )
             doSpeak(1, getSomeTextFromEvent(event, 1));
       }

       // Braille output
       if (bBrailleOut)
       {
          if (brailleClient != null)
          {
            int flags = 0;
             
             if ( !event.isEnabled() )
                flags = 0x100;
             
             brailleClient.setBrailleStartPosition(1);
             brailleClient.appendControl(getSomeTextFromEvent(event, 1), 5, -1, -1, flags, -1, -1, -1, -1, -1);
             brailleClient.render();
          }
       }
    }
    
    /**
     * Speaks the label, the word for checkbox, its state and whether it is disabled on focus-like
     * events; on a click it speaks only the new state. Braille flags get 1 when checked and 2 when
     * not checked, plus 0x100 when not enabled.
     */
    private void handleCheckboxMessage (AccessibilityEvent event)  
    {
       final int eventType = event.getEventType();
  
       boolean bBrailleOut = false;
       

       if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_SELECTED ||
           eventType == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START || 
           eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER )
       {
          bBrailleOut = true;
          speechClient.stop(1);
          
          // Prepare text
          String text = getSomeTextFromEvent(event, 1);
          if (null != text)
             doSpeak(1, text);
          doSpeak(1, getString(R.string.access_checkbox_name));

          // Prepare speak state
          if (event.isChecked())
             doSpeak(1, getString(R.string.access_checkbox_checked));
          else
             doSpeak(1, getString(R.string.access_checkbox_not_checked));
          if ( !event.isEnabled() )
             doSpeak(1, getString(R.string.access_disabled));
       }
       else
       if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED)
       {
          bBrailleOut = true;
          speechClient.stop(1);
          
          // Prepare speak state
          if (event.isChecked())
             doSpeak(1, getString(R.string.access_checkbox_checked));
          else
             doSpeak(1, getString(R.string.access_checkbox_not_checked));
       }

       if (brailleClient != null && bBrailleOut)
       {
          int flags = 0;
             
          if (event.isChecked())
             flags |= 1;
          else
             flags |= 2;
          
          if ( !event.isEnabled() )
             flags |= 0x100;
          
          brailleClient.setBrailleStartPosition(1);
          brailleClient.appendControl(getSomeTextFromEvent(event, 1), 4, -1, -1, flags, -1, -1, -1, -1, -1);
          brailleClient.render();
       }
    }
    
    /**
     * Handle edit message
     */
    private void handleEditMessage (AccessibilityEvent event)
    {
        // Focus-like events announce the whole text and the field kind, password or plain edit.
        // Text changes echo typed or deleted characters according to the preferences and refresh
        // braille. Selection changes do nothing.
        final int eventType = event.getEventType();
        
        if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_SELECTED ||
            eventType == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START || 
            eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER )
        {
           speechClient.stop(1);
           
           // Prepare text
           String text = getAllTextFromEvent(event);
           if (null != text)
              doSpeak(1, text);
           
           if (event.isPassword())
               doSpeak(1, getString(R.string.access_passwordedit_name));
           else
               doSpeak(1, getString(R.string.access_edit_name));
           
           // Prepare speak state
           if ( !event.isEnabled() )
              doSpeak(1, getString(R.string.access_disabled));
           
           // Braille output
           if (brailleClient != null)
           {
              int flags = 0;
              
              if ( !event.isEnabled() )
                 flags = 0x100;
              
              brailleClient.setBrailleStartPosition(1);
              // Braille receives all the texts of the event, the same string that was spoken
              // above.
              brailleClient.appendControl(text, 1, -1, -1, flags, -1, -1, -1, -1, -1);
              brailleClient.render();
           }
        }
        else
        if ( eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED )
        {
           Log.i("SR", "text changed");
           Log.i("SR", "Added count: "+event.getAddedCount());
           Log.i("SR", "Before text: "+event.getBeforeText());
           Log.i("SR", "Current item index: "+event.getCurrentItemIndex());
           Log.i("SR", "From index: "+event.getFromIndex());
           Log.i("SR", "Removed count: "+event.getRemovedCount());
           
           try
           {
              // The changed character is looked up only in the first text of the event.
              String fullText = getSomeTextFromEvent(event, 1);
              char theChar;
              
              if (fullText != null)
              {
                 if ( event.getAddedCount() > 0 )
                 {
                    // Index of the last added character
                    int index = event.getAddedCount() + event.getFromIndex() - 1;                  
                    if (index >= 0 && index < fullText.length())
                    {
                       theChar = fullText.charAt(index);
                       speechClient.stop(20);
                       
                       KeyboardEcho keyboardEcho = getKeyboardEcho();
                       if (keyboardEcho == KeyboardEcho.eCharacters ||
                         keyboardEcho == KeyboardEcho.eCharactersAndWords)
                       {
                          // The character is echoed for the character modes; the word modes below
                          // add the word when the typed character is whitespace.
                          doSpeak(20, "" + theChar);

                       }
                       
                       // Speak the word when a whitespace gets typed
                       if (Character.isWhitespace(theChar) && (keyboardEcho == KeyboardEcho.eCharactersAndWords ||
                          keyboardEcho == KeyboardEcho.eWords))
                       {
                          // The index passed is that of the whitespace just typed, and a null
                          // result is not spoken.
                          String word = TextReaderController.getCurWord(fullText, index);
                          if (word != null)
                             doSpeak(20, word);
                       } 
                    }
                 }
                 else if ( event.getRemovedCount() == 1 )
                 {
                    // The preference decides whether the deleted character is read from the text before the change
                    boolean bUseOld = sharedPreferences.getBoolean("access_commonprefs_editingspeakdelchar", true);
                    // Example: deleting the "t" of "cat" gives from-index 2. With the preference
                    // on, beforeText "cat" at index 2 gives "t", spoken with pitch 10; with it
                    // off, index becomes 1 and "ca" gives "a", the character left before the
                    // cursor.
                    int     index = event.getFromIndex();
                    
                    speechClient.stop(20);
                    
                    if (bUseOld)
                    {
                       CharSequence beforeText = event.getBeforeText();
                       String textBeforeChange = beforeText != null ? beforeText.toString() : null;
                       
                       if (textBeforeChange != null && index >= 0 && index < textBeforeChange.length())
                       {
                          SpeechClient.Properties props = speechClient.getDefaultSpeechProps(); 
                          props.pitch = 10;
                          
                          doSpeak(20, "" + textBeforeChange.charAt(index), props);
                       }
                    }
                    else
                    {
                       index--;

                       if (index >= 0 && index < fullText.length())
                         doSpeak(20, ""+fullText.charAt(index));
                    }
                 }
                 
                 // Braille is refreshed for every text change whose first text is not null, even
                 // when no character was spoken.
                 if (brailleClient != null)
                 {
                    int     flags = 0;

                    if ( !event.isEnabled() )
                       flags |= 0x100;

                    brailleClient.setBrailleStartPosition(1);
                    brailleClient.appendControl(getAllTextFromEvent(event), 1, -1, -1, flags, -1, -1, -1, -1, -1);
                    brailleClient.render();
                 }
              }
           }
           catch (Exception e)
           {
              Log.e("SR", "handleEditMessage EXCEPTION: "+e);
           }
        }
        else
        if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED)
        {
           // Selection
        }
    }
    
    /**
     * Speaks the first text, the word for image and the disabled state on focus-like events;
     * images send nothing to braille.
     */
    private void handleImageMessage (AccessibilityEvent event)
    {
        final int eventType = event.getEventType();
        
        if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_SELECTED ||
            eventType == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START || 
            eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER )
        {
           speechClient.stop(1);
           
           // Prepare text
           String text = getSomeTextFromEvent(event, 1);
           if (null != text)
              doSpeak(1, text);
           
           doSpeak(1, getString(R.string.access_image_name));
           
           // Prepare speak state
           if ( !event.isEnabled() )
              doSpeak(1, getString(R.string.access_disabled));
        }
    }
        
    /**
     * Get control type from the event's class name
     */
    private ControlType getControlTypeFromEvent (AccessibilityEvent event)
    {
       // Matches exact class names only, so a subclass of Button with its own class name is
       // UNKNOWN and goes to handleMessageDefault. Keep these lists in step with
       // getControlTypeFromClassName.
       ControlType result = ControlType.UNKNOWN;
       
       if ( classNameEquals(event, "android.widget.CheckBox") || 
            classNameEquals(event, "android.widget.Switch") )
          result = ControlType.CHECKBOX;
       else 
       if ( classNameEquals(event, "android.widget.Button") ||
            classNameEquals(event, "android.widget.ImageButton") ||
            classNameEquals(event, "android.widget.NumberPickerButton") || 
            classNameEquals(event, "com.android.vending.velvet.SmartButton") ||
            classNameEquals(event, "android.widget.ZoomButton")
           )
          result = ControlType.BUTTON;
       else
       if ( classNameEquals(event, "android.widget.EditText") ||
            classNameEquals(event, "android.widget.AutoCompleteTextView") || 
            classNameEquals(event, "android.inputmethodservice.ExtractEditText") ||
            classNameEquals(event, "android.widget.MultiAutoCompleteTextView")
           ) 
           result = ControlType.EDIT;
       else
       if ( classNameEquals(event, "android.widget.ImageView") )
          result = ControlType.IMAGE;

       return result;
    }
    
    /**
     * Same lists as getControlTypeFromEvent, applied to a node's class name string; a null name
     * cannot be passed here.
     */
    private ControlType getControlTypeFromClassName (String className)
    {
       ControlType result = ControlType.UNKNOWN;
       
       if ( className.compareTo("android.widget.CheckBox") == 0 || 
            className.compareTo("android.widget.Switch") == 0 )
          result = ControlType.CHECKBOX;
       else 
       if ( className.compareTo("android.widget.Button") == 0 ||
            className.compareTo("android.widget.ImageButton") == 0 ||
            className.compareTo("android.widget.NumberPickerButton") == 0 || 
            className.compareTo("com.android.vending.velvet.SmartButton") == 0 ||
            className.compareTo("android.widget.ZoomButton") == 0
           )
          result = ControlType.BUTTON;
       else
       if ( className.compareTo("android.widget.EditText") == 0 ||
            className.compareTo("android.widget.AutoCompleteTextView") == 0 || 
            className.compareTo("android.inputmethodservice.ExtractEditText") == 0 ||
            className.compareTo("android.widget.MultiAutoCompleteTextView") == 0
           ) 
           result = ControlType.EDIT;
       else
       if ( className.compareTo("android.widget.ImageView") == 0 )
          result = ControlType.IMAGE;

       return result;
    }
    
    /**
     * Shared preference change listener
     */
    @Override
    public void onSharedPreferenceChanged (
                    SharedPreferences sharedPreferences,
                    String key
                    )
    {
       // Forwards the change to each component that exists, then re-reads this service's three
       // flags whatever the key was. Any exception is swallowed, so a failing component can leave
       // the flags unchanged.
       try
       {
           if (speechClient != null)
              speechClient.onHandleSharedPreferenceChanged(sharedPreferences, key);
           if (textProcessor != null)
              textProcessor.onHandleSharedPreferenceChanged(sharedPreferences, key);
           if (soundManager != null)
              soundManager.onHandleSharedPreferenceChanged(sharedPreferences, key);

           warnWhenLeavingMA = sharedPreferences.getBoolean("access_commonprefs_srnotifymaleave", true);
           speakSystemNotifications = sharedPreferences.getBoolean("access_commonprefs_srspeaksystemnotifications", false);
           bTurnOffListNumbering = sharedPreferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
       }
       catch (Exception ex)
       {}
    }
    
    /**
     * Removes every queued message with this code, whatever its payload.
     */
    private void cancelPendingMessage (int message)
    {
       messageHandler.removeMessages(message);
    }
    
    /**
     * Clears the screen-on, focus and scroll messages; used when the system interrupts feedback.
     */
    private void cancelAllPendingMessages ()
    {
       cancelPendingMessage(MESSAGE_SPEAK_SCREEN_ON);
       cancelPendingMessage(MESSAGE_NOTIFY_FOCUS_CHANGE);
       cancelPendingMessage(MESSAGE_SCROLL);
       cancelPendingMessage(MESSAGE_SPEAK_SCROLLINFO);
    }
    
    /**
     * Scheduling does not remove earlier messages with the same code, so callers that need a
     * single pending message cancel it first.
     */
    private void scheduleDeferredMessage (int message, int delay)
    {
       Message msg = Message.obtain();
       msg.what = message;
       msg.obj  = MAAccessibilityService.this;
       messageHandler.sendMessageDelayed(msg, delay);
    }
    
    private void scheduleDeferredMessage (int message)
    {
       scheduleDeferredMessage(message, MESSAGE_DEFERRED_DELAY);
    }
    
    /**
     * Translates screen on and off broadcasts into handleScreenStateChange; other actions are
     * ignored.
     */
    private BroadcastReceiver screenStateMonitor = new BroadcastReceiver()
    {  
        @Override
        public void onReceive (Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
               Log.i("SR", "Screen is ON");
               handleScreenStateChange(true);
            }
            else
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
               Log.i("SR", "Screen is OFF");
               handleScreenStateChange(false);
            }
        }
    };
    
    private void handleScreenStateChange (boolean isOn)
    {
       // isScreenOn is updated even before initialize, so the first events after it start with the
       // right screen state.
       isScreenOn = isOn;  
       
       if (bInitialized)
       {
         // Screen off cancels the pending replay and stops speech; screen on schedules
         // speakScreenOn 500 ms later.
         if (!isScreenOn)
         {
            cancelPendingMessage(MESSAGE_SPEAK_SCREEN_ON);
            
            speechClient.stop(10000);
         }
         else
            scheduleDeferredMessage(MESSAGE_SPEAK_SCREEN_ON);
      }
    }
    
    private void speakScreenOn ()
    {
       // Replays the last window announcement; nothing is spoken if no window change has been seen
       // yet.
       if (lastWindowFocusEvent != null)
          handleWindowMessage(lastWindowFocusEvent);
    }
    
    /**
     * Checks whether the event has text or a valid item index
     */
    private boolean isValidAccessibilityEvent (AccessibilityEvent event)
    {
        // An event counts as valid when it has joined text, even "", or else a current item index
        // other than -1.
        boolean result = false;
        
        if (event != null)
        {
           String eventText = getAllTextFromEvent(event);
           result = (eventText != null);
           
           // If we don't have speakable text.. Make sure it is a valid control!
           if (!result)
           {
              result = (event.getCurrentItemIndex() != -1);
           }
        }
        
        return result;
    }
    
    /**
     * Clone AccessibilityEvent
     * Note: Records are not copied
     */
    private AccessibilityEvent cloneEvent (AccessibilityEvent event)
    {
       // Copies the event fields one by one into a fresh event; records are not copied, the text
       // list is refilled with the same CharSequence objects, and the to-index is copied only from
       // API 14.
       AccessibilityEvent clone = AccessibilityEvent.obtain();
       
       clone.setAddedCount(event.getAddedCount());
       clone.setBeforeText(event.getBeforeText());
       clone.setChecked(event.isChecked());
       clone.setClassName(event.getClassName());
       clone.setContentDescription(event.getContentDescription());
       clone.setCurrentItemIndex(event.getCurrentItemIndex());
       clone.setEventTime(event.getEventTime());
       clone.setEventType(event.getEventType());
       clone.setEnabled(event.isEnabled());
       clone.setFromIndex(event.getFromIndex());
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
          clone.setToIndex(event.getToIndex());
       
       clone.setFullScreen(event.isFullScreen());
       clone.setItemCount(event.getItemCount());
       clone.setPackageName(event.getPackageName());
       clone.setParcelableData(event.getParcelableData());
       clone.setPassword(event.isPassword());
       clone.setRemovedCount(event.getRemovedCount());
       clone.getText().clear();
       clone.getText().addAll(event.getText());
       
       return clone;
    }
    
    /**
     * Returns if the accessibility event is a UI
     * event or not.
     * @param event Event to be checked
     * @return True if UI, false otherwise
     */
    private boolean isUIEvent (AccessibilityEvent event)
    {
      // True for every event type except notification state changes.
      return event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
    }
    
    /**
     * Helper method, to handle speak outputs
     */
    private void doSpeak (int priority, String text)
    {
       doSpeak(priority, text, null);
    }
    
    /**
     * Does nothing while speechClient is null; while the licence is invalid it speaks the
     * registration prompt instead of the text and ignores props.
     */
    private void doSpeak (int priority, String text, SpeechClient.Properties props)
    {
       if (speechClient != null)
       {
          if ( !validLicense )
            speechClient.speak(priority, getString(R.string.access_pleaseregister));
          else
            speechClient.speak(priority, text, props);
       }
    }
    
    /**
     * Helper method, to return the keyboard echo
     */
    private KeyboardEcho getKeyboardEcho()
    {
        // The preference is stored as a string: "0" to "3" select none, characters, words, or
        // characters and words, and any other number selects characters and words. A value that is
        // not a number throws, which the caller in handleEditMessage catches.
        KeyboardEcho value = KeyboardEcho.eCharactersAndWords;
        
        if (sharedPreferences != null)
        {
           Integer ival = new Integer(sharedPreferences.getString("access_commonprefs_editingkeyboardecho", "3"));

           switch (ival.intValue())
           {
              case 0: value = KeyboardEcho.eNone; break;
              case 1: value = KeyboardEcho.eCharacters; break;
              case 2: value = KeyboardEcho.eWords; break;
              case 3: value = KeyboardEcho.eCharactersAndWords; break;
              default: value = KeyboardEcho.eCharactersAndWords; break;
           }
        }
        
        return value;
    }

    // Interface ActivationSimpleListener
    @Override
    public void onActivationStatusChanged (boolean isActivated)
    {
       // Deactivation starts the 10-minute expiry once; activation restores the licence at once
       // and removes any pending expiry.
       Log.i("SR", "onActivationStatusChanged: "+isActivated);

       
       if (!isActivated)
       {
          if (!bExpirationTimerSet)
          {
             // Schedule expiration
             Message msg = Message.obtain();
             msg.what = MESSAGE_EXPIRE;
             msg.obj  = MAAccessibilityService.this;
             messageHandler.sendMessageDelayed(msg, EXPIRATION_TIMEOUT);

             bExpirationTimerSet = true;
          }
       }
       else
       {
          validLicense = true;
          // Clear expiration
          messageHandler.removeMessages(MESSAGE_EXPIRE);
       }
    }
    
    // Interface SpeechConnectionListener
    @Override
    public void onSpeechServerConnected ()
    {
       // The welcome message needs both a finished initialize and a fresh onCreate; a speech
       // reconnect later does not repeat it.
       if (bInitialized && bJustCreated)
       {
          speechClient.speak(20, getString(R.string.ma_sr_welcomemessage));
          bJustCreated = false;
       }
    }
    
    // Interface SpeechConnectionListener
    @Override
    public void onSpeechServerLost ()
    {
    }
    
    /**
     * Speaks the clicked word; the event itself is not read here.
     */
    private void notifyItemClicked (AccessibilityEvent event)
    {
       doSpeak(10000, getString(R.string.access_sr_clicked));
    }
    
    /**
     * Handle scrolling events
     */
    private void scheduleScrollEvent (AccessibilityEvent event)
    {
       // Converts the indices to 1-based positions: from 9 and to 14 in a 40-item list become
       // first 10, last 15, count 40. Scroll messages are debounced at 50 ms, so only the last of
       // a rapid burst reaches handleScrollEvent.
       Log.e("EDIT", "scheduleScrollEvent: <"+getAllTextFromEvent(event)+"> "+event.getFromIndex()+" "+event.getToIndex());
       
       // Accept only valid indexes
       if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED)
       {
          // A scroll is kept when either index is 0 or more.
          if (event.getFromIndex() >= 0 || event.getToIndex() >= 0)
          {
             ScrollInfo si = new ScrollInfo();
             
             si.mFirstVisibleItem = event.getFromIndex()+1;
             si.mLastVisibleItem  = event.getToIndex()+1;
             si.mItemCount        = event.getItemCount();
             si.mText             = getAllTextFromEvent(event);
             
             Message msg = Message.obtain();
             msg.what = MESSAGE_SCROLL;
             msg.obj  = si;
             messageHandler.removeMessages(MESSAGE_SCROLL);
             messageHandler.sendMessageDelayed(msg, 50);
          }
       }
    }
    
    /**
     * Maps a value linearly onto a second range, using separate slopes below and above the two
     * defaults so that each default maps to the other. Example: range 0 to 40 with default 20 onto
     * 1.0 to 2.0 with default 1.5; the value 10 gives -0.5 * 0.5 + 1.5 = 1.25 and the value 30
     * gives 1.75.
     */
    private double translateRange (
            double aCustomMin, double aCustomMax, double aCustomValue, double aCustomDefault,
            double aTTSMin,    double aTTSMax,    double aTTSDefault)
    {
        if (aCustomValue >= aCustomDefault)
        {
            double pctCustom = (aCustomValue - aCustomDefault) / (aCustomMax - aCustomDefault);
            return pctCustom * (aTTSMax - aTTSDefault) + aTTSDefault;
        } 
        else 
        {
            double pctCustom = (aCustomValue - aCustomDefault) / (aCustomDefault - aCustomMin);
            return pctCustom * (aTTSDefault - aTTSMin) + aTTSDefault;
        }
    }
    
    private void handleScrollEvent (ScrollInfo si)
    {
        // The default is mItemCount / 2 in integer division, so 41 items give 20; positions near
        // the top lower the rate and positions near the bottom raise it.
        float rate = (float)translateRange(0, si.mItemCount, si.mFirstVisibleItem, si.mItemCount / 2,1.0, 2.0, 1.5);
        
        Log.d("SR", "handleScrollEvent... soundManager.notifyScrollEvent(rate);");
        soundManager.notifyScrollEvent(rate);
        
        // The spoken summary waits 1000 ms and is replaced by each newer scroll, so it is heard
        // only after scrolling pauses, while the sound plays for each debounced scroll.
        messageHandler.removeMessages(MESSAGE_SPEAK_SCROLLINFO);
        
        Message msg = Message.obtain();
        msg.what = MESSAGE_SPEAK_SCROLLINFO;
        msg.obj  = si;
        messageHandler.sendMessageDelayed(msg, 1000);
    }
    
    /**
     * Speaks the event text when present; otherwise builds "showing from" with the first position,
     * plus "to" and the last position when they differ and the last is positive, plus "of" and the
     * count when it is known. Example: 10, 15, 40 give from 10 to 15 of 40.
     */
    private void speakScrollInfo (ScrollInfo si)
    {
       if (si.mText == null)
       {
          String strSpeak;
          
          // A to-index of -1 becomes 0 after the 1-based shift, so in that case only the first
          // position is spoken.
          if ( si.mFirstVisibleItem != si.mLastVisibleItem && si.mLastVisibleItem > 0 )
             strSpeak = getString(R.string.access_sr_showingfrom)+" "+si.mFirstVisibleItem+" "+getString(R.string.access_sr_showingto)+" "+si.mLastVisibleItem;
          else
             strSpeak = getString(R.string.access_sr_showingfrom)+" "+si.mFirstVisibleItem;
          
          if (si.mItemCount > 0)
             strSpeak += " "+getString(R.string.access_generic_of)+" "+si.mItemCount;
          
          doSpeak(20, strSpeak);
       }
       else
       {
          doSpeak(20, si.mText);
       }
    }

    @Override
    public void onBrailleAddTextToCurrentControl(String text, boolean insertAndReplace)
    {
        try
        {
            // Braille input is typed through the input method service; nothing happens when its
            // instance is null.
            MAInputMethodService mais = MAInputMethodService.getInstance();
            
            if (mais != null)
            {
                mais.simulateString(text);
            }
        }
        catch (Exception e)
        {
            Log.e("SR", "Exception onBrailleAddTextToCurrentControl "+e);
        }
    }
    
    @Override
    public void onBrailleConnected()
    {
       // A braille connection change reruns the focus switch so the broadcast or callback matches
       // the current inMA state.
       processSystemFocusSwitch();
    }
    
    @Override
    public void onBrailleDisconnected()
    {
       processSystemFocusSwitch();
    }
    
    /**
     * Handle braille commands by simulating keys
     */
    @Override
    public void onBrailleInvokeCommand(int command, int param)
    {
       // Maps braille command codes to simulated key presses through the input method service;
       // unknown codes are ignored, and all commands are ignored while its instance is null.
       MAInputMethodService mais = MAInputMethodService.getInstance();
       
       Log.e("SR", "onBrailleInvokeCommand: "+command+" "+mais);
       if (mais != null)
       {
          switch (command)
          {
             case 5:
                mais.simulateKey(KeyEvent.KEYCODE_DPAD_CENTER);
                break;
             case 7:
                mais.simulateKey(KeyEvent.KEYCODE_DEL);
                break;
             case 9:
             case 60:
                mais.simulateKey(KeyEvent.KEYCODE_BACK);
                break;
             case 14:
                mais.simulateKey(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
             case 15:
                mais.simulateKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
             case 16:
                mais.simulateKey(KeyEvent.KEYCODE_DPAD_UP);
                break;
             case 17:
                mais.simulateKey(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
             case 45:
             case 52:
                mais.simulateKey(KeyEvent.KEYCODE_MENU);
                break;
             case 47:
                mais.simulateKey(KeyEvent.KEYCODE_APP_SWITCH);
                break;
             case 93:
                mais.simulateKey(KeyEvent.KEYCODE_CALL);
                break;
             case 94:
                mais.simulateKey(KeyEvent.KEYCODE_ENDCALL);
                break;
             case 130:
                mais.simulateKey(KeyEvent.KEYCODE_HOME);
                break;
             default:
                break;
          }
       }
    }
    
    @Override
    public void onBrailleRefreshContents()
    {
    }
    
    @Override
    public void onBrailleSimulateChar(char ch)
    {
    }
    
    @Override
    public void onBrailleSimulateKey(int keyCode, boolean longPress)
    {
    }
    
    @Override
    public void onBrailleTap(int row, int column)
    {
    }
    
    private void registerAsBrailleCallback()
    {
       // Makes this service the receiver of braille callbacks; the braille client must already
       // exist.
       if (brailleClient != null)
          brailleClient.setCallback(this);
    }
    
    /**
     * Toggling between MA and outside MA
     */
    private void processSystemFocusSwitch()
    {
       // Acts only while braille is enabled. Inside MA it broadcasts a focus notice stamped with
       // the uptime in milliseconds; outside MA it registers this service as the braille callback.
       Log.i("SR", "processSystemFocusSwitch: "+inMA);
       
       try
       {
           if (brailleClient != null && brailleClient.isBrailleEnabled())
           {
               if (inMA)
               {
                   Intent i = new Intent("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_MAFOCUS");
                   i.putExtra("timestamp", SystemClock.uptimeMillis());
                   sendBroadcast(i);
               }
               else registerAsBrailleCallback();
           }
       }
       catch (Exception e)
       {
           Log.e("SR", "processSystemFocusSwitch EXCEPTION: "+e);
       }
    }

    @Override
    public boolean onUnbind(Intent intent) {
       Log.d("SR", "Turning off accessibility service.");
       return super.onUnbind(intent);
    }

    /**
     * To know if we are connected or not
     * @return The shared instance of this AccessiblityService
     * or null if none is available
     */
    public static MAAccessibilityService getSharedInstance()
    {
        return getInstance();
    }
    
    @Override
   protected boolean onGesture(int gestureId)
   {
    // Single swipes move the cursor by item or by page, corner swipes run global actions, and the
    // four back-and-forth swipes are consumed with no action. Gestures not listed return false,
    // and so do those whose handling throws before bRet is set.
    boolean bRet = false;
    try
    {
       Log.d("SR", "onGesture");
       
       switch (gestureId)
       {
          case GESTURE_SWIPE_UP:
            cursorManager.movePrevious();
            bRet = true;
            break;
          case GESTURE_SWIPE_DOWN:
            cursorManager.moveNext();
            bRet = true;
            break;
          case GESTURE_SWIPE_LEFT:
            cursorManager.movePreviousPage();
            bRet = true;
            break;
          case GESTURE_SWIPE_RIGHT:
            cursorManager.moveNextPage();
            bRet = true;
            break;
          case GESTURE_SWIPE_LEFT_AND_RIGHT:
            bRet = true;
            break;
          case GESTURE_SWIPE_RIGHT_AND_LEFT:
             bRet = true;
            break;
          case GESTURE_SWIPE_UP_AND_DOWN:
             bRet = true;
            break;
          case GESTURE_SWIPE_DOWN_AND_UP:
             bRet = true;
            break;
          case GESTURE_SWIPE_UP_AND_LEFT:
            performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
            bRet = true;
            break;
          case GESTURE_SWIPE_UP_AND_RIGHT:
            performGlobalAction(GLOBAL_ACTION_RECENTS);
            bRet = true;
            break;
          case GESTURE_SWIPE_DOWN_AND_LEFT:
            performGlobalAction(GLOBAL_ACTION_BACK);
            bRet = true;
            break;
          case GESTURE_SWIPE_DOWN_AND_RIGHT:
            performGlobalAction(GLOBAL_ACTION_HOME);
            bRet = true;
            break;
       }
    }
    catch (Exception e)
    {
       Log.e("SR", "Exception: "+e);
    }

    return bRet;
   }

}
