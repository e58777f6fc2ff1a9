/*
 * Runs an input method with no framework input view: it shows an accessible virtual keyboard in a
 * transparent full-screen overlay window and gives spoken feedback through a speech client.
 * onCreate builds the message handler, starts the activation listener and builds the overlay
 * window, and onInitializeInterface then runs initialize, which creates the speech and text
 * modules and wires them into the input manager. onWindowShown and onWindowHidden attach and
 * detach the overlay and flip bVisible, which decides whether onKeyDown and onKeyUp handle keys or
 * hand them to the framework. Arrow keys pass through handleNavigationEvent, which can move the
 * cursor by word, sentence or paragraph and queues delayed speech on the handler. doSpeak swaps
 * every utterance for a registration reminder until the activation engine reports a valid license.
 */
package es.cylatro.android.app.ma;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.InputType;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import es.cylatro.android.lib.accessibility.asr.AccessibleASR;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputSimulator;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.text.TextReaderController;
import es.cylatro.android.lib.accessibility.util.StringUtils;
import es.cylatro.android.lib.activation.ActivationSimpleEngine;
import es.cylatro.android.lib.activation.ActivationSimpleListener;

/**
 * The input manager calls back into the simulate, toggle and move methods once initialize
 * registers this object as its input simulator, and the activation engine reports license changes
 * through onActivationStatusChanged.
 */
public class MAInputMethodService extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener, AccessibilityInputSimulator, ActivationSimpleListener
{
	
    // Message names for Handler.
    private static final int MSG_REPORT_STATUS 			= 1;
    /**
     * Both navigation messages are posted only through scheduleNavigationEvent, which first
     * removes any pending message of either kind, so at most one cursor or line announcement is
     * queued at a time.
     */
    private static final int MSG_SPEAKCURRENT_POSITION  = 2;
    private static final int MSG_SPEAKCURRENT_LINE      = 3;
    
    // Class references.
	private static MAAccessibilityService mMAAccessibilityService = null;
	/**
	 * Set in onCreate and cleared in onDestroy, so readers get null outside that span.
	 */
	public static MAInputMethodService thisInstance = null;
    
	// Android system services related.
	private WindowManager mWindowManager = null;
    
	// Main modules of this service.
    private AccessibleASR accessibleASR  = null;
    /**
     * Created in initializeInputUI during onCreate; initialize calls it without a null check, so a
     * null here makes initialize throw, return false and leave bInitialized false.
     */
    private AccessibilityInputManager inputManager = null;
    private SpeechClient speechClient = null;
    private TextProcessor textProcessor = null;
    /**
     * Becomes true only after every step of initialize succeeds, so a failed attempt is retried on
     * the next onInitializeInterface call.
     */
    private boolean bInitialized = false;
    
    // Shared preferences for this service.
    private SharedPreferences sharedPreferences = null;
    
	// Status of this service.
	private boolean bVisible = false;
	
	// Handler for request and postponed events.
	private Handler handler = null;
	
	// Activated status transition.
	private boolean prevReportStatus = false;
	
	// Layout information for the service window.
	private Window mWindow = null;
	/**
	 * Non-null only when initializeInputUI built the window; while it is null, onWindowShown and
	 * onWindowHidden do nothing, so the overlay never appears.
	 */
	private View mDecor = null;
	
	// Context for the navigation method.
	private NavigationType navigationType = NavigationType.eCharacters;
	
	// Variables for license managing.
	private boolean validLicense = false;
	/**
	 * validLicense starts false and changes only in onActivationStatusChanged, so every utterance
	 * is the registration reminder until the engine's first positive report.
	 */
	private ActivationSimpleEngine activationEngine = null;

    // Messenger for the accessibility service.
    private Messenger mAccessibilityServiceMessenger = null;
    
    // Get the static instance.
	public static MAInputMethodService getInstance() 
	{
		// Returns null before onCreate and after onDestroy.
		return thisInstance;
	}
	
