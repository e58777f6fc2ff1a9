/*
 * Extends GridView so a grid can be driven by keys, review-cursor exploration and multi-finger
 * scrolls while it announces the selected item through a speech client, a sound manager and a
 * braille client. Each of these is optional and set through a setter. Every announcement path
 * reads the selection through getSelectedItemPosition, which switches to an internally kept
 * position while system accessibility touch is active; setSelection and hover events keep that
 * position current. Key handling either defers to GridView (grid navigation mode) or moves the
 * selection itself: by single items up and down, and by one screenful of children left and right,
 * announcing page changes tracked in previousPage.
 */
package es.cylatro.android.lib.accessibility.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.GridView;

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

/**
 * This class provides many common accessibility functionality that is used in accessible GridView subclasses (speaking, sounds,
 * etc.)
 * 
 * It is useful implement any custom GridView of the application in order to inherit this behavior.
 */

public class AccessibleGridView extends GridView implements
		AccessibleView,
		AccessibleReviewCursorElement
{
	private SpeechClient speaker = null;
	private Context context = null;
	/**
	 * Last item spoken by the review cursor, or -1 for none. It is reset on each cursor entry so
	 * the first item explored is always spoken, and it is restored as the selection when review
	 * mode ends.
	 */
	private int previousReviewItem = -1;
	/**
	 * Page index last announced by the left or right keys, or set by multi-finger scrolls; a page
	 * is announced only when the new page differs from it.
	 */
	private int previousPage = -1;
	
	// Selected item kept internally while system accessibility touch is active
	private int internalSelectedItem = -1;
	
	private SoundManager soundManager = null;
	private boolean speakControlType = true;
	/**
	 * When true, key events go to GridView's own handling and this class only speaks after each
	 * key release; when false, the D-pad keys are handled here and consumed.
	 */
	private boolean bGridNavigation = false;
	/**
	 * Controls whether the spoken item is followed by its 1-based position, the access_generic_of
	 * string and the item count.
	 */
	private boolean bSpeakCurrentCell = true;
	private BrailleClient brailleClient = null;
	
	private AccessibilityManagerUtil accManagerUtil = AccessibilityManagerUtil.getInstance();
	private SharedPreferences preferences = null;
	
	/**
	 * This is the main constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public AccessibleGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		// Speech on focus runs only when system accessibility touch is off; otherwise focus
		// changes stay silent here.
		if(!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
		{
			if(gainFocus && direction != FOCUS_NO_SPEAK)
			{
				if(speaker != null)
				{
					// Directional focus moves stop speech at priority 20 and other focus changes
					// at 10; the announcement itself is always made at 10.
					if(direction == FOCUS_DOWN || direction == FOCUS_LEFT || direction == FOCUS_UP || direction == FOCUS_RIGHT)
					{
						speaker.stop(20);
					}
					else
					{
						speaker.stop(10);
					}
					
					speak(10);
				}
			}			
		}
	}
	
	@Override
	public void speak(int priority)
	{
		if(speaker != null)
		{
			if (speakControlType)
			{
				// The control type name is spoken before the item, so the listener hears the grid
				// name, then the item and its position.
				speaker.speak(priority, context.getString(R.string.access_grid_name));
			}
		}
		
		speakSelectedItem(priority);
		brailleOutSelectedItem();
	}
	
	/**
	 * Sends the currently selected GridView item to braille device (if available).
	 */
	public void brailleOutSelectedItem()
	{
		if(brailleClient != null)
		{
			String description = null;
			
			brailleClient.setBrailleStartPosition(1);
			
			int count = this.getCount();
			int pos = this.getSelectedItemPosition();
			
			// A description is taken only for an in-range position; an empty grid or an invalid
			// selection sends a null description with position and count both -1.
			if(pos >= 0 && pos < count)
			{
				Object object = this.getAdapter().getItem(pos);
				if(object != null)
				{
					description = object.toString();
				}
			}
				
			if(count <= 0 || pos < 0 || pos >= count)
			{
				pos = -1;
				count = -1;
			}
			
			int state = 0;
			
			// A flag value is added to the state only when the grid is disabled.
			if(!isEnabled())
			{
				state |= 256;
			}
			
			// The position is sent 1-based, e.g. selected index 4 of 9 items is sent as 5 and 9;
			// -1 stays -1.
			brailleClient.appendControl(description, 2, pos == -1 ? pos : pos+1, count, state, -1, -1, -1, -1, -1);
			
			brailleClient.render();
		}
	}
	
	/**
	 * Speaks the currently selected GridView item.
	 * 
	 * @param priority
	 */
	public void speakSelectedItem(int priority)
	{
		if(speaker != null)
		{
			int count = this.getCount();
			int pos = this.getSelectedItemPosition();
			
			String selectedItem = null;
			
			// Nothing is spoken for an empty grid, no selection, or a position past the end.
			if(count == 0 || pos < 0 || pos >= count)
			{
				return;
			}
			
			Object object = this.getAdapter().getItem(pos);
			if(object == null)
			{
				return;
			}

			selectedItem = object.toString();
			if(selectedItem == null)
			{
				return;
			}
			
			boolean bTurnOffListNumbering = false;
			if(preferences != null)
			{
				// The shared preference can suppress the position suffix even when
				// speakCurrentCell is on; with no preferences set, the suffix follows
				// speakCurrentCell alone.
				bTurnOffListNumbering = preferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
			}
							
			if(isSpeakCurrentCell() && !bTurnOffListNumbering)
			{
				// Example: index 2 in a grid of 10 appends 3, the access_generic_of string and 10
				// to the item text.
				selectedItem += (" " + (pos + 1) + " " + context.getString(R.string.access_generic_of) + " " + count);
			}
			
			if(speaker != null)
			{
				speaker.speakAnnounce(priority, selectedItem);
			}
		}
	}
	
	public void setSpeechClient(SpeechClient sc)
	{
		this.speaker = sc;
	}
	
	public void setBrailleClient(BrailleClient bc)
	{
		this.brailleClient = bc;
	}
	
	/**
	 * Pages are the item count divided by the number of visible children, rounded down and at
	 * least 1; with no children laid out the result is 0. For example, 25 items with 12 children
	 * gives 2, and 5 items with 12 children gives 1.
	 */
	public int getNumPages()
	{
		int numPages = 0;
		
		int childCount = getChildCount();
		if(childCount <= 0)
		{
			numPages = 0;
		}
		else
		{
			numPages = Math.max(1, getCount() / childCount);
		}
		
		return numPages;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean bDispatch = true;
		
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		
		// Enter is checked before the grid navigation flag, so it becomes a center press in both
		// modes.
		if(keyCode == KeyEvent.KEYCODE_ENTER)
		{
			// Enter is passed on as a DPAD center key with the same timing, action and repeat data.
			KeyEvent centerKey = new KeyEvent(
				event.getDownTime(),
				event.getEventTime(),
				event.getAction(),
				KeyEvent.KEYCODE_DPAD_CENTER,
				event.getRepeatCount(),
				event.getMetaState(),
				event.getDeviceId(),
				event.getScanCode(),
				KeyEvent.FLAG_WOKE_HERE | KeyEvent.FLAG_TRACKING);
			bDispatch = super.dispatchKeyEvent(centerKey);
		}
		else if(bGridNavigation)
		{
			// In grid navigation mode every key release triggers an announcement; GridView has
			// already moved the selection on the key down, so the item it landed on is spoken.
			if(action == KeyEvent.ACTION_UP)
			{
				if(speaker != null)
				{
					speaker.stop(20);
					speakSelectedItem(20);
				}
				
				brailleOutSelectedItem();
			}
			
			bDispatch = super.dispatchKeyEvent(event);
		}			
		else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			// Only handled on ACTION_DOWN; the key is consumed for every action.
			if(action == KeyEvent.ACTION_DOWN)
			{
				int pos = getSelectedItemPosition();
				int count = getCount();
				// Down moves one item forward in adapter order rather than one row, and stops at
				// the last item without wrapping.
				if(pos < count - 1)
				{
					setSelection(pos + 1);
					if(speaker != null)
					{
						speaker.stop(20);
						speakSelectedItem(20);
					}
					brailleOutSelectedItem();
					
					if(soundManager != null)
					{
						soundManager.notifyFocusChangeEvent();
					}
				}
			}
			
			bDispatch = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			// Only handled on ACTION_DOWN; the key is consumed for every action.
			if(action == KeyEvent.ACTION_DOWN)
			{
				int pos = getSelectedItemPosition();
				
				// Up moves one item back in adapter order and stops at index 0 without wrapping.
				if(pos > 0)
				{
					setSelection(pos - 1);
					if(speaker != null)
					{
						speaker.stop(20);
						speakSelectedItem(20);
					}
					brailleOutSelectedItem();
					
					if(soundManager != null)
					{
						soundManager.notifyFocusChangeEvent();
					}
				}
			}
			
			bDispatch = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			if(action == KeyEvent.ACTION_DOWN)
			{
				int count = 0;
				int pos = getSelectedItemPosition();
				int page = -1;
				boolean bMoveFocus = false;
				
				count = getCount();
				
				// An empty adapter or a grid with no laid-out children is consumed with no change,
				// which also keeps the divisions below from using a zero child count.
				if(count == 0 || getChildCount() == 0)
				{
					return true;
				}
								
				// Left from the first item wraps to the last with a loop sound; page stays -1, so
				// no page is announced on the wrap.
				if(count > 0 && pos == 0)
				{
					if(soundManager != null)
					{
						soundManager.notifyListLoopEvent();
					}
					
					pos = count - 1;
					bMoveFocus = true;
				}
				else
				{
					// Otherwise the selection moves back by one screenful of children, clamped at
					// 0. For example, 12 children and position 30 give 18, page 1.
					pos = pos - getChildCount();
					if(pos < 0)
					{
						pos = 0;
					}
					bMoveFocus = true;
					
					page = pos / getChildCount();
					
					if(soundManager != null)
					{
						soundManager.notifyFocusChangeEvent();
					}
				}
				
				if(bMoveFocus)
				{
					setSelection(pos);
					
					if(speaker != null)
					{
						speaker.stop(20);
					}
					
					// The page is announced only when it changes and the grid has more than one
					// page, and it is spoken before the item itself.
					if(page != -1 && page != previousPage && getNumPages() > 1)
					{
						if(speaker != null)
						{
							speaker.speak(20, context.getString(R.string.access_grid_page) + " " + (page + 1));
						}
						
						previousPage = page;
					}
					
					if(speaker != null)
					{						
						speakSelectedItem(20);
					}
					
					brailleOutSelectedItem();
				}
			}
			
			bDispatch = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			if(action == KeyEvent.ACTION_DOWN)
			{
				int count = 0;
				int pos = getSelectedItemPosition();
				boolean bMoveFocus = false;
				int page = -1;
				
				count = getCount();
				
				if(count == 0 || getChildCount() == 0)
				{
					return true;
				}
								
				// Right from the last item wraps to the first with a loop sound and no page
				// announcement.
				if(count > 0 && pos == count - 1)
				{					
					if(soundManager != null)
					{
						soundManager.notifyListLoopEvent();
					}
					
					pos = 0;
					bMoveFocus = true;
				}
				else
				{
					// Otherwise the selection moves forward by one screenful, clamped to the last
					// item. For example, 12 children and position 5 of 20 items give 17, page 1.
					pos = pos + getChildCount();
					if(pos >= count)
					{
						pos = count - 1;
					}
					bMoveFocus = true;
					
					page = pos / getChildCount();
					
					if(soundManager != null)
					{
						soundManager.notifyFocusChangeEvent();
					}
				}
				
				if(bMoveFocus)			
				{
					setSelection(pos);
					
					if(speaker != null)
					{
						speaker.stop(20);
					}
					if(page != -1 && page != previousPage && getNumPages() > 1)
					{
						if(speaker != null)
						{
							speaker.speak(20, context.getString(R.string.access_grid_page) + " " + (page + 1));
						}
						
						previousPage = page;
					}
					
					if(speaker != null)
					{
						speakSelectedItem(20);
					}
					brailleOutSelectedItem();
				}
			}
			
			bDispatch = true;
		}
		else
		{
			// Any other key goes to GridView's default handling.
			bDispatch = super.dispatchKeyEvent(event);
		}
		
		return bDispatch;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		ViewTreeObserver obs = getViewTreeObserver();
		if(obs != null)
		{
			// Removes this view from the tree's touch-mode listeners after the superclass has
			// attached, so touch-mode switches no longer reach the grid's touch-mode callback.
			obs.removeOnTouchModeChangeListener(this);
		}
	}
	
	@Override
	public boolean isInTouchMode()
	{
		// Touch mode is reported from the system accessibility touch setting rather than the real
		// input mode, so GridView logic that queries touch mode follows that setting.
		return AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context);
	}

	@Override
	public boolean onTouchScrollDown(int numFingers)
	{
		// accTBD: Must take into account page layout... what if we are not at left?
		boolean bRet = true;
		
		if(numFingers > 1)
		{
			// A multi-finger scroll down selects the last item; with numFingers of
			// 1 the event is left unhandled.
			int pos = getCount() - 1;
			if(pos >= 0 && getChildCount() > 0)
			{
				// Recording the page here keeps a later key move that lands on the same page from
				// announcing it again.
				previousPage = pos / getChildCount();
				setSelection(pos);
				if(soundManager != null)
				{
					soundManager.notifyFocusChangeEvent();
				}
				
				if(speaker != null)
				{
					speaker.stop(20);
					speakSelectedItem(20);
				}
				brailleOutSelectedItem();
			}
		}
		else
		{
			bRet = false;
		}
		
		return bRet;
	}

	@Override
	public boolean onTouchScrollUp(int numFingers)
	{
		boolean bRet = true;
		
		// A multi-finger scroll up jumps to the first item, page 0; one finger, or a grid with no
		// children, is left unhandled by returning false.
		if(numFingers > 1 && getChildCount() > 0)
		{
			previousPage = 0;
			setSelection(0);
			
			if(soundManager != null)
			{
				soundManager.notifyFocusChangeEvent();
			}
			
			if(speaker != null)
			{
				speaker.stop(20);
				speakSelectedItem(20);
			}
			brailleOutSelectedItem();
		}
		else
		{
			bRet = false;
		}
		
		return bRet;
	}

	@Override
	public boolean onTouchScrollLeft(int numFingers)
	{
		return false;
	}

	@Override
	public boolean onTouchScrollRight(int numFingers)
	{
		return false;
	}
	
	@Override
	public boolean onTouchAction()
	{
		return false;
	}

	@Override
	public AccessibleReviewList getReviewList()
	{
		// Not needed here
		return null;
	}

	@Override
	public void onReviewCursorEnter()
	{
		previousReviewItem = -1;
		
		if(speaker != null)
		{
			speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER);
			if (speakControlType)
			{
				speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, context.getString(R.string.access_grid_review_name));
			}
		}
		brailleOutSelectedItem();
	}
	
	@Override
	public void onReviewCursorLeave()
	{
	}
	
	@Override
	public void onReviewCursorDeactivated()
	{
		// Leaving review mode selects the last explored item, if any, then takes focus with
		// FOCUS_NO_SPEAK so onFocusChanged does not repeat the announcement.
		if(previousReviewItem != -1)
		{
			setSelection(previousReviewItem);
		}

		requestFocus(FOCUS_NO_SPEAK);
		brailleOutSelectedItem();
	}

	@Override
	public void onReviewMoveToPosition(int x, int y)
	{
		// A point outside every child keeps the current selection, and the current item is still
		// spoken.
		int selectedItem = getSelectedItemFromPosition(x, y);

		if(selectedItem != -1)
		{
			setSelection(selectedItem);
		}
		
		requestFocus(FOCUS_NO_SPEAK);
		
		if(soundManager != null)
		{
			soundManager.notifyFocusChangeEvent();
		}
		
		speakSelectedItem(20);
		brailleOutSelectedItem();
	}
	
	private int getSelectedItemFromPosition(int x, int y)
	{
		int selectedItem = -1;
		int firstVisiblePos = getFirstVisiblePosition();
		
		// Children are hit-tested in window coordinates; a child's index plus the first visible
		// adapter position gives the adapter position, e.g. child 3 with first visible 24 is item
		// 27. The result is -1 when no child contains the point.
		for(int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if(child != null)
			{
				int location[] = new int[2];
				child.getLocationInWindow(location);
				int startX = location[0];
				int startY = location[1];
				int endX = startX + child.getWidth();
				int endY = startY + child.getHeight();
				if(x >= startX && x < endX && y >= startY && y < endY)
				{
					selectedItem = i + firstVisiblePos;
					break;
				}
			}
		}
		
		return selectedItem;
	}

	@Override
	public void onReviewCursorMove(int x, int y)
	{
		int selectedItem = getSelectedItemFromPosition(x, y);
		
		// Speech happens only when the cursor reaches a different item, so moving within one cell
		// stays silent. Exploring never changes the selection; the item is only remembered in
		// previousReviewItem.
		if(selectedItem != previousReviewItem && selectedItem != -1)
		{
			previousReviewItem = selectedItem;
			
			Object object = this.getAdapter().getItem(selectedItem);
			if(object != null)
			{
				String itemSpeak = object.toString();
				
				if(itemSpeak != null)
				{
					boolean bTurnOffListNumbering = false;
					
					if(preferences != null)
					{
						bTurnOffListNumbering = preferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
					}
									
					if(isSpeakCurrentCell() && !bTurnOffListNumbering)
					{
						itemSpeak += (" " + (selectedItem + 1) + " " + context.getString(R.string.access_generic_of) + " " + this.getCount());
					}
	
					if(speaker != null)
					{
						// Speech at review-move priority is stopped and then restarted with a
						// plain speak, unlike speakSelectedItem, which uses speakAnnounce.
						speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_MOVE);
						speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_MOVE, itemSpeak);
					}
				}
				
				if(soundManager != null)
				{
					soundManager.notifyFocusExploreEvent();
				}
			}
		}
	}
	
	public void setSharedPreferences(SharedPreferences prefs)
	{
		preferences = prefs;
	}
	
	public void setSoundManager(SoundManager sm)
	{
		soundManager = sm;
	}

	@Override
	public boolean onBrailleCommand(int brailleCommand, int brailleCellIndex)
	{
		return false;
	}
	
	@Override
	public void populateQuickMenu(AccessibleOptionsMenu menu)
	{
	}
	
	@Override
	public boolean onHandleQuickMenuOptionSelected(int menuItem)
	{
		return false;
	}
	
	public void setSpeakControlType(boolean bSpeakControlType)
	{
		this.speakControlType = bSpeakControlType;
	}
	
	public void setGridNavigation(boolean bGridNavigation)
	{
		this.bGridNavigation = bGridNavigation;
	}
	
	public boolean isGridNavigation()
	{
		return this.bGridNavigation;
	}
	
	public void setSpeakCurrentCell(boolean bSpeakCurrentCell)
	{
		this.bSpeakCurrentCell = bSpeakCurrentCell;
	}
	
	public boolean isSpeakCurrentCell()
	{
		return this.bSpeakCurrentCell;
	}
	
	@Override
	public int getSelectedItemPosition()
	{
		// While system accessibility touch is active, the position comes from
		// internalSelectedItem, which setSelection and hover events keep current, instead of
		// GridView's own selection.
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
		{
			return internalSelectedItem;
		}
		
		return super.getSelectedItemPosition();
	}
	
	@Override
	public void setSelection(int position)
	{
		// The internal copy is updated only while system accessibility touch is active; GridView's
		// selection is set in every case.
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
		{
			internalSelectedItem = position;
		}
		
		super.setSelection(position);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public boolean onGenericMotionEvent(MotionEvent evt)
	{
		boolean bRet = false;
		
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
		{
			// Only pointer-class sources are intercepted; hover enter and move update
			// internalSelectedItem without speaking and report the event as handled.
			if ((evt.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0)
			{
				int action = evt.getAction();
				
				switch(action)
				{
					case MotionEvent.ACTION_HOVER_MOVE:
					case MotionEvent.ACTION_HOVER_ENTER:
					{
						// Hover coordinates are local to the view; adding its window location
						// converts them for the hit test, which compares window coordinates.
						int x = (int)evt.getX();
						int y = (int)evt.getY();
						int location[] = new int[2];
						getLocationInWindow(location);
						x += location[0];
						y += location[1];
						
						int selectedItem = getSelectedItemFromPosition(x, y);
						if(selectedItem != -1 && selectedItem != internalSelectedItem)
						{
							internalSelectedItem = selectedItem;
						}
						
						bRet = true;
						break;
					}
					
					default:
						bRet = super.onGenericMotionEvent(evt);
						break;
				}
			}
			else
			{
				bRet = super.onGenericMotionEvent(evt);
			}
		}
		else
		{
			bRet = super.onGenericMotionEvent(evt);
		}
		
		return bRet;
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		boolean bRet = true;
		
		// When the shared helper reports that it handled the event, GridView's default population
		// is skipped and true is returned.
		if(AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event))
		{
			bRet = true;
		}
		else
		{
			bRet = super.dispatchPopulateAccessibilityEvent(event);
		}
		
		return bRet;
	}
}
