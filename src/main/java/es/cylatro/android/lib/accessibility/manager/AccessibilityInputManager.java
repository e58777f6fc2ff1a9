/*
 * Places itself between a window and the window's own Window.Callback: setEventWindow installs a
 * WindowCallbackWrapper, so key, touch and hover events reach this manager first and only what it
 * does not consume is passed to originalCallback. Gestures, touch keyboard keys, braille callbacks
 * and dictation results all end in an AccessibilityInputSimulator, by default
 * DefaultInputSimulator, which either inserts text into the focused AccessibleEditView or feeds
 * key events back through dispatchKeyEvent. Clients must be set before setView or resume, because
 * configureViews hands views only the clients already present. Touch state such as
 * gesturePointers, flung, multiTapUpTime and exploring carries from one MotionEvent to the next.
 */
package es.cylatro.android.lib.accessibility.manager;

import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.asr.AccessibleASR;
import es.cylatro.android.lib.accessibility.asr.AccessibleASRListener;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleClientCallback;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibilityGlobalWrapper;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleNavigationView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VKBDKey;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboard;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboardData;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboardListener;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Input engine of one window (an activity, a dialog or the input method overlay). It takes the
 * window's key and touch events before the window's own callback: MENU opens the quick menu,
 * arrow keys the focused view leaves unhandled move the focus, touch gestures go to the focused
 * view (or become simulated keys), holding a finger down explores the screen with the review
 * cursor, and the touch keyboard overlay types into the focused field. Braille display commands
 * and speech recognition results arrive here too.
 */
public class AccessibilityInputManager implements BrailleClientCallback, VirtualKeyboardListener, AccessibleASRListener {

	private Context context = null;
	private SpeechClient speechClient = null;
	private BrailleClient brailleClient = null;
	private SoundManager soundManager = null;
	private SharedPreferences sharedPreferences = null;
	private AccessibleASR accessibleASR = null;

	/** Quick menu listener and the context the menu is created with */
	private AccessibleQuickMenuListener quickMenuListener = null;
	private Context quickMenuContext = null;
	private AccessibleOptionsMenu quickMenu = null;

	/** Root view of the managed window and the window whose callback is wrapped */
	private ViewGroup rootView = null;
	private Window eventWindow = null;
	/**
	 * Callback the window had before wrapping; it receives every event this manager passes on and
	 * is restored by shutDown.
	 */
	private Window.Callback originalCallback = null;

	/**
	 * Passed to adjustSuggestedStreamVolume by the default simulator; left at
	 * USE_DEFAULT_STREAM_TYPE, the system chooses the stream.
	 */
	private int volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE;
	/**
	 * While false, printable characters are swallowed unless an EditText holds the focus; see
	 * dispatchKeyEvent.
	 */
	private boolean textInputAllowed = false;
	private boolean reviewCursorEnabled = true;
	private boolean virtualKeyboardAlwaysOn = false;
	/**
	 * While true, keys go straight to the original callback, touches are left unhandled and the
	 * quick menu cannot open.
	 */
	private boolean paused = false;

	private AccessibilityInputSimulator inputSimulator = null;
	/**
	 * Always present, so getSimulator never returns null, even before setInputSimulator.
	 */
	private final AccessibilityInputSimulator defaultSimulator = new DefaultInputSimulator();

	/** Touch keyboard and the view that draws it and receives its touches */
	private VirtualKeyboard virtualKeyboard = null;
	private KeyboardOverlayView keyboardOverlayView = null;
	/**
	 * While true, every touch goes to the touch keyboard before any other handling, and Back
	 * closes it unless it is always on.
	 */
	private boolean virtualKeyboardActive = false;

	/** Gesture state */
	private Handler handler = null;
	private GestureDetector gestureDetector = null;
	private GestureListener gestureListener = null;
	/**
	 * Highest pointer count seen since the last ACTION_DOWN; onFling and onDoubleTap read it to
	 * tell one-finger from multi-finger gestures.
	 */
	private int gesturePointers = 0;
	/** End of the last tap of several fingers, and whether the current gesture was a fling */
	private long multiTapUpTime = 0;
	private boolean flung = false;
	/**
	 * Set by the long press; from then until the finger lifts, moves drive the review cursor and
	 * the gesture detector is bypassed.
	 */
	private boolean exploring = false;
	/**
	 * True from a successful startVoiceRecognizer until a result or an error arrives; shutDown
	 * cancels the recognizer only while it is set.
	 */
	private boolean dictating = false;
	/**
	 * Element under the finger at the last move, so exploreAt sends enter and leave only when it
	 * changes.
	 */
	private AccessibleReviewCursorElement reviewElement = null;

	public AccessibilityInputManager(Context context) {
		this.context = context;
		// Main-looper handler: the gesture detector times its long press and taps on it, and the
		// default simulator posts keys to it from other threads.
		this.handler = new Handler(Looper.getMainLooper());
		// One overlay per manager, reused across activations; it starts hidden and is added to the
		// root view only when the keyboard is first shown on a window.
		this.keyboardOverlayView = new KeyboardOverlayView(context);
		this.gestureListener = new GestureListener();
		this.gestureDetector = new GestureDetector(context, gestureListener, handler);
		// Long press must stay enabled, since it is what starts exploring with the review cursor.
		this.gestureDetector.setIsLongpressEnabled(true);
	}

	/*
	 * * * * * Setup * * * * *
	 */

	public void setSpeechClient(SpeechClient speechClient) {
		this.speechClient = speechClient;
	}

	public void setBrailleClient(BrailleClient brailleClient) {
		this.brailleClient = brailleClient;
	}

	public void setSoundManager(SoundManager soundManager) {
		this.soundManager = soundManager;
	}

	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	public void setAccessibleASR(AccessibleASR accessibleASR) {
		this.accessibleASR = accessibleASR;
	}

	/** The listener is asked for the options of the quick menu, which is built with this context */
	public void setQuickMenuListener(Context context, AccessibleQuickMenuListener listener) {
		this.quickMenuContext = context;
		this.quickMenuListener = listener;
	}