    // Initializes the interface of the virtual keyboard.
	private void initializeInputUI()
	{
		// The input manager is created before the window, so it still exists if the reflective
		// window construction below fails.
		try
		{
			// Create the view manager instance.
			inputManager = new AccessibilityInputManager(this);

	        // User theme and activity context.
	        ContextWrapper mContext = new ContextWrapper(this);
	        // The theme is applied to the wrapper context so that the window created from it is
	        // styled as an input method.
	        mContext.setTheme(android.R.style.Theme_InputMethod);
	        
	        // Get the class for constructing the Dialog Window, get a new Window object and set some values.
	        Class<?> clazz = Class.forName("com.android.internal.policy.PhoneWindow");
	        // The platform-internal window class is loaded by name and built through its Context
	        // constructor; a missing class or constructor lands in the catch below.
	        mWindow = (Window)clazz.getConstructor(Context.class).newInstance(mContext);
	        mWindow.setWindowManager(mWindowManager, null, null);
	        // WCallback forwards touch and generic motion events to the input manager and swallows
	        // key events that reach this window.
	        mWindow.setCallback(new WCallback());
	        mWindow.setGravity(Gravity.TOP);
	        
	        // Create the layout parameters and add the input view.
	        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	        mWindow.addContentView(inputManager.getKeyboardOverlayView(), params);
	        // The decor view is the object attached to and detached from the window manager in
	        // onWindowShown and onWindowHidden.
	        mDecor = mWindow.getDecorView();
		}
		catch (Exception e)
		{
			// Both are reset so that a partially built window is never shown.
			mDecor = null;
			mWindow = null;
		}
	}
	
	// Destroys the layout of the application.
	private void destroyInputUI()
	{
		try
		{
			// The decor is removed only while shown, because it is attached to the window manager
			// only between onWindowShown and onWindowHidden.
			if ((bVisible) && (mDecor != null))
			{
				mWindowManager.removeView(mDecor);
				mDecor = null;
			}
		}
		catch (Exception e)
		{
			
		}
	}



	/**
	 * Setup order matters: the handler must exist before any status or navigation message is
	 * posted, and the window manager must be fetched before initializeInputUI passes it to the
	 * window.
	 */
	@Override
	public void onCreate()
	{
		// Load the static instance of this class.
		thisInstance = this;

        // Load the shared instance of the accessibility service.
        mMAAccessibilityService = MAAccessibilityService.getSharedInstance();
        
		try
		{
			// Create the window manager to add the layout to it.
            mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);            

            // Handler for requests and postponed events.
            handler = new Handler()
            {
				@Override
				public void handleMessage(Message msg) 
				{
					switch (msg.what)
					{
						case MSG_REPORT_STATUS:
						{
							Log.i("DEMOIM", "bVisible: " + bVisible + " prevReportStatus:" + prevReportStatus);
							if (bVisible != prevReportStatus)
							{
								prevReportStatus = bVisible;

								if ((speechClient != null) && (inputManager != null))
								{
									speechClient.stop(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD);
									if (bVisible)
									{
										doSpeak(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD, getString(R.string.access_virtualkeyboard_activated));
										inputManager.speakVirtualKeyboardMode();
									}
									else
									{
										doSpeak(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD, getString(R.string.access_virtualkeyboard_deactivated));
									}
								}
							}
							break;
						}
						
						case MSG_SPEAKCURRENT_POSITION:
						{
							speakCurrentPosition();
							break;
						}
                        case MSG_SPEAKCURRENT_LINE:
                        {
                            speakCurrentLine();
                            break;
                        }
					}					
				}
            };

            // Initializes the license engine and the user interface.
            activationEngine = new ActivationSimpleEngine(this);
            activationEngine.startListening(this);
            initializeInputUI();
		}
		catch (Exception e)
		{

		}
		// super.onCreate runs after the try block, so it is reached even when setup throws.
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// The framework teardown runs first, then the static references are cleared so that
		// getInstance returns null.
		super.onDestroy();
		
		// Unregister the static instance of this class and the accessibility service.
		thisInstance = null;
		mMAAccessibilityService = null;
		
