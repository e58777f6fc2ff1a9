/*
 * A ListView that moves its selection, and reports it by speech, braille and sound, from swipe
 * gestures, D-pad keys, hover and the review cursor, so a list can be used eyes-free. The
 * selection is mirrored in internalSelectedItem. The mirror is updated by the setSelection
 * override, by the wrapped selection listener and by hover events, and getSelectedItemPosition
 * returns it while isNonMASystemAccessibilityTouchActive holds. dispatchKeyEvent turns D-pad keys
 * into the onTouchScroll* handlers, and each of those stops speech, moves the selection, announces
 * the item, refreshes braille and plays a sound. An AccessibleNavigationHelper owned by the view
 * reads the last spoken item word by word or character by character, and most selection moves turn
 * it off. Output clients are set through setters after construction, and every use is
 * null-checked, so any of them may stay unset.
 */
package es.cylatro.android.lib.accessibility.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibilityManagerUtil;
import es.cylatro.android.lib.accessibility.util.SoundManager;

import java.lang.reflect.Method;

/**
 * Custom {@link ListView} implementing the {@link AccessibleView}, {@link AccessibleReviewCursorElement} and {@link AccessibleNavigationView} interfaces, to provide accessibility and navigation features
 * enabling the eyes-free access to lists when using the touch screen or the hardware pad
 */
public class AccessibleListView extends ListView implements AccessibleView, AccessibleReviewCursorElement, AccessibleNavigationView {

    /**
     * Speech output. While it is null, every announcement is skipped, but braille output still
     * runs.
     */
    private SpeechClient speaker = null;
    /**
     * Last item announced by the review cursor, or -1 if none since the cursor entered.
     * onReviewCursorDeactivated restores the selection to it.
     */
    private int previousReviewItem = -1;
    private Context context = null;
    /**
     * Mirror of the selected adapter position, -1 until something is selected. The gesture
     * handlers read this, not the framework selection.
     */
    private int internalSelectedItem = -1;
    /**
     * When true, gaining focus resets the selection to item 0 before it is announced.
     */
    private boolean firstItemOnFocus = true;
    private boolean blockTopBottom = false;
    /**
     * Uptime in milliseconds of the last key that reached the D-pad mapping. It is used to drop
     * left/right keys that arrive less than 200 ms after the previous key.
     */
    private long lastKeyTime = 0;
    /**
     * Client listener. The wrapper SelectionListener forwards to it, because the framework
     * listener slot always holds the wrapper.
     */
    private OnItemSelectedListener itemSelectedListener = null;
    private boolean speakControlType = true;
    private AccessibleNavigationHelper navigationHelper = null;
    /**
     * Plain item text (without the "n of m" suffix) last spoken by speakSelectedItem.
     * toggleNavigationMode hands it to the helper as the text to read.
     */
    private String lastReviewText = null;
    private SoundManager soundManager = null;
    private BrailleClient brailleClient = null;
    private AccessibilityManagerUtil accManagerUtil = AccessibilityManagerUtil.getInstance();
    /**
     * Read only for the list-numbering switch. When it is null, numbering stays on.
     */
    private SharedPreferences preferences = null;

