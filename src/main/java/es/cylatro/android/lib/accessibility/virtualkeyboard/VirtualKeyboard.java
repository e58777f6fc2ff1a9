package es.cylatro.android.lib.accessibility.virtualkeyboard;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;

import es.cylatro.android.lib.accessibility.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Utility class which handles the operations of a virtual keyboard: layout
 * calculation, touch exploration, key selection and drawing.
 */
public class VirtualKeyboard extends OrientationEventListener {
	private boolean isExploring = false;
	private AssetManager assetmgr = null;
	/**
	 * Whether shift is active only until the next key is selected
	 */
	private boolean temporarilyInShiftMode = false;
	private final static int EVENT_HANDLER_MSG_TAPCOUNT = 1;
	private final static int EVENT_HANDLER_MSG_ENTEREXPLORING = 2;
	private final static int EVENT_HANDLER_MSG_ENTEREXPLORINGALT = 3;
	private final static int EVENT_HANDLER_MSG_RECALCULATELAYOUT = 4;
	private final static int EVENT_HANDLER_MSG_FLASHREFRESH = 5;
	private final static int EVENT_HANDLER_MSG_TOGGLEALTERNATIVE = 6;
	private final static int SINGLE_TAP_DELAY = 300;
	private final static int ENTER_EXPLORING_DELAY = 500;
	private final static int ALTERNATIVE_TIMEOUT = 1800;
	private final static int ENTER_EXPLORE_ALT_TIMEOUT = 1300;
	private final static int KEY_FLASH_DURATION = 150;
	/**
	 * Arrow codes reported to the listener on flings
	 */
	public static final int ARROW_LEFT = 1;
	public static final int ARROW_RIGHT = 2;
	public static final int ARROW_UP = 3;
	public static final int ARROW_DOWN = 4;
	/**
	 * Activation of Always Landscape mode
	 */
	private boolean bAlwaysLandscape = true;
	/**
	 * Current device view orientation: Portrait orientation if set to
	 * {@link android.content.res.Configuration#ORIENTATION_PORTRAIT}, landscape
	 * orientation if set to
	 * {@link android.content.res.Configuration#ORIENTATION_LANDSCAPE}
	 */
	private int viewOrientation = -1;
	/**
	 * The width of the View this keyboard is implemented in
	 */
	private int viewWidth = 0;
	/**
	 * The height of the View this keyboard is implemented in
	 */
	private int viewHeight = 0;
	/**
	 * the state of the shift key: On if set to <code>true</code>, off if
	 * set to <code>false</code>
	 */
	private boolean shiftState = false;
	private boolean bShowNumericRow = false;
	/**
	 * A virtual keyboard layout (generally, a keyboard language)
	 */
	public VKBDLayout currLayout = null;
	/**
	 * <p>
	 * A virtual keyboard mode, such as "Latin lower case".
	 * </p>
	 * <p>
	 * A mode contains a list of {@link VKBDRow} elements each of which contains
	 * all the keys for a keyboard row.
	 * </p>
	 * <p>
	 * See: {@link VKBDKey}.
	 * </p>
	 */
	public VKBDMode currMode = null;
	/**
	 * The key that is currently being explored (with a TouchExplore event)
	 */
	public VKBDKey currKey = null;
	/**
	 * The key that is currently talked (can be an alternative key)
	 */
	private VKBDKey currAlternativeKey = null;
	/**
	 * The alternative key explored before the current one
	 */
	private VKBDKey prevAlternativeKey = null;
	/**
	 * The GestureDetector that classifies touch events to touches, double
	 * touches, flings, etc.
	 */
	GestureDetector gestureDetector = null;
	/**
	 * The listener that is to be notified upon virtual keyboard commands
	 */
	VirtualKeyboardListener listener = null;
	/**
	 * The width of the keyboard
	 */
	int keyboardWidth = 0;
	/**
	 * The height of the keyboard
	 */
	int keyboardHeight = 0;
	/**
	 * The number of pointers on the screen (multi-touch events)
	 */
	int pointerCount = 0;
	/**
	 * Application context
	 */
	private Context context = null;
	/**
	 * Name of the QWERTY upper case mode
	 */
	public static final String MODE_QWERTYUPPERCASE = "QWERTYUpperCase";
	/**
	 * Name of the QWERTY lower case mode
	 */
	public static final String MODE_QWERTYLOWERCASE = "QWERTYLowerCase";
	/**
	 * Name of the numeric mode
	 */
	public static final String MODE_NUMERIC = "Numeric";
	/**
	 * Name of the symbol mode
	 */
	public static final String MODE_QWERTYSYMBOL = "Symbol";
	/**
	 * The string used to identify the Shift key
	 */
	public static final String SHIFT_KEY = "shift";
	/**
	 * the string used as default language, in case the current phone language is
	 * not installed
	 */
	public static final String DEFAULT_LAYOUT_LANGUAGE = "xx";
	/**
	 * The string used as the <i>Space</i> key
	 */
	public static final String SPACE_KEY = "0x3E";
	/**
	 * The code of the alternative keys that toggle the navigation mode
	 */
	public static final String TOGGLE_NAV_KEY = "toggle_navigation";
	private MotionEvent mouseDownEvent = null;
	private Handler touchEventHandler = null;
	private int tapCount = 0;
	private Point lastPoint = new Point();
	private float velocity = 0;
	private long lastVelocityCheck = 0;
	private long VELOCITY_CHECK_RESOLUTION = 10;
	private float VELOCITY_IGNORE_THRESHOLD = 8.0f;
	private int defaultKeyXDistance = 0;
	private int defaultKeyYDistance = 0;
	/**
	 * Whether the layout must be recalculated before it is used
	 */
	private boolean bRecalculateLayout = false;
	private boolean bDynamicMode = false;
	private int defaultKeyX = -1;
	private int defaultKeyY = -1;
	private boolean isExploringAlt = false;
	private boolean isTogglingAlt;
	private int exploreAltX = -1;
	private int exploreAltY = -1;
	/**
	 * the width of keys in 'alternatives-scrolling mode'
	 */
	private int exploreAltKeyWidth = -1;
	/**
	 * the height of keys in 'alternatives-scrolling mode'
	 */
	private int exploreAltKeyHeight = -1;
	/**
	 * the width of smallest key in the keyboard
	 */
	private int smallestKeyWidth = 0;
	/**
	 * the height of smallest key in the keyboard
	 */
	private int smallestKeyHeight = 0;
	private int deviceOrientation = -1;
	private int lastOrientationChangeAngle = -1;
	/**
	 * the Y position of the virtual keyboard base point. Keys in row 0 are
	 * geometrically drawn on top of this Y value. This value can be used to
	 * switch between an upper and lower positions when switching between
	 * portrait and landscape modes
	 */
	private int keyboardPosY = 0;
	private View keyboardOverlayView = null;
	/**
	 * The list of keys that are flashing in this moment
	 */
	private Hashtable<VKBDKey, VKBDKey> flashList = new Hashtable<VKBDKey, VKBDKey>();
	/**
	 * The transparency level of the virtual keyboard graphics.
	 */
	private int alpha = 0xFF;
	/**
	 * The list of keys in this VirtualKeyboard
	 */
	private Vector<VKBDKey> keyList = new Vector<VKBDKey>();
	/**
	 * all the layout information for the virtual keyboard<br/>
	 * it includes all the keys for each keyboard language and input mode
	 * (lower case, upper case...)
	 */
	private VirtualKeyboardData vkData = null;
	private int realMovementThresholdX = 0;
	private int realMovementThresholdY = 0;
	private int toggleAltY = 0;
	private int toggleAltX = 0;
	private int discoveredKeyX = 0;
	private int discoveredKeyY = 0;