	/** Stream whose volume the volume keys change */
	public void setVolumeControlStream(int streamType) {
		this.volumeControlStream = streamType;
	}

	/** Sets the view tree this manager works on and hands the accessibility clients to its views */
	public void setView(ViewGroup view) {
		this.rootView = view;
		configureViews(view);
	}

	/** Takes the window's events: its callback is wrapped, so they pass through this manager first */
	public void setEventWindow(Window window) {
		// Setting the same window again returns at once, so this manager never wraps one callback
		// twice.
		if (window == null || window == eventWindow) {
			return;
		}
		eventWindow = window;
		Window.Callback callback = window.getCallback();
		// If the window already carries a WindowCallbackWrapper, no second one is installed and
		// originalCallback keeps its old value, so events are not routed through two wrappers.
		if (!(callback instanceof WindowCallbackWrapper)) {
			originalCallback = callback;
			// From here on every Window.Callback method of the window runs on the wrapper; those
			// this manager does not handle are forwarded unchanged.
			window.setCallback(new WindowCallbackWrapper());
		}
	}

	/** Whether typed characters reach views that are not text fields (type to select, dial pads) */
	public void setTextInputAllowed(boolean allowed) {
		this.textInputAllowed = allowed;
	}

	/** Simulator that receives the keys made from gestures, braille and the touch keyboard */
	public void setInputSimulator(AccessibilityInputSimulator simulator) {
		this.inputSimulator = simulator;
	}

	public AccessibilityInputSimulator getInputSimulatorDefault() {
		return defaultSimulator;
	}

	public void setReviewCursorEnabled(boolean enabled) {
		this.reviewCursorEnabled = enabled;
	}

	/** An always-on touch keyboard is not closed by its close gesture (the input method hides it) */
	public void setVirtualKeyboardAlwaysOn(boolean alwaysOn) {
		this.virtualKeyboardAlwaysOn = alwaysOn;
	}

	private AccessibilityInputSimulator getSimulator() {
		// Falls back to the built-in simulator while none has been set.
		return (inputSimulator != null) ? inputSimulator : defaultSimulator;
	}

	/*
	 * * * * * Life cycle * * * * *
	 */

	public void pause() {
		paused = true;
		// Any exploration in progress is dropped without the deactivation call stopExploring would
		// make.
		cancelExploring();
		if (virtualKeyboard != null) {
			virtualKeyboard.pause();
		}
	}

	/** Views added since setView (a dialog's content) get the clients here, and focus is placed */
	public void resume() {
		paused = false;
		ViewGroup root = getRootView();
		// Walks the whole tree again; views already configured just receive the same clients a
		// second time.
		configureViews(root);
		// Focus is placed only when nothing in the window holds it, so the user's focus survives a
		// pause and resume.
		if (root != null && root.findFocus() == null) {
			ArrayList<View> focusables = root.getFocusables(View.FOCUS_FORWARD);
			if (focusables.size() > 0) {
				// Focus placed silently: the screen speaks its title and focused view itself.
				focusables.get(0).requestFocus(AccessibleView.FOCUS_NO_SPEAK);
			}
		}
		// pause does not clear virtualKeyboardActive, so a keyboard that was showing comes back
		// here.
		if (virtualKeyboard != null && virtualKeyboardActive) {
			virtualKeyboard.resume();
		}
	}

	public void shutDown() {
		try {
			pause();
			// Called with speak false, so shutting down says nothing about the keyboard.
			deactivateVirtualKeyboard(false);
			if (virtualKeyboard != null) {
				virtualKeyboard.disable();
			}
			if (dictating) {
				accessibleASR.cancelRecognizer();
			}
			if (quickMenu != null && quickMenu.isShowing()) {
				quickMenu.dismiss();
			}
			// Restored only if the window still carries a wrapper, so a callback the window
			// received later is not overwritten.
			if (eventWindow != null && eventWindow.getCallback() instanceof WindowCallbackWrapper) {
				eventWindow.setCallback(originalCallback);
			}
		} catch (Exception e) {
			Log.e("EDIT", "AccessibilityInputManager shutDown EXCEPTION: " + e);
		}
	}

	/*
	 * * * * * Views and focus * * * * *
	 */

	private ViewGroup getRootView() {
		// Without setView the window's decor view is used once it exists; peekDecorView does not
		// create it, so before the window has content this stays null and callers do nothing.
		if (rootView == null && eventWindow != null && eventWindow.peekDecorView() instanceof ViewGroup) {
			rootView = (ViewGroup) eventWindow.peekDecorView();
		}
		return rootView;
	}

	/**
	 * Returns the accessible view holding the keyboard focus (or containing the focused view),
	 * searching from start, or from the window's root view when start is null.
	 */
	public AccessibleView getAccessibleViewWithFocus(View start) {
		// Walks up from the focused view until an AccessibleView is found, so a plain view nested
		// inside an accessible one resolves to that accessible one.
		View from = (start != null) ? start : getRootView();
		View focused = (from != null) ? from.findFocus() : null;
		while (focused != null) {
			if (focused instanceof AccessibleView) {
				return (AccessibleView) focused;
			}
			// Stops at the search root so nothing above start is returned, and at the top of the
			// tree, where getParent is no longer a View.
			if (focused == from || !(focused.getParent() instanceof View)) {
				break;
			}
			focused = (View) focused.getParent();
		}
		return null;
	}