    /**
     * Constructor.
     *
     * @param context
     *            Context
     * @param attrs
     *            Attributes
     */
    public AccessibleListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        navigationHelper = new AccessibleNavigationHelper(context);
        // Installed once through super so the framework reports every selection to the wrapper.
        // The overridden setOnItemSelectedListener only stores the client listener, which keeps
        // the wrapper and the internalSelectedItem mirror in place.
        super.setOnItemSelectedListener(new SelectionListener());
    }

    /**
     * Also passes the preferences to the navigation helper so both read the same settings.
     */
    public void setSharedPreferences(final SharedPreferences preferences) {
        this.preferences = preferences;
        if(navigationHelper != null) {
            navigationHelper.setSharedPreferences(preferences);
        }
    }

    public void setSoundManager(final SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /**
     * Registers a callback to be invoked when an item in this AdapterView has been selected.
     *
     * @param listener The callback that will run
     */
    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // super is not called on purpose, so the SelectionListener installed in the constructor is
        // not replaced.
        itemSelectedListener = listener;
    }

    /**
     * If set to {@code true} the control will not move the focus out of the list when scrolling past the last/first element
     *
     * @param b If set to {@code true} the control will not move the focus out of the list when scrolling past the last/first element
     */
    public void setBlockTopBottom(final boolean b) {
        blockTopBottom = b;
    }

    /**
     * Gets internal wrapper for selected item
     *
     * @return Internal wrapper for selected item
     */
    public int getInternalSelectedItem() {
        // Returns the mirror whatever the touch state is, unlike getSelectedItemPosition.
        return internalSelectedItem;
    }

    /**
     * Controls the first item on focus action
     *
     * @param f If set to {@code true} the first item of the list will be selected arriving to the control, otherwise the last one selected will be set as selected
     */
    public void setFirstItemOnFocus(final boolean f) {
        firstItemOnFocus = f;
    }

    /**
     * Watches focus gain and loss.
     *
     * @param hasFocus        True if focus exists, false otherwise.
     * @param direction       Focus direction.
     * @param previouslyFocused The previously focused object.
     */
    @Override
    public void onFocusChanged(final boolean hasFocus, final int direction, final Rect previouslyFocused) {
        super.onFocusChanged(hasFocus, direction, previouslyFocused);

        // All focus handling below runs only when isNonMASystemAccessibilityTouchActive is false.
        // Any focus change, gain or loss, first turns off word/character navigation.
        if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
            if (navigationHelper != null) {
                navigationHelper.deactivate();
            }

            // 1234 is the direction used internally when focus is requested back from the review cursor
            if (direction != FOCUS_NO_SPEAK) {
                if (hasFocus) {
                    // Goes through the setSelection override, so internalSelectedItem becomes 0 as
                    // well.
                    if (firstItemOnFocus) {
                        setSelection(0);
                    }

                    if (speaker != null) {
                        // Arrow-key focus moves stop speech at priority 20, any other move at 10.
                        if (direction == FOCUS_DOWN || direction == FOCUS_LEFT || direction == FOCUS_UP || direction == FOCUS_RIGHT) {
                            speaker.stop(20);
                        } else {
                            speaker.stop(10);
                        }

                        // Announces the control name (if enabled), then the item with its
                        // numbering, and refreshes braille, after the stop above cleared older
                        // speech.
                        speak(10);
                    }
                }
            }
        }
    }

    /**
     * Interface method {@link AccessibleView#speak} implementation.
     *
     * @param priority Speech priority
     */
    @Override
    public void speak(int priority) {
        // Speaks the list name only when speakControlType is set, then always announces the
        // selected item and sends it to braille, even when no speaker is set.
        if (speaker != null) {
            // Check if control type must be spoken
            if (speakControlType == true) {
                speaker.speak(priority, context.getString(R.string.access_list_name));
            }
        }

        speakSelectedItem(priority);
        brailleOutSelectedItem();
    }

    /**
     * Speaks the selected item's toString() with "position+1 <access_generic_of> count" appended
     * unless numbering is turned off. Example: item "Inbox" at position 2 of 5 items gives "Inbox
     * 3 <access_generic_of> 5". Any exception is caught and ignored, so the calling gesture
     * handler carries on.
     */
    public void speakSelectedItem(int priority) {
        try {
            int count = getCount();
            int position = getSelectedItemPosition();

            // Skips an empty list, no selection (-1) and a stale position past the end. In those
            // cases lastReviewText keeps its previous value.
            if (count != 0 && position >= 0 && position < count) {
                ListAdapter adapter = getAdapter();
                Object object = adapter.getItem(position);
                if (object != null) {
                    String text = object.toString();
                    if (text != null) {
                        // Stored before the numbering suffix is added, so the navigation helper
                        // reads only the item text.
                        lastReviewText = text;

                        boolean bTurnOffListNumbering = false;
                        if (preferences != null) {
                            bTurnOffListNumbering = preferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
                        }

                        // Position is zero-based here and spoken one-based. With the preference
                        // on, the text is spoken without the suffix.
                        text += (bTurnOffListNumbering == true) ? "" : " " + (position + 1) + " " + context.getString(R.string.access_generic_of) + " " + count;

                        if (speaker != null) {
                            speaker.speakAnnounce(priority, text);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the selected item to the braille client as one control block and renders it. When
     * there is no valid selection, both position and count are forced to -1 and the text stays
     * null. Exceptions are caught and ignored.
     */
    public void brailleOutSelectedItem() {
        try {
            if (brailleClient != null) {
                brailleClient.setBrailleStartPosition(1);

                // Build general list information
                String text = null;
                int position = 0;
                int count = getCount();
                position = getSelectedItemPosition();
                if (count <= 0 || position < 0 || position >= count) {
                    position = -1;
                    count = -1;
                }
                if (position >= 0 && position < count) {
                    ListAdapter adapter = getAdapter();
                    Object object = adapter.getItem(position);
                    if (object != null) {
                        text = object.toString();
                    }
                }

                // Create information block
                int state = isEnabled() ? 0 : 256;
                // Position is passed one-based. Example: position 0 of 3 is sent as 1 and 3, and
                // the -1 marker is passed unchanged. The state value is 0 when the view is enabled
                // and 256 when it is not.
                brailleClient.appendControl(text, 2, (position != -1) ? position + 1 : position, count, state, -1, -1, -1, -1, -1);

                brailleClient.render();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The navigation helper gets the same speech client so its word/character reading uses the
     * same output.
     */
    public void setSpeechClient(final SpeechClient speaker) {
        this.speaker = speaker;
        if(navigationHelper != null) {
            navigationHelper.setSpeechClient(speaker);
        }
    }

    public void setBrailleClient(BrailleClient brailleClient) {
        this.brailleClient = brailleClient;
    }

    @Override
    public boolean onTouchScrollDown(int pointers) {
        // More than one pointer jumps straight to the last item. One pointer moves down by one
        // item, or moves focus out of the list from the last item.
        if (pointers > 1) {
            int count = getCount();
            if (count > 0) {
                setSelection(count - 1);

                if (speaker != null) {
                    speaker.stop(20);

                    speakSelectedItem(20);
                }
                brailleOutSelectedItem();

                if (soundManager != null) {
                    soundManager.notifyFocusChangeEvent();
                }

                if (navigationHelper != null) {
                    navigationHelper.deactivate();
                }
            }
        } else {
            if (!blockTopBottom) {
                // This also holds for an empty list or no selection. Example: count 0 and
                // internalSelectedItem -1 give -1 >= -1, so focus tries to leave.
                if (internalSelectedItem >= getCount() - 1) {
                    try {
                        // If no view lies below, focus stays and the code goes on to the in-list
                        // move, which does nothing at the end.
                        View next = focusSearch(FOCUS_DOWN);
                        if (next != null) {
                            next.requestFocus(FOCUS_DOWN);
                            return true;
                        }
                    } catch (Exception e) {
                        Log.e("LISTA", "Focus Exception" + e);
                    }
                }
            }

            if (speaker != null) {
                speaker.stop(20);
            }

            int count = getCount();
            if (count > 0) {
                // At the last item nothing moves and nothing is announced. Speech has still been
                // stopped above.
                if (internalSelectedItem < count - 1) {
                    try {
                        // Calls ListView's non-public arrowScroll(int) through reflection so the
                        // move follows the framework's own arrow-key scrolling. If the lookup or
                        // the call throws, the catch falls back to a plain setSelection(+1), which
                        // also updates the mirror.
                        Class<ListView> clazz = ListView.class;
                        Method m;
                        m = clazz.getDeclaredMethod("arrowScroll", int.class);
                        m.setAccessible(true);
                        m.invoke(this, FOCUS_DOWN);
                    } catch (Exception e) {
                        Log.e("LISTA", "arrowScroll Exception" + e);
                        setSelection(internalSelectedItem + 1);
                    }

                    // Announces the new item at priority 20, matching the stop above, so it
                    // interrupts earlier feedback.
                    speakSelectedItem(20);
                    brailleOutSelectedItem();

                    if (soundManager != null) {
                        soundManager.notifyFocusChangeEvent();
                    }

                    if (navigationHelper != null) {
                        navigationHelper.deactivate();
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean onTouchScrollUp(int pointers) {
        // Mirror of onTouchScrollDown: more than one pointer jumps to item 0.
        if (pointers > 1) {
            int count = getCount();
            if (count > 0) {
                setSelection(0);

                if (speaker != null) {
                    speaker.stop(20);
                    speakSelectedItem(20);
                }
                brailleOutSelectedItem();

                if (soundManager != null) {
                    soundManager.notifyFocusChangeEvent();
                }

                if (navigationHelper != null) {
                    navigationHelper.deactivate();
                }
            }
        } else {
            if (!blockTopBottom) {
                // Only exactly 0 hands focus upward. With no selection (-1) the guard below also
                // blocks a move, so the gesture only stops speech. A failed focus search is
                // ignored and the code falls through.
                if (internalSelectedItem == 0) {
                    try {
                        View prev = focusSearch(FOCUS_UP);
                        if (prev != null) {
                            prev.requestFocus(FOCUS_UP);
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (speaker != null) {
                speaker.stop(20);
            }

            int count = getCount();
            if (count > 0) {
                // On item 0 nothing moves. If reflection fails, the fallback selects the previous
                // item.
                if (internalSelectedItem > 0) {
                    try {
                        Class<ListView> clazz = ListView.class;
                        Method m;
                        m = clazz.getDeclaredMethod("arrowScroll", int.class);
                        m.setAccessible(true);
                        m.invoke(this, FOCUS_UP);
                    } catch (Exception e) {
                        setSelection(internalSelectedItem - 1);
                    }

                    speakSelectedItem(20);
                    brailleOutSelectedItem();

                    if (soundManager != null) {
                        soundManager.notifyFocusChangeEvent();
                    }

                    if (navigationHelper != null) {
                        navigationHelper.deactivate();
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean onTouchScrollLeft(int pointers) {
        boolean handled = false;

        // Runs only when word/character navigation is off. Otherwise it returns false and leaves
        // the event to others.
        if (navigationHelper == null || !navigationHelper.isActive()) {
            // Process event
            handled = true;
            if (speaker != null) {
                speaker.stop(20);
            }

            int count = getCount();
            if (count > 0) {
                if (internalSelectedItem == 0) {
                    if (soundManager != null) {
                        soundManager.notifyListLoopEvent();
                    }

                    // Pages backward by the number of child views on screen, and wraps from the
                    // first item to the last with a loop sound. Example: selection 12 with 5
                    // visible children goes to 7, selection 3 goes to max(0, -2) = 0, and
                    // selection 0 with 20 items goes to 19.
                    setSelection(count - 1);
                } else {
                    setSelection(Math.max(0, internalSelectedItem - getChildCount()));

                    if (soundManager != null) {
                        soundManager.notifyFocusChangeEvent();
                    }
                }

                speakSelectedItem(20);
                brailleOutSelectedItem();

                if (navigationHelper != null) {
                    navigationHelper.deactivate();
                }
            }
        }

        return handled;
    }

    @Override
    public boolean onTouchScrollRight(int pointers) {
        boolean bHandled = false;

        if (navigationHelper == null || !navigationHelper.isActive()) {
            // Process event
            bHandled = true;
            if (speaker != null) {
                speaker.stop(20);
            }

            int count = getCount();
            if (count > 0) {
                // Pages forward by the number of visible children and wraps from the last item to
                // 0. Example: count 10 with 5 children moves 2 to 7 and 8 to min(9, 13) = 9, and 9
                // wraps to 0.
                if (internalSelectedItem == count - 1) {
                    if (soundManager != null) {
                        soundManager.notifyListLoopEvent();
                    }

                    setSelection(0);
                } else {
                    setSelection(Math.min(count - 1, internalSelectedItem + getChildCount()));

                    if (soundManager != null) {
                        soundManager.notifyFocusChangeEvent();
                    }
                }

                speakSelectedItem(20);
                brailleOutSelectedItem();

                if (navigationHelper != null) {
                    navigationHelper.deactivate();
                }
            }
        }

        return bHandled;
    }

    @Override
    public boolean onTouchAction() {
        ListAdapter adapter = getAdapter();
        
        // Fires the click listener directly for the mirrored selection and passes a null item
        // view. The gesture is reported as handled even when no listener or adapter is set.
        if(adapter != null && getOnItemClickListener() != null) {
            getOnItemClickListener().onItemClick(this, null, internalSelectedItem, adapter.getItemId(internalSelectedItem));
        }

        return true;
    }

    // See superclass documentation
    @Override
    public void onReviewCursorEnter() {
        // Reset on entry so the first explored item is always announced and an exit without
        // exploring leaves the selection as it was.
        previousReviewItem = -1;
        if (speaker != null) {
            speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER);
            speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, context.getString(R.string.access_list_review_name));
        }

        brailleOutSelectedItem();
    }

    // See superclass documentation
    @Override
    public void onReviewCursorLeave() {
    }

    // See superclass documentation
    @Override
    public void onReviewCursorDeactivated() {
        if (previousReviewItem != -1) {
            // Leaving review mode selects the last item the cursor explored.
            setSelection(previousReviewItem);
        }

        // Focus is requested with FOCUS_NO_SPEAK so onFocusChanged skips its own announcement.
        requestFocus(FOCUS_NO_SPEAK);

        brailleOutSelectedItem();
    }

    // See superclass documentation
    @Override
    public void onReviewMoveToPosition(int x, int y) {
        // x and y are window coordinates, the same space getItemFromPosition tests against.
        int item = getItemFromPosition(x, y);

        if (item != -1) {
            setSelection(item);
        }

        // Focus is taken back silently, and the item is then announced here with the focus sound.
        requestFocus(FOCUS_NO_SPEAK);

        if (soundManager != null) {
            soundManager.notifyFocusChangeEvent();
        }

        speakSelectedItem(20);
        brailleOutSelectedItem();

        // Deactivate navigation helper
        if (navigationHelper != null) {
            navigationHelper.deactivate();
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean bHandled = false;

        int keycode = event.getKeyCode();
        if (keycode == KeyEvent.KEYCODE_ENTER) {
            // Enter is rewritten as DPAD_CENTER with the same timing, action, repeat and device
            // data so ListView's center-key click handling runs. The flags become WOKE_HERE |
            // TRACKING.
            KeyEvent newEvent = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(), event.getMetaState(),
                    event.getDeviceId(), event.getScanCode(), KeyEvent.FLAG_WOKE_HERE | KeyEvent.FLAG_TRACKING);
            
            bHandled = super.dispatchKeyEvent(newEvent);
        } else {
            // Check if navigation helper has to handle the event
            boolean handled = false;

            if (navigationHelper != null) {
                // The helper gets left/right first while word/character navigation runs. Any other
                // key it sees in that state turns it off and passes through.
                if (navigationHelper.dispatchKeyEvent(event)) {
                    handled = true;
                }
            }

            // Process event
            if (handled) {
                bHandled = true;
            } else {
                // Space is consumed and does nothing.
                if (keycode == KeyEvent.KEYCODE_SPACE) {
                    bHandled = true;
                } else {
                    int action = event.getAction();

                    long timeStamp = SystemClock.uptimeMillis();
                    // Drops a left/right key that comes within 200 ms of the previous key. It
                    // returns before lastKeyTime is updated. Example: a key at t=1000 is
                    // processed, and a right at t=1150 (150 < 200) is dropped.
                    if (timeStamp - lastKeyTime < 200) {
                        if (keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            // Double event for the scroll left/right
                            return true;
                        }
                    }

                    lastKeyTime = timeStamp;

                    if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        bHandled = true;

                        // D-pad keys are consumed on both down and up, but only ACTION_DOWN moves.
                        // This keeps ListView's own arrow handling out.
                        if (action == KeyEvent.ACTION_DOWN) {
                            onTouchScrollDown(1);
                        }
                    } else if (keycode == KeyEvent.KEYCODE_DPAD_UP) {
                        bHandled = true;

                        if (action == KeyEvent.ACTION_DOWN) {
                            onTouchScrollUp(1);
                        }
                    } else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        bHandled = true;
                        if (action == KeyEvent.ACTION_DOWN) {
                            onTouchScrollLeft(1);
                        }
                    } else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        bHandled = true;
                        if (action == KeyEvent.ACTION_DOWN) {
                            onTouchScrollRight(1);
                        }
                    } else {
                        // Any other key gets the default ListView handling.
                        bHandled = super.dispatchKeyEvent(event);
                    }
                }
            }
        }

        return bHandled;
    }

    /**
     * Hit-tests a window-coordinate point against each visible child's rectangle, which includes
     * the left and top edges but not the right and bottom edges. It returns child index + first
     * visible position as the adapter position, or -1 if no child contains the point. Example:
     * with first visible 10, a point inside child 2 gives 12.
     */
    private int getItemFromPosition(int x, int y) {
        int item = -1;

        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v != null) {
                int[] location = new int[2];
                v.getLocationInWindow(location);

                int cX = location[0];
                int cY = location[1];

                int cX1 = cX + v.getWidth();
                int cY1 = cY + v.getHeight();

                if (x < cX || x >= cX1) {
                    continue;
                }

                if (y >= cY && y < cY1) {
                    return i + first;
                }
            }
        }

        return item;
    }

    // See superclass documentation
    @Override
    public void onReviewCursorMove(int x, int y) {
        try {
            // Announces only when the cursor crosses onto a different item. Moves within the same
            // item or over gaps are silent. Exceptions are caught and ignored.
            int item = getItemFromPosition(x, y);

            if (item != previousReviewItem && item != -1) {
                // Recorded before speaking so onReviewCursorDeactivated can select it later.
                previousReviewItem = item;
                ListAdapter adapter = getAdapter();
                Object object = adapter.getItem(item);

                String sText = object.toString();
                if (sText != null) {
                    boolean bTurnOffListNumbering = false;
                    if (preferences != null) {
                        bTurnOffListNumbering = preferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
                    }

                    // Same "n <access_generic_of> m" suffix as speakSelectedItem, and the same
                    // preference turns it off.
                    sText += (bTurnOffListNumbering == true) ? "" : " " + (item + 1) + " " + context.getString(R.string.access_generic_of) + " " + getCount();

                    if (speaker != null) {
                        speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_MOVE);
                        speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_MOVE, sText);
                    }
                }

                if (soundManager != null) {
                    soundManager.notifyFocusExploreEvent();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Remove the touch mode listener
        ViewTreeObserver treeObserver = getViewTreeObserver();
        if (treeObserver != null) {
            // After super has attached the view, the list's own touch-mode listener is removed, so
            // touch-mode switches no longer reach the list's own handling of them.
            treeObserver.removeOnTouchModeChangeListener(this);
        }
    }

    @Override
    public boolean isInTouchMode() {
        // Reports non-touch mode unless isNonMASystemAccessibilityTouchActive holds, so ListView
        // keeps a selection for the key and gesture handlers to move.
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
            return super.isInTouchMode();
        } else {
            return false;
        }
    }

    // See superclass documentation
    @Override
    public void populateQuickMenu(AccessibleOptionsMenu menu) {
    }

    // See superclass documentation
    @Override
    public boolean onHandleQuickMenuOptionSelected(int id) {
        return false;
    }

    public void setSpeakControlType(boolean speak) {
        speakControlType = speak;
    }

    // See superclass implementation
    @Override
    public void toggleNavigationMode() {
        // On first use it loads the last spoken item text. If that text is null, activate fails
        // and the toggle does nothing, because the helper stays inactive.
        if (navigationHelper != null) {
            if (!navigationHelper.isActive()) {
                navigationHelper.setText(lastReviewText);
                navigationHelper.activate();
            }

            navigationHelper.toggleNavigationMode();
        }
    }

    // See superclass implementation
    @Override
    public AccessibleReviewList getReviewList() {
        return null;
    }

    // See superclass implementation
    @Override
    public boolean onBrailleCommand(int eBrailleCommand, int info) {
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Uses the shared accessibility population when it reports the event as handled, and falls
        // back to the framework otherwise.
        return AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) ? true : super.dispatchPopulateAccessibilityEvent(event);
    }
    
    /**
     * Private selection listener wrapper
     * 
     */
    private class SelectionListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Keeps the mirror in step with selections made by the framework itself before
            // forwarding to the client listener.
            internalSelectedItem = position;
            
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (itemSelectedListener != null) {
                itemSelectedListener.onNothingSelected(parent);
            }
        }
    }
    
    // See superclass documentation
    @Override
    public int getSelectedItemPosition() {
        // The speech and braille output read the position through this method, so while touch
        // accessibility is active they follow the mirror, which hover can move.
        return AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context) ? internalSelectedItem : super.getSelectedItemPosition();
    }
    
    @Override
    public void setSelection(int position) {
        // Setting the mirror before super means the speakSelectedItem and brailleOutSelectedItem
        // calls that follow in the handlers already read the new position.
        internalSelectedItem = position;
        
        super.setSelection(position);
    }

    /**
     * Implements the explore by touch for pointer hover events
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean handled = true;

        // Only handle pointer events while the system touch accessibility is active; otherwise use the default implementation
        if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context) && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_HOVER_ENTER:
                    // Obtain the x and y position and convert them to absolute positions
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    int[] location = new int[2];
                    getLocationInWindow(location);

                    // The hover point is view-relative; adding the window offset turns it into the
                    // window coordinates the hit test compares against.
                    x += location[0];
                    y += location[1];

                    // Hover moves the mirror silently, with no speech or sound, and the event is
                    // reported as handled. Outside any item the mirror stays unchanged.
                    int item = getItemFromPosition(x, y);
                    if (item != -1) {
                        if (item != internalSelectedItem) {
                            internalSelectedItem = item;
                        }
                    }

                    break;
                default:
                    handled = super.onGenericMotionEvent(event);
                    break;
            }
        } else {
            handled = super.onGenericMotionEvent(event);
        }


        return handled;
    }
}