	/**
	 * Creates a VirtualKeyboard
	 * 
	 * @param context Application context
	 */
	public VirtualKeyboard(Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		this.context = context;
		touchEventHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == EVENT_HANDLER_MSG_TAPCOUNT) {
					clearEventHandlerMessages(EVENT_HANDLER_MSG_TAPCOUNT);
					handleTap(mouseDownEvent);
					tapCount = 0;
				} else if (msg.what == EVENT_HANDLER_MSG_ENTEREXPLORING) {
					clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORING);
					startExploring();
				} else if (msg.what == EVENT_HANDLER_MSG_ENTEREXPLORINGALT) {
					// This clears the tap timer rather than the explore-alt message itself. It is
					// kept as is because startExploringAlt already runs once per delivered
					// message.
					clearEventHandlerMessages(EVENT_HANDLER_MSG_TAPCOUNT);
					startExploringAlt();
				} else if (msg.what == EVENT_HANDLER_MSG_RECALCULATELAYOUT) {
					if (bRecalculateLayout) {
						recalculateLayout();
						bRecalculateLayout = false;
					}
				} else if (msg.what == EVENT_HANDLER_MSG_FLASHREFRESH) {
					flashList.clear();
					if (keyboardOverlayView != null) {
						keyboardOverlayView.invalidate();
					}
				} else if (msg.what == EVENT_HANDLER_MSG_TOGGLEALTERNATIVE) {
					toggleAlternativeKey();
				}
			}
		};
		gestureDetector = new GestureDetector(new VirtualKeyboardGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
	}

	/**
	 * <p>
	 * Obtains a localized name for a given virtual keyboard mode (such as
	 * "QWERTYUpperCase", etc). The returned string is pronounceable with
	 * voiceovers.
	 * </p>
	 * <p>
	 * For example:
	 * {@link VirtualKeyboard#getModeName(Context, String) getModeName(this, "QWERTYUpperCase");}
	 * would return the string
	 * {@link es.cylatro.android.lib.accessibility.R.string#access_virtualkeyboard_modename_qwertyuppercase
	 * R.string.access_virtualkeyboard_modename_qwertyuppercase}
	 * </p>
	 * 
	 * @param context Application context
	 * @param strModeName The name of the mode (such as "QWERTYUpperCase")
	 * @return The localized mode name (speakable), the given name if it is
	 *         not a known mode, or <code>null</code> if an argument is null
	 */
	public static String getModeName(Context context, String strModeName) {
		String ret = strModeName;
		if (context == null || strModeName == null) {
			ret = null;
		} else {
			if (ret.compareToIgnoreCase(MODE_QWERTYUPPERCASE) == 0) {
				ret = context.getString(R.string.access_virtualkeyboard_modename_qwertyuppercase);
			} else if (ret.compareToIgnoreCase(MODE_QWERTYLOWERCASE) == 0) {
				ret = context.getString(R.string.access_virtualkeyboard_modename_qwertylowercase);
			} else if (ret.compareToIgnoreCase(MODE_NUMERIC) == 0) {
				ret = context.getString(R.string.access_virtualkeyboard_modename_numeric);
			} else if (isSymbolMode(ret)) {
				ret = context.getString(R.string.access_virtualkeyboard_modename_symbol);
			}
		}
		return ret;
	}

	/**
	 * Obtains a localized name for a given {@link VKBDMode} object
	 * 
	 * @param context Application context
	 * @param vkbdMode The mode
	 * @return The localized name of the given <code>vkbdMode</code>
	 * @see #getModeName(Context, String)
	 */
	public static String getModeName(Context context, VKBDMode vkbdMode) {
		return (context == null || vkbdMode == null) ? null : getModeName(
				context, vkbdMode.getName());
	}

	/**
	 * Obtains the current virtual keyboard mode
	 * 
	 * @return The current virtual keyboard mode, or null if there is no current
	 *         layout and this object has not been properly initialized.
	 * @see #setCurrentLayoutAndMode(String, String)
	 */
	public VKBDMode getCurrentMode() {
		return currMode;
	}

	/**
	 * Obtains the current layout (keyboard language). It is represented by a
	 * language code, such as "es" (Spanish) or "fr" (French)
	 * 
	 * @return The currently loaded virtual keyboard layout, or null (if the
	 *         virtual keyboard is not currently loaded),
	 * @see #setCurrentLayoutAndMode(String, String)
	 */
	public String getCurLayoutLanguageCode() {
		return (currLayout == null) ? null : currLayout.getLanguage();
	}

	/**
	 * Clear all messages of a given type from the messages queue
	 * 
	 * @param messageType The type of message to remove, as a defined constant,
	 *            such as {@link #EVENT_HANDLER_MSG_ENTEREXPLORING}
	 */
	private void clearEventHandlerMessages(int messageType) {
		touchEventHandler.removeMessages(messageType);
	}

	/**
	 * Update the size of the View this keyboard is implemented in
	 * 
	 * @param width The width of the View
	 * @param height The height of the View
	 */
	public void setViewSize(int width, int height) {
		Log.i("EDIT", "setViewSize: " + width + " " + height);
		viewWidth = width;
		viewHeight = height;
		// The width and height are swapped when the keyboard is drawn rotated against the View.
		// This keeps keyboardWidth always along the keyboard's own long axis. It must agree with
		// the rotation tests in onTouch and drawLayout.
		if ((bAlwaysLandscape && viewOrientation != Configuration.ORIENTATION_LANDSCAPE)
				|| (!bAlwaysLandscape && deviceOrientation != viewOrientation)) {
			int temp = width;
			width = height;
			height = temp;
		}
		setKeyboardSize(width, height);
	}

	/**
	 * <p>
	 * Sets the size for this virtual keyboard
	 * </p>
	 * <p>
	 * Calls {@link #scheduleLayoutRecalculation()} if needed
	 * </p>
	 * 
	 * @param width The new keyboard width in pixels
	 * @param height The new keyboard height in pixels
	 */
	private void setKeyboardSize(int width, int height) {
		Log.i("EDIT", "--- setKeyboardSize: " + width + " " + height);
		// Only a real change in size schedules a relayout. Repeated calls with the same size do
		// nothing.
		boolean bSizeChanged = (keyboardWidth != width || keyboardHeight != height);
		keyboardWidth = width;
		keyboardHeight = height;
		if (bSizeChanged) {
			scheduleLayoutRecalculation();
		}
	}

	/**
	 * Sets the virtual keyboard data from an already parsed VirtualKeyboardData
	 * file
	 * 
	 * @param data The virtual keyboard data file
	 * @return This method sets all the information concerning layout and modes
	 *         for this virtual keyboard. After that, you must call
	 *         {@link #setCurrentLayoutAndMode(String, String)} to set the
	 *         current language for this keyboard
	 */
	public boolean setVirtualKeyboardData(VirtualKeyboardData data) {
		currLayout = null;
		currMode = null;
		currKey = null;
		vkData = data;
		return true;
	}

	/**
	 * Changes the current mode
	 * 
	 * @param newMode The new virtual keyboard mode, must be an entry in the
	 *            {@link #currLayout} list of modes
	 * @return Returns true if the mode has been found and the keyboard switched
	 *         successfully, false otherwise
	 */
	private boolean changeMode(VKBDMode newMode) {
		boolean ret = false;

		// This does nothing until a mode has been set through setCurrentLayoutAndMode. Clearing
		// temporary shift first keeps a pending one-shot shift from leaking into the new mode.
		if (currMode != null && newMode != null) {
			temporarilyInShiftMode = false;
			scheduleLayoutRecalculation();
			currMode = newMode;
			resetKey();

			if (listener != null) {
				// This assumes currLayout is non-null whenever currMode is.
				// setCurrentLayoutAndMode only sets a mode after a layout is found.
				listener.onStateChanged(currLayout.getLanguage(),
						currMode.getName());
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Switches virtual keyboard to the next available mode
	 * 
	 * @return The result of operation (true if successful, false otherwise)
	 */
	public boolean nextMode() {
		boolean ret = false;
		int i;

		if (currLayout != null && currLayout.getModeCount() != 0
				&& currMode != null) {
			int index = -1;
			int modes = currLayout.getModeCount();
			for (i = 0; i < modes; i++) {
				if (currLayout.getMode(i) == currMode) {
					index = i;
					break;
				}
			}
			// If the current mode is not in the layout list, the keyboard restarts from the first
			// mode instead of failing.
			if (index == -1) {
				index = 0;
			} else {
				// This wraps around: from the last of 3 modes, index 2 becomes 3, then 0.
				index++;
				if (index >= modes) {
					index = 0;
				}
			}
			ret = changeMode(currLayout.getMode(index));
		}
		return ret;
	}

	/**
	 * Switches virtual keyboard to the previous mode in the list of supported
	 * modes
	 * 
	 * @return The result of operation (true if successful, false otherwise)
	 */
	public boolean prevMode() {
		boolean ret = false;
		int i;

		if (currLayout != null && currLayout.getModeCount() != 0
				&& currMode != null) {
			int index = -1;
			int modes = currLayout.getModeCount();
			for (i = 0; i < modes; i++) {
				if (currLayout.getMode(i) == currMode) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				index = 0;
			} else {
				// This wraps backward: from index 0 with 3 modes, it goes to index 2.
				index--;
				if (index < 0) {
					index = modes - 1;
				}
			}
			ret = changeMode(currLayout.getMode(index));
		}
		return ret;
	}

	/**
	 * Sets the new current layout an current mode for the keyboard, using the
	 * language loaded
	 * 
	 * @param language The name of the language (such as "es" for Spanish)
	 * @param mode The name of the current virtual keyboard mode
	 * @return The result of operation (true if both the layout and the mode
	 *         could be set, false otherwise)
	 */
	public boolean setCurrentLayoutAndMode(String language, String mode) {
		boolean success = false;
		if (vkData != null) {
			// The previous layout, mode and key are cleared before searching. Any failure below
			// therefore leaves the keyboard with no mode rather than a stale one.
			currLayout = null;
			currMode = null;
			currKey = null;
			temporarilyInShiftMode = false;
			try {
				if (vkData.vkbd_layouts.size() != 0) {
					if (language != null) {
						Log.v("EDIT", "Given language: " + language);
						for (int i = 0; i < vkData.vkbd_layouts.size(); i++) {
							if (language
									.compareToIgnoreCase(vkData.vkbd_layouts
											.get(i).getLanguage()) == 0) {
								currLayout = vkData.vkbd_layouts.get(i);
								break;
							}
						}
					}
					// Fallback order: the requested language, then the default Locale language,
					// then the first layout in the data. The match is always case-insensitive.
					if (currLayout == null) {
						// Let's see which one is the current locale language
						String curLang = Locale.getDefault().getLanguage();
						Log.v("EDIT",
								"Virtual keyboard: looking for layout with locale "
										+ curLang);
						if (curLang != null) {
							// Search for such layout
							int listLen = vkData.vkbd_layouts.size();
							for (int i = 0; i < listLen; i++) {
								if (vkData.vkbd_layouts.get(i).getLanguage()
										.compareToIgnoreCase(curLang) == 0) {
									currLayout = vkData.vkbd_layouts.get(i);
									break;
								}
							}
						}
						if (currLayout == null) {
							Log.i("EDIT",
									"Locale layout not found. Setting default (first one)");
							currLayout = vkData.vkbd_layouts.get(0);
						}
					}

					if (currLayout == null) {
						Log.e("EDIT",
								"Virtual Keyboard Layout not found. Cannot start");
					} else {
						Log.i("EDIT",
								"Virtual Keyboard Layout. Loaded: "
										+ currLayout.getLanguage());
						if (mode != null) {
							Log.v("EDIT", "Given mode: " + mode);
							int modeCount = currLayout.getModeCount();
							for (int j = 0; j < modeCount; j++) {
								if (mode.compareToIgnoreCase(currLayout
										.getMode(j).getName()) == 0) {
									currMode = currLayout.getMode(j);
									break;
								}
							}
						}
						// An unknown or null mode name falls back to the layout's first mode.
						// Success is false only when the layout has no modes at all.
						if (currMode == null && currLayout.getModeCount() > 0) {
							currMode = currLayout.getMode(0);
						}
						resetKey();
						scheduleLayoutRecalculation();
						if (currLayout != null && currMode != null) {
							success = true;
						}
					}
				}
			} catch (Exception e) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Sets the virtual keyboard listener
	 * 
	 * @param listener The listener to set
	 */
	public void setListener(VirtualKeyboardListener listener) {
		this.listener = listener;
	}

	/**
	 * Processes a touch event received by the keyboard View
	 * 
	 * @param event The event to process
	 * @param pCount Number of pointers
	 * @return True
	 */
	public boolean onTouch(MotionEvent event, int pCount) {
		// Touches are processed only once the orientation is known: always, in Always Landscape
		// mode, otherwise only after both the sensor and the View have reported one. Before that
		// every event is swallowed and still reported as consumed.
		if ((bAlwaysLandscape || (deviceOrientation != -1 && viewOrientation != -1))) {
			// When the keyboard is laid out rotated relative to the View, the touch point is
			// rotated 270 degrees into keyboard coordinates. With a 480-wide View, (100, 50)
			// becomes (50, 380). This must happen before any coordinate below is read, and it
			// mutates the caller's event in place.
			if ((bAlwaysLandscape && viewOrientation != Configuration.ORIENTATION_LANDSCAPE)
					|| (!bAlwaysLandscape && viewOrientation != deviceOrientation)) {
				Point pt = new Point((int) event.getX(), (int) event.getY());
				Point translatedPoint = TranslatePoint(pt, viewWidth,
						viewHeight, 270);
				event.setLocation(translatedPoint.x, translatedPoint.y);
			}

			// A pending recalculation is run synchronously so hit-testing never uses stale key
			// positions while the delayed message is still queued.
			if (bRecalculateLayout) {
				recalculateLayout();
				bRecalculateLayout = false;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				exploreAltX = (int) event.getX();
				exploreAltY = (int) event.getY();
				discoveredKeyX = 0;
				discoveredKeyY = 0;
				// The down event object itself is kept and later read by the tap and explore
				// timers. Those timers assume it still holds the down coordinates when they fire.
				mouseDownEvent = event;
				pointerCount = 0;
				lastVelocityCheck = SystemClock.uptimeMillis();
				velocity = 0;
				lastPoint.x = (int) event.getX();
				lastPoint.y = (int) event.getY();
			}

			long currentTime = SystemClock.uptimeMillis();
			// Velocity is sampled at most once every VELOCITY_CHECK_RESOLUTION ms. It is the pixel
			// distance moved since the last sample, not a rate per second. It is forced to 0 while
			// the move stays within half the smallest key in both axes.
			if ((currentTime - lastVelocityCheck) > VELOCITY_CHECK_RESOLUTION) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int diffX = lastPoint.x - (int) event.getX();
					int diffY = lastPoint.y - (int) event.getY();
					if (Math.abs(diffX) <= realMovementThresholdX
							&& Math.abs(diffY) <= realMovementThresholdY) {
						// Movement is below threshold
						velocity = 0;
					} else {
						velocity = (float) Math.sqrt((diffX * diffX)
								+ (diffY * diffY));
					}
					lastPoint.x = (int) event.getX();
					lastPoint.y = (int) event.getY();
					lastVelocityCheck = currentTime;
				}
			}

			// Keeps the maximum pointer count seen during this gesture. It is reset on ACTION_DOWN
			// and used by onFling to detect multi-finger flings.
			if (pCount > pointerCount) {
				pointerCount = pCount;
			}
			// Holding a finger down for ENTER_EXPLORING_DELAY ms without lifting enters exploring
			// mode. The ACTION_UP branch below cancels this timer.
			if (!isExploring && (event.getAction() == MotionEvent.ACTION_DOWN)) {
				clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORING);
				Message msg = Message.obtain();
				msg.what = EVENT_HANDLER_MSG_ENTEREXPLORING;
				msg.obj = VirtualKeyboard.this;
				touchEventHandler.sendMessageDelayed(msg, ENTER_EXPLORING_DELAY);
			}

			if ((event.getAction() == MotionEvent.ACTION_UP)) {
				clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORING);
				clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);
				clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
				if (keyboardOverlayView != null) {
					keyboardOverlayView.invalidate();
				}
				// Taps are counted rather than handled at once. Each further tap within
				// SINGLE_TAP_DELAY ms restarts the timer, so a burst of N taps is delivered as one
				// handleTap that repeats the key N times.
				if (!isExploring && !isExploringAlt) {
					tapCount++;
					clearEventHandlerMessages(EVENT_HANDLER_MSG_TAPCOUNT);
					Message msg = Message.obtain();
					msg.what = EVENT_HANDLER_MSG_TAPCOUNT;
					msg.obj = VirtualKeyboard.this;
					touchEventHandler.sendMessageDelayed(msg, SINGLE_TAP_DELAY);
				}
			}

			if (isExploring) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					isExploring = false;
					isExploringAlt = false;
					if (keyboardOverlayView != null) {
						keyboardOverlayView.invalidate();
					}
					if (listener != null) {
						listener.onStopExploring();
					}
					// Lifting the finger while exploring types the explored key. It is skipped if
					// the finger was still moving faster than VELOCITY_IGNORE_THRESHOLD, so a
					// quick slide-off does not type.
					if (currKey != null) {
						if (listener != null
								&& velocity < VELOCITY_IGNORE_THRESHOLD) {
							selectKey(currKey, false);
						}
						resetKey();
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					onMove(event);
				}
			} else {
				// The gesture detector is fed only when not exploring, so flings and long presses
				// are never detected mid-exploration.
				gestureDetector.onTouchEvent(event);
			}
		}
		return true;
	}

	/**
	 * Message received when a finger is moved on the virtual keyboard (except
	 * during a double tap). This method is called several times even for the
	 * same key (from various sources), so it has its own filtering
	 * 
	 * @param event An object describing the last move
	 */
	protected void onMove(MotionEvent event) {
		// Test if it must start the explore alt
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Every move beyond half a key from the last anchor re-arms the explore-alternatives
		// timer. The finger must therefore rest for ENTER_EXPLORE_ALT_TIMEOUT ms before
		// alternatives open.
		if (!isExploringAlt
				&& (Math.abs(x - exploreAltX) > realMovementThresholdX || Math
						.abs(y - exploreAltY) > realMovementThresholdY)) {
			// Schedule message to enter explore alternative
			exploreAltX = x;
			exploreAltY = y;
			clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);
			Message msg = Message.obtain();
			msg.what = EVENT_HANDLER_MSG_ENTEREXPLORINGALT;
			msg.obj = VirtualKeyboard.this;
			touchEventHandler.sendMessageDelayed(msg,
					ENTER_EXPLORE_ALT_TIMEOUT);
		} else if (isExploringAlt
				&& (Math.abs(x - toggleAltX) > realMovementThresholdX || Math
						.abs(y - toggleAltY) > realMovementThresholdY)) {
			// Unschedule the pending alternative toggle
			clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
		}
		if (isExploringAlt) {
			// Launch the alternative explore code to process the current X/Y
			onExploreAlt(x, y);
		} else {
			VKBDKey curKey = getKeyFromXY(event.getX(), event.getY());
			if (curKey == null) {
				resetKey();
			} else {
				// A new key is announced only if the finger also moved at least half a key from
				// where the last key was discovered. This damps flicker at key borders. The inner
				// curKey != currKey check is always true here.
				if (curKey != currKey
						&& (Math.abs(x - discoveredKeyX) >= realMovementThresholdX || Math
								.abs(y - discoveredKeyY) >= realMovementThresholdY)) {
					// Schedule entering explore alternative
					discoveredKeyX = x;
					discoveredKeyY = y;
					clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);
					Message msg = Message.obtain();
					msg.what = EVENT_HANDLER_MSG_ENTEREXPLORINGALT;
					msg.obj = VirtualKeyboard.this;
					touchEventHandler.sendMessageDelayed(msg,
							ENTER_EXPLORE_ALT_TIMEOUT);
					if (curKey != currKey) {
						if (keyboardOverlayView != null) {
							keyboardOverlayView.invalidate();
						}
						currKey = curKey;
						if (listener != null) {
							listener.onExploringNewKey(currKey, isShifted());
						}
					}
				}
			}
		}
	}

	/**
	 * Obtains the input stream associated to the VKBD file stored in the
	 * application's assets
	 * 
	 * @return the input stream associated to the VKBD file stored in the
	 *         application's assets
	 */
	protected InputStream getInputStream() {
		try {
			return assetmgr.open("vkbd.xml");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Attempts to obtain a key from a pair of virtual keyboard coordinates,
	 * which take (X=0, Y=0) as the top-left corner of the keyboard layout.
	 * Coordinates outside the keyboard are clamped to its borders.
	 * 
	 * @param x The X-coordinate of the key position
	 * @param y The Y-coordinate of the key position
	 * @return The key located at (x,y) or null.
	 */
	public VKBDKey getKeyFromXY(float x, float y) {
		VKBDKey ret = null;
		// This returns null until a layout has been calculated and the size is non-zero.
		if (keyboardWidth != 0 && keyboardHeight != 0 && keyList.size() != 0) {
			try {
				// In dynamic mode the touch is shifted by the offset between the finger-down point
				// and the default key. This makes the spot where the finger first landed act as
				// the default key.
				x -= (float) defaultKeyXDistance;
				y -= (float) defaultKeyYDistance;
				// The point is clamped so touches past any edge still hit the nearest border key.
				// With keyboardWidth 800, x = 900 becomes 799.
				if (x < 0) {
					x = 0;
				} else if (x >= keyboardWidth) {
					x = keyboardWidth - 1;
				}
				if (y < 0) {
					y = 0;
				} else if (y >= keyboardHeight) {
					y = keyboardHeight - 1;
				}
				// The first key whose rectangle contains the point wins. Overlapping keys
				// therefore resolve in row-then-column order.
				for (VKBDKey vkbdKey : keyList) {
					if (vkbdKey.contains((int) x, (int) y)) {
						ret = vkbdKey;
						break;
					}
				}
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * 
	 * Get the number of a virtual key
	 * 
	 * <pre>
	 *  -------------------------
	 * |            |            |
	 * |     1      |      2     |    ^
	 * |            |            |    |_  height
	 *  -------------------------
	 * |            |            |
	 * |     4      |      3     |
	 * |____________|____________|
	 *  --- width -->
	 * </pre>
	 * 
	 * @param x the x-coordinate of a point
	 * @param y the y-coordinate of a point
	 * @param width Total width of the Virtual Keyboard
	 * @param height Total height of the Virtual Keyboard
	 * @return virtual key number
	 */
	public int getVirtualKeyNumber(int x, int y, int width, int height) {
		// Quadrants are split at width/2 and height/2. A point exactly on the midline falls into
		// the right or lower quadrant. With width 100, x = 50 belongs to quadrants 2 or 3.
		if (x < width / 2 && y < height / 2) { // Up left
			return 1;
		} else if (x >= width / 2 && y < height / 2) { // Up right
			return 2;
		} else if (x >= width / 2 && y >= height / 2) { // Down right
			return 3;
		} else if (x < width / 2 && height >= height / 2) { // Down left
			return 4;
		}

		return 0;
	}

	/**
	 * Starts exploring the virtual keyboard (after a long press or when the
	 * finger stays down for a while)
	 */
	private void startExploring() {
		clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORING);
		if (!isExploring) {
			// The dynamic-mode offset is computed only once per exploration, from the finger-down
			// point. It stays in effect until the next recalculateLayout resets it to 0.
			if (bDynamicMode && mouseDownEvent != null && defaultKeyX >= 0
					&& defaultKeyY >= 0) {
				defaultKeyXDistance = ((int) mouseDownEvent.getX())
						- defaultKeyX;
				defaultKeyYDistance = ((int) mouseDownEvent.getY())
						- defaultKeyY;
			}
			isExploring = true;
			if (listener != null) {
				listener.onStartExploring();
			}
			// Process the coordinates as if this was a move
			if (mouseDownEvent != null) {
				onMove(mouseDownEvent);
			}
		}
	}

	/**
	 * Whether this VirtualKeyboard is initialized
	 * 
	 * @return Whether this VirtualKeyboard is initialized (contains
	 *         information about the virtual keyboard geometry !null) or not
	 *         (null)
	 */
	public boolean isInitialized() {
		return vkData != null;
	}

	/**
	 * (de)Activate dynamic mode
	 * 
	 * @param bDynamicMode true for activating, false otherwise
	 */
	public void setDynamicMode(boolean bDynamicMode) {
		this.bDynamicMode = bDynamicMode;
		scheduleLayoutRecalculation();
	}

	/**
	 * Forces immediate layout (key metrics and positions) recalculation
	 */
	public void forceRecalculateLayout() {
		recalculateLayout();
		bRecalculateLayout = false;
	}

	/**
	 * Recalculates the virtual keyboard layout (key positions). This is called
	 * when keyboard changes his size, mode or layout
	 */
	private void recalculateLayout() {
		// This does nothing until there is a mode and a non-zero size. Callers still clear
		// bRecalculateLayout afterward, so a skipped recalculation is not retried until the next
		// schedule.
		if (currMode != null && keyboardWidth != 0 && keyboardHeight != 0) {
			keyList.clear();
			flashList.clear();
			clearEventHandlerMessages(EVENT_HANDLER_MSG_FLASHREFRESH);
			// These start at MAX_VALUE so the first row sets the minimum. The movement thresholds
			// below are half these minimums.
			smallestKeyWidth = Integer.MAX_VALUE;
			smallestKeyHeight = Integer.MAX_VALUE;
			defaultKeyX = -1;
			defaultKeyY = -1;
			defaultKeyXDistance = 0;
			defaultKeyYDistance = 0;
			temporarilyInShiftMode = false;
			// Every relayout turns shift off, including one triggered by a size change.
			shiftState = false; // Now we reset shift
			int rowCount = currMode.rowCount();
			if (rowCount != 0) {
				// In alpha modes without a visible numeric row, row 0 is the
				// hidden numeric row merged into the alternatives
				int numericRowPos = -1;
				// In QWERTY modes with the numeric row hidden, row 0 takes no space. Its keys
				// become alternatives of the row beneath, and its last key is appended to that
				// row.
				if (isAlphaMode(currMode) && !bShowNumericRow) {
					numericRowPos = 0;
				}
				// Calculates rows and key sizes
				int keyHeight = 0;
				int startPosY = 0; // Always start at zero

				// Landscape gives every row the full height. Portrait leaves the top 2/5 empty,
				// which getLensRect uses for the magnifier. With a height of 500 and 4 visible
				// rows, portrait starts at 200 and keys are 75 tall.
				boolean bLandscapeMode = (bAlwaysLandscape || deviceOrientation == Configuration.ORIENTATION_LANDSCAPE);

				if (bLandscapeMode) {
					// Keep full space in landscape mode
					keyHeight = keyboardHeight
							/ (rowCount - ((numericRowPos != -1) ? 1 : 0));
				} else {
					startPosY = (keyboardHeight * 2) / 5;
					keyHeight = (keyboardHeight - startPosY)
							/ (rowCount - ((numericRowPos != -1) ? 1 : 0));
				}

				keyboardPosY = startPosY;
				int posY = startPosY;
				int keyboardCenterX = (keyboardWidth / 2);
				int keyboardCenterY = (keyboardHeight / 2);

				int minDistance = Integer.MAX_VALUE;
				int minDistanceX = 0;
				int minDistanceY = 0;

				for (int h = 0; h < rowCount; h++) {
					// This is the virtual "numeric row", which takes no space
					if (h == numericRowPos) {
						continue;
					}

					// Read the row
					VKBDRow row = currMode.getRow(h);
					// Determines total width
					int totalWidth = 0;
					for (int k = 0; k < row.keyCount(); k++) {
						// Keys with an empty code are spacers. They are left out of the width
						// total and are never added to keyList, so later keys shift left into the
						// gap.
						if (!row.getKey(k).getCode().equals("")) {
							totalWidth += row.getKey(k).getSize();
						}
					}

					int curKeyCount = row.keyCount();
					// The row below the hidden numeric row gains one extra slot of the numeric
					// row's last key's size. This assumes the numeric row is never the last row.
					if (numericRowPos != -1 && (h - 1) == numericRowPos) {
						// The row of keys directly under the "numeric row" must
						// be represented with one more key than it actually
						// has
						curKeyCount = row.keyCount() + 1;
						totalWidth += currMode.getRow(numericRowPos)
								.getKey(
										currMode.getRow(numericRowPos)
												.keyCount() - 1).getSize();
					}
					// Determines key size
					int keyWidth = (keyboardWidth / totalWidth);
					int realWidth = keyWidth * totalWidth;
					int startPosX = (keyboardWidth - realWidth) / 2;
					// Now we know the key sizes. Position each key in the row
					if (keyWidth < smallestKeyWidth)
						smallestKeyWidth = keyWidth;
					if (keyHeight < smallestKeyHeight)
						smallestKeyHeight = keyHeight;
					for (int k = 0; k < curKeyCount; k++) {
						boolean isVirtualBackspace = false;
						VKBDKey key = null;
						// Generate a duplicate so we keep the real layout
						// unaltered
						if (numericRowPos != -1 && (h - 1) == numericRowPos
								&& k == curKeyCount - 1) {
							// Virtual key for backspace (equivalent to the last
							// key of the numeric row)
							isVirtualBackspace = true;
							// This slot uses the numeric row's real key object, not a clone.
							// Changes from setDimensions and setPosition therefore apply to the
							// layout data itself.
							key = currMode.getRow(numericRowPos).getKey(
									currMode.getRow(numericRowPos).keyCount()
											- 1);
						} else {
							// A clone is used so that sizing and merging alternatives leave the
							// layout data untouched. recalculateLayout runs repeatedly on the same
							// mode.
							key = row.getKey(k).clone();
						}
						if (!key.getCode().equals("")) {
							// Merge with alternative keys in the "numeric row"
							if (numericRowPos != -1 && (h - 1) == numericRowPos) {
								if (!isVirtualBackspace) {
									// Column k of the visible row gets column k of the hidden
									// numeric row as an extra alternative. Columns beyond the
									// numeric row's length get none.
									if (k < currMode.getRow(numericRowPos)
											.keyCount()) {
										key.mergeAlternatives(currMode.getRow(
												numericRowPos).getKey(k), 1);
									}
								}
							}

							int realKeyWidth = (keyWidth * key.getSize());
							key.setDimensions(realKeyWidth, keyHeight);
							key.setPosition(startPosX, posY);
							key.setIsShifted(false);
							if (key.getIsDefault()) {
								defaultKeyX = startPosX + (realKeyWidth / 2);
								defaultKeyY = posY + (keyHeight / 2);
							}
							// This tracks the key nearest the keyboard center. It becomes the
							// dynamic-mode anchor when no key is marked as the default.
							int distance = (int) Math.sqrt(Math.pow(startPosX
									+ (realKeyWidth / 2) - keyboardCenterX, 2)
									+ Math.pow(posY + (keyHeight / 2)
											- keyboardCenterY, 2));
							if (distance < minDistance) {
								minDistance = distance;
								minDistanceX = startPosX + (realKeyWidth / 2);
								minDistanceY = posY + (keyHeight / 2);
							}
							startPosX += realKeyWidth;
							keyList.add(key);
						} // Empty space - keys do not have an alt code
					}
					posY += keyHeight;
				}
				if (bDynamicMode && (defaultKeyX == -1 || defaultKeyY == -1)) {
					defaultKeyX = minDistanceX;
					defaultKeyY = minDistanceY;
				}
				if (keyboardOverlayView != null) {
					keyboardOverlayView.invalidate();
				}
				// Half the smallest key is the threshold that separates a real move from jitter in
				// velocity, exploration and alternative handling.
				realMovementThresholdX = smallestKeyWidth / 2;
				realMovementThresholdY = smallestKeyHeight / 2;
			}
		}
	}

	/**
	 * Whether a mode is an alphanumeric mode or not
	 * 
	 * @param alphaMode The mode to be checked
	 * @return True if it is an alphanumeric mode, false otherwise
	 */
	private boolean isAlphaMode(VKBDMode alphaMode) {
		// Matching is by substring, case-insensitive. Any mode whose name contains either QWERTY
		// name counts as an alpha mode.
		return (alphaMode.getName().toLowerCase()
				.contains(MODE_QWERTYLOWERCASE.toLowerCase()) || alphaMode
				.getName().toLowerCase()
				.contains(MODE_QWERTYUPPERCASE.toLowerCase()));
	}

	/**
	 * Selects a key in the virtual keyboard
	 * 
	 * @param keyToSelect The key of keyboard being selected
	 * @param bSpeakChangeModeKeys True if we shall also speak a toggle (like
	 *            shift) when the user presses one of these keys, false to speak
	 *            nothing
	 */
	private void selectKey(VKBDKey keyToSelect, boolean bSpeakChangeModeKeys) {
		if (keyToSelect != null) {
			// First test if the current key is a key opening another mode
			if (isJumpToModeKey(currAlternativeKey)) {
				// Simply set the new mode (it will make the trick)
				setCurrentLayoutAndMode(currLayout.getLanguage(),
						currAlternativeKey.getCode());
			} else if (keyToSelect.getCode().equalsIgnoreCase(SHIFT_KEY)) {
				// Special key found. Check combinations
				setShiftState(!shiftState);
				temporarilyInShiftMode = shiftState;
				if (keyboardOverlayView != null) {
					keyboardOverlayView.invalidate();
				}
			} else {
				// Select this key, unless there is an alternative
				// which must be selected
				VKBDKey toSelect = (currAlternativeKey == null) ? keyToSelect
						: currAlternativeKey;
				if (toSelect != null) {
					if (listener != null) {
						// Navigation-toggle alternatives are never reported as typed keys. They
						// already acted while being explored.
						if (!toSelect.getCode().equalsIgnoreCase(
								TOGGLE_NAV_KEY)) {
							listener.onKeySelected(toSelect);
						}
					}
				}
				// A one-shot shift is released after a single key is typed.
				if (temporarilyInShiftMode) {
					setShiftState(false);
					temporarilyInShiftMode = false;
					if (keyboardOverlayView != null) {
						keyboardOverlayView.invalidate();
					}
				}
			}
		}
	}

	/**
	 * Whether the key is a "jump to mode" key (that is, switching to the mode
	 * represented in the key by a parametrized Enter/Select action)
	 * 
	 * @param vkeyToTest
	 *            the key to test
	 */
	private boolean isJumpToModeKey(VKBDKey vkeyToTest) {
		boolean bIsJumpToModeKey = false;

		if (currLayout != null && vkeyToTest != null) {
			int modes = currLayout.getModeCount();
			for (int i = 0; i < modes; i++) {
				// The scan does not stop at the first match. A key is a mode key if any mode name
				// in the current layout equals its code, ignoring case.
				if (currLayout.getMode(i).getName()
						.equalsIgnoreCase(vkeyToTest.getCode())) {
					bIsJumpToModeKey = true;
				}
			}
		}
		return bIsJumpToModeKey;
	}

	/**
	 * Reset the current selected key and alternative key
	 * 
	 * @see #currKey
	 */
	private void resetKey() {
		currKey = null;
		currAlternativeKey = null;
	}

	/**
	 * Toggle current key's alternative
	 */
	private void toggleAlternativeKey() {
		if (currKey != null) {
			// This marks an automatic toggle, so onExploreAlt stops changing the alternative by
			// finger position until the finger leaves the area.
			isTogglingAlt = true;
			if (keyboardOverlayView != null) {
				keyboardOverlayView.invalidate();
			}
			clearEventHandlerMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);
			// The alternative advances to the next one after the current one. A null result means
			// the cycle returned to the base key, which is then announced. The timer is re-armed
			// so cycling continues every ALTERNATIVE_TIMEOUT ms.
			currAlternativeKey = currKey
					.getNextAlternativeKey(currAlternativeKey);
			if (currAlternativeKey == null) {
				// Tell the user the current pressed key
				if (listener != null) {
					listener.onExploringNewKey(currKey, true);
				}
			} else {
				if (listener != null) {
					listener.onExploringNewKey(currAlternativeKey, true);
				}
			}
			// Reset the next toggle code
			clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
			Message msg = Message.obtain();
			msg.what = EVENT_HANDLER_MSG_TOGGLEALTERNATIVE;
			msg.obj = VirtualKeyboard.this;
			touchEventHandler.sendMessageDelayed(msg, ALTERNATIVE_TIMEOUT);
		}
	}

	/**
	 * Starts exploring mode about a key's alternatives
	 */
	private void startExploringAlt() {
		int altCount = 0;

		if (currKey != null) {
			// For the shift key, the alternatives are rebuilt each time as jumps to the other
			// three modes. Choosing one switches mode through isJumpToModeKey.
			if (currKey.getCode().equalsIgnoreCase(SHIFT_KEY)) {
				Vector<VKBDKey> alternative = new Vector<VKBDKey>();
				VKBDKey upperCase = new VKBDKey();
				upperCase.setSpeak(MODE_QWERTYUPPERCASE);
				upperCase.setCode(MODE_QWERTYUPPERCASE);
				VKBDKey lowerCase = new VKBDKey();
				lowerCase.setSpeak(MODE_QWERTYLOWERCASE);
				lowerCase.setCode(MODE_QWERTYLOWERCASE);
				VKBDKey numberSymbol = new VKBDKey();
				numberSymbol.setSpeak(MODE_NUMERIC);
				numberSymbol.setCode(MODE_NUMERIC);
				VKBDKey symbol = new VKBDKey();
				symbol.setSpeak(MODE_QWERTYSYMBOL);
				symbol.setCode(MODE_QWERTYSYMBOL);
				if (currMode.getName().equalsIgnoreCase(MODE_QWERTYUPPERCASE)) {
					alternative.add(lowerCase);
					alternative.add(numberSymbol);
					alternative.add(symbol);
				} else if (currMode.getName().equalsIgnoreCase(
						MODE_QWERTYLOWERCASE)) {
					alternative.add(numberSymbol);
					alternative.add(symbol);
					alternative.add(upperCase);
				} else if (currMode.getName().equalsIgnoreCase(MODE_NUMERIC)) {
					alternative.add(lowerCase);
					alternative.add(symbol);
					alternative.add(upperCase);
				} else if (VirtualKeyboard.isSymbolMode(currMode.getName())) {
					alternative.add(lowerCase);
					alternative.add(numberSymbol);
					alternative.add(upperCase);
				}
				currKey.setAlternativeList(alternative);
			} else if (currKey.getCode().equalsIgnoreCase(SPACE_KEY)) {
				Vector<VKBDKey> alternative = new Vector<VKBDKey>();
				// Space gets four identical navigation-toggle alternatives, so sliding any of the
				// four slots toggles navigation mode.
				for (int nAl = 0; nAl < 4; nAl++) {
					VKBDKey tempKey = new VKBDKey();
					tempKey.setCode(TOGGLE_NAV_KEY);
					tempKey.setSpeak(TOGGLE_NAV_KEY);
					alternative.addElement(tempKey);
				}

				currKey.setAlternativeList(alternative);
			}
			altCount = currKey.getAlternativeCount();
			if (altCount != 0) {
				isExploringAlt = true;
				// The slot width is the larger horizontal room from the touch to either edge,
				// divided among altCount plus one slots, capped at the key width. With x = 200,
				// width 800 and 3 alternatives, this gives min(keyWidth, 600/4 = 150).
				exploreAltKeyWidth = Math.min(
						currKey.getWidth(),
						Math.max(Math.abs(exploreAltX),
								Math.abs(keyboardWidth - exploreAltX))
								/ (altCount + 1));
				exploreAltKeyHeight = smallestKeyHeight;
				toggleAltX = exploreAltX;
				toggleAltY = exploreAltY;
				isTogglingAlt = false;
				prevAlternativeKey = null;
				onExploreAlt(exploreAltX, exploreAltY);
			}
		}
	}

	/**
	 * Explore the current key's alternatives
	 * 
	 * @param x X position
	 * @param y Y position
	 */
	private void onExploreAlt(int x, int y) {
		int idx = -1;
		int altCount = 0;
		if (currKey != null && exploreAltKeyWidth != 0) {
			altCount = currKey.getAlternativeCount();
			if (altCount != 0) {
				// The alternative is chosen by horizontal distance from the anchor in either
				// direction. The slot index altCount means the base key. With a slot width of 150,
				// moving 320 pixels gives slot 2.
				idx = Math.abs(exploreAltX - x) / exploreAltKeyWidth;
				idx %= altCount + 1;
				boolean startAlternativeTimer = true;
				// Moving vertically more than half the smallest key leaves alternative exploring
				// and drops the chosen alternative. Lifting afterward types the base key.
				if (Math.abs(exploreAltY - y) > realMovementThresholdY) {
					// Exit explore alternative mode
					isExploringAlt = false;
					prevAlternativeKey = null;
					currAlternativeKey = null;
					clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
					isTogglingAlt = false;
				} else if (!isTogglingAlt && idx >= 0 && idx <= altCount) {
					currAlternativeKey = null;
					if (idx != altCount) {
						currAlternativeKey = currKey.getAlternativeAt(idx);
					}
					if (keyboardOverlayView != null) {
						keyboardOverlayView.invalidate();
					}
					if (currAlternativeKey == null && prevAlternativeKey != null) {
						// Tell the user the current pressed key
						if (listener != null) {
							listener.onExploringNewKey(currKey, true);
						}
					} else if (currAlternativeKey != null
							&& currAlternativeKey != prevAlternativeKey
							&& listener != null) {
						if (currAlternativeKey.getCode().equalsIgnoreCase(
								TOGGLE_NAV_KEY)) {
							// The navigation toggle fires as soon as it is reached, and no
							// automatic-cycle timer is armed for it.
							listener.onToggleNativationMode();
							startAlternativeTimer = false;
						} else {
							listener.onExploringNewKey(currAlternativeKey,
									true);
						}
					}
					// The automatic-toggle timer is re-armed only when the slot changed. Its
					// anchor moves to this point for the cancel check in onMove.
					if (startAlternativeTimer
							&& prevAlternativeKey != currAlternativeKey) {
						// Reset the next toggle code
						clearEventHandlerMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
						Message msg = Message.obtain();
						msg.what = EVENT_HANDLER_MSG_TOGGLEALTERNATIVE;
						msg.obj = VirtualKeyboard.this;
						touchEventHandler.sendMessageDelayed(msg,
								ALTERNATIVE_TIMEOUT);
						toggleAltX = x;
						toggleAltY = y;
					}
					prevAlternativeKey = currAlternativeKey;
				}
			}
		}
	}

	/**
	 * Called when the device orientation has changed
	 * 
	 * @param angle
	 *            The orientation angle in degrees (0-360)
	 */
	@Override
	public void onOrientationChanged(int angle) {
		if (!bAlwaysLandscape) {
			if (angle != -1) {
				// Always landscape disabled, normal behaviour
				int newDeviceOrientation = Configuration.ORIENTATION_PORTRAIT;
				// Angles from 60 up to 300 count as landscape, and everything else as portrait.
				if (angle >= 60 && angle < 300) {
					newDeviceOrientation = Configuration.ORIENTATION_LANDSCAPE;
				}
				// Ignore changes within 30 degrees of the last accepted angle
				if (newDeviceOrientation != deviceOrientation) {
					// A new orientation is accepted only if the angle moved more than 30 degrees
					// since the last accepted change. This prevents flapping near the 60 and 300
					// boundaries.
					if ((lastOrientationChangeAngle == -1)
							|| (Math.abs(angle - lastOrientationChangeAngle) % 360) > 30) {
						deviceOrientation = newDeviceOrientation;
						setViewSize(viewWidth, viewHeight);
						lastOrientationChangeAngle = angle;
					}
				}
			}
		}
	}

	/**
	 * Sets the current orientation for the View using this virtual keyboard
	 * 
	 * @param orientation The orientation, as its integer Orientation field value
	 * Possible values: <code>Configuration.ORIENTATION_UNDEFINED</code>,
	 * <code> Configuration.ORIENTATION_LANDSCAPE</code> and 
	 * <code>Configuration.ORIENTATION_PORTRAIT</code>
	 */
	public void setViewOrientation(int orientation) {
		if (orientation != viewOrientation) {
			scheduleLayoutRecalculation();
		}
		viewOrientation = orientation;
	}

	/**
	 * Translates a point rotating it by the specified angle
	 * @param orig The point to translate
	 * @param screenWidth View (screen) width in pixels
	 * @param screenHeight View (screen) height in pixels
	 * @param angle Angle in degrees (0, 90, 180, 270)
	 * @return The translated point
	 */
	public static Point TranslatePoint(Point orig, int screenWidth,
			int screenHeight, int angle) {
		Point ret;
		if (angle == 0) {
			ret = new Point(orig.x, orig.y);
		} else if (angle == 90) {
			ret = new Point(screenHeight - orig.y, orig.x);
		} else if (angle == 180) {
			ret = new Point(screenWidth - orig.x, screenHeight - orig.y);
		} else if (angle == 270) {
			// At 270 degrees, (x, y) maps to (y, screenWidth - x). This is the mapping onTouch
			// uses to undo the 90-degree canvas rotation in drawLayout.
			ret = new Point(orig.y, screenWidth - orig.x);
		} else {
			// Any angle other than 0, 90, 180 or 270 returns an unrotated copy.
			ret = new Point(orig);
		}
		return ret;
	}

	/**
	 * Force an always landscape mode
	 * 
	 * @param bAlwaysLandscape The new state (on if set to true, off if false)
	 */
	public void setAlwaysLandscape(boolean bAlwaysLandscape) {
		if (bAlwaysLandscape != this.bAlwaysLandscape) {
			scheduleLayoutRecalculation();
		}
		this.bAlwaysLandscape = bAlwaysLandscape;
		// This re-registers the orientation listener to match the new mode. Orientation sensing is
		// off in Always Landscape mode.
		resume();
	}

	/**
	 * Pause operations for this virtual keyboard
	 */
	public void pause() {
		disable();
		reset();
	}

	/**
	 * Resume operations for this virtual keyboard
	 */
	public void resume() {
		if (bAlwaysLandscape) {
			// No need to listen for orientation changes
			disable();
		} else {
			enable();
		}
	}

	/**
	 * Draws the layout for the View - called from the method onDraw of the View
	 * implementing this keyboard layout
	 */
	public void drawLayout(Canvas canvas) {
		if (keyboardOverlayView != null
				&& (keyboardOverlayView.getVisibility() == View.VISIBLE)) {
			// Nothing is drawn while a relayout is pending or the orientation is unknown, so stale
			// key positions never appear.
			if ((currMode != null && !bRecalculateLayout)
					&& (bAlwaysLandscape || deviceOrientation != -1
							&& viewOrientation != -1)) {
				if ((bAlwaysLandscape && viewOrientation != Configuration.ORIENTATION_LANDSCAPE)
						|| (!bAlwaysLandscape && deviceOrientation != viewOrientation)) {
					// The rotation is applied around the origin, then shifted by the keyboard
					// height to bring the rotated content back into view. It must stay the inverse
					// of the 270-degree touch mapping in onTouch.
					canvas.rotate(90);
					canvas.translate(0, -keyboardHeight);
				}
				// First draw a dark blue background
				Paint p = new Paint();
				p.setColor(Color.argb(alpha, 0, 0, 100));
				p.setStyle(Paint.Style.FILL);
				// The background starts at keyboardPosY but is a full keyboardHeight tall. In
				// portrait it therefore extends past the bottom of the key area.
				Rect r = new Rect(0, keyboardPosY, keyboardWidth, keyboardPosY
						+ keyboardHeight);
				canvas.drawRect(r, p);

				for (VKBDKey key : keyList) {
					// Draw backs
					Paint pKeyBrush = new Paint();
					pKeyBrush.setStyle(Paint.Style.FILL);
					pKeyBrush
							.setColor(mustHighlightKey(key) ? Color.argb(alpha,
									0xFF, 0xFF, 0) : Color
									.argb(alpha, 0, 0, 255));
					pKeyBrush.setShadowLayer(3, 0, 0, Color.BLACK);
					// Draw fronts
					Paint pKeyText = new Paint();
					pKeyText.setTextAlign(Paint.Align.CENTER);
					pKeyText.setColor(mustHighlightKey(key) ? Color.argb(alpha, 0,
							0, 0xFF) : Color.argb(alpha, 0xFF, 0xFF, 0));
					pKeyText.setTextSize(27f);
					pKeyText.setShadowLayer(1, 0, 0, Color.BLACK);
					RectF kr = new RectF(key.getX(), key.getY(), key.getX()
							+ key.getWidth(), key.getY() + key.getHeight());
					kr.inset(2, 2);
					float points = 3;
					canvas.drawRoundRect(kr, points, points, pKeyBrush);
					// Draw the key icon or label
					if (mustDrawKey(key)) {
						canvas.save();
						canvas.clipRect(kr);
						Drawable dr = getKeyDrawable(key);
						if (dr != null) {
							int x = ((int) kr.centerX())
									- (dr.getIntrinsicWidth() / 2);
							int y = ((int) kr.centerY())
									- (dr.getIntrinsicHeight() / 2);
							Rect bounds = new Rect(x, y,
									dr.getIntrinsicWidth() + x,
									dr.getIntrinsicHeight() + y);
							dr.setBounds(bounds);
							dr.draw(canvas);
						} else {
							String text = getKeyString(key);
							if (text != null) {
								canvas.drawText(text, kr.centerX(), kr
										.centerY() - pKeyText.ascent() / 2.0f, pKeyText);
							}
						}
						canvas.restore();
					}
				}
				// Draw a magnified version of the current key
				if (isExploring
						&& (currKey != null || currAlternativeKey != null)) {
					// Use the alternative key if present
					VKBDKey keyToDraw = (currAlternativeKey != null) ? currAlternativeKey
							: currKey;
					if (keyToDraw != null && mustMagnifyKey(keyToDraw)) {
						Paint pHoverBrush = new Paint();
						pHoverBrush.setColor(Color.BLACK);
						pHoverBrush.setStyle(Paint.Style.FILL);
						pHoverBrush.setShadowLayer(10, 0, 0, Color.WHITE);
						Paint pHoverText = new Paint();
						pHoverText.setColor(Color.WHITE);
						pHoverText.setTextAlign(Paint.Align.CENTER);
						pHoverText.setTextSize(150f);
						String text = getKeyString(keyToDraw);
						if (text != null) {
							// The lens is placed from currKey even when an alternative's text is
							// shown. getLensRect returns null if currKey is null.
							Rect lensRect = getLensRect(currKey, text,
									pHoverText);
							if (lensRect != null) {
								canvas.drawRect(lensRect, pHoverBrush);
								canvas.drawText(
										text,
										lensRect.centerX(),
										lensRect.centerY() + pHoverText.descent(),
										pHoverText);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Compute a rectangle used to draw the key's "magnifier lens"
	 * 
	 * @param srcKey The virtual key represented by the lens
	 * @param lensText
	 *            Text present in the key, and which will be represented in the
	 *            lens
	 * @param pHoverText
	 *            Brush used to render the key's text
	 * @return The rectangle for the lens
	 */
	private Rect getLensRect(VKBDKey srcKey, String lensText,
			Paint pHoverText) {
		Rect r = null;
		if (srcKey != null) {
			Rect textDimensions = new Rect();
			pHoverText.getTextBounds(lensText, 0, lensText.length(),
					textDimensions);
			int x = 0, y = 0;
			r = new Rect();
			// Compute the position of the "lens" magnifier
			if (keyboardPosY <= 0) {
				// Keyboard fills the view - on the side opposite to the key,
				// vertically centered
				if ((srcKey.getX() + srcKey.getWidth()) < (keyboardWidth / 2)) {
					x = keyboardWidth - textDimensions.width() - 40;
				} else {
					x = 40;
				}
				y = (keyboardHeight - textDimensions.height()) / 2;
			} else {
				// Keyboard in the lower part - centered above it
				x = (keyboardWidth - textDimensions.width()) / 2;
				y = (keyboardPosY / 2) - (textDimensions.height() / 2);
			}
			r.set(x, y, x + textDimensions.width(), y + textDimensions.height());
			// A negative inset grows the rectangle by 20 pixels on every side as padding around
			// the text.
			r.inset(-20, -20);
		}
		return r;
	}

	/**
	 * Obtain the text for a key
	 * 
	 * @param vkey The VKBDKey to obtain the text from (such as "ab")
	 * @return The text contained within the key
	 */
	private String getKeyString(VKBDKey vkey) {
		String text = null;
		if (vkey != null) {
			String code = vkey.getCode();
			text = code;
			try {
				// Codes starting with "0x" are parsed as a hexadecimal character code. A malformed
				// value gives null text, which is drawn as nothing.
				if (code.startsWith("0x")) {
					char[] charArray = new char[1];
					charArray[0] = (char) Integer.parseInt(code.substring(2),
							16);
					text = new String(charArray);
				}
			} catch (Exception e) {
				text = null;
			}
		}
		return text;
	}

	/**
	 * Obtains the drawable for a given key
	 * 
	 * @param vkbdKey The key to obtain the Drawable object from
	 * @return The Drawable displaying an image for the given key, or null
	 */
	private Drawable getKeyDrawable(VKBDKey vkbdKey) {
		if (vkbdKey.getSpeak().equalsIgnoreCase("locale:shift")) {
			return context.getResources().getDrawable(
					R.drawable.access_kbicon_shift);
		} else if (vkbdKey.getSpeak().equalsIgnoreCase("locale:backspace")) {
			return context.getResources().getDrawable(
					R.drawable.access_kbicon_del);
		} else if (vkbdKey.getSpeak().equalsIgnoreCase("locale:enter")) {
			return context.getResources().getDrawable(
					R.drawable.access_kbicon_enter);
		} else if (vkbdKey.getSpeak().equalsIgnoreCase("locale:symbol")) {
			return context.getResources().getDrawable(
					R.drawable.access_kbicon_sym);
		}
		return null;
	}

	/**
	 * Determines whether a given Virtual Key gets an icon or label drawn (all
	 * keys except the space key)
	 * 
	 * @param vkbdKey The key to test for drawing
	 * @return True if the key must be drawn, false otherwise
	 */
	private boolean mustDrawKey(VKBDKey vkbdKey) {
		return (vkbdKey != null && !vkbdKey.getSpeak().equalsIgnoreCase(
				"locale:space"));
	}

	/**
	 * Whether this key must be highlighted or not
	 * 
	 * @param vkbdKey The key to test
	 * @return True if it must be highlighted, false otherwise
	 */
	private boolean mustHighlightKey(VKBDKey vkbdKey) {
		boolean ret = false;
		if (vkbdKey != null) {
			// Hashtable.contains checks values. Flash entries map each key to itself, so this is
			// equivalent to a key lookup.
			if (flashList.contains(vkbdKey)) {
				ret = true;
			} else {
				if (currKey == vkbdKey) {
					ret = true;
				} else if (vkbdKey.getCode().equalsIgnoreCase(SHIFT_KEY)
						&& temporarilyInShiftMode) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Whether the given mode is a QWERTY symbol mode
	 * 
	 * @param modeName
	 *            The name of the mode to be tested
	 * @return ture if the mode has been identified as a QWERTY symbol mode,
	 *         false otherwise
	 */
	public static boolean isSymbolMode(String modeName) {
		return (modeName != null && modeName.toLowerCase().contains(
				VirtualKeyboard.MODE_QWERTYSYMBOL.toLowerCase()));
	}

	/**
	 * Checks whether a key must be magnified or not
	 * 
	 * @param vkbdKey The key to be tested
	 * @return true if a key must be magnified, false otherwise
	 */
	public boolean mustMagnifyKey(VKBDKey vkbdKey) {
		return (vkbdKey != null
				&& !vkbdKey.getSpeak().contains("locale")
				&& !vkbdKey.getCode().equalsIgnoreCase(TOGGLE_NAV_KEY) && !isJumpToModeKey(vkbdKey));
	}

	/**
	 * Sets the View where the keyboard is installed
	 * 
	 * @param v The View object implementing the keyboard (to redraw when
	 *            necessary)
	 */
	public void setKeyboardOverlayView(View v) {
		this.keyboardOverlayView = v;
	}

	/**
	 * Schedules a layout recalculation, with a delay of a few milliseconds.
	 */
	private void scheduleLayoutRecalculation() {
		// Unschedule
		clearEventHandlerMessages(VirtualKeyboard.EVENT_HANDLER_MSG_RECALCULATELAYOUT);
		bRecalculateLayout = true;
		if (keyboardOverlayView != null) {
			// Schedule
			Message msg = Message.obtain();
			msg.what = VirtualKeyboard.EVENT_HANDLER_MSG_RECALCULATELAYOUT;
			msg.obj = VirtualKeyboard.this;
			touchEventHandler.sendMessageDelayed(msg, 200);
		}
	}

	/**
	 * Starts a flashing key operation
	 * 
	 * @param key The key to flash
	 */
	private void flashKey(VKBDKey key) {
		clearEventHandlerMessages(EVENT_HANDLER_MSG_FLASHREFRESH);
		if (keyboardOverlayView == null) {
			flashList.clear();
		} else {
			// Several quick flashes share one refresh timer. All flashing keys clear together
			// KEY_FLASH_DURATION ms after the most recent one.
			if (!flashList.contains(key)) {
				flashList.put(key, key);
			}
			Message msg = Message.obtain();
			msg.what = EVENT_HANDLER_MSG_FLASHREFRESH;
			msg.obj = VirtualKeyboard.this;
			touchEventHandler.sendMessageDelayed(msg, KEY_FLASH_DURATION);
			keyboardOverlayView.invalidate();
		}
	}

	/**
	 * Retrieve the VirtualKeyboardListener
	 * 
	 * @return virtual keyboard listener
	 */
	public VirtualKeyboardListener getListener() {
		return listener;
	}

	/**
	 * Handle one or more taps MotionEvent
	 * 
	 * @param e The event to process
	 */
	private void handleTap(MotionEvent e) {
		if (e != null) {
			for (int i = 0; i < tapCount; i++) {
				// Virtual key selected with taps
				VKBDKey selectKey = getKeyFromXY((int) e.getX(), (int) e.getY());
				if (selectKey != null) {
					flashKey(selectKey);
					selectKey(selectKey, true);
				}
			}
		}
		resetKey();
	}

	/**
	 * Sets the new shift state (on or off)
	 * 
	 * @param state The new shift state (the active Virtual Keyboard mode
	 *            remains unchanged)
	 */
	private void setShiftState(boolean state) {
		this.shiftState = state;
		for (VKBDKey key : keyList) {
			key.setIsShifted(state);
		}
	}

	/**
	 * Retrieve the shift state
	 * 
	 * @return the shift state (on or off)
	 */
	public boolean isShifted() {
		return shiftState;
	}

	/**
	 * Sets whether the numeric row must appear in this VirtualKeyboard or not
	 * 
	 * @param bShowNumericRow True if a numeric row is desired, false otherwise
	 */
	public void setShowNumericRow(boolean bShowNumericRow) {
		// This does not schedule a relayout. It takes effect at the next recalculation.
		this.bShowNumericRow = bShowNumericRow;
	}

	/**
	 * Reset states
	 */
	public void reset() {
		flashList.clear();
		tapCount = 0;
		isExploring = false;
		temporarilyInShiftMode = false;
		shiftState = false;
		isExploringAlt = false;
		isTogglingAlt = false;
		currKey = null;
		currAlternativeKey = null;
		prevAlternativeKey = null;
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_TAPCOUNT);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_ENTEREXPLORING);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_ENTEREXPLORINGALT);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_RECALCULATELAYOUT);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_FLASHREFRESH);
		touchEventHandler.removeMessages(EVENT_HANDLER_MSG_TOGGLEALTERNATIVE);
	}

	/**
	 * A GestureDetector.SimpleOnGestureListener that handles flings and long
	 * presses on the keyboard
	 */
	private class VirtualKeyboardGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			clearEventHandlerMessages(EVENT_HANDLER_MSG_TAPCOUNT);
			tapCount = 0;
			// A fling counts only if it travels more than 120 pixels on either axis. The dominant
			// velocity axis picks the direction.
			if (!isExploring && e1 != null && e2 != null && listener != null
					&& ((Math.abs(e1.getX() - e2.getX()) > 120)
					|| (Math.abs(e1.getY() - e2.getY()) > 120))) {
				if (Math.abs(velocityX) > Math.abs(velocityY)) { // Horizontal
																	// fling
					if (pointerCount > 1) {
						if (velocityX < 0 && listener != null) { // Multi-finger
																	// right
																	// to
																	// left
							listener.onRequestClose();
						}
					} else {
						if (velocityX < 0) { // Horizontal: Left
							listener.onArrowKey(ARROW_LEFT);
						} else { // Horizontal: Right
							listener.onArrowKey(ARROW_RIGHT);
						}
					}
				} else { // Vertical fling
					if (velocityY < 0) { // Vertical: Up
						listener.onArrowKey(ARROW_UP);
					} else { // Vertical: Down
						listener.onArrowKey(ARROW_DOWN);
					}
				}
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			clearEventHandlerMessages(EVENT_HANDLER_MSG_TAPCOUNT);
			tapCount = 0;
			if (!isExploring) {
				startExploring();
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Scrolling is left to onMove during exploration, so the detector ignores it.
			return false;
		}

		public boolean onDoubleTapEvent(MotionEvent event) {
			return true;
		}

		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}
	}
}
