package es.cylatro.android.lib.accessibility.activity;

import android.app.Activity;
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

/**
 * This is the main activity with double tap support and Quick Menu support.
 *
 */
public class AccessibleStandardActivity extends Activity implements AccessibilityInitializationListener, AccessibleQuickMenuListener,
        AccessibleActivity {

    /**
     * Delay in milliseconds between gaining window focus and speaking the window contents (500
     * ms).
     */
    private static final int SPEAK_WINDOW_TIMEOUT = 500;

    /**
     * Message to request the window contents to be spoken.
     */
    private static final int MESSAGE_SPEAK_WINDOW = 1;

    /**
     * The {@link AccessibleActivityUIManager} that actually handles all user interface management. An activity should not derive from it.
     */
    protected AccessibleActivityUIManager uiManager = null;

    /**
     * An {@link AccessibleActivityUtil} to perform several operation independent from the Activity base class.
     */
    protected AccessibleActivityUtil accessibleActivityUtil = null;

    /**
     * Whether this Activity requires some extra initialization to start. If it's true, the method {@link #ActivityPerformExtraInitialization()}
     * will be called later, down the Activity life-cycle.
     */
    private boolean extraInitialization = false;

    /**
     * A custom icon that will be shown in the initialization dialog
     */
    private int initializationIcon = R.drawable.icon;

    /**
     * Previous focus state
     */
    private boolean prevFocus = false;

    /**
     * Handler to allow delayed message processing
     */
    private Handler mHandler = null;

    /**
     * Whether the quick menu was showing on the last call to onWindowFocusChanged(false).
     */
    private boolean wasShowingQuickMenu = false;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate must run first, before any failure path can call finish.
        super.onCreate(savedInstanceState);

        try {
            /*
             * Create the User Interface Manager.
             */
            this.uiManager = new AccessibleActivityUIManager(this);

            /*
             * Initializes the handler.
             */
            this.mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MESSAGE_SPEAK_WINDOW:
                            // Messages are handled on the thread that created this Handler, the
                            // main thread in onCreate, so UI-manager speech calls stay on that
                            // thread.
                            handleSpeakWindow();
                            break;
                    }
                }
            };

            /*
             * Lets the subclass prepare itself before the initialization.
             */
            ActivityPreInitialize();

            /*
             * Instantiates the AccessibleActivityUtil to actually handle Accessibility.
             */
            this.accessibleActivityUtil = new AccessibleActivityUtil(this);

            /*
             * Starts the accessibility initialization.
             */
            this.accessibleActivityUtil.startActivity(this.initializationIcon, this.extraInitialization);

            /*
             * Set the Accessible Activity Util in the UI manager.
             */
            this.uiManager.setActivityUtil(this.accessibleActivityUtil);

        } catch (Exception e) {
            // Any failure in setup leaves uiManager or accessibleActivityUtil possibly null. The
            // activity is therefore finished instead of kept.
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
            // We will not be able to continue with this activity very likely
            this.finish();
        }
    }

    /**
     * Adds a new page for the settings.
     *
     * @param page The page to add to the settings activity
     */
    protected void addConfigurationPage(int page) {
        // uiManager is created in onCreate, so this must be called from ActivityPreInitialize or
        // later.
        this.uiManager.addConfigurationPage(page);
    }

    /**
     * Sets whether the about dialog is shown depending on the given boolean.
     */
    protected void setShowAbout(boolean flag) {
        this.uiManager.setShowAbout(flag);
    }

    /**
     * Sets the eulaaccepted preference to the given string
     *
     * @param key The preference key for the accepted EULA
     */
    protected void setEulaAcceptedKey(String key) {
        this.uiManager.setEulaAcceptedKey(key);
    }

    /**
     * Adds flags for the settings activity
     *
     * @param flags Additional flags for the settings activity
     */
    protected void setSettingsFlags(int flags) {
        this.uiManager.setSettingsFlags(flags);
    }

    /**
     * Sets whether we should perform extra initialization in the activity during startup
     */
    protected void setExtraInitialization(boolean flag) {
        // Takes effect only if called before startActivity in onCreate, which means from
        // ActivityPreInitialize.
        this.extraInitialization = flag;
    }

    /**
     * Sets the initialization icon
     */
    protected void setInitializationIcon(int icon) {
        // Like setExtraInitialization, this is read once when initialization starts.
        this.initializationIcon = icon;
    }

    /**
     * Sets whether the Quick Menu is disabled for this activity
     */
    protected void setQuickMenuDisabled(boolean flag) {
        this.uiManager.setQuickMenuDisabled(flag);
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The subclass hook runs in its own try block, so its failure cannot stop the library
        // teardown below.
        try {
            ActivityDestroy();
        } catch (Exception e) {
            // A hook failure is only logged here. Teardown below continues regardless.
            Log.e("EDIT", "ActivityDestroy EXCEPTION: " + e);
        }

        // The UI manager is torn down before the initialization process is stopped.
        try {
            /*
             * Destroys the UI manager
             */
            this.uiManager.onDestroy();

            /*
             * Stops the initialization process
             */
            this.accessibleActivityUtil.stopActivity();
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
        // super.onDestroy is called even if teardown threw, as the platform requires.
        super.onDestroy();

    }

    /**
     * @see es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener#OnInitializeProgress()
     */
    public void OnInitializeProgress() {
        try {
            ActivityPerformExtraInitialization();
        } catch (Exception e) {
            // Cancel the initialization instead of finishing the activity
            Log.e("EDIT", "ActivityPerformExtraInitialization EXCEPTION: " + e);
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
            // A failure in extra initialization cancels it rather than finishing here. The cancel
            // path is expected to reach OnInitializeCancel, which finishes the activity.
            this.accessibleActivityUtil.cancelInitialization();
        }
    }

    /**
     * @see es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener#OnInitializeComplete()
     */
    public void OnInitializeComplete() {
        // Order matters: the UI is built, then components and preferences are configured, then the
        // listener is set, then the EULA dialog is shown. Configuration acts on the views that
        // ActivityBuildUI created.
        try {
            /*
             * Build the UI.
             */
            ActivityBuildUI();

            /**
             * Configure the basic components.
             */
            this.accessibleActivityUtil.configureBasicComponents();

            /**
             * Configure the preferences.
             */
            this.accessibleActivityUtil.configurePreferences(null);

            /*
             * Sets as the Quick Menu listener the current activity. It's important call ActivityQuickMenu* methods first and the call the handling
             * of the base class to let the subclass modify the opções for the menu.
             */
            this.accessibleActivityUtil.getAccessibilityInputManager().setQuickMenuListener(this, this);

            if (!ActivityUIReady()) {
                // The result is not acted upon; the EULA dialog is shown anyway.
            }

            /*
             * Shows the EULA dialog.
             */
            this.uiManager.showEulaDialog();
        } catch (Exception e) {
            Log.e("EDIT", "ActivityBuildUI EXCEPTION: " + e);
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
            // We will not be able to continue with this activity very likely
            this.finish();
        }
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        try {
            // super.onStart stays inside the try block, so an exception there is logged and not
            // thrown.
            super.onStart();

            /*
             * Notifies the UI manager.
             */
            this.uiManager.onStart();
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        try {
            super.onStop();

            this.uiManager.onStop();

            /*
             * Removes any messages in the handler queue
             */
            this.mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            /*
             * Removes any messages in the handler queue
             */
            this.mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);

        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }

    /**
     * @see es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener#OnInitializeCancel()
     */
    public void OnInitializeCancel() {
        // Nothing can be done, so just finish the activity
        this.finish();
    }

    /**
     * @see es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener#onQuickMenuDismissed()
     */
    public void onQuickMenuDismissed() {
    }

    /**
     * @see es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener#onQuickMenuOptionSelected(int)
     */
    public void onQuickMenuOptionSelected(int optionId) {
        /*
         * First serve this to the AccessibleActivityUtil, which will handle any option that is not base (exit, settings...) If nothing is done there
         * afterwards we should take action (usually defaults for Quick Menu options when we don't want to do anything in a method that inherits this
         * class
         */

        /*
         * Lets the Accessible Activity Util handle the options
         */
        try {
            // Options are offered in a fixed order: the util first (base options such as exit and
            // settings), then the UI manager, then the subclass hook. The first handler that
            // returns true stops the chain.
            if (this.accessibleActivityUtil.onQuickMenuOptionSelected(optionId)) {
                return;
            }
            /*
             * And then we call the options handling of the AccessibleActivityUIManager
             */
            if (this.uiManager.onQuickMenuOptionSelected(optionId)) {
                return;
            }
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }

        /*
         * Finally we let the activity perform anything that it needs to do
         */
        try {
            // Reached only when neither the util nor the UI manager claimed the option, or when
            // either of them threw.
            ActivityQuickMenuOptionSelected(optionId);
        } catch (Exception e) {
            Log.e("EDIT", "ActivityQuickMenuOptionSelected EXCEPTION: " + e);
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }

    }

    /**
     * @see es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener#onQuickMenuShow(es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu)
     */
    public boolean onQuickMenuShow(AccessibleOptionsMenu menu) {
        try {

            /*
             * If the quick menu is disabled, we do no accept showing it.
             */
            if (uiManager.isQuickMenuDisabled()) {
                return false;
            }

        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }

        /*
         * Lets the activity modify the menu if needed
         */
        try {
            // The subclass fills the menu first, then the UI manager changes it.
            // ActivityQuickMenuShowEnd runs only when both accept, so it sees the final menu.
            if (ActivityQuickMenuShow(menu)) {
                /*
                 * Then the AccessibleActivityUIManager modifies the menu
                 */
                if (this.uiManager.onQuickMenuShow(menu)) {
                    ActivityQuickMenuShowEnd(menu);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("EDIT", "ActivityQuickMenuShow EXCEPTION: " + e);
            // The exception is only logged, and the method returns true.
            return true;
        }
    }

    /*
     * * * * * Notifications methods access * * * * *
     */

    /**
     * Gets a {@link MANotificationClient} associated with the connection of this activity.
     *
     * @return A {@link MANotificationClient} associated with the connection of this activity.
     */
    protected MANotificationClient getNotificationClient() {
        // accessibleActivityUtil is null until onCreate has created it, so these getters must not
        // be called earlier.
        return this.accessibleActivityUtil.getNotificationClient();
    }

    /*
     * * * * * Getters for hidden variables * * * * *
     */

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#getAccessibilityInputManager()
     */
    public AccessibilityInputManager getAccessibilityInputManager() {
        return this.accessibleActivityUtil.getAccessibilityInputManager();
    }

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#getSharedPreferences()
     */
    public SharedPreferences getSharedPreferences() {
        return this.accessibleActivityUtil.getSharedPreferences();
    }

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#getSpeechClient()
     */
    public SpeechClient getSpeechClient() {
        return this.accessibleActivityUtil.getSpeechClient();
    }

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#getBrailleClient()
     */
    public BrailleClient getBrailleClient() {
        return this.accessibleActivityUtil.getBrailleClient();
    }

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#getTextProcessor()
     */
    public TextProcessor getTextProcessor() {
        return this.accessibleActivityUtil.getTextProcessor();
    }

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#getAccessibleActivityUtil()
     */
    public AccessibleActivityUtil getAccessibleActivityUtil() {
        return this.accessibleActivityUtil;
    }

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#getSoundManager()
     */
    public SoundManager getSoundManager() {
        return this.accessibleActivityUtil.getSoundManager();
    }

    /**
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#onHandleSharedPreferenceChanged(android.content.SharedPreferences,
     * java.lang.String)
     */
    public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        /*
         * Let the activity do whatever it needs
         */
        try {
            // Subclass errors are logged and kept inside this method. A failing hook cannot break
            // preference change handling in the caller.
            ActivitySharedPreferenceChanged(sharedPreferences, key);
        } catch (Exception e) {
            Log.e("EDIT", "ActivitySharedPreferenceChanged EXCEPTION: " + e);
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#onNotificationServiceConnected()
     */
    public void onNotificationServiceConnected() {
    }

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#onNotificationServiceDisconnected()
     */
    public void onNotificationServiceDisconnected() {
    }

    /**
     * This is a hook for activities to perform some essential tasks before the initialization of the User Interface, like initializing some of the
     * library fields needed.
     */
    protected void ActivityPreInitialize() {
        // To be overriden.
    }

    /**
     * This is a hook for activities derived from this to actually perform the building (and general initialization) of the User Interface of the
     * Activity.
     * <p>
     * Please, note that this method will be called after the initialization has completed, just before the basic components and preferences are
     * configured and the EULA dialog is shown.
     * </p>
     */
    protected void ActivityBuildUI() {
    }

    /**
     * This is a hook for activities to indicate whether the User Interface was created successfully or not. Please, note that no exceptions are
     * expected in this method, and it is preferable to just return false.
     *
     * @return True if the UI was created successfully, false otherwise.
     */
    protected boolean ActivityUIReady() {
        // The default reports the UI as not ready. Subclasses override this to report success.
        return false;
    }

    /**
     * This is a method to be overriden by activities if they need to perform extra initialization that will take a lot of time. When the
     * initialization has finalized, the method {@link #OnInitializeComplete()} will be called.
     *
     * @see #extraInitialization
     *
     * @see #ActivityBuildUI()
     */
    protected void ActivityPerformExtraInitialization() {
        // To be overriden.
    }

    /**
     * Hook for performing Activity-specific tasks when a Quick Menu option has been selected. This will be called only if neither the
     * {@link AccessibleActivityUtil} nor {@link AccessibleActivityUIManager#onQuickMenuOptionSelected(int)} handled the option.
     */
    protected void ActivityQuickMenuOptionSelected(int optionId) {
        // To be overriden.
    }

    /**
     * Hook for performing Activity-specific tasks when the user wishes to show the Quick Menu. Please, note that a previous call to the property
     * {@link AccessibleActivityUIManager#isQuickMenuDisabled}() has been performed, while a next call to
     * {@link AccessibleActivityUIManager#onQuickMenuShow(AccessibleOptionsMenu)} is expected. Therefore, this method is exclusively meant to
     * instantiate a menu with one or more {@link AccessibleOptionsMenu} instances added to it.
     *
     * @param quickMenu The quickMenu being shown.
     * @return True to go on building the menu, false to not show it.
     */
    protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
        // The default accepts showing the menu without adding options.
        return true;
    }

    /**
     * This is an activity hook called after the menu has been built. It can be overriden for changing options that have been modified in
     * ActivityQuickMenuShow().
     */
    protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu menu) {
        // Just to be overriden.
    }

    /**
     * Prepare to close the current activity
     */
    protected void ActivityDestroy() {
        // Just to be overriden.
    }

    /**
     * Hook for modifying the shared preferences when they have been set.
     */
    protected void ActivitySharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Just to be overriden
    }

    /**
     * Hook called when the window focus changes.
     *
     * @param f Whether the window has the focus
     * @return True if the window contents should not be spoken
     */
    protected boolean ActivityFocusChanged(boolean f) {
        // Returns true (skip speaking) when a system accessibility touch service other than this
        // library's is active. This avoids two readers speaking the same window.
        return AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.getApplicationContext());
    }

    /**
     * Encapsulation of the startActivity method. If the activity is not found, it retries with the application's own package name and the same
     * class name.
     */
    @Override
    public void startActivity(Intent intent) {
        // An ActivityNotFoundException on the first attempt triggers one retry. The retry keeps
        // the class name but swaps in this application's package name.
        boolean mustRetry = false;
        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            mustRetry = true;
        }
        if (mustRetry) {
            try {
                ComponentName component = intent.getComponent();
                // Only explicit intents can be retried. An implicit intent that is not found is
                // dropped silently.
                if (component != null) {
                    // This changes the caller's Intent in place, so the caller sees the new
                    // component afterwards.
                    intent.setClassName(this.getApplicationContext().getPackageName(), component.getClassName());
                    super.startActivity(intent);
                }
            } catch (Exception e) {
                AccessibilityApplicationBase.contextAddToCrashLog(this, e);
            }
        }
    }

    /**
     * Encapsulation of the startActivityForResult method. If the activity is not found, it retries with the application's own package name and the
     * same class name.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same single retry with this application's package name as startActivity, keeping
        // requestCode.
        boolean mustRetry = false;
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException anfe) {
            mustRetry = true;
        }
        if (mustRetry) {
            try {
                ComponentName component = intent.getComponent();
                if (component != null) {
                    // Changes the caller's Intent in place, as in startActivity.
                    intent.setClassName(this.getApplicationContext().getPackageName(), component.getClassName());
                    super.startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                AccessibilityApplicationBase.contextAddToCrashLog(this, e);
            }
        }
    }

    /**
     * Overrided for speaking the view with the focus when a search is requested.
     */
    @Override
    public boolean onSearchRequested() {
        try {
            SpeechClient mSpeechClient = this.getSpeechClient();
            if (mSpeechClient != null) {
                // Any current speech is cut off before the focused view is spoken, so the two do
                // not overlap.
                mSpeechClient.stop(20);
                // Passing null asks for the view that currently has focus. The view may be null
                // when nothing is focused.
                final AccessibleView view = this.getAccessibilityInputManager().getAccessibleViewWithFocus(null);
                if (view != null) {
                    view.speak(20);
                }
            }
        } catch (Exception e) {
            Log.e("EDIT", "onSearchRequested EXCEPTION: " + e);
            // Errors while speaking the focused view are recorded. The method still returns false.
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
        // Returns false so no search UI opens; the Menu and search keys serve accessibility here.
        return false;
    }

    /**
     * Speaks the activity contents, unless ActivityFocusChanged asks not to
     */
    private void handleSpeakWindow() {
        try {
            // Calling the hook with true lets the subclass veto speaking. By default, speech is
            // vetoed when a system accessibility touch service other than this library's is
            // active.
            if (!ActivityFocusChanged(true)) {
                this.uiManager.speakActivityContents(true);
            }
        } catch (Exception e) {
            Log.e("EDIT", "ActivityFocusChanged EXCEPTION: " + e);
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }

    /**
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Uses the same gain-edge test as below, so the notification bar is hidden once
                // per focus gain. This is limited to API level 16 and above.
                if (hasFocus && !prevFocus) {
                    accessibleActivityUtil.hideNotificationBar();
                }
            }
            super.onWindowFocusChanged(hasFocus);
            // prevFocus filters out repeated onWindowFocusChanged(true) calls. Only a change from
            // unfocused to focused triggers speech.
            if (hasFocus && !prevFocus) { // Only when the focus is gained
                /*
                 * Normally we would want to stop speech whenever we show an activity. But this methodology helps on a situation where we show a Quick
                 * Menu over another activity. When we close the Quick Menu without choosing any options, we return to this same activity, so we
                 * expect for the old speech to go on. However, in different situations (a confirm dialog for example) we wouldn't want this to happen.
                 * In those cases, the subclasses should take care of stopping the speech Client.
                 */
                if (!wasShowingQuickMenu) {
                    // Speech is stopped only when focus returns from something other than the
                    // Quick Menu. Closing the Quick Menu without choosing an option lets the
                    // earlier speech carry on.
                    accessibleActivityUtil.getSpeechClient().stop(10);
                }
                // Reset the flag right after it is read, so a later focus gain from an unrelated
                // window stops speech again.
                wasShowingQuickMenu = false;
                // Drop any pending speak request before queueing a new one. Quick focus toggles
                // then leave at most one MESSAGE_SPEAK_WINDOW in the queue.
                mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
                Message msg = Message.obtain();
                msg.what = MESSAGE_SPEAK_WINDOW;
                // msg.obj is not read by handleMessage; only msg.what selects the action.
                msg.obj = this;
                // Speaking is delayed by SPEAK_WINDOW_TIMEOUT. If focus is lost within that time,
                // the message is removed and nothing is spoken.
                mHandler.sendMessageDelayed(msg, SPEAK_WINDOW_TIMEOUT);
            } else if (!hasFocus) { // Remove the pending message when leaving this window
                // Record whether the Quick Menu caused this focus loss. The next focus gain reads
                // this flag to decide whether to keep the speech that was already playing.
                wasShowingQuickMenu = accessibleActivityUtil.getAccessibilityInputManager().isShowingQuickMenu();
                mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
                try {
                    // The return value is ignored on focus loss; only handleSpeakWindow uses it.
                    // Exceptions from the hook are swallowed here so the focus state still
                    // updates.
                    ActivityFocusChanged(false);
                } catch (Exception e) {
                    // Intentionally do nothing.
                }
            }
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
        // This runs outside the try block, so the focus state is recorded even when handling above
        // threw. The next call then compares against the real previous state.
        prevFocus = hasFocus;
    }

    /**
     * Sets the volume control stream to the given one. It also forces the Activity to send the information to the
     * {@link AccessibilityInputManager}.
     *
     * @param streamType
     */
    public void setVolControlStream(int streamType) {
        try {
            // Sets the platform stream and the input manager's stream together so they stay in
            // step.
            super.setVolumeControlStream(streamType);
            /*
             * Force the InputManager to also set its value
             */
            accessibleActivityUtil.getAccessibilityInputManager().setVolumeControlStream(streamType);
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
    }

    /**
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // No custom handling. The activity relies on the platform's default configuration
        // behaviour.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Overridden for showing the Quick Menu instead of the options menu when the user presses the Menu button in the phone.
     *
     * @param menu The XML provided options menu
     * @return Always false, so the options menu is not shown
     * @see {@link AccessibilityInputManager#showQuickMenu()}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The Menu key opens the Quick Menu. Returning false stops the platform options menu from
        // showing, so both never appear together.
        this.accessibleActivityUtil.getAccessibilityInputManager().showQuickMenu();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards the case where onCreate failed before the util was created and the activity is
        // still resumed before finishing.
        if (this.accessibleActivityUtil != null) {
            this.accessibleActivityUtil.refreshLicenseTimer();
        }

    }

    /**
     * This method gets called whenever an accessibility event fires, and we should populate it, in order to inform any service installed.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // When the library fills in the event itself, the platform's default population is
        // skipped.
        return AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(this, event) ? true : super.dispatchPopulateAccessibilityEvent(event);
    }

    /*
     * (non-Javadoc)
     *
     * @see es.cylatro.android.lib.accessibility.util.AccessibleActivity#getActivityUIManager()
     */
    public AccessibleActivityUIManager getActivityUIManager() {
        return this.uiManager;
    }

}