		// All shutdown steps share one try block, so an exception from any step, including a null
		// inputManager, skips the steps after it.
		try
		{
			// Destroy the user interface and finalize main modules.
			destroyInputUI();
			inputManager.shutDown();
			if (accessibleASR != null)
			{
				accessibleASR.shutDown();
			}
			if (activationEngine != null)
			{
				activationEngine.stopListening();
			}
			if (speechClient != null)
			{
				speechClient.release();
			}
		}
		catch (Exception e)
		{
			
		}		
	}

	
	
	
    
    /**
     * initialize returns at once when already done, so repeated interface initialization does not
     * rebuild the modules.
     */
    @Override
    public void onInitializeInterface()
    {
    	Log.v("DEMOIM", "onInitializeInterface");
    	initialize();
    }

	@Override
	public View onCreateInputView()
	{
		Log.v("DEMOIM", "onCreateInputView");
		// Returns no framework input view; the keyboard is the overlay window that onWindowShown
		// adds.
		return null;
	}
    
	@Override
	public View onCreateCandidatesView() 
	{
		Log.v("DEMOIM", "onCreateCandicatesView");
		return null;
	}
	
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting)
    {
    	super.onStartInput(attribute, restarting);
    	Log.v("DEMOIM", "onStartInput: " + getCurrentInputConnection() + " " + getCurrentInputBinding());
    	// A new field always starts in character navigation, and any pending speech about the
    	// previous field is cancelled.
    	navigationType = NavigationType.eCharacters;
    	clearNavigationEvents();
    }
    
    @Override
    public void onFinishInput()
    {
    	super.onFinishInput();
    	Log.v("DEMOIM", "onFinishInput");
    }
    
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) 
	{
		super.onStartInputView(attribute, restarting);
		
		try
		{
			Log.v("DEMOIM", "onStartInputView");
			if (inputManager != null)
			{
				// The keyboard is activated first, and then its layout is chosen from the field
				// type.
				inputManager.activateVirtualKeyboard(false);
				// Only the class bits of inputType are kept. For example, TYPE_CLASS_TEXT with a
				// password variation masks to TYPE_CLASS_TEXT and gets QWERTYLowerCase.
				switch (attribute.inputType & InputType.TYPE_MASK_CLASS)
				{
					case InputType.TYPE_CLASS_NUMBER:
					case InputType.TYPE_CLASS_DATETIME:
	                    // Numbers and dates use the numeric keyboard.
						inputManager.getVirtualKeyboard().setCurrentLayoutAndMode(null, "Numeric");
	                    break;
	
	                case InputType.TYPE_CLASS_PHONE:
	                    // Phones also use the numeric keyboard.
	                	inputManager.getVirtualKeyboard().setCurrentLayoutAndMode(null, "Numeric");
	                    break;
	
	                case InputType.TYPE_CLASS_TEXT:
	                    // General text editing uses the alphabetic keyboard.
	                	inputManager.getVirtualKeyboard().setCurrentLayoutAndMode(null, "QWERTYLowerCase");
	                	break;
	
	                // Any other class, including TYPE_NULL (0), gets the same lower-case QWERTY
	                // layout as text.
	                default:
	                	inputManager.getVirtualKeyboard().setCurrentLayoutAndMode(null, "QWERTYLowerCase");
	                    break;
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
    @Override
    public void onFinishInputView(boolean finishingInput)
    {
    	super.onFinishInputView(finishingInput);
    	Log.v("DEMOIM", "onFinishInputView: " + finishingInput);    	
    }
    
    @Override
    public boolean onEvaluateInputViewShown()
    {
    	boolean res = super.onEvaluateInputViewShown();
    	Log.v("DEMOIM", "onEvaluateInputViewShown: " + res);
    	return res;
    }
    
    @Override
    public boolean onEvaluateFullscreenMode()
    {
    	// Fullscreen mode is never used, so the edited application stays visible under the
    	// overlay.
    	return false;
    }
    
    @Override
    public void onBindInput()
    {
    	super.onBindInput();
    	Log.v("DEMOIM", "onBindInput");
    }
    
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd)
    {    	
    	super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
    	Log.v("DEMOIM", "onUpdateSelection: " + newSelStart + " " + newSelEnd + " " + candidatesStart);    	
    }
    
	/**
	 * Keys are handled here only while the overlay is shown; on any exception the key is handed to
	 * the framework.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = true;
		
		try
		{
			if (bVisible == true)
			{
				
				// Do not handle menu events.
				if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
				{
					// Menu presses always go to the framework.
					return super.onKeyDown(keyCode, event);
				}				

				// Dispatch the event to the virtual keyboard and manage navigation events.
				if (	(inputManager != null) && (inputManager.dispatchKeyEvent(event) == true) ||
						(event.getKeyCode() == KeyEvent.KEYCODE_BACK) ||
						(handleNavigationEvent(event) == true))
				{
					res = true;
				}
				else
				{
					res = super.onKeyDown(keyCode, event);
				}
			}
			else
			{
				res = super.onKeyDown(keyCode, event);
			}
			
		}
		catch (Exception e)
		{
			res = super.onKeyDown(keyCode, event);
		}
		
		return res;
	}	
    
	/**
	 * Release mirrors onKeyDown: input manager first, then BACK, then navigation, then the
	 * framework.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean res = true;
		
		try
		{
			// Only handled events when the keyboard is visible.
			if (bVisible == true)
			{
				// Shortcut for menu events.
				if (keyCode == KeyEvent.KEYCODE_MENU)
				{
					return super.onKeyUp(keyCode, event);
				}
				
				// Handle the KeyEvent by dispatching it to main modules.
				if ((inputManager != null) && (inputManager.dispatchKeyEvent(event) == true))
				{
					res = true;
				}
				else
				{
					// Handle the close window.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						// Asks the framework to hide this input method, which leads to the overlay
						// being removed in onWindowHidden.
						requestHideSelf(0);
						res = true;
					}
					else
					{
						if (handleNavigationEvent(event) == true)
						{
							// Report it if it was handled.
							res = true;
						}
						else
						{
							res = super.onKeyUp(keyCode, event);
						}
					}
				}
			}
			else
			{
				res = super.onKeyUp(keyCode, event);
			}
		}
		catch (Exception e)
		{
			res = super.onKeyUp(keyCode, event);
		}
		
		return res;
	}
	
	// Returns the text in the input edit box.
	ExtractedText getText()
	{
		// Returns null when there is no input connection or the request fails, so every caller
		// checks for null.
		ExtractedText res = null;
		
		try
		{
			InputConnection conn = getCurrentInputConnection();
			if (conn != null)
			{
				ExtractedTextRequest request = new ExtractedTextRequest();
				request.flags    		 	 = InputConnection.GET_TEXT_WITH_STYLES;
				// These are hints only; the editor may return less text than asked for.
				request.hintMaxChars     	 = 65535;
				request.hintMaxLines 		 = 65535;
				res = conn.getExtractedText(request, 0);
			}
		}
		catch (Exception e)
		{
			
		}

		return res;
	}

    // Initializes the accessibility interface.
    public boolean initialize()
    {
    	boolean res = true;
    	
    	if (bInitialized == false)
    	{
    		try
    		{
    			// Initialize text processor and synthesizer.
            	textProcessor = new TextProcessor();
                textProcessor.Initialize(this);
    			speechClient  = new SpeechClient(this);
    			// The speech client is connected before it receives the text processor.
    			speechClient.connect();
    			speechClient.setTextProcessor(textProcessor);

                // Load preferences.
    			sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(this);

                // Initialize the main modules.
                accessibleASR    = AccessibleASR.getInstance();
                inputManager.setAccessibleASR(accessibleASR);
                inputManager.setReviewCursorEnabled(false);
                // Review cursor off and virtual keyboard always on are fixed here rather than read
                // from preferences.
                inputManager.setVirtualKeyboardAlwaysOn(true);
                inputManager.setSharedPreferences(sharedPreferences);
                inputManager.setSpeechClient(speechClient);
                // From here on, keyboard actions come back to this service's simulate methods.
                inputManager.setInputSimulator(this);
                                
                // Register for changing-settings. And load all values.
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
                // Calling the listener once with a null key reuses the change path to load the
                // initial values into both modules.
                onSharedPreferenceChanged(sharedPreferences, null);

                bInitialized = true;
                res = true;
            }
            catch (Exception e)
            {
            	Log.e("DEMOIM", "DemoIM EXCEPTION: " + e);
            	res = false;
            }
        }

        return res;
	}
	
    // Shows the keyboard overlay window.
    @Override
    public void onWindowShown()
    {
    	try
    	{
	    	// The guard stops a second addView of a decor that is already attached.
	    	if (bVisible == false)
	    	{
	    		if (mDecor != null)
	    		{
					// Prepare the layout to be added to the window.
					inputManager.resume();
					WindowManager.LayoutParams params = mWindow.getAttributes();
					// TYPE_SYSTEM_ALERT places the overlay above other application windows.
					params.type   	= WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
					params.width  	= WindowManager.LayoutParams.MATCH_PARENT;
					params.height 	= WindowManager.LayoutParams.MATCH_PARENT;
					params.gravity	= Gravity.TOP;
					// FLAG_NOT_FOCUSABLE leaves focus, and with it the input connection, with the
					// edited application, while touches on the overlay still reach WCallback.
					params.flags  	= params.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			        // Fully transparent: the overlay takes touches but shows nothing.
			        params.alpha	= 0.0f;
	
			        // Add the view to the window manager.
					mWindowManager.addView(mDecor, params);
					
					// Set only after addView returns, so a failed add leaves the service marked
					// hidden.
					bVisible = true;

                    // Looked up here: the screen reader may have started after this service.
                    mMAAccessibilityService = MAAccessibilityService.getSharedInstance();
                    if (mMAAccessibilityService != null)
                    {
                        // Screen-reader touch handling is turned off while the overlay is up and
                        // turned back on in onWindowHidden.
                        mMAAccessibilityService.setSRTouch(false);
                    }

					speakVirtualKeyboardStatus();
	    		}
	    	}           		
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
    
    @Override
    public void onWindowHidden() 
    {
    	Log.i("DEMOIM", "onWindowHidden");
    	try
    	{
	    	if (bVisible == true)
	    	{
	    		if (mDecor != null)
	    		{
	    			// Pause comes before removal, mirroring resume before addView in
	    			// onWindowShown.
	    			inputManager.pause();
	    			
			    	// Remove the view from the layout.
				    mWindowManager.removeView(mDecor);
	    			
					// Desactivate the virtual keyboard.
					if (inputManager != null)
					{
						inputManager.deactivateVirtualKeyboard(false);
					}

		    		// Posted before bVisible becomes false, but the report runs 500 ms later and
		    		// so reads the hidden state.
		    		speakVirtualKeyboardStatus();
		    		clearNavigationEvents();
		    		bVisible = false;

                    // Uses the reference fetched in onWindowShown rather than fetching it again.
                    if (mMAAccessibilityService != null)
                    {
                        mMAAccessibilityService.setSRTouch(true);
                    }
	    		}
	    	}    		
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		try
		{
			// Either module may still be null before initialize, so each is checked separately.
			if (speechClient != null)
			{
				speechClient.onHandleSharedPreferenceChanged(sharedPreferences, key);
			}
			
			if (textProcessor != null)
			{
				textProcessor.onHandleSharedPreferenceChanged(sharedPreferences, key);
			}
		}
		catch (Exception e)
		{
			
		}
	}
    
	@Override
	public boolean moveToTop() 
	{
		// Move to the start of the text.
		boolean res = false;
		
		try
		{
			InputConnection conn = getCurrentInputConnection();
			if (conn != null)
			{
				// Collapses the selection to offset 0; true means only that a connection existed,
				// not that the editor applied the change.
				conn.setSelection(0, 0);
				res = true;
			}
		}
		catch (Exception e)
		{
			
		}
		
		return res;
	}
	
	@Override
	public boolean moveToBottom()
	{
		// Only reports whether there is an input connection.
		boolean res = false;
		
		try
		{
			InputConnection conn = getCurrentInputConnection();
			if (conn != null)
			{
				res = true;
			}
		}
		catch (Exception e)
		{
			
		}
		
		return res;
	}
	
	/**
	 * Press and release are sent separately, and each goes through handleNavigationEvent first. In
	 * word, sentence or paragraph mode, left and right move by token and are not sent. Up and down
	 * are still sent and also schedule a line announcement.
	 */
	@Override
	public void simulateKey(int keyCode)
	{
		Log.i("DEMOIM", "simulateKey: " + keyCode);
		try
		{
			InputConnection conn = getCurrentInputConnection();
			if (conn != null)
			{
				KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
				if (handleNavigationEvent(downEvent) == false)
				{
					conn.sendKeyEvent(downEvent);
				}
				else
				{
					Log.i("DEMOIM", "Intercepting down event");
				}
				KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
				if (handleNavigationEvent(upEvent) == false)
				{
					conn.sendKeyEvent(upEvent);
				}
				else
				{
					Log.i("DEMOIM", "Intercepting up event");
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}

	@Override
	public void simulateChar(char c)
	{
		try
		{
			InputConnection conn = getCurrentInputConnection();
			if (conn != null)
			{
				if ((c >= '0') && (c <= '9'))
				{
					// Digits become key presses because KEYCODE_0 to KEYCODE_9 are consecutive.
					// For example, '7' gives KEYCODE_0 + 7, which is KEYCODE_7. Every other
					// character is committed as text.
					simulateKey((c-'0') + KeyEvent.KEYCODE_0);
				}
				else
				{
					simulateString("" + c);				
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
	public void simulateString(String str)
	{
		try
		{
			InputConnection conn = getCurrentInputConnection();
			if (conn != null)
			{
				// A cursor position of 1 puts the cursor just after the committed text.
				conn.commitText(str, 1);
			}
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * Cycles characters, words, sentences, paragraphs and back to characters, and announces the
	 * new mode. Always returns true, even when an exception cuts it short.
	 */
	@Override
	public boolean toggleNavigationMode() 
	{
		Log.i("DEMOIM", "toggleNavigationMode");
		try
		{
			// Priority 20 is used for all editing and navigation speech, so this stop also cuts
			// off a cursor or line announcement in progress.
			speechClient.stop(20);
			
			if (navigationType == NavigationType.eCharacters)
			{
				navigationType = NavigationType.eWords;
			}
			else if (navigationType == NavigationType.eWords)
			{
				navigationType = NavigationType.eSentences;
			}
			else if (navigationType == NavigationType.eSentences)
			{
				navigationType = NavigationType.eParagraphs;
			}
			else
			{
				navigationType = NavigationType.eCharacters;
			}
			
			switch (navigationType)
			{
				case eCharacters:
				{
					doSpeak(20, getString(R.string.access_edit_navitoggle_characters));
					break;
				}
				
				case eWords:
				{
					doSpeak(20, getString(R.string.access_edit_navitoggle_words));
					break;
				}
				
				case eSentences:
				{
					doSpeak(20, getString(R.string.access_edit_navitoggle_sentences));
					break;
				}
				
				case eParagraphs:
				{
					doSpeak(20, getString(R.string.access_edit_navitoggle_paragraphs));
					break;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return true;
	}
	
	public void speakVirtualKeyboardStatus()
	{
		// Removing a pending report first debounces rapid show and hide calls. Since the report
		// speaks only when bVisible differs from the last reported value, a show then hide within
		// 500 ms says nothing.
		handler.removeMessages(MSG_REPORT_STATUS);
		
		Message msg = Message.obtain();
		msg.what = MSG_REPORT_STATUS;
		msg.obj  = this;
		handler.sendMessageDelayed(msg, 500);
	}
	
	/**
	 * Only touch, generic motion and attribute changes do anything; the other callbacks are empty
	 * or decline.
	 */
	private class WCallback implements Window.Callback
	{
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) 
		{
			// Returning true consumes every key event delivered to the overlay window; keys are
			// handled through the service's onKeyDown and onKeyUp.
			return true;
		}

		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent event) 
		{
			return false;
		}

		@Override
		public boolean dispatchPopulateAccessibilityEvent(
				AccessibilityEvent event) 
		{
			return false;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) 
		{
			boolean res = false;
			
			try
			{
				if (inputManager != null)
				{
					res = inputManager.dispatchTouchEvent(event);
				}
			}
			catch (Exception e)
			{
				res = false;
			}
			
			return res;
		}

		@Override
		public boolean dispatchTrackballEvent(MotionEvent event) 
		{
			return false;
		}

		@Override
		public void onActionModeStarted(ActionMode mode) 
		{
			
		}
		
		@Override
		public void onActionModeFinished(ActionMode mode) 
		{
			
		}

		@Override
		public void onAttachedToWindow() 
		{
			
		}

		@Override
		public void onContentChanged() 
		{
			
		}

		@Override
		public boolean onCreatePanelMenu(int featureId, Menu menu) 
		{
			return false;
		}

		@Override
		public View onCreatePanelView(int featureId) 
		{
			return null;
		}

		@Override
		public void onDetachedFromWindow() 
		{
			
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) 
		{
			return false;
		}

		@Override
		public boolean onMenuOpened(int featureId, Menu menu) 
		{
			return false;
		}

		@Override
		public void onPanelClosed(int featureId, Menu menu) 
		{
			
		}

		@Override
		public boolean onPreparePanel(int featureId, View v, Menu menu) 
		{
			return false;
		}

		@Override
		public boolean onSearchRequested()
		{
			return false;
		}
		
		@Override
		public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) 
		{
			try
			{
				if (mDecor != null)
				{
					// mDecor is set when the window is built, before it is attached, so an update
					// that arrives before onWindowShown throws and is dropped by the catch.
					mWindowManager.updateViewLayout(mDecor, attrs);
				}
			}
			catch (Exception e)
			{
				
			}
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) 
		{
			
		}

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback cb)
        {
            return null;
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback cb, int type)
        {
            return null;
        }

        @Override
        public boolean onSearchRequested(android.view.SearchEvent searchEvent)
        {
            return false;
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event)
        {
            boolean res = false;

            try
            {
                if (inputManager != null)
                {
                    res = inputManager.dispatchGenericMotionEvent(event);
                }
            }
            catch (Exception e)
            {
                res = false;
            }

            return res;
        }
    }

    /**
     * The cycle order is coded in toggleNavigationMode, not taken from the declaration order.
     */
    enum NavigationType
    {
    	eCharacters,
    	eWords,
    	eSentences,
    	eParagraphs,
    }
    
	/**
	 * Returns true only for left and right in word, sentence or paragraph mode, on both press and
	 * release, so the editor never sees those keys. Up, down and character-mode left and right
	 * return false and still reach the editor, while speech is scheduled.
	 */
	private boolean handleNavigationEvent(KeyEvent event)
	{
		boolean res = false;
		int keyCode = event.getKeyCode();
		int action  = event.getAction();
		
		try
		{
			// Speak the current line when up or down is released.
			if 		 ((action  == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_DPAD_UP))
			{
				// Speech is stopped before scheduling, so the new announcement does not wait
				// behind the old one.
				speechClient.stop(20);
				scheduleNavigationEvent(MSG_SPEAKCURRENT_LINE);
			}
			else if ((action  == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
			{
				speechClient.stop(20);
				scheduleNavigationEvent(MSG_SPEAKCURRENT_LINE);
			}			
			else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
			{
				speechClient.stop(20);
				
				// In character mode, only speak the current position on release.
				if (navigationType == NavigationType.eCharacters)
				{
					if (action == KeyEvent.ACTION_UP)
					{
						scheduleNavigationEvent(MSG_SPEAKCURRENT_POSITION);
					}
				}
				else
				{
					ExtractedText text = getText();
					if (text != null)
					{
						String editorText = text.text.toString();
						if (action == KeyEvent.ACTION_DOWN)
						{							
							// The new position is computed from selectionEnd on press, and the
							// cursor moves before the release arrives.
							int tokenPos = getNavigationPosition(editorText, text.selectionEnd, (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT));
							// -1 means no token boundary was found. That value also covers
							// character mode and lookup exceptions in getNavigationPosition.
							// Either -1 or the same position leaves the cursor where it is.
							if ((tokenPos != -1) && (tokenPos != text.selectionEnd))
							{
					        	InputConnection conn = getCurrentInputConnection();
					        	if (conn != null)
					        	{
						        	conn.setSelection(tokenPos, tokenPos);
						        	scheduleNavigationEvent(MSG_SPEAKCURRENT_POSITION);
					        	}
							}
						}
					}
					
					// The key is consumed even when no text could be read, so on release only the
					// speech stop happens.
					res = true;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("DEMOIM", "handleNavigationEvent EXCEPTION: " + e);
		}
		
		return res;		
	}

	private int getNavigationPosition(String text, int pos, boolean bForward)
	{
		// Stays -1 for character mode, since no case sets it.
		int res = -1;
		
		try
		{
			switch (navigationType)
			{
				case eWords:
				{
					res = (bForward == true) ? TextReaderController.findNextWordPos(text, pos) : TextReaderController.findPrevWordPos(text, pos);
					break;
				}
				case eSentences:
				{
					res = (bForward == true) ? TextReaderController.findNextSentencePos(text, pos) : TextReaderController.findPrevSentencePos(text, pos);
					break;
				}
				case eParagraphs:
				{
					res = (bForward == true) ? TextReaderController.findNextParagraphPos(text, pos) : TextReaderController.findPrevParagraphPos(text, pos);
					break;
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		return res;
	}
	
	private void speakCurrentNavigationPosition(String text, int pos)
	{
		String token = null;
		
		try
		{
			// A position equal to the text length, such as a cursor at the very end, speaks
			// nothing.
			if ((text != null) && (pos >= 0) && (pos < text.length()))
			{
				switch (navigationType)
				{
					case eWords:
					{
						token = TextReaderController.getCurWord(text, pos);
						break;
					}
					case eSentences:
					{
						token = TextReaderController.getCurSentence(text, pos);
						break;
					}
					case eParagraphs:
					{
						token = TextReaderController.getCurParagraph(text, pos);
						break;
					}
				}

				if (token != null)
				{
					doSpeak(20, token);
				}
			}			
		}
		catch (Exception e)
		{
			
		}		
	}
	
	private void clearNavigationEvents()
	{
		// handler is created in onCreate, and this method needs it to exist.
		handler.removeMessages(MSG_SPEAKCURRENT_LINE);
		handler.removeMessages(MSG_SPEAKCURRENT_POSITION);
	}
	
	private void scheduleNavigationEvent(int msg)
	{
		clearNavigationEvents();
		
		Message message = Message.obtain();
		message.what = msg;
		message.obj = this;
		// The 100 ms delay, together with clearing pending messages, makes a fast run of key
		// repeats speak only after the last one.
		handler.sendMessageDelayed(message, 100);
	}
	
	private void speakCurrentPosition()
	{
		try
		{
			if (navigationType == NavigationType.eCharacters)
			{
				ExtractedText text = getText();
				if (text != null)
				{
					String editorText = text.text.toString();
					
					// Speaks the character just after the cursor. For example, with "abc" and
					// selectionEnd 1 it speaks "b"; at selectionEnd 3, the end, it says nothing.
					if ((text.selectionEnd >= 0) && (text.selectionEnd < editorText.length()))
					{
						doSpeak(20, "" + editorText.charAt(text.selectionEnd));
					}
				}
			}
			else
			{
				ExtractedText text = getText();
				if (text != null)
				{
					speakCurrentNavigationPosition(text.text.toString(), text.selectionEnd);
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}

    private void speakCurrentLine()
    {
        try
        {
            ExtractedText text = getText();
            if (text != null)
            {
                // The line containing the cursor is spoken, and an empty line is announced with
                // the blank-punctuation string.
                String lineText = StringUtils.getTextLine(text.text.toString(), text.selectionEnd);
                if (lineText != null)
                {
                    if (speechClient != null)
                    {
                        if (lineText.length() > 0)
                        {
		                    doSpeak(20, lineText);
                        }
                        else
                        {
		                    doSpeak(20, getString(R.string.access_punctuation_blank));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
    }
    // Speaks the text, or the registration reminder when the license is not valid.
    private void doSpeak(int priority, String text)
    {
    	if (speechClient != null)
    	{
    		// The text is replaced by the registration reminder whenever validLicense is false.
    		speechClient.speak(priority, !validLicense ? getString(R.string.access_pleaseregister) : text);
    	}
    }
	@Override
	public void onActivationStatusChanged(boolean isActivated) 
	{
		Log.w("DEMOIM", "onActivationStatusChanged: " + isActivated);
		// Takes effect on the next doSpeak; speech already in progress is not changed.
		validLicense = isActivated;
	}
}
