/*
 * A ListActivity base class that adds an accessibility layer (UI manager, accessibility utility,
 * speech, braille and quick menu) to the activity lifecycle and offers protected Activity* hook
 * methods for subclasses to override. onCreate builds the UI manager and a handler, runs
 * ActivityPreInitialize, and then creates and starts the utility with this activity as its owner.
 * The initialization callbacks, lifecycle methods and quick-menu callbacks first call the utility
 * and UI manager and then the matching hook, and many of them catch exceptions and add them to the
 * crash log. When the window gains focus, speaking of the window contents is put off by a delayed
 * handler message, which pause, stop and focus loss cancel.
 */
package es.cylatro.android.lib.accessibility.activity;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.accessibility.AccessibilityEvent;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

public class AccessibleListActivity extends ListActivity implements AccessibilityInitializationListener, AccessibleQuickMenuListener, AccessibleActivity {

    /**
     * Handler message code for the delayed speaking of the window contents; removeMessages uses
     * the same code to cancel a pending request.
     */
    private static final int MESSAGE_SPEAK_WINDOW = 1;
    /**
     * Delay in milliseconds between gaining window focus and speaking the window, so focus that is
     * lost again within this time cancels the speech before it starts.
     */
    private static final int SPEAK_WINDOW_TIMEOUT = 500;
    
    protected AccessibleActivityUIManager uiManager = null;
    protected AccessibleActivityUtil accessibleActivityUtil = null;
    
    /**
     * Read only once, when onCreate starts the utility, so a subclass must set it from
     * ActivityPreInitialize for it to take effect; the icon field below follows the same rule.
     */
    private boolean extraInitialization = false;
    private int initializationIcon = R.drawable.icon;
    
    /**
     * Focus value from the previous onWindowFocusChanged call, so only a change from unfocused to
     * focused hides the notification bar and schedules speech.
     */
    private boolean prevFocus = false;
    
    private Handler mHandler = null;
    