	/** Hands the speech, braille, preference and sound clients to the accessible views of the tree */
	private void configureViews(View view) {
		if (view == null) {
			return;
		}
		if (view instanceof AccessibleView) {
			// A client still null is skipped, so a client set after setView reaches the views only
			// on the next resume.
			setClient(view, "setSpeechClient", SpeechClient.class, speechClient);
			setClient(view, "setBrailleClient", BrailleClient.class, brailleClient);
			setClient(view, "setSharedPreferences", SharedPreferences.class, sharedPreferences);
			setClient(view, "setSoundManager", SoundManager.class, soundManager);
			if (view instanceof AccessibleEditView) {
				((AccessibleEditView) view).setInputManager(this);
			}
		}
		if (view instanceof ViewGroup && view != keyboardOverlayView) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				configureViews(group.getChildAt(i));
			}
		}
	}

	/** Accessible views share setter names but no interface for them */
	private static void setClient(View view, String setter, Class<?> type, Object client) {
		if (client != null) {
			try {
				// getMethod finds only public methods whose parameter type is exactly this class;
				// a setter taking a subtype or supertype counts as absent.
				view.getClass().getMethod(setter, type).invoke(view, client);
			} catch (NoSuchMethodException e) {
				// This kind of view does not use that client
			} catch (Exception e) {
				Log.e("EDIT", "configureViews " + setter + " EXCEPTION: " + e);
			}
		}
	}

	/** Moves the focus from the focused view in the given direction; true if it moved */
	private boolean moveFocus(int direction) {
		ViewGroup root = getRootView();
		if (root == null) {
			return false;
		}
		View focused = root.findFocus();
		View next = null;
		if (focused != null) {
			// focusSearch gives the next view that way, or null at the edge; null, the same view
			// or a refused requestFocus all count as reaching the limit.
			next = focused.focusSearch(direction);
		} else {
			// With nothing focused, the first view of the focusables list is taken.
			ArrayList<View> focusables = root.getFocusables(direction);
			if (focusables.size() > 0) {
				next = focusables.get(0);
			}
		}
		if (next != null && next != focused && next.requestFocus(direction)) {
			if (soundManager != null) {
				soundManager.notifyFocusChangeEvent();
			}
			return true;
		}
		// The limit sound plays whenever the focus did not move, including when there is no
		// focusable at all.
		if (soundManager != null) {
			soundManager.notifyLimitReached();
		}
		return false;
	}

	/** Focuses the first (or last) focusable view of the window, which speaks itself */
	private boolean focusEdge(boolean first) {
		ViewGroup root = getRootView();
		if (root != null) {
			ArrayList<View> focusables = root.getFocusables(View.FOCUS_FORWARD);
			if (focusables.size() > 0) {
				// With five focusables, first picks index 0 and last picks index 4.
				View target = focusables.get(first ? 0 : focusables.size() - 1);
				if (target.requestFocus(AccessibleView.FOCUS_VIRTUAL)) {
					if (soundManager != null) {
						soundManager.notifyFocusChangeEvent();
					}
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * * * * * Quick menu * * * * *
	 */

	public boolean isShowingQuickMenu() {
		return quickMenu != null && quickMenu.isShowing();
	}

	/**
	 * Builds a new quick menu: the listener adds its options (and may veto the menu), then the
	 * focused view adds its own. A chosen option goes first to that view, then to the listener.
	 * Without a listener (a screen still starting) there is no menu.
	 */
	public void showQuickMenu() {
		// Only one quick menu at a time; MENU while it is showing, while paused or before a
		// listener is set does nothing.
		if (isShowingQuickMenu() || paused || quickMenuListener == null) {
			return;
		}
		try {
			// Built with the listener's context when one was given, otherwise with the manager's.
			final AccessibleOptionsMenu menu = new AccessibleOptionsMenu(quickMenuContext != null ? quickMenuContext : context);
			menu.setSpeechClient(speechClient);
			menu.setSharedPreferences(sharedPreferences);

			// A false return drops the menu before it is shown and before the focused view adds
			// its options.
			if (!quickMenuListener.onQuickMenuShow(menu)) {
				return;
			}
			// Captured now, so a chosen option goes to the view focused when the menu opened, even
			// if focus has moved since.
			final AccessibleView focusedView = getAccessibleViewWithFocus(null);
			if (focusedView != null) {
				focusedView.populateQuickMenu(menu);
			}

			menu.setItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					menu.dismiss();
					// The option id travels as the adapter item id and is cast back to int.
					int optionId = (int) id;
					if (focusedView != null && focusedView.onHandleQuickMenuOptionSelected(optionId)) {
						return;
					}
					quickMenuListener.onQuickMenuOptionSelected(optionId);
				}
			});
			menu.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clears the field only if it still points at this menu, so dismissing an
					// older menu cannot forget a newer one.
					if (quickMenu == menu) {
						quickMenu = null;
					}
					quickMenuListener.onQuickMenuDismissed();
				}
			});

			quickMenu = menu;
			if (soundManager != null) {
				soundManager.notifyQuickMenuEvent();
			}
			menu.show();
		} catch (Exception e) {
			// After any failure no menu is recorded, so the next MENU press tries again; the
			// exception goes to the crash log.
			quickMenu = null;
			AccessibilityApplicationBase.contextAddToCrashLog(context, e);
		}
	}

	/*
	 * * * * * Keys * * * * *
	 */

	/**
	 * Handles a key event of the managed window (or of the input method). Returns true when it was
	 * consumed.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();

		if (eventWindow == null) {
			// Input method overlay: the hardware keys belong to the edited application
			return false;
		}
		if (paused) {
			// While paused, keys reach the original callback untouched: no quick menu, volume
			// handling or focus moves.
			return passKeyEvent(event);
		}

		// The touch keyboard closes with Back
		if (virtualKeyboardActive && keyCode == KeyEvent.KEYCODE_BACK && !virtualKeyboardAlwaysOn) {
			// Both down and up are consumed, so the window never sees Back; the keyboard closes
			// only on the up.
			if (action == KeyEvent.ACTION_UP) {
				deactivateVirtualKeyboard(true);
			}
			return true;
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// A canceled up opens nothing; both down and up are consumed, so the window never
				// sees MENU.
				if (action == KeyEvent.ACTION_UP && !event.isCanceled()) {
					showQuickMenu();
				}
				return true;

			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Volume keys act on the down only, so held keys repeat through the repeated
				// downs, and their ups are swallowed.
				if (action == KeyEvent.ACTION_DOWN) {
					getSimulator().simulateKey(keyCode);
				}
				return true;
		}

		// Characters typed outside a text field are dropped unless the screen accepts text input
		if (!textInputAllowed && event.getUnicodeChar() > ' ') {
			ViewGroup root = getRootView();
			View focused = (root != null) ? root.findFocus() : null;
			if (!(focused instanceof EditText)) {
				return true;
			}
		}

		// The window gets the key first; focus moves happen only when it did not use it.
		boolean handled = passKeyEvent(event);

		// Only a down starts a move; the matching up goes to the window and is returned as the
		// window answered.
		if (!handled && action == KeyEvent.ACTION_DOWN) {
			int direction = 0;
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					direction = View.FOCUS_UP;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					direction = View.FOCUS_DOWN;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					direction = View.FOCUS_LEFT;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					direction = View.FOCUS_RIGHT;
					break;
			}
			// An arrow down the window left unhandled is consumed even when moveFocus fails; the
			// limit sound plays instead.
			if (direction != 0) {
				moveFocus(direction);
				handled = true;
			}
		}
		return handled;
	}

	private boolean passKeyEvent(KeyEvent event) {
		if (originalCallback != null) {
			return originalCallback.dispatchKeyEvent(event);
		}
		return false;
	}

	/** Sends a key press (down and up) through this window's own key handling */
	private void injectKey(int keyCode) {
		long now = android.os.SystemClock.uptimeMillis();
		// Both events go through dispatchKeyEvent rather than straight to the window, so an
		// injected MENU, Back or volume key gets the same handling as a hardware one.
		dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
	}

	/*
	 * * * * * Touch * * * * *
	 */

	/** Handles a touch event of the managed window or of the input method overlay */
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The touch keyboard takes every touch first, even while paused and even on the input
		// method overlay, where eventWindow is null.
		if (virtualKeyboardActive && virtualKeyboard != null) {
			return virtualKeyboard.onTouch(event, event.getPointerCount());
		}
		if (eventWindow == null || paused) {
			return false;
		}
		// Another screen reader explores the screen: the window handles its touches as usual
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			return passTouchEvent(event);
		}

		int action = event.getActionMasked();
		// A new gesture starts at ACTION_DOWN: the pointer count resets to one and the fling flag
		// of the last gesture is cleared.
		if (action == MotionEvent.ACTION_DOWN) {
			gesturePointers = 1;
			flung = false;
		}
		// Keeps the maximum, so a two-finger fling still counts as two fingers in onFling although
		// its final up carries one pointer.
		gesturePointers = Math.max(gesturePointers, event.getPointerCount());

		// While exploring, the gesture detector never sees the events, so no fling or tap can fire
		// until the finger lifts and a new gesture starts.
		if (exploring) {
			if (action == MotionEvent.ACTION_MOVE) {
				exploreAt((int) event.getX(), (int) event.getY());
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				stopExploring();
			}
			// Exploring consumes every event of the gesture, including extra pointers going down.
			return true;
		}
		gestureDetector.onTouchEvent(event);
		// A second finger cancels the detector's taps, so double taps of several fingers are found here
		if (action == MotionEvent.ACTION_UP && gesturePointers > 1 && !flung) {
			// The first multi-finger up stores its time; a second one within the double-tap
			// timeout is a double tap and resets the time to 0. With a 300 ms timeout, ups at 1000
			// and 1250 make a double tap, while ups at 1000 and 1400 just store 1400.
			if (event.getEventTime() - multiTapUpTime <= ViewConfiguration.getDoubleTapTimeout()) {
				multiTapUpTime = 0;
				// gesturePointers is still above 1 here, which is what sends the double tap to
				// dictation on a text field.
				gestureListener.onDoubleTap(event);
			} else {
				multiTapUpTime = event.getEventTime();
			}
		}
		// Every touch is consumed; the window's own touch handling runs only when another screen
		// reader is exploring.
		return true;
	}

	/** Hover events (touch exploration of the input method overlay) explore the touch keyboard */
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Hover is translated only while the touch keyboard is active; otherwise the wrapper
		// passes it to the original callback.
		if (!virtualKeyboardActive || virtualKeyboard == null) {
			return false;
		}
		int action;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_HOVER_ENTER:
				action = MotionEvent.ACTION_DOWN;
				break;
			case MotionEvent.ACTION_HOVER_MOVE:
				action = MotionEvent.ACTION_MOVE;
				break;
			case MotionEvent.ACTION_HOVER_EXIT:
				action = MotionEvent.ACTION_UP;
				break;
			default:
				return false;
		}
		// Hover enter, move and exit become the down, move and up of a one-pointer touch at the
		// same point, so the keyboard is explored as under a finger.
		MotionEvent touch = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action, event.getX(), event.getY(), 0);
		return virtualKeyboard.onTouch(touch, 1);
	}

	private boolean passTouchEvent(MotionEvent event) {
		return originalCallback != null && originalCallback.dispatchTouchEvent(event);
	}

	/** Gestures on the window: flings, double taps and the long press that starts exploring */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// GestureDetector needs a true from onDown to go on reporting flings and double taps
			// for this gesture.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Marks the gesture, so dispatchTouchEvent does not also count its final up as a
			// multi-finger tap.
			flung = true;
			AccessibleView view = getAccessibleViewWithFocus(null);
			AccessibilityInputSimulator simulator = getSimulator();
			int fingers = gesturePointers;
			// The larger velocity decides the axis: velocityX 900 with velocityY -300 is a swipe
			// right, velocityX 200 with velocityY -800 a swipe up.
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (velocityX > 0) {
					// The focused view may take each swipe first; the simulator acts only when
					// there is no such view or it returns false.
					if (view == null || !view.onTouchScrollRight(fingers)) {
						if (fingers > 1) {
							simulator.toggleNavigationMode();
						} else {
							simulator.simulateKey(KeyEvent.KEYCODE_DPAD_RIGHT);
						}
					}
				} else if (view == null || !view.onTouchScrollLeft(fingers)) {
					// Left with several fingers acts as Back, with one finger as a left arrow.
					simulator.simulateKey(fingers > 1 ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_DPAD_LEFT);
				}
			} else {
				if (velocityY > 0) {
					if (view == null || !view.onTouchScrollDown(fingers)) {
						if (fingers > 1) {
							// Down with several fingers focuses the last focusable view, up with
							// several the first.
							simulator.moveToBottom();
						} else {
							simulator.simulateKey(KeyEvent.KEYCODE_DPAD_DOWN);
						}
					}
				} else if (view == null || !view.onTouchScrollUp(fingers)) {
					if (fingers > 1) {
						simulator.moveToTop();
					} else {
						simulator.simulateKey(KeyEvent.KEYCODE_DPAD_UP);
					}
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			AccessibleView view = getAccessibleViewWithFocus(null);
			// Three outcomes in order: two or more fingers on an AccessibleEditView start
			// dictation; one finger on one that supports insertText opens the touch keyboard,
			// unless AccessibilityApplicationBase already reports one active; anything else goes
			// to the view's onTouchAction, falling back to DPAD_CENTER.
			if (gesturePointers > 1 && view instanceof AccessibleEditView) {
				// Two fingers on a text field: dictate into it
				startDictation();
			} else if (view instanceof AccessibleEditView && ((AccessibleEditView) view).supportsInsertText()
					&& !AccessibilityApplicationBase.isVirtualKeyboardActive(context)) {
				activateVirtualKeyboard(true);
			} else if (view == null || !view.onTouchAction()) {
				getSimulator().simulateKey(KeyEvent.KEYCODE_DPAD_CENTER);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// With the review cursor disabled, a long press does nothing and the gesture carries
			// on through the detector.
			if (reviewCursorEnabled) {
				exploring = true;
				// Clearing the element makes the first element found get an enter call.
				reviewElement = null;
				if (soundManager != null) {
					soundManager.notifyFocusExploreEvent();
				}
				exploreAt((int) e.getX(), (int) e.getY());
			}
		}
	}

	/*
	 * * * * * Review cursor * * * * *
	 */

	/** The review cursor follows the finger: it enters, moves over and leaves the views it finds */
	private void exploreAt(int x, int y) {
		// The touch coordinates are window coordinates, matching getLocationInWindow in
		// findReviewElement.
		AccessibleReviewCursorElement element = findReviewElement(getRootView(), x, y);
		// Leave reaches the old element before enter reaches the new one; staying over one element
		// sends only move, and moving onto empty space leaves the old one with none set.
		if (element != reviewElement) {
			if (reviewElement != null) {
				reviewElement.onReviewCursorLeave();
			}
			reviewElement = element;
			if (element != null) {
				element.onReviewCursorEnter();
			}
		}
		if (element != null) {
			element.onReviewCursorMove(x, y);
		}
	}

	/** Lifting the finger leaves the focus on the last view explored */
	private void stopExploring() {
		exploring = false;
		// Unlike cancelExploring, the last element receives onReviewCursorDeactivated.
		if (reviewElement != null) {
			reviewElement.onReviewCursorDeactivated();
			reviewElement = null;
		}
	}

	private void cancelExploring() {
		// Drops the exploration without telling the element: no leave or deactivate call is made.
		exploring = false;
		reviewElement = null;
	}

	/** Deepest visible review element under the point, in window coordinates */
	private AccessibleReviewCursorElement findReviewElement(View view, int x, int y) {
		// Hidden views and the keyboard overlay are skipped together with all their children.
		if (view == null || view.getVisibility() != View.VISIBLE || view == keyboardOverlayView) {
			return null;
		}
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Bounds are half-open: a view at x 0 with width 100 covers x 0 to 99, so a touch at 100
		// goes to its neighbour.
		if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are searched from last to first, the top of the drawing order, so
			// overlapping views resolve to the one drawn on top, and a hit in a child wins over
			// its parent.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				AccessibleReviewCursorElement found = findReviewElement(group.getChildAt(i), x, y);
				if (found != null) {
					return found;
				}
			}
		}
		// A parent is returned only when no child under the point holds a review element.
		return (view instanceof AccessibleReviewCursorElement) ? (AccessibleReviewCursorElement) view : null;
	}

	/*
	 * * * * * Touch keyboard * * * * *
	 */

	/** View that draws the touch keyboard; the input method puts it in its own overlay window */
	public View getKeyboardOverlayView() {
		return keyboardOverlayView;
	}

	public VirtualKeyboard getVirtualKeyboard() {
		// Created once and kept; the overlay's onSizeChanged also calls this, so a layout pass can
		// create the keyboard before any activation.
		if (virtualKeyboard == null) {
			virtualKeyboard = new VirtualKeyboard(context);
			virtualKeyboard.setVirtualKeyboardData(loadVirtualKeyboardData());
			virtualKeyboard.setCurrentLayoutAndMode(null, VirtualKeyboard.MODE_QWERTYLOWERCASE);
			virtualKeyboard.setKeyboardOverlayView(keyboardOverlayView);
			virtualKeyboard.setListener(this);
		}
		return virtualKeyboard;
	}

	/** The keyboard layouts are parsed once per process and kept by the global wrapper */
	private VirtualKeyboardData loadVirtualKeyboardData() {
		AccessibilityGlobalWrapper wrapper = null;
		try {
			// Any exception here means there is no shared copy: the data is parsed for this
			// manager alone and not stored.
			wrapper = AccessibilityGlobalWrapper.get((android.app.Application) context.getApplicationContext());
		} catch (Exception e) {
			// Not an accessibility application: no shared data
		}
		// A stored copy is reused, so later managers skip the parse.
		if (wrapper != null && wrapper.getVirtualKeyboardData() != null) {
			return wrapper.getVirtualKeyboardData();
		}
		VirtualKeyboardData data = new VirtualKeyboardData();
		try {
			// Whatever the read left in the data object is returned, and cached if a wrapper
			// exists, even after a failure.
			InputStream in = context.getResources().openRawResource(R.raw.access_vkbd);
			data.loadFromResource(in);
			in.close();
		} catch (Exception e) {
			Log.e("EDIT", "Virtual keyboard data EXCEPTION: " + e);
		}
		if (wrapper != null) {
			wrapper.setVirtualKeyboardData(data);
		}
		return data;
	}

	/** Shows the touch keyboard; on a window it covers the whole window */
	public void activateVirtualKeyboard(boolean speak) {
		VirtualKeyboard keyboard = getVirtualKeyboard();
		ViewGroup root = getRootView();
		// On the input method overlay eventWindow is null and the input method places the view, so
		// it is not added here; the parent check prevents adding it twice.
		if (eventWindow != null && root != null && keyboardOverlayView.getParent() == null) {
			root.addView(keyboardOverlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		keyboardOverlayView.setVisibility(View.VISIBLE);
		keyboard.reset();
		keyboard.resume();
		// An exploration in progress is dropped, since from now on touches go to the keyboard and
		// could never end it.
		cancelExploring();
		virtualKeyboardActive = true;
		// The process-wide flag is what onDoubleTap checks before opening the keyboard again.
		AccessibilityApplicationBase.setVirtualKeyboardActive(context, true);
		if (speak && speechClient != null) {
			// Pending keyboard speech is cut so the activation message and then the current mode
			// are heard at once.
			speechClient.stop(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD);
			speechClient.speak(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD, context.getString(R.string.access_virtualkeyboard_activated));
			speakVirtualKeyboardMode();
		}
	}

	public void deactivateVirtualKeyboard(boolean speak) {
		// Remembered so the deactivation message is spoken only when the keyboard really was
		// showing.
		boolean wasActive = virtualKeyboardActive;
		virtualKeyboardActive = false;
		if (virtualKeyboard != null) {
			virtualKeyboard.pause();
		}
		// On the input method overlay the view stays visible here; only a window's overlay is
		// hidden.
		if (eventWindow != null) {
			keyboardOverlayView.setVisibility(View.GONE);
		}
		AccessibilityApplicationBase.setVirtualKeyboardActive(context, false);
		if (wasActive && speak && speechClient != null) {
			speechClient.stop(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD);
			speechClient.speak(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD, context.getString(R.string.access_virtualkeyboard_deactivated));
		}
	}

	public void speakVirtualKeyboardMode() {
		String mode = VirtualKeyboard.getModeName(context, getVirtualKeyboard().getCurrentMode());
		if (mode != null && speechClient != null) {
			speechClient.speak(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD, mode);
		}
	}

	/** Name of a key as spoken: special keys and modes have their own strings */
	private String getKeyName(VKBDKey key) {
		String speak = key.getSpeak();
		// A key without a speak string is silent: null makes onExploringNewKey say nothing.
		if (speak == null) {
			return null;
		}
		if (speak.equalsIgnoreCase("locale:space")) {
			return context.getString(R.string.access_virtualkeyboard_space_key);
		} else if (speak.equalsIgnoreCase("locale:enter")) {
			return context.getString(R.string.access_virtualkeyboard_enter_key);
		} else if (speak.equalsIgnoreCase("locale:backspace")) {
			return context.getString(R.string.access_virtualkeyboard_backspace_key);
		} else if (speak.equalsIgnoreCase("locale:shift")) {
			return context.getString(R.string.access_virtualkeyboard_shift_key);
		} else if (speak.equalsIgnoreCase("locale:symbol")) {
			return context.getString(R.string.access_virtualkeyboard_symbol_key);
		}
		// Any other speak value is looked up as a mode name, and a null answer means nothing is
		// said.
		return VirtualKeyboard.getModeName(context, speak);
	}

	@Override
	public void onExploringNewKey(VKBDKey key, boolean isShiftDown) {
		String name = (key != null) ? getKeyName(key) : null;
		if (name != null && speechClient != null) {
			// Each new key cuts the last announcement, so sliding over several keys speaks only
			// the latest.
			speechClient.stop(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD);
			speechClient.speakAnnounce(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD, name);
		}
	}

	/**
	 * A typed key: special keys have their own handlers, a key named after a mode of the layout
	 * switches to that mode, others are typed as their text ("0x" codes as character codes).
	 */
	@Override
	public void onKeySelected(VKBDKey key) {
		String speak = key.getSpeak();
		String code = key.getCode();
		VirtualKeyboard keyboard = getVirtualKeyboard();
		boolean modeKey = false;
		// A key whose code equals any mode name of the current layout, ignoring case, switches
		// mode; with no current layout no key does.
		for (int i = 0; keyboard.currLayout != null && i < keyboard.currLayout.getModeCount(); i++) {
			modeKey |= keyboard.currLayout.getMode(i).getName().equalsIgnoreCase(code);
		}
		if (modeKey) {
			// The language stays the same and only the mode changes; onStateChanged is then called
			// to announce the new mode.
			keyboard.setCurrentLayoutAndMode(keyboard.currLayout.getLanguage(), code);
			onStateChanged(keyboard.currLayout.getLanguage(), code);
		} else if (VirtualKeyboard.SPACE_KEY.equalsIgnoreCase(code) || "locale:space".equalsIgnoreCase(speak)) {
			onSpaceKey();
		} else if ("locale:enter".equalsIgnoreCase(speak)) {
			onEnterKey();
		} else if ("locale:backspace".equalsIgnoreCase(speak)) {
			onBackKey();
		} else if (code != null && code.length() > 0) {
			String text = code;
			// A code such as 0x41 is parsed as hexadecimal and typed as the single char 'A'; an
			// unparsable code types nothing and plays no sound.
			if (code.startsWith("0x")) {
				try {
					text = String.valueOf((char) Integer.parseInt(code.substring(2), 16));
				} catch (Exception e) {
					return;
				}
			}
			if (soundManager != null) {
				soundManager.notifyActionEvent();
			}
			// A plain code is typed as it stands, so a code of several characters types them all.
			getSimulator().simulateString(text);
		}
	}

	@Override
	public void onEnterKey() {
		getSimulator().simulateKey(KeyEvent.KEYCODE_ENTER);
	}

	@Override
	public void onBackKey() {
		// DEL is the backspace key code, deleting before the cursor.
		getSimulator().simulateKey(KeyEvent.KEYCODE_DEL);
	}

	@Override
	public void onSpaceKey() {
		getSimulator().simulateChar(' ');
	}

	@Override
	public void onArrowKey(int direction) {
		switch (direction) {
			case VirtualKeyboard.ARROW_LEFT:
				// Arrow constants the switch does not list produce no key.
				getSimulator().simulateKey(KeyEvent.KEYCODE_DPAD_LEFT);
				break;
			case VirtualKeyboard.ARROW_RIGHT:
				getSimulator().simulateKey(KeyEvent.KEYCODE_DPAD_RIGHT);
				break;
			case VirtualKeyboard.ARROW_UP:
				getSimulator().simulateKey(KeyEvent.KEYCODE_DPAD_UP);
				break;
			case VirtualKeyboard.ARROW_DOWN:
				getSimulator().simulateKey(KeyEvent.KEYCODE_DPAD_DOWN);
				break;
		}
	}

	@Override
	public void onToggleNativationMode() {
		getSimulator().toggleNavigationMode();
	}

	@Override
	public void onStateChanged(String state, String sentence) {
		if (speechClient != null) {
			// Pending keyboard speech is cut before the mode name is spoken.
			speechClient.stop(SpeechClient.PRIORITY_VIRTUAL_KEYBOARD);
		}
		speakVirtualKeyboardMode();
	}

	@Override
	public void onStartExploring() {
		if (soundManager != null) {
			soundManager.notifyFocusExploreEvent();
		}
	}

	@Override
	public void onStopExploring() {
	}

	@Override
	public void onRequestClose() {
		// The close gesture is ignored while the keyboard is always on.
		if (!virtualKeyboardAlwaysOn) {
			deactivateVirtualKeyboard(true);
		}
	}

	/** Draws the touch keyboard and tells it its size */
	private class KeyboardOverlayView extends View {
		KeyboardOverlayView(Context context) {
			super(context);
			// Starts hidden; activateVirtualKeyboard makes it visible.
			setVisibility(View.GONE);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			VirtualKeyboard keyboard = getVirtualKeyboard();
			// Every size change retells the keyboard its size and orientation; wider than tall
			// counts as landscape, so 1920 by 1080 is landscape and 1080 by 1080 portrait.
			keyboard.setViewOrientation(w > h ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
			keyboard.setViewSize(w, h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Draws nothing until the keyboard object exists.
			if (virtualKeyboard != null) {
				virtualKeyboard.drawLayout(canvas);
			}
		}
	}

	/*
	 * * * * * Speech recognition * * * * *
	 */

	/** Dictation: the recognised text is typed into the focused field */
	private void startDictation() {
		if (accessibleASR != null) {
			// dictating records whether the recognizer started; with no AccessibleASR set, a
			// two-finger double tap does nothing.
			dictating = accessibleASR.startVoiceRecognizer(context, this);
		}
	}

	@Override
	public void onASRStarted() {
		if (soundManager != null) {
			soundManager.notifyActionEvent();
		}
	}

	@Override
	public void onASRResults(ArrayList<String> matches) {
		dictating = false;
		// Only the first match is typed; a null or empty list, or a null first entry, is reported
		// as no match.
		if (matches != null && matches.size() > 0 && matches.get(0) != null) {
			getSimulator().simulateString(matches.get(0));
		} else {
			// Going through onASRError keeps a single place that clears dictating and speaks the
			// error.
			onASRError(SpeechRecognizer.ERROR_NO_MATCH);
		}
	}

	@Override
	public void onASRError(int errorCode) {
		dictating = false;
		int message;
		// No match and speech timeout share the no-matches message; network, network timeout and
		// server share the connection message; any other code gets the generic one.
		switch (errorCode) {
			case AccessibleASRListener.ERROR_CODE_NOTINSTALLED:
				message = R.string.access_asr_errornotinstalled;
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				message = R.string.access_asr_errornomatches;
				break;
			case SpeechRecognizer.ERROR_NETWORK:
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			case SpeechRecognizer.ERROR_SERVER:
				message = R.string.access_asr_errorconnection;
				break;
			default:
				message = R.string.access_asr_errorunknown;
				break;
		}
		if (speechClient != null) {
			// Error speech uses the navigation priority and cuts whatever was queued at it.
			speechClient.stop(SpeechClient.PRIORITY_CONTROL_NAVIGATION);
			speechClient.speak(SpeechClient.PRIORITY_CONTROL_NAVIGATION, context.getString(message));
		}
	}

	/*
	 * * * * * Braille display * * * * *
	 */

	@Override
	public void onBrailleConnected() {
	}

	@Override
	public void onBrailleDisconnected() {
	}

	/** A display key comes pressed (true), then released (false): it is simulated once, on the release */
	@Override
	public void onBrailleSimulateKey(int key, boolean isLongPress) {
		if (!isLongPress)
			getSimulator().simulateKey(key);
	}

	@Override
	public void onBrailleSimulateChar(char simC) {
		getSimulator().simulateChar(simC);
	}

	/** A display command goes to the focused view first; otherwise it becomes the matching key */
	@Override
	public void onBrailleInvokeCommand(int commandType, int commandCode) {
		AccessibleView view = getAccessibleViewWithFocus(null);
		// The focused view may claim any command; only unclaimed ones are mapped to keys.
		if (view != null && view.onBrailleCommand(commandType, commandCode)) {
			return;
		}
		int keyCode = KeyEvent.KEYCODE_UNKNOWN;
		// Command types not listed keep KEYCODE_UNKNOWN and are dropped without a key or sound.
		switch (commandType) {
			case 5:
				keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
				break;
			case 7:
				keyCode = KeyEvent.KEYCODE_DEL;
				break;
			case 9:
			case 60:
				keyCode = KeyEvent.KEYCODE_BACK;
				break;
			case 14:
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case 15:
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			case 16:
				keyCode = KeyEvent.KEYCODE_DPAD_UP;
				break;
			case 17:
				keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case 45:
			case 52:
				keyCode = KeyEvent.KEYCODE_MENU;
				break;
		}
		if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
			getSimulator().simulateKey(keyCode);
		}
	}

	@Override
	public void onBrailleAddTextToCurrentControl(String text, boolean forceSelectionReplace) {
		AccessibleView view = getAccessibleViewWithFocus(null);
		// With forceSelectionReplace on an accessible text field, all of it is selected before the
		// text is typed, so the text lands on a full selection; elsewhere the flag changes
		// nothing.
		if (forceSelectionReplace && view instanceof AccessibleEditView) {
			((AccessibleEditView) view).selectAll();
		}
		getSimulator().simulateString(text);
	}

	/** A routing key activates the focused control */
	@Override
	public void onBrailleTap(int tapIndex, int tapType) {
		AccessibleView view = getAccessibleViewWithFocus(null);
		// Treated like a one-finger double tap: the focused view's onTouchAction first,
		// DPAD_CENTER otherwise.
		if (view == null || !view.onTouchAction()) {
			getSimulator().simulateKey(KeyEvent.KEYCODE_DPAD_CENTER);
		}
	}

	@Override
	public void onBrailleRefreshContents() {
	}

	/*
	 * * * * * Default input simulator * * * * *
	 */

	/**
	 * Sends keys to the managed window (or, without one, to the focused window through
	 * Instrumentation), types text into the focused field, and changes the volume of the
	 * window's stream with the volume keys.
	 */
	private class DefaultInputSimulator implements AccessibilityInputSimulator {
		@Override
		public boolean moveToTop() {
			return focusEdge(true);
		}

		@Override
		public boolean moveToBottom() {
			return focusEdge(false);
		}

		@Override
		public void simulateKey(final int keyCode) {
			// Volume keys never become key events; they change volumeControlStream directly,
			// showing the volume panel and playing the feedback sound.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				audioManager.adjustSuggestedStreamVolume(
						keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
						volumeControlStream, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			} else if (eventWindow != null) {
				// Keys are dispatched on the main thread; calls from other threads are posted to
				// the main-looper handler and run later, in order.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					injectKey(keyCode);
				} else {
					handler.post(new Runnable() {
						public void run() {
							injectKey(keyCode);
						}
					});
				}
			} else if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
				// sendKeyDownUpSync blocks and must not run on the main thread
				new Thread() {
					public void run() {
						new Instrumentation().sendKeyDownUpSync(keyCode);
					}
				}.start();
			}
		}

		@Override
		public void simulateChar(char c) {
			simulateString(String.valueOf(c));
		}

		@Override
		public void simulateString(String str) {
			AccessibleView view = getAccessibleViewWithFocus(null);
			// Text goes straight into a field that accepts insertion; otherwise it becomes key
			// events dispatched through dispatchKeyEvent, where the textInputAllowed rule can
			// still drop printable keys.
			if (view instanceof AccessibleEditView && ((AccessibleEditView) view).supportsInsertText()) {
				((AccessibleEditView) view).insertText(str, true);
			} else if (eventWindow != null) {
				// getEvents returns null when a character has no key sequence in this map, and
				// then nothing at all is typed.
				KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(str.toCharArray());
				if (events != null) {
					for (KeyEvent event : events) {
						dispatchKeyEvent(event);
					}
				}
			}
		}

		@Override
		public boolean toggleNavigationMode() {
			AccessibleView view = getAccessibleViewWithFocus(null);
			if (view instanceof AccessibleNavigationView) {
				((AccessibleNavigationView) view).toggleNavigationMode();
				return true;
			}
			// False tells the caller the focused view has no navigation mode to toggle.
			return false;
		}
	}

	/*
	 * * * * * Window callback * * * * *
	 */

	/** Passes the window's events through this manager before its own callback */
	private class WindowCallbackWrapper implements Window.Callback {
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Key and touch events go to the manager alone, which decides whether the original
			// callback sees them.
			return AccessibilityInputManager.this.dispatchKeyEvent(event);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			return AccessibilityInputManager.this.dispatchTouchEvent(event);
		}

		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent event) {
			// Hover reaches the original callback only when the touch keyboard does not take it.
			return AccessibilityInputManager.this.dispatchGenericMotionEvent(event) || originalCallback.dispatchGenericMotionEvent(event);
		}

		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent event) {
			// This and every method below forward unchanged, so menus, focus, attach and
			// action-mode callbacks behave as if the window were not wrapped.
			return originalCallback.dispatchKeyShortcutEvent(event);
		}

		@Override
		public boolean dispatchTrackballEvent(MotionEvent event) {
			return originalCallback.dispatchTrackballEvent(event);
		}

		@Override
		public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
			return originalCallback.dispatchPopulateAccessibilityEvent(event);
		}

		@Override
		public View onCreatePanelView(int featureId) {
			return originalCallback.onCreatePanelView(featureId);
		}

		@Override
		public boolean onCreatePanelMenu(int featureId, Menu menu) {
			return originalCallback.onCreatePanelMenu(featureId, menu);
		}

		@Override
		public boolean onPreparePanel(int featureId, View view, Menu menu) {
			return originalCallback.onPreparePanel(featureId, view, menu);
		}

		@Override
		public boolean onMenuOpened(int featureId, Menu menu) {
			return originalCallback.onMenuOpened(featureId, menu);
		}

		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			return originalCallback.onMenuItemSelected(featureId, item);
		}

		@Override
		public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
			originalCallback.onWindowAttributesChanged(attrs);
		}

		@Override
		public void onContentChanged() {
			originalCallback.onContentChanged();
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			originalCallback.onWindowFocusChanged(hasFocus);
		}

		@Override
		public void onAttachedToWindow() {
			originalCallback.onAttachedToWindow();
		}

		@Override
		public void onDetachedFromWindow() {
			originalCallback.onDetachedFromWindow();
		}

		@Override
		public void onPanelClosed(int featureId, Menu menu) {
			originalCallback.onPanelClosed(featureId, menu);
		}

		@Override
		public boolean onSearchRequested() {
			return originalCallback.onSearchRequested();
		}

		@Override
		public boolean onSearchRequested(SearchEvent searchEvent) {
			return originalCallback.onSearchRequested(searchEvent);
		}

		@Override
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
			return originalCallback.onWindowStartingActionMode(callback);
		}

		@Override
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
			return originalCallback.onWindowStartingActionMode(callback, type);
		}

		@Override
		public void onActionModeStarted(ActionMode mode) {
			originalCallback.onActionModeStarted(mode);
		}

		@Override
		public void onActionModeFinished(ActionMode mode) {
			originalCallback.onActionModeFinished(mode);
		}
	}
}
