/*
 * Extends ImageButton so a button announces itself by speech and braille when it gains focus or
 * the review cursor reaches it, using an alternative text when one is set and the content
 * description otherwise. Speech, sound, braille and preferences are optional collaborators set
 * through setters, and each output step is skipped when its collaborator is null. With
 * autoPressOnReview set, review-cursor activation clicks the button instead of focusing and
 * speaking it. The touch-scroll, braille-command and quick-menu hooks decline by returning false
 * or doing nothing.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**
 * This class provides many common accessibility functionality that is used in accessible ImageButton subclasses (speaking, sounds,
 * etc.)
 * 
 * It is useful implement any custom ImageButton of the application in order to inherit this behavior.
 */

public class AccessibleImageButton extends ImageButton implements
		AccessibleView,
		AccessibleReviewCursorElement
{
	private SpeechClient speaker = null;
	private Context context = null;
	
	private SoundManager soundManager = null;
	/**
	 * When true, deactivating or moving the review cursor onto the button performs a click.
	 */
	private boolean autoPressOnReview = false;
	private boolean speakPrompt = true;
	/**
	 * Spoken and brailled in place of the content description whenever it is not null.
	 */
	private String alternativeText = null;
	private BrailleClient brailleClient = null;
	private SharedPreferences preferences = null;
	
	/**
	 * This is the main constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public AccessibleImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		
		// The button is made focusable in touch mode only when system accessibility touch is off,
		// so focus, and the speech in onFocusChanged, still work in touch mode.
		if(!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext()))
		{
			setFocusableInTouchMode(true);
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
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		if(!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
		{
			if(gainFocus && direction != FOCUS_NO_SPEAK)
			{
				if(speaker != null)
				{
					// Directional focus moves stop speech at priority 20 and other focus changes
					// at 10, before the button speaks at 10.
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
			String description = "";
			if(getContentDescription() != null)
			{
				description = getContentDescription().toString();
			}
			
			// alternativeText wins over the content description; with neither, an empty string is
			// spoken, followed by the button prompt when speakPrompt is set.
			speaker.speak(priority, alternativeText != null ? alternativeText : description);
			
			if(speakPrompt)
			{
				speaker.speak(priority, context.getString(R.string.access_button_name));
			}
		}
		
		brailleOut();
	}
	
	public void brailleOut()
	{
		if(brailleClient != null)
		{
			int state = 0;
			
			if(!isEnabled())
			{
				state |= 256;
			}
			
			String description = "";
			if(getContentDescription() != null)
			{
				description = getContentDescription().toString();
			}
			
			brailleClient.setBrailleStartPosition(1);
			// The text is chosen the same way as for speech; the state gets a flag value only when
			// the button is disabled, and the position fields are -1.
			brailleClient.appendControl(alternativeText != null ? alternativeText : description, 5, -1, -1, state, -1, -1, -1, -1, -1);
			brailleClient.render();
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
	
	@Override
	public boolean onTouchScrollDown(int numFingers)
	{
		return false;
	}

	@Override
	public boolean onTouchScrollUp(int numFingers)
	{
		return false;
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
		// Entering with the review cursor plays the explore sound, then speaks at review-enter
		// priority after stopping speech at that priority.
		if(soundManager != null)
		{
			soundManager.notifyFocusExploreEvent();
		}
		
		if(speaker != null)
		{
			speaker.stop(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER);
			
			String description = "";
			if(getContentDescription() != null)
			{
				description = getContentDescription().toString();
			}
			
			speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, alternativeText != null ? alternativeText : description);
			
			if(speakPrompt)
			{
				speaker.speak(SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, context.getString(R.string.access_button_name));
			}
		}
		
		brailleOut();
	}
	
	@Override
	public void onReviewCursorLeave()
	{
	}

	@Override
	public void onReviewCursorDeactivated()
	{
		// Focus is taken with FOCUS_NO_SPEAK so onFocusChanged stays silent; braille is then
		// refreshed and, if auto-press is on, the button is clicked.
		requestFocus(FOCUS_NO_SPEAK);
		brailleOut();
		
		if(autoPressOnReview)
		{
			performClick();
		}
	}

	@Override
	public void onReviewMoveToPosition(int x, int y)
	{
		if(soundManager != null)
		{
			soundManager.notifyFocusChangeEvent();
		}
		
		// With auto-press on, the click replaces focusing and speaking; otherwise focus is taken
		// silently and speak(10) announces the button once.
		if(autoPressOnReview)
		{
			performClick();
		}
		else
		{
			requestFocus(FOCUS_NO_SPEAK);
			speak(10);
		}
	}

	@Override
	public void onReviewCursorMove(int x, int y)
	{
		// Not needed here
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
	
	public void setAutoPressOnReview(boolean autoPressOnReview)
	{
		this.autoPressOnReview = autoPressOnReview;
	}
	
	public void setSpeakPrompt(boolean speakPrompt)
	{
		this.speakPrompt = speakPrompt;
	}
	
	public void setAlternativeText(String alternativeText)
	{
		this.alternativeText = alternativeText;
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		boolean bRet = true;
		
		// When the shared helper reports that it handled the event, ImageButton's default
		// population is skipped and true is returned.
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