    /**
     * Records whether the quick menu was showing when focus was lost; if it was, regaining focus
     * does not stop the current speech.
     */
    private boolean wasShowingQuickMenu = false;
        
    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        try {
        
            // Created first so the setters that forward to uiManager can already be used from
            // ActivityPreInitialize.
            uiManager = new AccessibleActivityUIManager(this);
            
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MESSAGE_SPEAK_WINDOW:
                            handleSpeakWindow();
                            break;
                    }
                }
            };
            
                // The subclass hook runs before the utility exists, so any icon or
                // extra-initialization flag it sets is passed to startActivity below.
                ActivityPreInitialize();
            accessibleActivityUtil = new AccessibleActivityUtil(this);
            accessibleActivityUtil.startActivity(initializationIcon, extraInitialization);
            // The UI manager gets the utility only after the utility has started.
            uiManager.setActivityUtil(accessibleActivityUtil);
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
            // Any failure during setup closes the activity, because the later callbacks
            // dereference uiManager and accessibleActivityUtil.
            finish();
        }
    }

    /**
     * These configuration setters forward to uiManager, which exists only once onCreate has begun,
     * so call them from ActivityPreInitialize or later.
     */
    protected void addConfigurationPage(int pageId) {
        uiManager.addConfigurationPage(pageId);
    }

    protected void setShowAbout(boolean show) {
        uiManager.setShowAbout(show);
    }
    
    protected void setEulaAcceptedKey(String key) {
        uiManager.setEulaAcceptedKey(key);
    }

    protected void setSettingsFlags(int flags) {
        uiManager.setSettingsFlags(flags);
    }
    
    protected void setExtraInitialization(boolean extraInit) {
        extraInitialization = extraInit;
    }
    
    protected void setInitializationIcon(int iconId) {
        initializationIcon = iconId;
    }

    protected void setQuickMenuDisabled(boolean disable) {
        uiManager.setQuickMenuDisabled(disable);
    }
    
    @Override
    public void onDestroy() {
        // Subclass cleanup has its own try block, so a failure there still lets the UI manager and
        // the utility shut down.
        try {
            ActivityDestroy();
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
        
        try {
            uiManager.onDestroy();
            accessibleActivityUtil.stopActivity();
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
        super.onDestroy();
    }
    
    /**
     * Runs the subclass's extra initialization; on failure it also cancels the utility's
     * initialization, not just logs the error.
     */
    public void OnInitializeProgress() {
        try {
            ActivityPerformExtraInitialization();
        } catch (Exception e) {
            Log.e("EDIT", "OnInitializeProgress EXCEPTION: " + e);
            accessibleActivityUtil.cancelInitialization();
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }

    /**
     * The subclass UI is built before the utility configures its components and preferences, and
     * this activity is registered as quick-menu listener before the EULA dialog appears; any
     * exception finishes the activity.
     */
    public void OnInitializeComplete() {
        try {
            ActivityBuildUI();
            accessibleActivityUtil.configureBasicComponents();
            accessibleActivityUtil.configurePreferences(null);
            accessibleActivityUtil.getAccessibilityInputManager().setQuickMenuListener(this, this);
            if (!ActivityUIReady()) {
            
            }
            uiManager.showEulaDialog();
        } catch (Exception e) {
            Log.e("EDIT", "OnInitializeComplete EXCEPTION: " + e);
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
            finish();
        }
    }
    
    public void onStart() {
        try {
            super.onStart();
            uiManager.onStart();
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }

    public void onStop() {
        try {
            super.onStop();
            uiManager.onStop();
            // Drops a pending window-speech request so nothing is spoken after the activity leaves
            // the screen; onPause does the same.
            mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }
    
    public void onPause() {
        try {
            super.onPause();
            mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }
    
    /**
     * A cancelled initialization closes the activity.
     */
    public void OnInitializeCancel() {
        finish();
    }
    
    public void onQuickMenuDismissed() {
        
    }
    
    /**
     * The id is offered to the utility first and then to the UI manager, and the first one that
     * returns true ends dispatch; the subclass hook sees the id only when neither handled it or
     * when either threw, and such an exception is logged first.
     */
    public void onQuickMenuOptionSelected(int id) {
        boolean handled = false;
        boolean crash = false;
        Exception ex = null;
        try {
            handled = accessibleActivityUtil.onQuickMenuOptionSelected(id); 
            if (!handled) {
                handled = uiManager.onQuickMenuOptionSelected(id);
            }
            if (handled) {
                return;
            }
        } catch (Exception e) {
            ex = e;
            crash = true;
        }
        
        if (crash) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, ex);
        }
        
        try {
            ActivityQuickMenuOptionSelected(id);
        } catch (Exception e) {
        }
    }
    
    /**
     * QuickMenu is about to be shown.
     */
    public boolean onQuickMenuShow(AccessibleOptionsMenu menu) {
        // Stays false when the quick menu is disabled or an exception occurs; otherwise the
        // subclass may veto first and the UI manager second, and ActivityQuickMenuShowEnd runs
        // only when both agreed.
        boolean show = false;
        try {
            if (!uiManager.isQuickMenuDisabled()) {
                show = ActivityQuickMenuShow(menu);
                if (show) {
                    show = uiManager.onQuickMenuShow(menu);
                }
                if (show) {
                    ActivityQuickMenuShowEnd(menu);
                }
            }
        } catch (Exception e) {
            Log.e("EDIT", "onQuickMenuShow EXCEPTION " + e);
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
        
        return show;
    }
    
    /**
     * These getters forward to the utility, so they are usable only after onCreate has created it.
     */
    protected MANotificationClient getNotificationClient() {
        return accessibleActivityUtil.getNotificationClient();
    }
    
    public AccessibilityInputManager getAccessibilityInputManager() {
        return accessibleActivityUtil.getAccessibilityInputManager();
    }

    public SharedPreferences getSharedPreferences() {
        return accessibleActivityUtil.getSharedPreferences();
    }
    
    public SpeechClient getSpeechClient() {
        return accessibleActivityUtil.getSpeechClient();
    }

    public BrailleClient getBrailleClient() {
        return accessibleActivityUtil.getBrailleClient();
    }
    
    public TextProcessor getTextProcessor() {
        return accessibleActivityUtil.getTextProcessor();
    }
    
    public AccessibleActivityUtil getAccessibleActivityUtil() {
        return accessibleActivityUtil;
    }
    
    public SoundManager getSoundManager() {
        return accessibleActivityUtil.getSoundManager();
    }
    
    public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
        ActivitySharedPreferenceChanged(sharedPreferences, key);
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }
    
    /**
     * The Activity* hooks below have empty or fixed default bodies for subclasses to override;
     * ActivityQuickMenuShow allows the menu by default.
     */
    protected void ActivityPreInitialize() {
        
    }
            
    protected void ActivityBuildUI() {
        
    }
    
    protected boolean ActivityUIReady() {
        return false;
    }
        
    protected void ActivityPerformExtraInitialization() {
        
    }
    
    protected void ActivityQuickMenuOptionSelected(int viewId) {
        
    }

    protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu menu) {
        return true;
    }
        
    protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu menu) {
        
    }
    
    protected void ActivityDestroy() {
        
    }
    
    protected void ActivitySharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            
    }
    
    /**
     * The default returns the result of isNonMASystemAccessibilityTouchActive; when called from
     * handleSpeakWindow, a true result suppresses speaking the activity contents.
     */
    protected boolean ActivityFocusChanged(boolean hasFocus) {
        return AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext());
    }
    
    public void onNotificationServiceConnected() {
        
    }
    public void onNotificationServiceDisconnected() {
        
    }
    
    /**
     * If no activity matches, an explicit intent is retried once with its class name moved into
     * this application's package; intents without a component are not retried, and setClassName
     * changes the caller's intent object.
     */
    @Override
        public void startActivity(Intent intent) {
        boolean retry = false;
        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            retry = true;
        }
        
        if (retry == true) {
            try {
                ComponentName component = intent.getComponent();
                if (component != null) {
                    intent.setClassName(getApplicationContext().getPackageName(), component.getClassName());
                    super.startActivity(intent);
                }
            } catch (Exception e) {
                AccessibilityApplicationBase.contextAddToCrashLog(this, e);
            }
        }
    }
    
    /**
     * Same retry as startActivity, keeping the request code.
     */
    @Override
        public void startActivityForResult(Intent intent, int requestCode) {
        boolean retry = false;
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            retry = true;
        }
        
        if (retry == true) {
            try {
                ComponentName component = intent.getComponent();
                if (component != null) {
                    intent.setClassName(getApplicationContext().getPackageName(), component.getClassName());
                    super.startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                AccessibilityApplicationBase.contextAddToCrashLog(this, e);
            }
        }
    }
    
    /**
     * The search key is used to repeat speech: current speech is stopped and the focused view is
     * spoken again; returning false means no search UI is started.
     */
    @Override
        public boolean onSearchRequested() {
        try {
            SpeechClient speechClient = getSpeechClient();
            if (speechClient != null) {
                speechClient.stop(20);
                final AccessibleView view = getAccessibilityInputManager().getAccessibleViewWithFocus(null);
                if (view != null) {
                    view.speak(20);
                }
            }
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
        return false;
    }
  
    /**
     * Runs from the delayed handler message; the hook receives true here, and the activity
     * contents are spoken only when the hook returns false.
     */
    private void handleSpeakWindow() {
        try {
            if(!this.ActivityFocusChanged(true)) {
                uiManager.speakActivityContents(true);
            }
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            // The notification bar is hidden only on Jelly Bean (API 16) and later, and only when
            // focus changes from lost to gained.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if ((hasFocus) && (!prevFocus)) {
                    accessibleActivityUtil.hideNotificationBar();
                }
            }

            super.onWindowFocusChanged(hasFocus);

            // Example: focus is lost while the quick menu is open, so wasShowingQuickMenu becomes
            // true; on regaining focus speech is not stopped, the flag is cleared, and any pending
            // request is replaced by a new one that fires 500 ms later.
            if ((hasFocus) && (!prevFocus)) {
                if (!wasShowingQuickMenu) {
                    accessibleActivityUtil.getSpeechClient().stop(10);
                }
                wasShowingQuickMenu = false;
                mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
                Message msg = Message.obtain();
                msg.what = MESSAGE_SPEAK_WINDOW;
                msg.obj = this;
                mHandler.sendMessageDelayed(msg, SPEAK_WINDOW_TIMEOUT);
            } else if (!hasFocus) {
                mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
                wasShowingQuickMenu = accessibleActivityUtil.getAccessibilityInputManager().isShowingQuickMenu();
                // On gaining focus this is called later from handleSpeakWindow
                try {
                    ActivityFocusChanged(hasFocus);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
        // Updated even after a logged exception, so the next call compares against this call's
        // value.
        prevFocus = hasFocus;
        
    }
    
    /**
     * The platform volume stream and the input manager's stream are set to the same value.
     */
    public void setVolControlStream(int streamType) {
        try {
            super.setVolumeControlStream(streamType);
            accessibleActivityUtil.getAccessibilityInputManager().setVolumeControlStream(streamType);
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }
        
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }
    
    /**
     * The menu key opens the quick menu instead; returning false keeps the standard options menu
     * from appearing.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        accessibleActivityUtil.getAccessibilityInputManager().showQuickMenu();
        return false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because the utility stays null if onCreate failed before creating it.
        if (accessibleActivityUtil != null) {
            accessibleActivityUtil.refreshLicenseTimer();
        }
    }
    
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // The library's own event population comes first; the framework's is used only when it
        // returns false.
        if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(this, event)) {
            return true;
        }
        
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Retrieves the accessible activity UI manager.
     * 
     * @return The accessible activity UI manager.
     */
    @Override
    public AccessibleActivityUIManager getActivityUIManager() {
        return uiManager;
    }
}
